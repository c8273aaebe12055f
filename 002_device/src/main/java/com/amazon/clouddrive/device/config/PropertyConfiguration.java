/*
 * Loads clouddrive.properties from the classpath on the first initialize call and installs it as
 * the shared Configuration. getValue then reads raw keys from the loaded properties.
 */
package com.amazon.clouddrive.device.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configuration read from the clouddrive.properties file shipped with the library.
 */
public class PropertyConfiguration extends Configuration {

    private static final String RESOURCE = "/clouddrive.properties";

    private final Properties mProperties = new Properties();

    private PropertyConfiguration() throws IOException {
        final InputStream in = PropertyConfiguration.class.getResourceAsStream(RESOURCE);
        try {
            mProperties.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Being synchronized around the null check means concurrent first calls create only one
     * instance; later calls keep whichever Configuration is already installed.
     */
    public static synchronized void initialize() {
        if (getInstance() != null) {
            return;
        }
        try {
            setInstance(new PropertyConfiguration());
        } catch (final IOException e) {
            // A read failure becomes the unchecked IllegalStateException, so callers of initialize
            // need not handle IOException.
            throw new IllegalStateException("Can not read " + RESOURCE, e);
        }
    }

    @Override
    protected String getValue(final String key) {
        return mProperties.getProperty(key);
    }
}
