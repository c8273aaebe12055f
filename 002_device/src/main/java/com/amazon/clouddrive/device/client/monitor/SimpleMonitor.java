/*
 * Holds the latest byte count in a volatile field, so a thread reading progress sees the value the
 * transferring thread last set.
 */
package com.amazon.clouddrive.device.client.monitor;

public class SimpleMonitor implements OperationMonitor {
    private volatile long bytesTransferred = 0;

    @Override
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    @Override
    public void setBytesTransferred(final long bytes) {
        bytesTransferred = bytes;
    }
}
