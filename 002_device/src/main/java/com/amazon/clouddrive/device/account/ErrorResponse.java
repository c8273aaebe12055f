package com.amazon.clouddrive.device.account;

/**
 * Interface for an error response. Allows specific services to implement their own parsing of error
 * responses.
 */
public interface ErrorResponse {
    /**
     * A service-specific numeric code. The DeviceMaster implementation returns -1 when the code is
     * unknown.
     */
    public int getErrorCode();
}
