package com.amazon.clouddrive.device.exception;

/**
 * The service could not be reached; the call may be retried.
 */
public class NetworkException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public NetworkException(final Throwable cause) {
        super(cause);
    }
}
