/*
 * Looks up login-form text by key in a resource bundle that is loaded once, when the class
 * initializes. If a key has no entry, it logs an error and returns the key marked with exclamation
 * marks.
 */
package com.amazon.adrive.client.gui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the strings for the login form.
 * 
 */
public class LoginFormProperties {
    private static final Logger logger = LoggerFactory.getLogger(LoginFormProperties.class);
    private static final String BUNDLE_NAME = "com.amazon.adrive.client.gui.loginform";
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private LoginFormProperties() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            logger.error("The resource for this key is not found", e);
            // For a missing key "title" this returns "!title!", so the gap shows on screen instead
            // of throwing.
            return '!' + key + '!';
        }
    }
}
