/*
 * Drives the sign-in window from the test thread while getAuthToken blocks on a single-thread
 * executor, typing through the event thread and finding widgets by type and text. The first test
 * checks the empty-field messages and a wrong password that shows its error and re-enables the
 * button without returning. It then checks that a right password returns a token with a private
 * key and keeps the remember choice. Meanwhile a custom RepaintManager records whether the button
 * was repainted off the event thread. The other tests check that Cancel ends getAuthToken with
 * LoginCancelledException and that both preview main methods open their windows.
 */
package com.amazon.adrive.client.gui;

import static com.amazon.adrive.client.testutils.LocalService.click;
import static com.amazon.adrive.client.testutils.LocalService.find;
import static com.amazon.adrive.client.testutils.LocalService.waitFor;
import static com.amazon.adrive.client.testutils.LocalService.window;

import com.amazon.adrive.client.auth.LoginForm;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.config.PropertyConfiguration;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sign-in window against the stand-in's sign-in service.
 */
public class LoginFormImplTest {
    /**
     * getAuthToken runs on this thread because it blocks until the window is answered, leaving the
     * test thread free to click.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @BeforeClass
    public static void configure() {
        PropertyConfiguration.initialize();
    }

    private static void type(final LoginFormImpl form, final String email, final String password) throws Exception {
        // invokeAndWait changes the Swing fields on the event thread and returns only once the
        // text is in place, before the next click.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                find(form, LoginFormImpl.JTextFieldLimited.class, null).setText(email);
                find(form, JPasswordField.class, null).setText(password);
            }
        });
    }

    private Future<AuthClient.AuthTokenObject> signIn(final LoginFormImpl form) {
        return executor.submit(new Callable<AuthClient.AuthTokenObject>() {
            @Override
            public AuthClient.AuthTokenObject call() throws Exception {
                return form.getAuthToken();
            }
        });
    }

    private static boolean shows(LoginFormImpl form, String text) {
        JLabel label = find(form, JLabel.class, text);
        // A label that is found but hidden counts as not shown.
        return label != null && label.isVisible();
    }

    @Test
    public void signInChecksTheFieldsAndRetriesAfterAWrongPassword() throws Exception {
        final LoginFormImpl form = new LoginFormImpl(new DeviceId("A1DESKTOPCLIENT", "001122334455"), "Test device");
        Future<AuthClient.AuthTokenObject> token = signIn(form);
        window(LoginFormImpl.class);

        // Clicking with both fields empty must show both empty-field messages.
        click(form, "Sign in");
        Assert.assertTrue(shows(form, "Enter your email address"));
        Assert.assertTrue(shows(form, "Enter your password"));

        // The failed attempt's worker thread must leave the window's changes to the event thread.
        final JButton submit = find(form, JButton.class, "Sign in");
        final AtomicBoolean changedOffTheEventThread = new AtomicBoolean();
        // Every component's repaint request passes through the current repaint manager, so a dirty
        // region on the submit button from any thread other than the event thread sets the flag.
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                if (c == submit && !SwingUtilities.isEventDispatchThread()) {
                    changedOffTheEventThread.set(true);
                }
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        type(form, "test.user@example.com", "wrong");
        click(form, "Sign in");
        // Waits until the wrong-password message shows and the button is enabled again, meaning
        // the failed attempt has finished.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(form, LoginFormProperties.getString("Text_Err_WrongEmailPassword"))
                        && find(form, JButton.class, "Sign in").isEnabled();
            }
        });
        // A failed attempt must leave getAuthToken still blocked, so the user can retry in the
        // same window.
        Assert.assertFalse(token.isDone());
        Assert.assertFalse(changedOffTheEventThread.get());

        type(form, "test.user@example.com", "PASSWORD_PLACEHOLDER");
        click(form, "Sign in");
        // Same window, right password: the blocked call now returns, with a private key in the
        // token.
        Assert.assertNotNull(token.get(30, TimeUnit.SECONDS).mPrivateKey);
        Assert.assertTrue(form.rememberCredentials());
    }

    @Test
    public void cancelEndsTheSignIn() throws Exception {
        // A null device id and name are enough here because only Cancel is clicked.
        LoginFormImpl form = new LoginFormImpl(null, null);
        Future<AuthClient.AuthTokenObject> token = signIn(form);
        click(window(LoginFormImpl.class), "Cancel");
        try {
            token.get(30, TimeUnit.SECONDS);
            Assert.fail("Cancelled");
        } catch (ExecutionException e) {
            // Cancel reaches the test as LoginCancelledException, wrapped by the Future in an
            // ExecutionException.
            Assert.assertTrue(e.getCause() instanceof LoginForm.LoginCancelledException);
        }
    }

    @Test
    public void previewsOpen() throws Exception {
        // Each preview's main opens its window, which is disposed before the next preview opens.
        LoginFormImpl.main(new String[0]);
        window(LoginFormImpl.class).dispose();
        JTourFrame.main(new String[0]);
        window(JTourFrame.class).dispose();
    }
}
