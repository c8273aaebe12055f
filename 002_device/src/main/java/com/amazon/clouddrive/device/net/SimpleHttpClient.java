/*
 * Reads a response body whole into a String decoded as UTF-8, taking the raw response in
 * onProcessRawResponse; unlike the JSON and XML clients, it does not turn on gzip.
 */
package com.amazon.clouddrive.device.net;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;

public class SimpleHttpClient extends AbstractHttpClient<String> {

    public static class OutputStreamWriteException extends HttpClientException {

        private static final long serialVersionUID = -7004698318816966932L;

        OutputStreamWriteException(final Exception ex) {
            super(ex);
        }
    }

    private String mResult;

    public SimpleHttpClient() {
    }

    public SimpleHttpClient(final HttpParams httpParams) {
        super(httpParams);
    }

    @Override
    public String getResult() throws IncompleteResultException {
        // Returns null before any body has been read; after a failed request it still returns the
        // text of the last body that was read.
        return this.mResult;
    }

    @Override
    protected void onDataReceived(final byte[] data, final int readCount) throws HttpClientException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean wantsRawResponse() {
        return true;
    }

    @Override
    protected boolean onProcessRawResponse(final HttpResponse response) throws HttpClientException {
        try {
            this.mResult = IOUtils.toString(response.getEntity().getContent(), "UTF-8");

        } catch (final IOException ex) {
            // execute wraps this exception in FailedException; returning true below lets execute
            // consume the entity and shut down the client's connections.
            throw new HttpClientException(ex);
        }

        return true;
    }
}
