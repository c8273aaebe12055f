package com.amazon.clouddrive.device.exception;

/**
 * The signed-in account has no drive yet.
 */
public class AccountNotFoundException extends CloudDriveException {

    private static final long serialVersionUID = 1L;

    public AccountNotFoundException(final String message) {
        super(message);
    }
}
