/*
 * Signs in on a background thread and answers the terms window from the test thread; the sign-in
 * form is replaced by LoginFormMock, whose static fields supply the email and password.
 * declineSignsOut clicks Cancel and expects the login to fail with LoginCancelledException and the
 * manager to be logged out. acceptTheLatestTerms ticks the agreement, continues, and checks the
 * state and the accepted version on the service and in the preferences. The second test then signs
 * in a third time with no click and expects the login to complete.
 */
package com.amazon.adrive.client.auth;

import static com.amazon.adrive.client.testutils.LocalService.click;
import static com.amazon.adrive.client.testutils.LocalService.find;
import static com.amazon.adrive.client.testutils.LocalService.window;

import com.amazon.adrive.client.gui.TOSFormImpl;
import com.amazon.clouddrive.device.config.PropertyConfiguration;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JTextPane;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-in's accounts whose terms of use are asked at sign-in: one with no drive yet, one
 * whose drive never accepted them.
 */
public class TermsOfUseTest {
    private static AuthorizationManager manager;

    @BeforeClass
    public static void configure() {
        PropertyConfiguration.initialize();
        manager = AuthorizationManager.getInstance();
        // Installed once for the class, so every logIn in these tests reads its credentials from
        // LoginFormMock's static fields.
        manager.setLoginForm(LoginFormMock.class);
    }

    private static Future<Void> logInLater(String email) {
        // The static fields are set before the task is submitted, so the login thread sees this
        // account.
        LoginFormMock.userName = email;
        LoginFormMock.userPass = "PASSWORD_PLACEHOLDER";
        // The login runs off the test thread because it blocks until the terms window is answered,
        // and the test thread does the answering by clicking.
        return Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                manager.logIn();
                return null;
            }
        });
    }

    private static void declineSignsOut(String email) throws Exception {
        Future<Void> login = logInLater(email);
        click(window(TOSFormImpl.class), "Cancel");
        try {
            login.get(30, TimeUnit.SECONDS);
            // Reaching this line means the login succeeded even though the terms were declined.
            Assert.fail("Declined");
        } catch (ExecutionException e) {
            Assert.assertTrue(e.getCause() instanceof LoginForm.LoginCancelledException);
            Assert.assertEquals(AuthorizationManager.State.LOGGED_OUT, manager.getState());
        }
    }

    /**
     * Accepts the latest terms on the shown window and checks the version that the service and the
     * preferences keep.
     */
    private static void acceptTheLatestTerms(Future<Void> login) throws Exception {
        TOSFormImpl form = window(TOSFormImpl.class);
        // The page shown must be the 1.1 terms, the same version later expected as accepted.
        Assert.assertTrue(find(form, JTextPane.class, null).getPage().toString().endsWith("/tos/1.1.html"));
        click(form, "I have read and agree to the Amazon Cloud Drive Terms of Use.");
        click(form, "Continue");
        login.get(30, TimeUnit.SECONDS);
        Assert.assertEquals(AuthorizationManager.State.LOGGED_IN, manager.getState());
        Assert.assertEquals("1.1", manager.getCloudDriveClient().getAcceptedTermsOfUse("", null));
        // The accepted version is also kept in the user preferences, under TOSVer_ followed by the
        // account's root object id.
        Assert.assertEquals("1.1", Preferences.userNodeForPackage(AuthorizationManager.class)
                .get("TOSVer_" + manager.getRootObjectId(), null));
        // Logs out so the next sign-in starts from the logged-out state.
        manager.logOut();
    }

    @Test
    public void declineSignsOutAndAcceptCreatesTheAccount() throws Exception {
        declineSignsOut("new.user@example.com");
        acceptTheLatestTerms(logInLater("new.user@example.com"));
    }

    @Test
    public void aDriveThatNeverAcceptedTheTermsIsAskedOnce() throws Exception {
        declineSignsOut("noterms.user@example.com");
        acceptTheLatestTerms(logInLater("noterms.user@example.com"));
        // A third sign-in with no click on any window must finish within the timeout, which shows
        // the accepted terms are not asked again.
        logInLater("noterms.user@example.com").get(30, TimeUnit.SECONDS);
        Assert.assertEquals(AuthorizationManager.State.LOGGED_IN, manager.getState());
        manager.logOut();
    }
}
