/*
 * Starts the local service process. It sets up platform logging and the Swing look and feel, picks
 * the configuration stage, and registers the transfer manager and the HTTP dispatcher as login
 * listeners. It then signs in on a background thread while the main thread runs the embedded HTTP
 * server. The listeners are registered before the login thread starts, so that thread's afterLogin
 * event reaches both. jettyServer.start() blocks the main thread until the server stops, so login
 * cannot run on it.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.auth.LoginForm;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.JTourFrame;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.persistence.TransactionRecorderFactory;
import com.amazon.adrive.client.worker.PostmanWorker;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.config.PropertyConfiguration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main entry into the Local Service.
 */
public final class AWingLocalService {

    /**
     * Application entry point.
     *
     */
    public static void main(String[] args) {
        // Runs first so that the logger created on the next line is obtained after the platform
        // logging setup.
        OS.configurePlatformLogger();
        final Logger logger = LoggerFactory.getLogger(AWingLocalService.class);
        // A failure here is only logged; the program goes on with Swing's default look and feel.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
        } catch (InstantiationException e) {
            logger.error("InstantiationException", e);
        } catch (IllegalAccessException e) {
            logger.error("IllegalAccessException", e);
        } catch (UnsupportedLookAndFeelException e) {
            logger.warn("UnsupportedLookAndFeelException", e);
        }

        PropertyConfiguration.initialize();
        final Configuration config = Configuration.getInstance();
        final Properties props = new Properties();
        // Default stage
        config.setMode("prod");

        try {
            final InputStream stage = AWingLocalService.class.getResourceAsStream(AmznCDConstants.AWING_PROPERTIES);
            // A missing resource gives a null stream, which is reported like an unreadable one.
            if (stage == null) {
                throw new FileNotFoundException(AmznCDConstants.AWING_PROPERTIES);
            }
            try {
                props.load(stage);
            } finally {
                stage.close();
            }
        } catch (final IOException e) {
            logger.warn("Property file is missing", e);
        }

        // If the resource is absent or unreadable, props stays empty, productStage is null and the
        // mode remains prod; any productStage value found in the file replaces it.
        final String prodStage = props.getProperty("productStage");
        if (null != prodStage) {
            config.setMode(prodStage);
        }
        logger.info("System is set to stage: {}", config.getMode());

        final JettyServer jettyServer = JettyServer.getInstance();
        final AuthorizationManager loginManager = AuthorizationManager.getInstance();
        final FileTransferManager fileTransferManager = FileTransferManagerImpl.getInstance();
        fileTransferManager.setPostman(PostmanWorker.getInstance());
        fileTransferManager.setTransactionRecorderFactory(TransactionRecorderFactory.getInstance());
        loginManager.addAuthorizationEventListener(jettyServer.getServiceDispatcher());
        loginManager.addAuthorizationEventListener(fileTransferManager);

        // Signs in on a separate thread because the main thread is about to block in
        // jettyServer.start(); a cancelled login is only logged and the server keeps serving.
        new Thread() {
            @Override
            public void run() {
                try {
                    AuthorizationManager.getInstance().logIn();
                    final Preferences prefs = Preferences.userNodeForPackage(AWingLocalService.class);
                    // The flag defaults to true when it was never stored, so the tour starts only
                    // on the first signed-in run. It is then written as false and flushed so later
                    // runs skip it; a failed flush is logged and not retried.
                    if (prefs.getBoolean(AmznCDConstants.FIRST_TIME, true)) {
                        JTourFrame.getInstance().start();
                        prefs.putBoolean(AmznCDConstants.FIRST_TIME, false);
                        try {
                            prefs.flush();
                        } catch (final BackingStoreException e) {
                            logger.error("Can not save the first_time_run flag", e);
                        }
                    }
                } catch (final LoginForm.LoginCancelledException e) {
                    logger.warn("User cancelled login", e);
                }
            }
        }.start();
        // Any startup failure, such as the local port already being in use, ends the process with
        // status 1.
        try {
            jettyServer.start();
        } catch (final Exception e) {
            logger.error("Exception is found when server starts", e);
            System.exit(1);
        }
    }
}
