package com.amazon.clouddrive.device.client.monitor;

/**
 * Follows the bytes an operation has moved so far.
 */
public interface OperationMonitor {
    long getBytesTransferred();

    void setBytesTransferred(long bytes);
}
