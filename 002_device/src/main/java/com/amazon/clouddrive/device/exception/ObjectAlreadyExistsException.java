package com.amazon.clouddrive.device.exception;

/**
 * An object of the same name already exists where one was to be created.
 */
public class ObjectAlreadyExistsException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public ObjectAlreadyExistsException(final String message) {
        super(message);
    }
}
