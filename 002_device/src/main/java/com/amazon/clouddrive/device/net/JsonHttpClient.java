/*
 * Fetches a response and turns its whole body into one JSONObject. The constructor turns on gzip,
 * and because wantsRawResponse is true the base class passes the raw response to
 * onProcessRawResponse. That method reads the body as UTF-8 text into mBuilder and parses it.
 * onStarted clears the builder and the success flag before each request, and onFinished sets the
 * flag once execute gets through without throwing; getResult checks that flag.
 */
package com.amazon.clouddrive.device.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonHttpClient extends AbstractHttpClient<JSONObject> {

    private static final Logger logger = LoggerFactory.getLogger(JsonHttpClient.class);

    public static class JsonParseException extends HttpClientException {

        private static final long serialVersionUID = 3778552418403572139L;

        JsonParseException(final Exception ex) {
            super(ex);
        }
    }

    /**
     * Returns null on any HttpClientException, so a non-200 status, a failed or canceled request
     * and an incomplete result all look the same to the caller.
     */
    public static JSONObject getJson(final URI uri) {

        JSONObject json = null;

        try {
            json = new JsonHttpClient().execute(uri).getResult();
        } catch (final HttpClientException ex) {
            json = null;
        }

        return json;
    }



    /**
     * Accumulates entire result in memory and, upon request, provide a JSON
     * object
     */
    private volatile boolean mSuccessful = false;
    private JSONObject mResult;
    /**
     * This builder is reused across requests; onStarted empties it so text from an earlier
     * response is not parsed again.
     */
    private final StringBuilder mBuilder = new StringBuilder();


    public JsonHttpClient() {
        this(null);
    }

    public JsonHttpClient(final HttpParams httpParams) {

        super(httpParams);
        enableGzipCompression(true);
    }

    @Override
    public JSONObject getResult() throws IncompleteResultException {
        if (!this.mSuccessful) {
            throw new IncompleteResultException();
        }
        return this.mResult;
    }

    @Override
    protected boolean wantsRawResponse() {
        // Returning true sends the body to onProcessRawResponse, so onDataReceived is never
        // reached.
        return true;
    }

    @Override
    protected void onDataReceived(final byte[] data, final int readCount) throws HttpClientException {
        throw new RuntimeException("JsonHttpClient.onDataReceived: should never be callled");
    }

    @Override
    protected boolean onProcessRawResponse(final HttpResponse response) throws HttpClientException {

        InputStream in = null;
        InputStreamReader reader = null;

        final char[] buffer = new char[2048];
        int readCount = 0;

        try {

            in = response.getEntity().getContent();
            reader = new InputStreamReader(in, "UTF-8");

            try {
                // NOTE: Inefficient copying (the StringBuilder should write
                // directly to a byte buffer in case of gzip compression)
                while (!cancelRequested() && (readCount = reader.read(buffer)) > 0) {
                    this.mBuilder.append(buffer, 0, readCount);
                }

                if (!cancelRequested()) {
                    this.mResult = new JSONObject(this.mBuilder.toString());
                }

            } finally {
                reader.close();
            }

        } catch (final IOException ex) {
            // Exceptions thrown from here reach execute's catch for Exception, which reports them
            // through onFailed and rethrows them wrapped in FailedException.
            throw new IncompleteResultException(ex);
        } catch (final JSONException ex) {
            logger.error("Could not parse response to JSON: {}", this.mBuilder);
            throw new JsonParseException(ex);
        } finally {

            try {
                // Consuming the entity releases its connection even when reading or parsing
                // failed; an EOFException at this point is expected and is only logged.
                response.getEntity().consumeContent();
            } catch (final EOFException ex){
                logger.debug("EOFException thrown.  This is normal.");
            } catch (final IOException ex) {
                logger.error("Error closing stream", ex);
            }
        }

        // Returning true tells execute to consume the entity again and shut down the connection
        // manager.
        return true;
    }

    @Override
    protected void onStarted() {
        this.mSuccessful = false;
        this.mBuilder.setLength(0);
    }

    @Override
    protected void onFinished() {
        this.mSuccessful = true;
    }
}
