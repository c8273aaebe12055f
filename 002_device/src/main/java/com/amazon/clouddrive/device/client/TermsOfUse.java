package com.amazon.clouddrive.device.client;

/**
 * One version of the terms of use and the page that shows it.
 */
public class TermsOfUse {
    private final String version;
    private final String url;

    public TermsOfUse(final String version, final String url) {
        this.version = version;
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
