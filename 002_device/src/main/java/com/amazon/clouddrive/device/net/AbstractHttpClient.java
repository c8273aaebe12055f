package com.amazon.clouddrive.device.net;

import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one GET or POST per execute call on a new DefaultHttpClient. The response goes either whole
 * to onProcessRawResponse or as byte chunks to onDataReceived, and subclasses form T in getResult.
 * Hooks run as onStarted, then one of onFinished, onCanceled or onFailed.
 */
public abstract class AbstractHttpClient<T> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractHttpClient.class);

    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * 70 * 1000 = 70000 ms (70 s). Used only by getDefaultHttpParams, when neither the builder nor
     * the constructor supplies params.
     */
    private static final int CONNECTION_TIMEOUT_MS = 70 * 1000;
    private static final int READ_TIMEOUT_MS = 70 * 1000;

    public static class HttpClientException extends CloudDriveException {

        private static final long serialVersionUID = 761702480776240874L;

        public HttpClientException() { }

        public HttpClientException(final Exception cause) {
            super(cause);
        }
    }

    /**
     * Thrown without a cause when the cancel flag is seen. execute rethrows it as is after
     * onCanceled instead of wrapping it in FailedException.
     */
    public static class CanceledException extends HttpClientException {

        private static final long serialVersionUID = -5913810460795295993L;
    }

    public static class FailedException extends HttpClientException {

        private static final long serialVersionUID = 1236945383767487511L;

        public FailedException(final Exception cause) {
            super(cause);
        }
    }

    /**
     * This exception should be used when there was some problem with reading data. This could be a result of
     * network timeout or abnormal connection closure.
     */
    public static class IncompleteResultException extends HttpClientException {

        private static final long serialVersionUID = -7106530347119865215L;

        public IncompleteResultException() { }

        public IncompleteResultException(final Exception cause) {
            super(cause);
        }
    }

    public static class InvalidResultException extends HttpClientException {

        private static final long serialVersionUID = -3707474991665672673L;
    }

    public static class UnexpectedHttpStatusException extends HttpClientException {

        private static final long serialVersionUID = 1L;
        private final int mStatusCode;

        public UnexpectedHttpStatusException(final int statusCode) {
            this.mStatusCode = statusCode;
        }

        public int getHttpStatus() {
            return this.mStatusCode;
        }
    }

    /**
     * Controls whether or not gzip compression is enabled (defaults to
     * <code>false</code>)
     */
    private volatile boolean mEnableGzip;

    /**
     * Enables or disables gzip compression of responses.
     */
    public void enableGzipCompression(final boolean enabled) {
        mEnableGzip = enabled;
    }

    /**
     * Lazily form the final result of this connection/request
     *
     * @return Result of this connection/request. null is a valid value for this
     *         method to return.
     * @throws IncompleteResultException
     *             if the result is not in a state where it's valid to retrieve
     */
    public abstract T getResult() throws IncompleteResultException, InvalidResultException;

    /**
     * Cancel/abort this request.
     */
    public void cancel() {
        // Only sets a volatile flag, so a blocked read is not interrupted. execute checks the flag
        // before sending and after each chunk, and raw-response subclasses poll it through
        // cancelRequested.
        this.mCancel = true;
    }

    public int getStatusCode() {
        return this.mStatusCode;
    }

    /**
     * Executes a request for the given URI
     */
    public synchronized AbstractHttpClient<T> execute(final URI uri) throws CanceledException, FailedException,
            UnexpectedHttpStatusException {
        // Query arguments of the URI are decoded into the builder here and re-encoded by
        // createRequestUrl.
        return execute(HttpRequestBuilder.fromUri(uri));
    }

    /**
     * The scheme carries the builder's port as its default port; fromUri fills in 443 or 80 when
     * the URI has none.
     */
    private Scheme getScheme(final HttpRequestBuilder builder) {

        if (builder.getUseHttps()) {
            return new Scheme("https", builder.getSslSocketFactory(), builder.getPort());
        }

        return new Scheme("http", new PlainSocketFactory(), builder.getPort());
    }

    public static StringBuilder createRequestUrl(final HttpRequestBuilder builder) {

        final StringBuilder requestUrl = new StringBuilder();

        requestUrl.append(builder.getUseHttps() ? "https://" : "http://").append(builder.getHost());

        // The path must be non-null. "v1" and "/v1" yield the same URL.
        if (!builder.getPath().startsWith("/")) {
            requestUrl.append("/");
        }

        requestUrl.append(builder.getPath());

        if (builder.hasArguments()) {
            final String arguments = builder.buildArguments();
            // No "?" is added when the encoded argument string is empty.
            if (arguments != null && arguments.length() > 0) {
                requestUrl.append("?").append(arguments);
            }
        }

        return requestUrl;
    }

    /**
     * Synchronized because the cancel flag, status code and subclass buffers are per instance, so
     * one request runs at a time.
     */
    public synchronized AbstractHttpClient<T> execute(final HttpRequestBuilder builder) throws CanceledException,
            FailedException, UnexpectedHttpStatusException {

        logger.debug("request body: {}", builder.getBody());
        logger.debug("request port: {}", builder.getPort());

        // Clears any earlier cancel, so a cancel() issued before this call has no effect.
        this.mCancel = false;

        HttpClient httpClient = getHttpClient(builder.getHttpParams());

        // register the scheme for the request's protocol and port
        final Scheme sch = getScheme(builder);
        // Registered on this request's own client only; the given port replaces the scheme's
        // default, which is how a non-standard port is used.
        httpClient.getConnectionManager().getSchemeRegistry().register(sch);

        final StringBuilder requestUrl = createRequestUrl(builder);

        int method = builder.getMethod();
        final String body = builder.getBody();
        final boolean hasBody = body != null && body.length() > 0;
        HttpUriRequest httpRequest = null;

        try {

            // AUTO_METHOD (-1, the builder default) picks POST for a non-empty body, otherwise
            // GET.
            if (method == HttpRequestBuilder.AUTO_METHOD) {
                method = hasBody ? HttpRequestBuilder.POST_METHOD : HttpRequestBuilder.GET_METHOD;
            }

            if (method == HttpRequestBuilder.GET_METHOD) {
                httpRequest = new HttpGet(requestUrl.toString());
            } else if (method == HttpRequestBuilder.POST_METHOD) {

                final HttpPost postMethod = new HttpPost(requestUrl.toString());
                // A POST with an empty body is sent without an entity; a GET never carries the
                // body.
                if (hasBody) {
                    final StringEntity entity = new StringEntity(body, DEFAULT_CHARSET);
                    postMethod.setEntity(entity);
                }
                httpRequest = postMethod;
            }

            if (builder.hasHeaders()) {
                builder.addHeaders(httpRequest);
            }

        } catch (final IOException ex) {
            // StringEntity's UnsupportedEncodingException is the IOException caught here. onFailed
            // runs before the caller sees FailedException.
            onFailed(ex);
            throw new FailedException(ex);
        }

        return execute(httpClient, httpRequest);
    }

    private HttpParams mParams;

    protected AbstractHttpClient() {
        this(null);
    }

    protected AbstractHttpClient(final HttpParams httpParams) {
        mParams = httpParams;
    }

    /**
     * Notification method that data has been received from the request
     *
     * @param data
     *            Chunk of data received
     * @param readCount
     *            Size of data chunk
     * @throws HttpClientException
     */
    protected abstract void onDataReceived(final byte[] data, final int readCount) throws HttpClientException;

    /**
     * @return true if cancellation of the connection has been requested
     */
    protected boolean cancelRequested() {
        return mCancel;
    }

    /**
     * Notification that the connection has been initiated and data will be
     * received soon
     */
    protected void onStarted() {
    }

    /**
     * Notification that all data has been received from the connection and now
     * the result can be formed via the getResult() method
     */
    protected void onFinished() {
    }

    /**
     * Notification that the connection has been canceled
     */
    protected void onCanceled() {
    }

    /**
     * Notification that the request failed for some reason
     */
    protected void onFailed(final Exception ex) {
    }

    /**
     * Override to provide a custom HttpClient for the request
     */
    protected HttpClient getHttpClient(HttpParams params) {

        // Precedence: builder params, then constructor params, then getDefaultHttpParams.
        params = (params == null) ? mParams : params;
        params = (params == null) ? getDefaultHttpParams() : params;
        // A new client per call, so connections are not shared between execute calls and gzip
        // interceptors are added once per client.
        return new DefaultHttpClient(params);
    }

    protected HttpClient getHttpClient() {
        return getHttpClient(null);
    }

    protected HttpParams getDefaultHttpParams() {

        final HttpParams params = new BasicHttpParams();
        // Stale-connection checking is off. Timeouts are 70 s to connect and 70 s of socket
        // inactivity while reading.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MS);
        return params;
    }

    /**
     * Use this to indicate you want the raw HttpResponse sent to
     * onProcessRawResponse() instead of the data chunks to onDataReceived().
     */
    protected boolean wantsRawResponse() {
        return false;
    }

    protected boolean validateHttpStatusCode(final int statusCode) {
        return statusCode == HttpStatus.SC_OK;
    }

    /**
     * @return true if the response entity should be consumed by
     *         AbstractHttpClient after processing.
     */
    protected boolean onProcessRawResponse(final HttpResponse response) throws HttpClientException {
        // The return value decides whether execute consumes the entity in its finally block;
        // false, as here, leaves the stream open for the subclass.
        return false;
    }

    // ---------------------------------------------------------------------

    private volatile boolean mCancel;
    private int mStatusCode;

    private AbstractHttpClient<T> execute(final HttpClient httpClient, final HttpUriRequest httpRequest)
            throws CanceledException, FailedException, UnexpectedHttpStatusException {

        // This cancel check sits outside the try, so a cancel seen here throws without calling
        // onCanceled.
        onStarted();

        HttpResponse response = null;
        // Defaults to true so that failures and the chunked path always consume the entity in
        // finally.
        boolean closeHttpClient = true;
        throwIfCanceled();

        try {

            configureGzip(httpClient);

            logger.debug("request line: {}", httpRequest.getRequestLine().toString());
            logger.trace("request headers: {}", Arrays.toString(httpRequest.getAllHeaders()));
            response = httpClient.execute(httpRequest);

            final StatusLine statusLine = response.getStatusLine();
            // Stored before processing, so getStatusCode reports it even when later processing
            // fails.
            mStatusCode = statusLine.getStatusCode();
            if (!validateHttpStatusCode(mStatusCode)) {
                throw new UnexpectedHttpStatusException(mStatusCode);
            }

            logger.debug("Valid status code: {}", mStatusCode);

            if (wantsRawResponse()) {
                closeHttpClient = onProcessRawResponse(response);
            } else {
                // The response content must be fully consumed to release the
                // connection held by the entity for reuse by other requests
                final InputStream is = response.getEntity().getContent();
                // The same 1024-byte array is reused; onDataReceived must copy bytes 0..readCount
                // before returning.
                final byte[] data = new byte[1024];

                int readCount = 0;
                while ((readCount = is.read(data)) > -1) {
                    onDataReceived(data, readCount);
                    logger.debug("result data: {}", new String(data));
                    // Checked after each chunk, so at most one more 1024-byte chunk is delivered
                    // after cancel().
                    throwIfCanceled();
                }
                response.getEntity().consumeContent();
            }

        } catch (final CanceledException ex) {
            onCanceled();
            throw ex;
        } catch (final UnexpectedHttpStatusException ex) {
            // The response is not processed; the caller gets the status.
            onFailed(ex);
            throw ex;
        } catch (final Exception ex) {
            // Every other exception, including RuntimeException and HttpClientException from
            // subclass hooks, becomes FailedException after onFailed.
            onFailed(ex);
            throw new FailedException(ex);
        } finally {
            // IOExceptions from consuming are dropped so they don't replace the exception already
            // leaving the try. A response without content, such as 204, has no entity.
            if (closeHttpClient && response != null && response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (final IOException ex) {
                    // Do nothing
                }
            }
            // Each request has a client of its own; unless a subclass still reads the response,
            // its connections are closed here.
            if (closeHttpClient) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        // Reached only when no exception escaped; subclasses use it to mark the result ready.
        onFinished();

        return this;
    }

    private void throwIfCanceled() throws CanceledException {
        if (this.mCancel) {
            throw new CanceledException();
        }
    }

    /**
     * Only DefaultHttpClient gets the interceptors, so an overridden getHttpClient returning
     * another type receives no gzip handling.
     */
    private void configureGzip(final HttpClient client) {
        if (mEnableGzip && client instanceof DefaultHttpClient) {
            ((DefaultHttpClient) client).addRequestInterceptor(this.mRequestInterceptor);
            ((DefaultHttpClient) client).addResponseInterceptor(this.mResponseInterceptor);
        }
    }

    /** Helper class to decompress gzip data */
    static class GzipDecompressingEntity extends HttpEntityWrapper {
        /**
         * Wraps a gzip-encoded entity so readers see decompressed bytes.
         */
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {
            // Each call builds a new GZIPInputStream over the wrapped content, which reads the
            // gzip header on construction.
            final InputStream wrappedin = wrappedEntity.getContent();
            return new GZIPInputStream(wrappedin);
        }

        @Override
        public long getContentLength() {
            // -1 means unknown length: the decompressed size differs from the Content-Length of
            // the compressed bytes.
            return -1;
        }
    }

    /** Helper interceptor to request gzip-compressed responses */
    private final HttpRequestInterceptor mRequestInterceptor = new HttpRequestInterceptor() {
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            // An Accept-Encoding already set through builder headers is kept.
            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    };

    /** Helper interceptor to decompress compressed data */
    private final HttpResponseInterceptor mResponseInterceptor = new HttpResponseInterceptor() {
        public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
            final HttpEntity entity = response.getEntity();
            // A response without content, such as 204, has no entity and nothing to decompress.
            final Header ceheader = (entity == null) ? null : entity.getContentEncoding();
            // Wraps only when Content-Encoding lists gzip (matched case-insensitively); other
            // encodings pass through untouched.
            if (ceheader != null) {
                final HeaderElement[] codecs = ceheader.getElements();
                for (final HeaderElement codec : codecs) {
                    if (codec.getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                        return;
                    }
                }
            }
        }
    };
}
