package com.amazon.adrive.client.utils;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utility {
    private static final Logger logger = LoggerFactory.getLogger(Utility.class);

    private Utility() {
    }

    /**
     * The application icon that the windows show.
     */
    public static Image getCloudIcon() {
        return Toolkit.getDefaultToolkit().getImage(Utility.class.getResource("/resources/imgs/app_icon_64.png"));
    }

    /**
     * Opens the link in the system browser; a link that can't be opened is logged.
     */
    public static void launchUri(String uri) {
        try {
            Desktop.getDesktop().browse(new URI(uri));
        } catch (Exception e) {
            logger.warn("Can not open {}", uri, e);
        }
    }
}
