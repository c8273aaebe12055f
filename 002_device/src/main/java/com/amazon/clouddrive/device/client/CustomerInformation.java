/*
 * Immutable byte counts returned by getUserStorage; the free space is total minus used, so 300
 * used of 1000 leaves 700.
 */
package com.amazon.clouddrive.device.client;

/**
 * Storage of an account, in bytes.
 */
public class CustomerInformation {
    private final long usedSpace;
    private final long totalSpace;

    public CustomerInformation(final long usedSpace, final long totalSpace) {
        this.usedSpace = usedSpace;
        this.totalSpace = totalSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public long getTotalSpace() {
        return totalSpace;
    }
}
