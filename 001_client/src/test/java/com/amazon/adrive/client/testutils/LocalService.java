package com.amazon.adrive.client.testutils;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.auth.LoginFormMock;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.localfolder.LocalFolderManagerImpl;
import com.amazon.adrive.client.localsvc.AWingLocalService;
import com.amazon.adrive.client.localsvc.FileTransferManagerImpl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Ignore;

/**
 * Runs the local service in the test's JVM, signed in through LoginFormMock against the stand-in
 * server, and talks to it as a browser page would.
 */
@Ignore
public final class LocalService {

    private LocalService() {
    }

    /**
     * Starts AWingLocalService.main with fresh preferences and waits until the account is signed
     * in and its storage, which the service fetches once a minute, is known. Downloads go to the
     * returned folder.
     */
    public static String start(String email) throws Exception {
        clearPreferences();
        FileUtils.deleteQuietly(new File(OS.getDataPath()));
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    clearPreferences();
                } catch (BackingStoreException e) {
                    e.printStackTrace();
                }
            }
        });
        LoginFormMock.userName = email;
        LoginFormMock.userPass = "PASSWORD_PLACEHOLDER";
        LoginFormMock.setRememberMe(true);
        AuthorizationManager.getInstance().setLoginForm(LoginFormMock.class);
        Thread service = new Thread() {
            @Override
            public void run() {
                AWingLocalService.main(new String[0]);
            }
        };
        service.setDaemon(true);
        service.start();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AuthorizationManager.getInstance().getState() == AuthorizationManager.State.LOGGED_IN;
            }
        });
        String saveTo = UnitTestUtility.createCleanUnitTestFolder() + "/downloads";
        new File(saveTo).mkdirs();
        LocalFolderManagerImpl.getInstance().setSaveToFolder(saveTo);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return get("/query", "action", "alive").equals("{}")
                        && !get("/query", "action", "storage").equals("{}");
            }
        });
        return saveTo;
    }

    /**
     * Removes the service's preferences, so that no test sees another's settings.
     */
    private static void clearPreferences() throws BackingStoreException {
        Preferences.userRoot().node("/com/amazon/adrive/client").removeNode();
        Preferences.userRoot().flush();
    }

    /**
     * Sends the request with the native token (the OS user name), as the launcher does.
     *
     * @param nameValues request parameters, as name and value pairs
     * @return the reply, without its line end
     */
    public static String get(String path, String... nameValues) throws Exception {
        StringBuilder url = new StringBuilder("http://127.0.0.1:9333").append(path).append("?token=")
                .append(URLEncoder.encode(OS.getCurrentUserName(), "UTF-8")).append('&');
        for (int i = 0; i < nameValues.length; i += 2) {
            url.append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        InputStream in = connection.getInputStream();
        try {
            return IOUtils.toString(in, "UTF-8").trim();
        } finally {
            in.close();
        }
    }

    /**
     * Waits up to 30 s for the condition.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            Assert.assertTrue("Timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * Sends a /filetransfer request and waits until its tasks are queued and every transfer has
     * ended.
     */
    public static String transfer(String... nameValues) throws Exception {
        final FileTransferManagerImpl manager = FileTransferManagerImpl.getInstance();
        final int before = manager.getUploadParent().getChildren().size()
                + manager.getDownloadParent().getChildren().size();
        String reply = get("/filetransfer", nameValues);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.getUploadParent().getChildren().size()
                        + manager.getDownloadParent().getChildren().size() > before;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.isCompleted(manager.getUploadParent()) && manager.isCompleted(manager.getDownloadParent());
            }
        });
        return reply;
    }

    /**
     * Waits for a shown window holding a label with this text.
     */
    public static Window windowWith(final String text) throws Exception {
        final Window[] found = new Window[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && find(window, javax.swing.JLabel.class, text) != null) {
                        found[0] = window;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Waits for a shown window of the type and returns it.
     */
    public static <T extends Window> T window(final Class<T> type) throws Exception {
        final Window[] found = new Window[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Window window : Window.getWindows()) {
                    if (type.isInstance(window) && window.isShowing()) {
                        found[0] = window;
                    }
                }
                return found[0] != null;
            }
        });
        return type.cast(found[0]);
    }

    /**
     * Clicks the button (or check box) with this text on the window.
     */
    public static void click(Window window, String text) throws Exception {
        final AbstractButton button = find(window, AbstractButton.class, text);
        Assert.assertNotNull("No button " + text, button);
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                button.doClick();
            }
        });
    }

    /**
     * @return the first component of the type whose text is the given one (any text if null)
     */
    public static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Component component) {
        if (component instanceof AbstractButton) {
            return ((AbstractButton) component).getText();
        }
        return component instanceof javax.swing.JLabel ? ((javax.swing.JLabel) component).getText() : null;
    }
}
