package com.amazon.clouddrive.device.client;

/**
 * A device is known by its type and its serial number.
 */
public class DeviceId {
    private final String deviceType;
    private final String deviceSerialNumber;

    public DeviceId(final String deviceType, final String deviceSerialNumber) {
        this.deviceType = deviceType;
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }
}
