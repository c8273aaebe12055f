package com.amazon.clouddrive.device.account;

/**
 * Credentials for Amazon.com account
 */
public interface Credentials {
    /**
     * Get email address for account
     *
     * @return email address string
     */
    public String getEmailAddress();

    /**
     * Get the password for account
     *
     * @return password string
     */
    public String getPassword();

    /**
     * Get device type
     *
     * @return device type string
     */
    public String getDeviceType();

    /**
     * Get device id
     *
     * @return device id string
     */
    public String getDeviceId();

    /**
     * Get device name
     *
     * @return device name of this device
     */
    public String getDeviceName();


    /**
     * May return null; AccountCredentials always does. Not sent by DeviceMasterAuthClient when
     * building the link request.
     */
    public String getAssociateTag();

}
