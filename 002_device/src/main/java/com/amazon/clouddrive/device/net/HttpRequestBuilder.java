/*
 * Collects the parts of one HTTP request through chainable setters: host, port, path, query
 * arguments, body, headers, method, scheme, SSL socket factory and connection parameters.
 * AbstractHttpClient.execute reads them back through the getters to build and send the request.
 * fromUri splits a URI into these parts and decodes the query values, and mapToQueryArguments
 * encodes them again when createRequestUrl joins the URL. Setters store the maps they are given
 * rather than copies, so a caller's later changes to those maps reach the request.
 */
package com.amazon.clouddrive.device.net;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpRequestBuilder class used for building request
 */
public class HttpRequestBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HttpRequestBuilder.class);
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Method codes for setMethod. AUTO_METHOD, mMethod's initial value, lets execute choose POST
     * for a non-empty body, otherwise GET.
     */
    public static final int GET_METHOD = 0;
    public static final int POST_METHOD = 1;
    public static final int AUTO_METHOD = -1;

    private String mHost;
    private String mPath;
    private String mBody;
    /**
     * One value per argument name; null and an empty map both mean no query string, as
     * hasArguments checks.
     */
    private Map<String, String> mArguments;
    private Map<String, String> mHeaders = null;
    private SSLSocketFactory mSslSocketFactory;
    private HttpParams mParams;
    /**
     * The port is used only for the scheme that execute registers; createRequestUrl leaves it out
     * of the URL.
     */
    private int mPort;
    private int mMethod = AUTO_METHOD;
    /**
     * Picks both the URL prefix in createRequestUrl and, in getScheme, whether an SSL or a plain
     * socket factory is registered.
     */
    private boolean mUseHttps = false;

    public HttpRequestBuilder(final String host, final int port, final String path) {
        this.mHost = host;
        this.mPort = port;
        this.mPath = path;
    }

    public HttpRequestBuilder setMethod(final int method) {
        this.mMethod = method;
        return this;
    }

    public int getMethod() {
        return mMethod;
    }

    public HttpRequestBuilder setPort(final int port) {
        this.mPort = port;
        return this;
    }

    public int getPort() {
        return this.mPort;
    }

    public HttpRequestBuilder setHost(final String host) {
        this.mHost = host;
        return this;
    }

    public String getHost() {
        return this.mHost;
    }

    public HttpRequestBuilder setPath(final String path) {
        this.mPath = path;
        return this;
    }

    public String getPath() {
        return this.mPath;
    }

    /**
     * Builds the same URL string that execute requests; URI.create throws IllegalArgumentException
     * if that string is not a valid URI.
     */
    public URI getRequestUri() {
        return URI.create(AbstractHttpClient.createRequestUrl(this).toString());
    }

    public HttpRequestBuilder setHttpParams(final HttpParams params) {
        this.mParams = params;
        return this;
    }

    public HttpParams getHttpParams() {
        return this.mParams;
    }

    public HttpRequestBuilder setSslSocketFactory(final SSLSocketFactory sslSocketFactory) {
        this.mSslSocketFactory = sslSocketFactory;
        return this;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return this.mSslSocketFactory == null ? getDefaultSslSocketFactory() : this.mSslSocketFactory;
    }

    public HttpRequestBuilder setArguments(final Map<String, String> arguments) {
        this.mArguments = arguments;
        return this;
    }

    public boolean hasArguments() {
        return this.mArguments != null && this.mArguments.size() > 0;
    }

    public String buildArguments() {
        return mapToQueryArguments(this.mArguments);
    }

    public HttpRequestBuilder setBody(final String body) {
        this.mBody = body;
        return this;
    }

    public String getBody() {
        return this.mBody;
    }

    public HttpRequestBuilder setHeaders(final Map<String, String> headers) {
        this.mHeaders = headers;
        return this;
    }

    public boolean hasHeaders() {
        return this.mHeaders != null && this.mHeaders.size() > 0;
    }

    /**
     * Returns a new HashMap filled entry by entry, so changes to the copy don't reach the builder;
     * the loop reads mHeaders directly, so headers must have been set.
     */
    public synchronized Map<String, String> copyHeaders() {

        final Map<String, String> result = new HashMap<String, String>();
        final Iterator<String> iter = this.mHeaders.keySet().iterator();

        while (iter.hasNext()) {
            final String key = iter.next();
            result.put(key, this.mHeaders.get(key));
        }
        return result;
    }

    /**
     * Uses addHeader, which adds rather than replaces, so a name already on the request gets a
     * second value; execute calls this only when hasHeaders is true.
     */
    public HttpRequestBuilder addHeaders(final HttpRequest request) {

        for (final Map.Entry<String, String> entry : this.mHeaders.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }

        return this;
    }

    public HttpRequestBuilder setUseHttps(final boolean useHttps) {
        this.mUseHttps = useHttps;
        return this;
    }

    public boolean getUseHttps() {
        return this.mUseHttps;
    }

    public static HttpRequestBuilder fromUri(final URI uri) {

        // The scheme is compared case-insensitively, so HTTPS and https both select TLS; any other
        // scheme is treated as plain http.
        final boolean https = "https".equals(uri.getScheme().toLowerCase(Locale.US));
        int port = uri.getPort();
        final String host = uri.getHost();
        final String path = uri.getRawPath();

        if (port == -1) {
            port = https ? 443 : 80;
        }

        final Map<String, String> queryArgs = new HashMap<String, String>();
        final String query = uri.getRawQuery();

        if (query != null) {
            final String[] allArgs = query.split("&");
            for (final String arg : allArgs) {
                // Split at the first "=" only, so a value such as a padded token keeps its "=".
                final String[] pair = arg.split("=", 2);
                // An argument without "=", such as b in a=1&b, maps to an empty value; a repeated
                // key keeps its last value, because put replaces the earlier one.
                if (pair != null && pair.length >= 1) {
                    final String key = pair[0];
                    final String value = pair.length > 1 ? pair[1] : "";
                    try {
                        // Only the value is decoded and the key stays raw: x=a%20b gives x -> "a
                        // b", which mapToQueryArguments later writes back as x=a+b.
                        queryArgs.put(key, URLDecoder.decode(value, DEFAULT_CHARSET));
                    } catch (final UnsupportedEncodingException ex) {
                    }
                }
            }
        }

        return new HttpRequestBuilder(host, port, path).setUseHttps(https).setArguments(queryArgs);
    }

    public static String mapToQueryArguments(final Map<String, String> params) {

        boolean first = true;
        final StringBuilder result = new StringBuilder();

        // Entries come out in the map's iteration order, and for a HashMap that need not be the
        // insertion order; keys are appended as given. The map must not be null, so
        // createRequestUrl checks hasArguments before calling.
        for (final Map.Entry<String, String> entry : params.entrySet()) {

            try {
                // URLEncoder uses form encoding, so a space becomes + and "=" becomes %3D: {t:
                // "abc="} yields t=abc%3D.
                final String encodedValue = URLEncoder.encode(entry.getValue(), DEFAULT_CHARSET);
                result.append(first ? "" : "&").append(entry.getKey()).append("=").append(encodedValue);
            } catch (final UnsupportedEncodingException ex) {
                logger.error("Error encoding UTF-8 value for key {}", entry.getKey());
            }

            first = false;
        }

        return result.toString();
    }

    private static SSLSocketFactory getDefaultSslSocketFactory() {

        return SSLSocketFactory.getSocketFactory();
    }
}
