package com.amazon.adrive.client.auth;

import static com.amazon.adrive.client.testutils.LocalService.click;
import static com.amazon.adrive.client.testutils.LocalService.window;

import com.amazon.adrive.client.gui.TOSFormImpl;
import com.amazon.clouddrive.device.config.PropertyConfiguration;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Assert;
import org.junit.Test;

/**
 * The stand-in's account with no drive yet: the terms of use are asked at sign-in.
 */
public class TermsOfUseTest {

    @Test
    public void declineSignsOutAndAcceptCreatesTheAccount() throws Exception {
        PropertyConfiguration.initialize();
        final AuthorizationManager manager = AuthorizationManager.getInstance();
        manager.setLoginForm(LoginFormMock.class);
        LoginFormMock.userName = "new.user@example.com";
        LoginFormMock.userPass = "PASSWORD_PLACEHOLDER";

        Future<?> login = Executors.newSingleThreadExecutor().submit(() -> {
            manager.logIn();
            return null;
        });
        click(window(TOSFormImpl.class), "Cancel");
        try {
            login.get();
            Assert.fail("Declined");
        } catch (ExecutionException e) {
            Assert.assertTrue(e.getCause() instanceof LoginForm.LoginCancelledException);
            Assert.assertEquals(AuthorizationManager.State.LOGGED_OUT, manager.getState());
        }

        login = Executors.newSingleThreadExecutor().submit(() -> {
            manager.logIn();
            return null;
        });
        TOSFormImpl form = window(TOSFormImpl.class);
        click(form, "I have read and agree to the Amazon Cloud Drive Terms of Use.");
        click(form, "Continue");
        login.get();
        Assert.assertEquals(AuthorizationManager.State.LOGGED_IN, manager.getState());
        Assert.assertEquals("1.0", manager.getCloudDriveClient().getAcceptedTermsOfUse("", null));
    }
}
