package com.amazon.clouddrive.device.config;

/**
 * Settings of the device library. A key is looked up for the current mode first ("prod.key"),
 * then as it is.
 */
public abstract class Configuration {

    private static Configuration sInstance = null;

    private volatile String mMode = null;

    public static Configuration getInstance() {
        return sInstance;
    }

    protected static void setInstance(final Configuration configuration) {
        sInstance = configuration;
    }

    public void setMode(final String mode) {
        mMode = mode;
    }

    public String getMode() {
        return mMode;
    }

    /**
     * @return the raw value of the key, or null
     */
    protected abstract String getValue(String key);

    public String getString(final String key) {
        final String value = (mMode == null) ? null : getValue(mMode + "." + key);
        return (value == null) ? getValue(key) : value;
    }

    public int getInteger(final String key, final int defaultValue) {
        final String value = getString(key);
        return (value == null) ? defaultValue : Integer.parseInt(value.trim());
    }
}
