package com.amazon.clouddrive.device.account;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

/**
 * Class that represents a response error from the DeviceMaster service
 */
public class DeviceMasterErrorResponse implements ErrorResponse {

    private static final Logger logger = LoggerFactory.getLogger(DeviceMasterErrorResponse.class);

    private String mCodeString;

    /**
     * Maps the name of the first child element under the error node to a numeric code. "message"
     * maps to -1, the same value returned for unknown names.
     */
    private static HashMap<String, Integer> sErrorTypeMap = new HashMap<String, Integer>();
    static {
        sErrorTypeMap.put("customer_not_found", 1);
        sErrorTypeMap.put("device_already_registered", 2);
        sErrorTypeMap.put("duplicate_account_name", 3);
        sErrorTypeMap.put("message", -1);
    }

    /**
     * Constructor with parsed xml
     *
     * @param parser xml parser at the error node
     */
    public DeviceMasterErrorResponse(XmlPullParser parser) {
        // Stays null if parsing finds no start tag or throws, which makes getErrorCode return -1.
        mCodeString = null;
        parse(parser);
    }

    /**
     * Constructor without a parser; the error code is unknown
     */
    public DeviceMasterErrorResponse() {
    }

    /**
     * Returns -1 when the name is null or missing from the map. Otherwise returns the mapped
     * value, for example "device_already_registered" gives 2.
     */
    @Override
    public int getErrorCode() {
        if (null != mCodeString) {
            Integer code = sErrorTypeMap.get(mCodeString);
            if (null != code) {
                return code.intValue();
            }
        }

        return -1;
    }

    /**
     * Parse error response from the xml stream
     *
     * @param parser xml parser at the error node
     */
    private void parse(XmlPullParser parser) {
        try {
            // Advance first so the error node's own tag is skipped; the next start tag found is
            // taken as the code.
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    mCodeString = parser.getName();
                    return;
                } else {
                    event = parser.next();
                }
            }
        } catch (Exception ex) {
            // Failures are only logged, so the constructor never throws and the code falls back to
            // -1.
            logger.warn("Unable to parse ErrorResponse", ex);
        }

    }
}
