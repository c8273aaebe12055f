package com.amazon.clouddrive.device.account;

import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class which represents a response from a link device (register device) request. The important parts of
 * this response are the device token and private key. Failure responses may contain an error
 * response.
 */
public abstract class LinkDeviceResponse {
    private static final Logger logger = LoggerFactory.getLogger(LinkDeviceResponse.class);

    private static final String RESPONSE_NODE_ERROR = "error";

    private String mDeviceToken;

    private String mPrivateKey;

    private ErrorResponse mError;

    /**
     * Create a response with the response body from the server
     *
     * @param responseBody the server response, usually an xml string
     */
    public LinkDeviceResponse(String responseBody) {
        parse(responseBody);
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    /**
     * True only if a token survived parsing. Parsing keeps one only when both the token and the
     * key were non-empty, or when an error node followed the token.
     */
    public boolean succeeded() {
        return mDeviceToken != null;
    }

    public ErrorResponse getError() {
        return mError;
    }

    /**
     * Stops at the first error node, or as soon as both token and key hold non-empty text. Other
     * elements are skipped.
     */
    private void parse(String responseBody) {
        XmlPullParser parser = xmlParserFromString(responseBody);
        try {
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (RESPONSE_NODE_ERROR.equals(name)) {
                        mError = getErrorResponse(parser);
                        // The error node ends parsing, so any token or key that would come after
                        // it is never read.
                        return;
                    } else if (getDeviceTokenNodeName().equals(name)) {
                        // nextText consumes the element's text. The order of token and key in the
                        // document does not matter, since each check tests both.
                        mDeviceToken = parser.nextText();
                        if (!StringUtils.isEmpty(mDeviceToken) && !StringUtils.isEmpty(mPrivateKey)) {
                            return;
                        }
                    } else if (getPrivateKeyNodeName().equals(name)) {
                        mPrivateKey = parser.nextText();
                        if (!StringUtils.isEmpty(mDeviceToken) && !StringUtils.isEmpty(mPrivateKey)) {
                            return;
                        }
                    }
                    break;

                default:
                    // nothing to do for other events
                    break;
                }
                event = parser.next();
            }
        } catch (IOException ioe) {
            logger.error("Unable to parse responseBody", ioe);
        } catch (XmlPullParserException exception) {
            logger.error("Unable to parse responseBody", exception);
        }

        // Reached on end of document or a parse exception: the response had no error node and
        // lacked a non-empty token or key. It becomes a failure with an error built from a null
        // parser.
        mDeviceToken = null;
        mError = getErrorResponse(null);
    }

    private XmlPullParser xmlParserFromString(String string) {
        XmlPullParser result = null;
        try {
            result = XmlPullParserFactory.newInstance().newPullParser();
            result.setInput(new StringReader(string));
        } catch (XmlPullParserException ex) {
            logger.warn("Could not create XmlPullParser", ex);
            result = null;
        }
        return result;
    }


    /**
     * Get the error response object based on which service the response comes from
     *
     * @param parser xml parser at the error node
     * @return ErrorResponse for the corresponding service type
     */
    protected abstract ErrorResponse getErrorResponse(XmlPullParser parser);

    /**
     * Get the corresponding device token node name
     *
     * @return token node name by the string
     */
    protected abstract String getDeviceTokenNodeName();

    /**
     * Get the corresponding private key node name
     *
     * @return private key node name by the string
     */
    protected abstract String getPrivateKeyNodeName();

}
