/*
 * Lists the transfer error kinds, each with a numeric code, a short title and its own longer
 * description. Codes 0 to 3 cover general faults and 0x101 to 0x104 (257 to 260) cover single-file
 * faults. A static map built when the class loads lets callers turn a code back into its constant.
 */
package com.amazon.adrive.client.error;

import java.util.HashMap;
import java.util.Map;

public enum ErrorType {

    UNKNOWN(0, "General Error") {
        @Override
        public String getErrDesc() {
            return "There was a problem with your transfer.";
        }
    }, OVER_QUOTA(1, "Not enough Cloud Drive space") {
        @Override
        public String getErrDesc() {
            return "The current file will not fit into the remaining Cloud Drive space.";
        }
    }, NO_SERVICE(2, "Service not available") {
        @Override
        public String getErrDesc() {
            return "Cloud Drive Service is not currently reachable.";
        }
    }, NO_NETWORK(3, "No route to Cloud Drive") {
        @Override
        public String getErrDesc() {
            return "Cannot reach Amazon Cloud Drive.";
        }
    }, FILE_TOO_BIG(0x101, "File size over 2GB") {
        @Override
        public String getErrDesc() {
            return "This file is over the size limit. The limitation per file is 2GB.";
        }
    }, FILE_NOT_FOUND(0x102, "File not found") {
        @Override
        public String getErrDesc() {
            return "This file is not found. It may have been moved or deleted.";
        }
    }, FILE_CANNOT_BE_WRITTEN(0x103, "Can't write file to disk") {
        @Override
        public String getErrDesc() {
            return "This file cannot be written to disk. Ensure you have permissions to write to this location.";
        }
    }, FILE_IS_NOT_SUPPORTED(0x104, "Special characters are not allowed in the file name") {
        @Override
        public String getErrDesc() {
            return "A file containing these characters $ / \\ | \" ? : * < > is not supported in Amazon Cloud Drive at this time.";
        }
    };

    private final int errCode;
    private final String title;
    /**
     * Built in a static block because enum constructors cannot write the enum's static fields.
     */
    private final static Map<Integer, ErrorType> codeMap = new HashMap<Integer, ErrorType>();

    static {
        for (ErrorType err : values()) {
            // All codes are distinct, so each key holds one constant; a repeated code would
            // silently replace the earlier entry.
            codeMap.put(err.errCode, err);
        }
    }

    private ErrorType(int errCode, String title) {
        this.errCode = errCode;
        this.title = title;
    }

    public String getErrTitle() {
        return title;
    }

    /**
     * For example, fromCode(257) gives FILE_TOO_BIG; a code with no constant, or null, gives null.
     */
    public static ErrorType fromCode(Integer errCode) {
        return codeMap.get(errCode);
    }

    public int getErrCode() {
        return errCode;
    }

    /**
     * Being abstract, it forces every constant to supply its own body with a description.
     */
    abstract public String getErrDesc();

}
