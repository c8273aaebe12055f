/*
 * Turns a body map into a signed HTTPS POST. The map is form-encoded, the encoded text is signed
 * with the device's Base64 PKCS#8 private key, and the token and signature go into headers. The
 * host, port and path come from the shared Configuration, which must be installed before the first
 * call.
 */
package com.amazon.clouddrive.device.net.clouddrive;

import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.net.HttpRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the signed requests of the cloud drive service: a form-encoded HTTPS POST to the
 * configured endpoint that carries the device token and an SHA256withRSA signature of the body
 * made with the device's private key.
 */
public final class RequestUtil {

    public static final String HEADER_TOKEN = "x-adp-token";
    public static final String HEADER_SIGNATURE = "x-adp-signature";

    private RequestUtil() {
    }

    public static HttpRequestBuilder createAwsRequest(final Map<String, String> bodyArgs, final Credentials credentials,
            final String deviceToken, final String privateKey) throws CloudDriveException {
        // The signature covers exactly this encoded text, so the body must go out unchanged after
        // signing.
        final String body = HttpRequestBuilder.mapToQueryArguments(bodyArgs);

        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        headers.put(HEADER_TOKEN, deviceToken);
        headers.put(HEADER_SIGNATURE, sign(body, privateKey));

        final Configuration config = Configuration.getInstance();
        // Each key may be found under the current mode's prefix through getString, and the port
        // falls back to 443 when it is unset.
        final HttpRequestBuilder builder = new HttpRequestBuilder(config.getString("cloudDrive.endPoint"),
                config.getInteger("cloudDrive.port", 443), config.getString("cloudDrive.path"));
        builder.setBody(body);
        builder.setHeaders(headers);
        builder.setUseHttps(true);
        builder.setMethod(HttpRequestBuilder.POST_METHOD);
        return builder;
    }

    private static String sign(final String body, final String privateKey) throws CloudDriveException {
        try {
            // Bad Base64 raises IllegalArgumentException, and a malformed key or missing algorithm
            // raises GeneralSecurityException; both are rethrown as CloudDriveException.
            final Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
            signature.update(body.getBytes(StandardCharsets.UTF_8));
            // The raw signature bytes are Base64-encoded so they fit in a header value.
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (final GeneralSecurityException e) {
            throw new CloudDriveException(e);
        } catch (final IllegalArgumentException e) {
            throw new CloudDriveException(e);
        }
    }
}
