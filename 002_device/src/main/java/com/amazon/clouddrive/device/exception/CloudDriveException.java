package com.amazon.clouddrive.device.exception;

/**
 * Base of every error a cloud drive call reports. The message of an error the service returned
 * holds its code, e.g. "StorageLimitException: ...".
 */
public class CloudDriveException extends Exception {

    private static final long serialVersionUID = 4468327371209546302L;

    public CloudDriveException() {
    }

    public CloudDriveException(final String message) {
        super(message);
    }

    public CloudDriveException(final Throwable cause) {
        super(cause);
    }
}
