/*
 * Implements LoginForm for tests without asking a user: it links the device with a name and
 * password held in static fields. Static flags let a test force a cancellation or choose the
 * remember-me answer. Any failure from the link call is reported as a LoginCancelledException.
 */
package com.amazon.adrive.client.auth;

import com.amazon.clouddrive.device.account.AccountCredentials;
import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.account.auth.DeviceMasterAuthClient;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.net.AbstractHttpClient;

import org.junit.Ignore;

/**
 * Keeps JUnit from running this helper as a test class.
 */
@Ignore
public class LoginFormMock implements LoginForm {

    /**
     * Volatile so that a value set by the test thread is seen by whichever thread calls
     * getAuthToken.
     */
    public static volatile boolean isLoginCancelled = false;

    public static void setLoginCancellation(boolean cancel) {
        isLoginCancelled = cancel;
    }

    public static volatile boolean rememberMe = true;
    final DeviceId deviceId;
    final String devName;
    public static String userName = "";
    public static String userPass = "";

    public LoginFormMock(DeviceId deviceId, String devName) {
        this.deviceId = deviceId;
        this.devName = devName;
    }

    @Override
    public AuthClient.AuthTokenObject getAuthToken() throws LoginCancelledException {
        // Checked before any network call, so a forced cancellation never contacts the auth
        // service.
        if (isLoginCancelled) {
            throw new LoginCancelledException("My login has been cancelled!");
        }

        AuthClient.AuthTokenObject adpToken = null;
        // Combines the static userName and userPass, which stay empty unless a test sets them,
        // with the device type, serial number and name given to the constructor.
        Credentials creds =
            new AccountCredentials(userName, userPass, deviceId.getDeviceType(), deviceId.getDeviceSerialNumber(),
                devName);

        try {
            adpToken = DeviceMasterAuthClient.getInstance().linkDevice(creds);
        } catch (AuthClient.AuthenticationFailedException authEx) {
            // Both failure kinds clear the cancel flag and then surface as a cancellation, so the
            // caller cannot tell an auth rejection from an HTTP error; the original exception is
            // not attached as the cause.
            setLoginCancellation(false);
            throw new LoginCancelledException("My login has been cancelled!");
        } catch (AbstractHttpClient.HttpClientException httpException) {
            setLoginCancellation(false);
            throw new LoginCancelledException("My login has been cancelled!");
        }

        return adpToken;
    }

    @Override
    public boolean rememberCredentials() {
        // Reads the shared static value, which defaults to true, so every instance gives the same
        // answer.
        return isRememberMeStatic();
    }

    public static boolean isRememberMeStatic() {
        return rememberMe;
    }

    public static void setRememberMe(boolean rMe) {
        rememberMe = rMe;
    }
}
