/*
 * Tests drive the AuthorizationManager singleton end to end, swapping its login dialog for
 * LoginFormMock and registering the test itself as a listener so that every state change is
 * checked as it fires. Each test sets the mock's static fields, calls logIn or logOut, and checks
 * the resulting state. The singleton, its Preferences node and LoginFormMock's static fields
 * outlive each test, so setUp and tearDown reset them. The network test also swaps the global
 * Configuration and must restore it afterwards.
 */
package com.amazon.adrive.client.auth;

import static com.amazon.adrive.client.testutils.LocalService.waitFor;

import com.amazon.clouddrive.device.account.AccountCredentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.account.auth.DeviceMasterAuthClient;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.config.Configuration;
import com.amazon.clouddrive.device.config.PropertyConfiguration;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * As a listener, its callbacks run inside setState after the new state is stored, so any assertion
 * failing there propagates out of logIn or logOut.
 */
public class AuthorizationManagerTest implements AuthorizationEventListener {
    static {
        // Runs once at class load, before setUp first calls getInstance and the singleton builds
        // its clients.
        PropertyConfiguration.initialize();
    }

    private AuthorizationManager authorizationManager = null;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        // A true left by an earlier test would make prompt() store the token pair in preferences,
        // and the next autoLogin would skip the mock.
        LoginFormMock.setRememberMe(false);

        // The same instance is returned for every test, so its state and listener list carry over
        // between tests.
        authorizationManager = AuthorizationManager.getInstance();
        // prompt() builds this class reflectively through its (DeviceId, String) constructor on
        // every manual login.
        authorizationManager.setLoginForm(LoginFormMock.class);
        authorizationManager.addAuthorizationEventListener(this);

    }

    @After
    public void tearDown() throws Exception {
        authorizationManager.removeAuthorizationEventListener(this);
        // Does nothing if already LOGGED_OUT; otherwise it also blanks the stored DeviceToken and
        // Key, so the next test starts without a kept token.
        authorizationManager.logOut();
    }

    @Test
    public void testGetInstance() {
        // getInstance should return an instance of AuthorizationManger
        Assert.assertNotNull("Should not be null!", authorizationManager);
    }

    @Test
    public void testLogInNoCancellation() {
        setUserNameAndPassword();

        // LoginForm will not be cancelled!
        LoginFormMock.setLoginCancellation(false);

        try {
            // With no stored token, autoLogin returns false at once and the mock's prompt supplies
            // the token.
            authorizationManager.logIn();

            // user logined
            Assert.assertTrue("Login should success",
                    authorizationManager.getState().equals(AuthorizationManager.State.LOGGED_IN));
            Assert.assertFalse("Cancellation should be false.", LoginFormMock.isLoginCancelled);

        } catch (LoginForm.LoginCancelledException e) {
            Assert.fail("Cancellation isn't set.");
        }
    }

    @Test
    public void testLoginCancellation() {
        setUserNameAndPassword();

        // LoginForm will be cancelled!
        LoginFormMock.setLoginCancellation(true);
        try {
            // A cancelled prompt makes logIn clear the token, set LOGGED_OUT (firing afterLogout)
            // and rethrow the cancellation.
            authorizationManager.logIn();

            Assert.fail("Login has been cancelled, this shouldnt be called.");
        } catch (LoginForm.LoginCancelledException e) {

            Assert.assertTrue("authorizationManager state is Logged_out",
                    authorizationManager.getState().equals(AuthorizationManager.State.LOGGED_OUT));
            Assert.assertTrue("Cancellation should be set.", LoginFormMock.isLoginCancelled);
        }
    }

    @Test
    public void testRememberMe() {
        setUserNameAndPassword();

        // User want to remember credentials.
        LoginFormMock.setLoginCancellation(false);
        LoginFormMock.setRememberMe(true);

        try {
            authorizationManager.logIn();

        } catch (LoginForm.LoginCancelledException e) {
            Assert.fail("Login should success.");
        }

        // clean username and password
        cleanUserNameAndPassword();

        try {
            // The manager is still LOGGED_IN from the first call, so this returns immediately
            // without reading preferences or the mock.
            authorizationManager.logIn();

        } catch (LoginForm.LoginCancelledException e) {
            Assert.fail("Login should success.");
        }
    }

    @Test
    public void testLogOut() {
        setUserNameAndPassword();

        // User want to remember credentials.
        LoginFormMock.setRememberMe(true);
        LoginFormMock.setLoginCancellation(false);
        try {
            authorizationManager.logIn();

        } catch (LoginForm.LoginCancelledException e) {
            Assert.fail("Login should success.");
        }

        // Blanks DeviceToken and Key, so the following logIn cannot log in automatically and falls
        // back to the mock with empty credentials.
        authorizationManager.logOut();

        // clean username and password
        cleanUserNameAndPassword();
        try {
            authorizationManager.logIn();
            Assert.fail("Login has been cancelled, this shouldnot be called.");
        } catch (LoginForm.LoginCancelledException e) {
            Assert.assertEquals("Login fails. State goes to LOGGED_OUT.",
                    authorizationManager.getState().toString(), AuthorizationManager.State.LOGGED_OUT.toString());
        }
    }

    /**
     * With a kept token and the cloud service out of reach, the sign-in retries once a second; an
     * interrupt of the signing-in thread ends it, signed out, and keeps the token for the next
     * sign-in.
     */
    @Test
    public void anInterruptEndsTheRetriesWhileTheNetworkIsDown() throws Exception {
        // The token pair a "Keep me signed in" sign-in stores.
        AuthClient.AuthTokenObject kept = DeviceMasterAuthClient.getInstance().linkDevice(new AccountCredentials(
                "test.user@example.com", "PASSWORD_PLACEHOLDER", "A1DESKTOPCLIENT", "001122334455", "Test device"));
        // The same preferences node that autoLogin reads, so logIn finds a non-blank token pair
        // and tries it against the service.
        Preferences prefs = Preferences.userNodeForPackage(AuthorizationManager.class);
        prefs.put("DeviceToken", kept.mDeviceToken);
        prefs.put("Key", kept.mPrivateKey);
        // With nothing listening on the port, the request for the root object fails, and
        // validateToken reports a host-connect cause as a NetworkException, which keeps logIn
        // retrying.
        NetworkDown.install();
        // A one-element array lets the anonymous thread hand back the exception it caught.
        final LoginForm.LoginCancelledException[] cancelled = new LoginForm.LoginCancelledException[1];
        // The retries keep the client they made, which this class's logout check doesn't expect.
        authorizationManager.removeAuthorizationEventListener(this);
        final Thread signIn = new Thread() {
            @Override
            public void run() {
                try {
                    authorizationManager.logIn();
                } catch (LoginForm.LoginCancelledException e) {
                    cancelled[0] = e;
                }
            }
        };
        // A daemon thread cannot keep the JVM alive if the retries never end.
        signIn.setDaemon(true);
        try {
            signIn.start();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // TIMED_WAITING means the thread is in the one-second sleep between retries;
                    // an interrupt there reaches the catch that sets LOGGED_OUT and throws the
                    // cancellation.
                    return signIn.getState() == Thread.State.TIMED_WAITING;
                }
            });
            signIn.interrupt();
            // Waits at most ten seconds, so a loop that ignored the interrupt shows up as a live
            // thread instead of a hung test.
            signIn.join(10000);
            Assert.assertFalse("The retries go on", signIn.isAlive());
            Assert.assertNotNull(cancelled[0]);
            Assert.assertEquals(AuthorizationManager.State.LOGGED_OUT, authorizationManager.getState());
            // The interrupt path never calls invalidateToken, so the kept token survives for the
            // next login.
            Assert.assertEquals(kept.mDeviceToken, prefs.get("DeviceToken", ""));
        } finally {
            // Restores the real configuration and removes the token pair, so later tests neither
            // hit the dead port nor log in automatically.
            NetworkDown.uninstall();
            prefs.remove("DeviceToken");
            prefs.remove("Key");
        }
    }

    /**
     * The configuration with the cloud service's port on one where nothing listens.
     */
    private static class NetworkDown extends Configuration {
        /**
         * Holds the configuration active before install(); all keys except the port are read from
         * it.
         */
        private static Configuration real;

        static void install() {
            real = getInstance();
            setInstance(new NetworkDown());
        }

        static void uninstall() {
            setInstance(real);
        }

        @Override
        protected String getValue(String key) {
            // Only the cloud service port is overridden; every other key is answered by the saved
            // configuration.
            return key.equals("cloudDrive.port") ? "1" : real.getString(key);
        }
    }

    /**
     * the function for getCloudDriveClient
     */
    @Ignore
    @Test
    public void testGetCloudDriveClient() {
    }

    @Override
    public void beforeLogin(AuthorizationEvent authorizationEvent) {
        AuthorizationManager authorizationManager = (AuthorizationManager) authorizationEvent.getSource();
        Assert.assertEquals("The state should be LOGGING_IN", authorizationManager.getState().toString(),
                AuthorizationManager.State.LOGGING_IN.toString());
    }

    @Override
    public void afterLogin(AuthorizationEvent authorizationEvent) {
        AuthorizationManager authorizationManager = (AuthorizationManager) authorizationEvent.getSource();
        Assert.assertEquals("The state should be LOGGED_IN", authorizationManager.getState().toString(),
                AuthorizationManager.State.LOGGED_IN.toString());
        Assert.assertFalse("This function shouldn't be called if user cancel this login.",
                LoginFormMock.isLoginCancelled);

        // Makes a real call with the new client, so a client built from a bad token fails the
        // login test here.
        CloudDriveClient cloudDriveClient = authorizationManager.getCloudDriveClient();
        Assert.assertNotNull("CloudDriveClient should not be null after user logged in.", cloudDriveClient);
        try {
            cloudDriveClient.getUserStorage("", new SimpleMonitor());

        } catch (CloudDriveException e) {
            Assert.fail("cloud Drive Client is wrong.");

        } catch (InterruptedException e) {

        }
    }

    @Override
    public void beforeLogout(AuthorizationEvent authorizationEvent) {
        AuthorizationManager authorizationManager = (AuthorizationManager) authorizationEvent.getSource();
        Assert.assertEquals("The state should be LOGGING_OUT", authorizationManager.getState().toString(),
                AuthorizationManager.State.LOGGING_OUT.toString());
    }

    @Override
    public void afterLogout(AuthorizationEvent authorizationEvent) {
        AuthorizationManager authorizationManager = (AuthorizationManager) authorizationEvent.getSource();
        Assert.assertEquals("The state should be LOGGED_OUT", authorizationManager.getState().toString(),
                AuthorizationManager.State.LOGGED_OUT.toString());
        // logOut drops the client before announcing LOGGED_OUT, so it must already be null here.
        Assert.assertNull("CloudDriveClient should be null after user logged out",
                authorizationManager.getCloudDriveClient());
    }

    private void setUserNameAndPassword() {
        // Static fields on the mock, read by the login form that prompt() creates.
        LoginFormMock.userName = "test.user@example.com";
        LoginFormMock.userPass = "PASSWORD_PLACEHOLDER";
    }

    private void cleanUserNameAndPassword() {
        LoginFormMock.userName = "";
        LoginFormMock.userPass = "";
    }

}
