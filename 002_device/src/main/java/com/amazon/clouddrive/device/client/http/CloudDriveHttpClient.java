package com.amazon.clouddrive.device.client.http;

import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.net.HttpRequestBuilder;
import com.amazon.clouddrive.device.net.JsonHttpClient;
import com.amazon.clouddrive.device.net.clouddrive.RequestUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of CloudDriveHttpClientBase.
 */
public class CloudDriveHttpClient extends CloudDriveHttpClientBase {
    private static final Logger logger = LoggerFactory.getLogger(CloudDriveHttpClient.class);
    private Credentials credentials;
    private AuthClient.AuthTokenObject authTokenObject;

    /**
     * Constructor.
     *
     * @param credentials credential for a specific account and device
     * @param authTokenObject authToken and privateKey associated with the credential
     */
    public CloudDriveHttpClient(Credentials credentials, AuthClient.AuthTokenObject authTokenObject) {
        this.credentials = credentials;
        this.authTokenObject = authTokenObject;
        logger.debug("In CloudDriveHttpClient(): device type: {}, device id: {}", credentials.getDeviceType(), credentials.getDeviceId());
    }

    /**
     * This client has Credentials.
     *
     * @return true if credentials exist; false otherwise
     */
    public boolean hasCredentials() {
        return credentials != null;
    }

    /**
     * This client has authTokenObject.
     *
     * @return the authTokenObject, or null if there is none
     */
    public AuthClient.AuthTokenObject hasAuthTokenObject() {
        return authTokenObject;
    }

    /**
     * Get Credentials of this client.
     *
     * @return credentials
     */
    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * Set Credentials.
     *
     * @param credentials credentials to set
     */
    public void setCredentials(Credentials credentials) {
        // credentials must be non-null, for the same logging reason as in the constructor.
        this.credentials = credentials;
        logger.debug("In setCredentials(): device type: {}, device id: {}", credentials.getDeviceType(), credentials.getDeviceId());
    }

    /**
     * Get authTokenObject of this client.
     *
     * @return authTokenObject
     */
    public AuthClient.AuthTokenObject getAuthTokenObject() {
        return authTokenObject;
    }

    /**
     * Set authTokenObject.
     *
     * @param authTokenObject authTokenObject to set
     */
    public void setAuthTokenObject(AuthClient.AuthTokenObject authTokenObject) {
        this.authTokenObject = authTokenObject;
    }

    /**
     * Clear both credentials and authTokenObject.
     */
    public void clearAll() {
        clearCredentials();
        clearAuthTokenObject();
    }

    /**
     * Clear credentials.
     */
    public void clearCredentials() {
        credentials = null;
    }

    /**
     * Clear authTokenObject.
     */
    public void clearAuthTokenObject() {
        authTokenObject = null;
    }

    /**
     * 32768 bytes, which is 32 KiB.
     */
    public static int getBlockSize() {
        return 32768;
    }

    /**
     * Get DeviceId of this client. DeviceId is consisted of deviceType and deviceSerialNumber.
     *
     * @return DeviceId
     */
    public DeviceId getDeviceId() {
        // After clearCredentials this returns a DeviceId with both parts null instead of null
        // itself.
        if (credentials != null) {
            return new DeviceId(credentials.getDeviceType(), credentials.getDeviceId());
        } else {
            return new DeviceId(null, null);
        }
    }

    /**
     * Requires a non-null authTokenObject, whose token and key sign the request. A top-level
     * "Error" object in the reply becomes the exception from getException. A JSONException while
     * reading it is wrapped in CloudDriveException.
     */
    public JSONObject getServiceResponse(Map<String, String> bodyArgs) throws CloudDriveException {
        HttpRequestBuilder builder = RequestUtil.createAwsRequest(bodyArgs, credentials, authTokenObject.mDeviceToken,
                authTokenObject.mPrivateKey);
        JsonHttpClient client = new JsonHttpClient();
        client.execute(builder);
        JSONObject response = client.getResult();
        logger.debug("Service response string: {}", response.toString());
        try {
            if (response.has("Error")) {
                throw getException(response.getJSONObject("Error"));
            } else {
                return response;
            }
        } catch (JSONException e) {
            throw new CloudDriveException(e);
        }
    }
}
