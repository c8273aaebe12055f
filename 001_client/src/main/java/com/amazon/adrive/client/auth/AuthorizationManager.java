package com.amazon.adrive.client.auth;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.LoginFormImpl;
import com.amazon.adrive.client.gui.TOSFormImpl;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.clouddrive.device.account.AccountCredentials;
import com.amazon.clouddrive.device.account.Credentials;
import com.amazon.clouddrive.device.account.auth.AuthClient;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.DeviceId;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.TermsOfUse;
import com.amazon.clouddrive.device.client.http.CloudDriveHttpClient;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.AccountNotFoundException;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.NetworkException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the login. Upon login it creates a CloudDriveClient,
 * which can
 * be used for all interactions with cloudDrive. This is the connector interface
 * to all drive functionality.
 */
public final class AuthorizationManager {
    /**
     * Login life cycle. Each change goes through setState, which fires the matching listener
     * callback.
     */
    public enum State {
        LOGGED_IN("logged_in"), LOGGED_OUT("logged_out"), LOGGING_IN("logging_in"), LOGGING_OUT("logging_out");

        final String value;

        private State(final String val) {
            value = val;
        }

        /**
         * Returns the lowercase value, e.g. "logged_in"; setState passes this text into each
         * AuthorizationEvent.
         */
        public String toString() {
            return value;
        }
    }

    /**
     * Reflects whether a user is logged in or not
     */
    private volatile State state = State.LOGGED_OUT;

    /**
     * Per-user preference node for this package. Keys used are "preferredDSN", "DeviceToken",
     * "Key" and "TOSVer_" followed by a root object id.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(AuthorizationManager.class);
    private final Properties config = new Properties();

    // ADP related member
    private AuthClient.AuthTokenObject adpToken = null;
    private final DeviceId devId;
    private final String devName;
    private final Credentials creds;

    private volatile CloudDriveClient cloudDriveClient = null;
    /**
     * Held for the whole of logIn and logOut, and by getCloudDriveClient for each read.
     */
    private final Object lock = new Object();

    // cached id of the root object
    private String rootObjectId = null;

    /**
     * Must implement LoginForm and have a public constructor taking (DeviceId, String); prompt
     * creates it by reflection.
     */
    private Class<?> loginFormClass = LoginFormImpl.class;
    private final List<AuthorizationEventListener> listeners = Collections
        .synchronizedList(new LinkedList<AuthorizationEventListener>());

    private static final Logger logger = LoggerFactory.getLogger(AuthorizationManager.class);

    /**
     * Returns a singleton instance of AuthorizationManager.
     *
     * @return a singleton instance of AuthorizationManager
     */
    public static AuthorizationManager getInstance() {
        // The holder class loads on the first call, so the constructor runs once, lazily, with
        // thread safety coming from class initialization.
        return AuthorizationManagerHolder.instance;
    }

    /**
     * Initialize the AuthorizationManager with the device information
     *
     * @throws IOException if the device properties can't be read
     * @see AuthClient
     */
    private AuthorizationManager() throws IOException {
        // getResourceAsStream returns null for a missing resource, and load then throws, so the
        // singleton cannot be created.
        final InputStream deviceProperties = AuthorizationManager.class.getResourceAsStream(OS.getDevicePropertiesPath());
        try {
            config.load(deviceProperties);
        } finally {
            IOUtils.closeQuietly(deviceProperties);
        }

        // This section to grab the MAC address from the machine and set the
        // serial number to that. Works both a single machine and also in a virtual machine.
        // In a virtual machine, it could autogenerate a new MAC address every time the
        // virtual machine is re-imaged.
        // To fix the MAC address for a virtual machine, type in a string of hex
        // characters in the preferredDSN.
        String preferredDSN = prefs.get("preferredDSN", null);
        // Holds the hex form of one address at a time. Each byte becomes two lowercase hex digits,
        // so 6 bytes give 12 characters.
        StringBuilder mac = new StringBuilder();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface i = interfaces.nextElement();
            byte[] address = i.getHardwareAddress();
            // Only 6-byte hardware addresses count; interfaces with no address, or one of another
            // length, are skipped.
            if (address != null && address.length == 6) {
                // Starts over for each new address so the builder never holds two addresses joined
                // together.
                if (mac.length() != 0) {
                    mac = new StringBuilder();
                }
                for (byte b : address) {
                    final int unsignedByte = 0xFF & b;
                    String s = Integer.toHexString(unsignedByte);
                    // Pads one-digit values, so 0x0A gives "0a" while 0xFF gives "ff".
                    if (unsignedByte <= 0xF) {
                        s = "0" + s;
                    }
                    mac.append(s);
                }
                // Stops at the stored preferred address; otherwise the loop ends holding the last
                // 6-byte address seen.
                if (mac.toString().equals(preferredDSN)) {
                    break;
                }
            }
        }
        // No interface had a 6-byte address, so there is no serial number.
        if (mac.length() == 0) {
            throw new ExceptionInInitializerError("No serial number");
        }
        // Reached when no preference was stored or it matched no interface. The address kept by
        // the loop becomes the new preference.
        if (!mac.toString().equals(preferredDSN)) {
            // we have a new physical machine, set to that mac address
            // or, if the value is preferredDSN, set preferredDSN to the
            // first mac we find and continue.
            prefs.put("preferredDSN", mac.toString());
        }

        // Build the device id from the configured type and the MAC address as serial number.
        devId = new DeviceId(config.getProperty("device.type"), mac.toString());

        StringBuilder devNameBuilder = new StringBuilder();
        // Configured base name, a space, then the serial. For example, base "Desktop" and serial
        // "001122aabbcc" give "Desktop 001122aabbcc".
        devNameBuilder.append(config.getProperty("device.basename")).append(" ").append(devId.getDeviceSerialNumber());
        devName = devNameBuilder.toString();

        // Username and password are empty strings; only the device fields are filled.
        creds = new AccountCredentials("", "", devId.getDeviceType(), devId.getDeviceSerialNumber(), devName);

        // Diagnostic output of the device information.
        logger.debug("Device information:");
        logger.debug("\t  Name: {}", devName);
        logger.debug("\t  Type: {}", devId.getDeviceType());
        logger.debug("\tSerial: {}", devId.getDeviceSerialNumber());
    }

    private Credentials getCredentials() {
        return creds;
    }

    /**
     * For unit test
     */
    public void setCloudDriveClient(CloudDriveClient client) {
        cloudDriveClient = client;
    }

    /**
     * Assigns the field before notifying, so listeners that call getState see the new state.
     * Callbacks run synchronously on the calling thread, which in logIn and logOut holds the lock.
     * An exception from a listener skips the remaining listeners and propagates to the caller.
     */
    private void setState(State state) {
        this.state = state;

        AuthorizationEvent authorizationEvent = new AuthorizationEvent(this, this.state.toString());
        logger.debug("Enter setState. State = {}", state.toString());

        switch (this.state) {
            case LOGGED_IN:
                for (AuthorizationEventListener listener : listeners) {
                    listener.afterLogin(authorizationEvent);
                }

                break;
            case LOGGED_OUT:
                for (AuthorizationEventListener listener : listeners) {
                    listener.afterLogout(authorizationEvent);
                }

                break;
            case LOGGING_IN:
                for (AuthorizationEventListener listener : listeners) {
                    listener.beforeLogin(authorizationEvent);
                }

                break;
            case LOGGING_OUT:
                for (AuthorizationEventListener listener : listeners) {
                    listener.beforeLogout(authorizationEvent);
                }

                break;
            default:

                break;
        }

        logger.debug("Out of setState. State = {}", state.toString());
    }

    public State getState() {
        return state;
    }

    /** @throws LoginForm.LoginCancelledException Login has been cancelled. */
    private void prompt() throws LoginForm.LoginCancelledException {
        LoginForm loginForm = null;

        try {
            // getConstructor finds only public constructors, so the form class needs a public
            // (DeviceId, String) one.
            Constructor<?> constructorMethod = loginFormClass.getConstructor(DeviceId.class, String.class);

            constructorMethod.setAccessible(true);
            loginForm = (LoginForm) constructorMethod.newInstance(devId, devName);
        } catch (Exception e) {
            logger.error("Can't create an instance of the LoginForm", e);
            throw new LoginForm.LoginCancelledException(e.getMessage());
        }

        try {
            // Calling this method will pop up a modal dialog
            adpToken = loginForm.getAuthToken();

            // Tokens are persisted only when the user asked to be remembered; otherwise they exist
            // only in adpToken.
            if (loginForm.rememberCredentials()) {
                // saves key pair when user checks "remember me on this device"
                prefs.put("DeviceToken", adpToken.mDeviceToken);
                prefs.put("Key", adpToken.mPrivateKey);

                try {
                    prefs.flush();
                } catch (BackingStoreException e) {
                    logger.error("Save credentials error", e);
                }
            }
        } finally {
            // token(s) no longer needed in memory
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Calling this method will prompt user for login if user has not logged in yet
     * otherwise nothing happens.
     *
     * @throws LoginForm.LoginCancelledException Login has been cancelled.
     */
    public void logIn() throws LoginForm.LoginCancelledException {
        logger.debug("Enter logIn. State = {}", state.toString());
        // The whole sequence, modal dialogs included, runs under the lock. getCloudDriveClient and
        // logOut on other threads wait until it finishes.
        synchronized (lock) {
            // Already logged in: no prompt and no events.
            if (State.LOGGED_IN == state) {
                return;
            }

            setState(State.LOGGING_IN);
            boolean autoLoggedIn = false;
            // Retries only on NetworkException, once per second, until the thread is interrupted,
            // which ends the login. A false result (no stored token, or a rejected one) also ends
            // the loop and leads to the prompt.
            while (!autoLoggedIn) {
                try {
                    autoLoggedIn = autoLogin();
                    logger.info("Auto logged in");
                    break;
                } catch (NetworkException e) {
                    logger.error("Network disconnection caused the autologin retry", e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        logger.error("Retry login has been interrupted", e1);
                        Thread.currentThread().interrupt();
                        setState(State.LOGGED_OUT);
                        throw new LoginForm.LoginCancelledException(e1.getMessage());
                    }
                }
            }

            // Cancellation clears any stored token and returns to LOGGED_OUT before rethrowing.
            if (!autoLoggedIn) {
                try {
                    this.prompt();
                } catch (LoginForm.LoginCancelledException e) {
                    invalidateToken();
                    setState(State.LOGGED_OUT);
                    throw e;
                }

                // need to renew cloudDriveClient with new token
                updateCloudDriveClient();
            }

            // checkTos calls the service, so it runs only after a client with a token exists.
            try {
                checkTos();
            } catch (CloudDriveException e) {
                invalidateToken();
                setState(State.LOGGED_OUT);
                logger.error("CloudDriveException", e);

                throw new LoginForm.LoginCancelledException(e.getMessage());
            } catch (LoginForm.LoginCancelledException e) {
                throw e;
            } catch (InterruptedException e) {
                logger.info("Interrupted", e);
                Thread.currentThread().interrupt();
                setState(State.LOGGED_OUT);
                throw new LoginForm.LoginCancelledException(e.getMessage());
            }

            setState(State.LOGGED_IN);
        }
        logger.debug("Out of login: State {}", state.toString());
    }

    /**
     * Check for TOS. If TOS has not been accepted, bring up TOS popup. if TOS has
     * been
     * accepted, continue without popup.
     *
     * @throws CloudDriveException CloudDriveException
     * @throws LoginForm.LoginCancelledException user cancelled the login
     * @throws InterruptedException the operation could be interrupted
     */
    protected void checkTos() throws CloudDriveException, LoginForm.LoginCancelledException, InterruptedException {
        // Local variable that shadows the field; getRootObjectIdForTos also writes the field.
        String rootObjectId = null;

        // getRootObjectId cannot be used here because it returns null while the state is
        // LOGGING_IN.
        try {
            // get account id to store tos ver later
            rootObjectId = getRootObjectIdForTos();
        } catch (CloudDriveException e) {
            // if account was not found, need to accept new TOS and create new account
            if (e instanceof AccountNotFoundException) {
                // createAccount needs an accepted version; declining ends the login.
                logger.info("Account not found, creating");

                String acceptedTos = null;
                acceptedTos = tosPrompt();

                if (acceptedTos == null) {
                    invalidateToken();
                    setState(State.LOGGED_OUT);
                    logger.info("TOS not accepted");
                    throw new LoginForm.LoginCancelledException("TOS not accepted");
                }

                // accept tos, create account
                getCloudDriveClient().createAccount("", acceptedTos);

                // now account exists, retrieve id for tos
                rootObjectId = getRootObjectIdForTos();

                // just created the account, set tos ver to what was accepted
                prefs.put("TOSVer_" + rootObjectId, acceptedTos);
            } else {
                // another kind of exception
                throw e;
            }
        }

        // check latest accepted tos ver from web service only when no version is stored locally
        if (prefs.get("TOSVer_" + rootObjectId, null) == null) {
            // A version the service already reports is sent back and cached without showing the
            // dialog.
            String acceptedTos = getAcceptedTOSVersion();
            if (acceptedTos == null) {
                // tos not accepted at all
                acceptedTos = tosPrompt();
            }

            if (acceptedTos == null) {
                // logout if not accepted
                invalidateToken();
                setState(State.LOGGED_OUT);
                logger.info("TOS not accepted");
                throw new LoginForm.LoginCancelledException("TOS not accepted");
            }

            // Prefs are written only after this call returns without an exception.
            cloudDriveClient.acceptTermsOfUse("", acceptedTos);

            // if accepted, update tos ver for this root id, if no exception
            prefs.put("TOSVer_" + rootObjectId, acceptedTos);
        }
    }

    protected TOSForm getTOSForm(String tosLocation) {
        return new TOSFormImpl(tosLocation);
    }

    /**
     * @return a string of version, or null if not accepted
     * @throws CloudDriveException cloud exception
     * @throws InterruptedException the operation can be interrupted.
     */
    protected String getAcceptedTOSVersion() throws CloudDriveException, InterruptedException {
        // The service may return the literal text "null", which is mapped to a real null here.
        String version = getCloudDriveClient().getAcceptedTermsOfUse("", null);
        if (version.equals("null")) {
            version = null;
        }

        return version;
    }

    /**
     * @return the latest TOS
     * @throws CloudDriveException cloud exception
     * @throws InterruptedException the operation could be inturrupted.
     */
    protected TermsOfUse getLatestTos() throws CloudDriveException, InterruptedException {
        // Requires a non-empty list, since get(0) throws otherwise.
        List<TermsOfUse> tosList = cloudDriveClient.getTermsOfUse("");

        // the returned list could have multiple tos
        TermsOfUse latestTos = tosList.get(0);
        for (TermsOfUse tos : tosList) {
            if (tos.getVersion().compareTo(latestTos.getVersion()) > 0) {
                latestTos = tos;
            }
        }

        return latestTos;
    }

    protected String tosPrompt() throws CloudDriveException, InterruptedException {
        String acceptedTos = null;

        TermsOfUse latestTos = getLatestTos();

        TOSForm tosPopup = getTOSForm(latestTos.getUrl());
        // Returns null when the form is not accepted; callers treat that as declining.
        if (tosPopup.getAccepted()) {
            // got accepted, return new tos ver
            acceptedTos = latestTos.getVersion();
        }

        return acceptedTos;
    }

    /**
     * Calling this method will cause user logs out if user has logged in. Note that
     * logout will
     * delete the stored key pair
     */
    public void logOut() {
        synchronized (lock) {
            // Already logged out: no events, and stored tokens are left as they are.
            if (State.LOGGED_OUT == state) {
                return;
            }

            // Clears the stored DeviceToken and Key, so a remembered login does not survive
            // logout.
            setState(State.LOGGING_OUT);
            // Adp
            invalidateToken();

            // drop the client reference
            cloudDriveClient = null;
            // The client is dropped before LOGGED_OUT listeners run, so they see
            // getCloudDriveClient return null.
            setState(State.LOGGED_OUT);
        }
    }

    /**
     * Perform a login after a valid token has been found in preferences. There
     * should be only one thread access password
     * file, so it is not synchronized.
     *
     * @return true if login succeed, false if login fails
     * @throws NetworkException if network error occurred
     */
    private boolean autoLogin() throws NetworkException {
        // Empty strings, as written by invalidateToken, count as missing and skip the network
        // check.
        String deviceToken = prefs.get("DeviceToken", "");
        String key = prefs.get("Key", "");

        if (StringUtils.isBlank(deviceToken) || StringUtils.isBlank(key)) {
            adpToken = null;
            return false;
        }

        adpToken = new AuthClient.AuthTokenObject(deviceToken, key);
        // The client is built before validation because validateToken reads it through
        // getCloudDriveClient.
        updateCloudDriveClient();

        // check token after app restarts
        if (validateToken(cloudDriveClient)) {
            return true;
        } else {
            // token is no longer valid
            adpToken = null;
            return false;
        }
    }

    /**
     * Returns true if token is valid, false if token is invalid. Does a simple GET
     * root to validate token
     *
     * @return true if valid
     * @throws NetworkException wrapping possible retriable errors
     */
    private boolean validateToken(CloudDriveClient cloudDriveClient) throws NetworkException {
        // A successful root lookup also caches the root object id.
        ObjectInfo objectInfo = null;
        boolean success = false;
        try {
            objectInfo = getInstance().getCloudDriveClient().getInfoByPath("", "/", AmznCDConstants.ACD_DOMAINS,
                    new SimpleMonitor());
            // the root object id is cached right away
            rootObjectId = objectInfo.getObjectId();
            success = true;
        } catch (CloudDriveException e) {
            logger.error("The cloud exception", e);
            // Only connection-level causes become NetworkException, which logIn retries. Any other
            // service error returns false and leads to the login prompt.
            Throwable cause = e.getCause();
            // connection problems are reported as retriable network errors
            if (cause instanceof HttpHostConnectException
                    || cause instanceof NoRouteToHostException
                    || cause instanceof UnknownHostException) {
                throw new NetworkException(cause);
            }

        } catch (InterruptedException e) {
            logger.error("Interruption", e);
            Thread.currentThread().interrupt();
        }

        return success;
    }

    /**
     * Called from TOS work flow. Do not call this anywhere else.
     *
     * @return the root objectid
     * @throws CloudDriveException cloud exception
     */
    private String getRootObjectIdForTos() throws CloudDriveException {
        // CloudDriveException is not caught, so checkTos sees AccountNotFoundException. On
        // interrupt the previously cached id is returned, possibly null.
        ObjectInfo objectInfo = null;
        try {
            objectInfo = getCloudDriveClient().getInfoByPath("", "/", AmznCDConstants.ACD_DOMAINS, new SimpleMonitor());
            rootObjectId = objectInfo.getObjectId();
        } catch (InterruptedException e) {
            logger.error("Interruption", e);
            Thread.currentThread().interrupt();
        }
        return rootObjectId;
    }

    /**
     * Used for caching the current root id. There is a getRootObjectIdForTos method
     * that must return the value
     * even in a logged-out state.
     *
     * @return the root objectid, or null if not logged in yet
     */
    public String getRootObjectId() {
        // Never fetches while logged out, and that includes while a login is in progress.
        if (!state.equals(State.LOGGED_IN)) {
            return null;
        }

        // Fetched lazily. A failure is logged and null is returned, and the next call tries again.
        if (rootObjectId == null) {
            ObjectInfo objectInfo;
            try {
                objectInfo = getCloudDriveClient().getInfoByPath("", "/", AmznCDConstants.ACD_DOMAINS,
                        new SimpleMonitor());
                rootObjectId = objectInfo.getObjectId();
            } catch (CloudDriveException e) {
                logger.error("The cloud exception", e);
            } catch (InterruptedException e) {
                logger.error("Interruption", e);
                Thread.currentThread().interrupt();
            }
        }

        return rootObjectId;
    }

    /**
     * Called from logOut(), or checkTos() which may be called from autologin or
     * manual login
     */
    private void invalidateToken() {
        // Also drops the cached root id so it is fetched again after the next login.
        adpToken = null;
        rootObjectId = null;

        // clear stored tokens in case it's a bad token
        prefs.put("DeviceToken", "");
        prefs.put("Key", "");

        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            logger.error("Preference stores fails.", e);
        }
    }

    /**
     * Logs out and removes the stored TOS version for the current root id.
     */
    public void invalidateTos() {
        // read the root id before logging out, it is cleared by the logout
        String currentRootObjectId = getRootObjectId();
        // When not logged in the id is null, and the key removed is "TOSVer_null".
        logOut();
        prefs.remove("TOSVer_" + currentRootObjectId);
    }

    /**
     * Builds a new client from the device credentials and the current adpToken; call it after
     * every token change.
     */
    private void updateCloudDriveClient() {
        cloudDriveClient = new CloudDriveHttpClient(getCredentials(), adpToken);
    }

    /**
     * Returns null if not logged in yet
     *
     * @return the cloud drive client
     */
    public CloudDriveClient getCloudDriveClient() {
        // The lock is reentrant, so calls made inside logIn on the same thread do not block. Other
        // threads wait while a login is in progress.
        synchronized (lock) {
            return cloudDriveClient;
        }
    }

    /**
     * Checked only when prompt instantiates it; see loginFormClass.
     */
    public void setLoginForm(Class<?> loginFormClass) {
        this.loginFormClass = loginFormClass;
    }

    public void addAuthorizationEventListener(AuthorizationEventListener loginActionListener) {
        listeners.add(loginActionListener);
    }

    public void removeAuthorizationEventListener(AuthorizationEventListener loginActionListener) {
        listeners.remove(loginActionListener);
    }

    /**
     * Initialize the singleton AuthorizationManager
     */
    private static class AuthorizationManagerHolder {
        /**
         * A constructor failure becomes ExceptionInInitializerError on the first getInstance;
         * later calls then get NoClassDefFoundError.
         */
        private static final AuthorizationManager instance;
        static {
            try {
                instance = new AuthorizationManager();
            } catch (Exception e) {
                logger.warn(e.toString());
                throw new ExceptionInInitializerError(e);
            }
        }
    }
}
