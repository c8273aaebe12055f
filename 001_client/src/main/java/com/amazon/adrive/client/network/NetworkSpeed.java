package com.amazon.adrive.client.network;

/**
 * Transfer speed over a window of cumulative byte counts.
 */
public interface NetworkSpeed {

    void add(long transferredBytes);

    /**
     * @return bytes per second, 0 while unknown
     */
    int getSpeed();

    void reset();
}
