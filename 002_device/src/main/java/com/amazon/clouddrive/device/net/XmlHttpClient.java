/*
 * Returns XML responses as an XmlPullParser in one of two modes. By default the parser reads the
 * live response stream, so the connection stays open until close() consumes the entity. With
 * enableProgressiveLoading(false), the base class streams the body to onDataReceived, which
 * buffers it, and getResult builds a parser over that buffer after onFinished marks success.
 * onStarted resets both the buffer and any parser from an earlier request.
 */
package com.amazon.clouddrive.device.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlHttpClient extends AbstractHttpClient<XmlPullParser> implements Closeable {

    /**
     * All instances share one factory; if it can't be created, class initialisation fails with a
     * RuntimeException.
     */
    private static XmlPullParserFactory sParserFactory = null;

    static {
        try {
            sParserFactory = XmlPullParserFactory.newInstance();
        } catch (final XmlPullParserException ex) {
            throw new RuntimeException("Couldn't create XmlPullParser factory!");
        }
    }

    private ByteArrayOutputStream mOutputStream;
    private boolean mSuccessful;
    private XmlPullParser mResponseParser;

    private boolean mRawParsingEnabled = true;
    private HttpResponse mHttpResponse;

    public XmlHttpClient() {
        enableGzipCompression(true);
    }

    @Override
    public XmlPullParser getResult() throws IncompleteResultException, InvalidResultException {

        // A parser from the progressive path is returned as is, without the mSuccessful check that
        // the buffered path makes.
        if (this.mResponseParser != null) {
            return this.mResponseParser;
        }

        XmlPullParser result = null;

        if (this.mSuccessful) {
            try {
                final byte[] data = this.mOutputStream.toByteArray();
                result = sParserFactory.newPullParser();
                // Each call makes a new parser over a fresh array of the buffered bytes, so the
                // buffered result can be read again from the start.
                result.setInput(new ByteArrayInputStream(data), "UTF-8");
            } catch (final XmlPullParserException ex) {
                throw new InvalidResultException();
            }

        } else {
            throw new IncompleteResultException();
        }

        return result;
    }

    /**
     * Controls whether the XML parser is passed to the user immediately or if
     * after the whole result has been downloaded
     */
    public void enableProgressiveLoading(final boolean enabled) {
        this.mRawParsingEnabled = enabled;
    }

    @Override
    public synchronized void close() throws IOException {
        if (this.mHttpResponse != null) {
            EntityUtils.consume(this.mHttpResponse.getEntity());
            // Clearing the response makes a second close do nothing.
            this.mHttpResponse = null;
        }
    }

    // AbstractHttpClient

    @Override
    protected void onDataReceived(final byte[] data, final int readCount) {
        this.mOutputStream.write(data, 0, readCount);
    }

    @Override
    protected boolean wantsRawResponse() {
        return this.mRawParsingEnabled;
    }

    @Override
    protected boolean onProcessRawResponse(final HttpResponse response) throws HttpClientException {

        this.mHttpResponse = response;

        try {
            this.mResponseParser = sParserFactory.newPullParser();
            // The parser reads straight from the entity's stream, so it has to be read before
            // close() consumes that stream.
            this.mResponseParser.setInput(response.getEntity().getContent(), "UTF-8");

        } catch (final IOException ioex) {
            // The content can't be read, so the request fails.
            this.mResponseParser = null;
            throw new IncompleteResultException(ioex);
        } catch (final XmlPullParserException e) {
            // If the parser can't be set up, mResponseParser stays null and getResult takes the
            // buffered path instead.
            this.mResponseParser = null;
        }

        // Returning false tells execute neither to consume the entity nor to shut down the
        // connection manager, which leaves the stream open for the parser. If the IOException
        // above is thrown first, this return is never reached and execute still cleans up.
        return false;
    }

    @Override
    protected void onStarted() {
        this.mSuccessful = false;
        // A parser from an earlier response is not this request's result.
        this.mResponseParser = null;
        // 1024 is only the starting capacity; the stream grows as onDataReceived writes each
        // chunk.
        this.mOutputStream = new ByteArrayOutputStream(1024);
    }

    @Override
    protected void onFinished() {
        this.mSuccessful = true;
    }
}
