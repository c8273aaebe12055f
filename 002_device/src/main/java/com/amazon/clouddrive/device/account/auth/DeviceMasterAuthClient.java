package com.amazon.clouddrive.device.account.auth;

import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.account.DeviceMasterErrorResponse;
import com.amazon.clouddrive.device.account.ErrorResponse;
import com.amazon.clouddrive.device.account.LinkDeviceResponse;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.net.AbstractHttpClient;
import com.amazon.clouddrive.device.net.HttpRequestBuilder;
import com.amazon.clouddrive.device.net.SimpleHttpClient;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

/**
 * this class implements the steps to get device authentication tokens using DeviceMaster service
 *
 */
public class DeviceMasterAuthClient extends AuthClient {

    private static final Logger logger = LoggerFactory.getLogger(DeviceMasterAuthClient.class);

    private static AuthClient sInstance = null;

    /**
     * Get the singleton instance of the authClient
     * 
     * @return AuthClient object
     */
    public static AuthClient getInstance() {
        // Lazily creates one shared instance on first use.
        if (null == sInstance) {
            sInstance = new DeviceMasterAuthClient();
        }
        return sInstance;
    }

    /**
     * Device must be linked to an account before it can be authenticated, this method links a devices with given credentials
     * 
     * @param credentials
     *            with all required information
     */
    @Override
    public AuthTokenObject linkDevice(Credentials credentials) throws AuthenticationFailedException, AbstractHttpClient.HttpClientException {
        HttpRequestBuilder builder = buildAuthHttpRequest(credentials);

        SimpleHttpClient client = new SimpleHttpClient();
        AbstractHttpClient<String> executedClient = client.execute(builder);

        String responseBody = executedClient.getResult();
        LinkDeviceResponse response = new DeviceMasterLinkDeviceResponse(responseBody);
        if (!response.succeeded()) {
            logger.error("authentication failed: " + responseBody);
            // getError is non-null here: every parse path that does not succeed sets an error
            // response, so the code is at worst -1.
            int errorCode = response.getError().getErrorCode();
            throw new AuthenticationFailedException("error code " + String.valueOf(errorCode));
        }

        return new AuthTokenObject(response.getDeviceToken(), response.getPrivateKey());
    }

    /**
     * build http request object with proper headers and POST body params
     * 
     * @param credentials
     *            provides user credentials and device information
     * @return HttpRequestBuilder object to perform http request against link endpoint for the device
     */
    protected HttpRequestBuilder buildAuthHttpRequest(Credentials credentials) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("email", credentials.getEmailAddress());
        data.put("password", credentials.getPassword());
        data.put("deviceType", credentials.getDeviceType());
        data.put("deviceSerialNumber", credentials.getDeviceId());
        data.put("deviceName", credentials.getDeviceName());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF8");

        Configuration config = Configuration.getInstance();
        // Host and path come only from configuration; port defaults to 443, matching the HTTPS
        // flag set below.
        String endPoint = config.getString("firsProxy.endPoint");
        int port = config.getInteger("firsProxy.port", 443);
        String path = config.getString("firsProxy.path");
        HttpRequestBuilder builder = new HttpRequestBuilder(endPoint, port, path);
        // Form-encoded, to match the Content-Type header above.
        builder.setBody(HttpRequestBuilder.mapToQueryArguments(data));
        builder.setHeaders(headers);
        builder.setUseHttps(true);
        builder.setMethod(HttpRequestBuilder.POST_METHOD);

        return builder;
    }

    /**
     * This is a concrete implementation of LinkDeviceResponse.
     */
    public static class DeviceMasterLinkDeviceResponse extends LinkDeviceResponse {
        /**
         * Element names this service uses for the token and key; LinkDeviceResponse matches them
         * against tag names.
         */
        private static final String RESPONSE_NODE_ADP_TOKEN = "adp_token";
        private static final String RESPONSE_NODE_PRIVATE_KEY = "device_private_key";

        /**
         * Constructor with the response body from the server
         *
         * @param responseBody the server response, usually an xml string
         */
        public DeviceMasterLinkDeviceResponse(String responseBody) {
            super(responseBody);
        }

        /**
         * Get the error response object based on which service the response comes from
         *
         * @param parser xml parser at the error node
         * @return ErrorResponse for the corresponding service type
         */
        @Override
        protected ErrorResponse getErrorResponse(XmlPullParser parser) {
            // A null parser means no error node was found; that response's code is -1.
            if (parser == null) {
                return new DeviceMasterErrorResponse();
            }
            return new DeviceMasterErrorResponse(parser);
        }

        /**
         * Get the corresponding device token node name
         *
         * @return token node name by the string
         */
        @Override
        protected String getDeviceTokenNodeName() {
            return RESPONSE_NODE_ADP_TOKEN;
        }

        /**
         * Get the corresponding private key node name
         *
         * @return private key node name by the string
         */
        @Override
        protected String getPrivateKeyNodeName() {
            return RESPONSE_NODE_PRIVATE_KEY;
        }

    }
}
