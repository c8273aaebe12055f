package com.amazon.clouddrive.device.account.auth;

import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.net.AbstractHttpClient;

/**
 * Links a device to an account and hands back the token pair that signs its cloud requests.
 */
public abstract class AuthClient {

    /**
     * The device token and the private key that signs requests made with it.
     */
    public static class AuthTokenObject {
        public final String mDeviceToken;
        public final String mPrivateKey;

        public AuthTokenObject(final String deviceToken, final String privateKey) {
            mDeviceToken = deviceToken;
            mPrivateKey = privateKey;
        }
    }

    /**
     * The service refused the credentials; the message holds its error code.
     */
    public static class AuthenticationFailedException extends Exception {

        private static final long serialVersionUID = -2716135207396395474L;

        public AuthenticationFailedException(final String message) {
            super(message);
        }
    }

    public abstract AuthTokenObject linkDevice(Credentials credentials)
            throws AuthenticationFailedException, AbstractHttpClient.HttpClientException;
}
