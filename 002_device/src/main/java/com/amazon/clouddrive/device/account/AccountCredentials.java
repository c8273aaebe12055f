package com.amazon.clouddrive.device.account;

/**
 * This is a concrete implementation of Credentials.
 */
public class AccountCredentials implements Credentials {

    private String emailAddress;
    private String password;
    private String deviceType;
    private String deviceId;
    private String deviceName;

    public AccountCredentials(String emailAddress, String password, String deviceType, String deviceId, String deviceName) {
        this.emailAddress = emailAddress;
        this.password = password;
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Get the associate ID associated with the account.
     * 
     * @return
     *  always null, this account has no associate ID
     */
    @Override
    public String getAssociateTag() {
        return null;
    }
}
