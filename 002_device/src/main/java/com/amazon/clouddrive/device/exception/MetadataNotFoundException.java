package com.amazon.clouddrive.device.exception;

/**
 * No object exists at the given path or id.
 */
public class MetadataNotFoundException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public MetadataNotFoundException(final String message) {
        super(message);
    }
}
