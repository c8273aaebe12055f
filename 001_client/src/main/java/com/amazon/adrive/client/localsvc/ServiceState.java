/*
 * Holds the service's current state and, for the Offline state, its reason, and renders both as a
 * small JSON object for the user interface. Setting an offline reason also forces the state to
 * Offline. Setting any other state leaves the last reason in place, so a later
 * setServiceState(Offline) reports that earlier reason.
 */
package com.amazon.adrive.client.localsvc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class informs user interface about the current status of Amazon AWing.
 *
 *
 */
public final class ServiceState {

    public enum OfflineState {
        SignedOut {
            @Override
            String getMessage() {
                return "Cloud Drive - Signed Out";
            }
        },
        ServerNotAvailable {
            @Override
            String getMessage() {
                return "Cloud Drive - Server not available";
            }
        },
        NoNetwork {
            @Override
            String getMessage() {
                return "Cloud Drive - No network connection";
            }
        };

        /**
         * Each constant supplies the message shown while the service is offline for that reason.
         */
        abstract String getMessage();
    }

    public enum State {
        SigningIn, Paused, Normal, Offline, OutOfSpace
    }

    private final Logger logger = LoggerFactory.getLogger(ServiceState.class);

    /**
     * Starts as Offline with reason SignedOut, so a new instance renders the SignedOut message.
     */
    volatile State serviceState = State.Offline;

    volatile OfflineState offlineState = OfflineState.SignedOut;

    public ServiceState() {

    }

    /**
     * Copies both fields, so the copy keeps the reason even while its state is not Offline.
     */
    public ServiceState(ServiceState anotherState) {
        serviceState = anotherState.serviceState;
        offlineState = anotherState.offlineState;

    }

    synchronized public void setOfflineState(OfflineState state) {
        offlineState = state;
        serviceState = State.Offline;
    }

    synchronized public void setServiceState(State state) {
        logger.debug("I was set to : {}", state.toString());
        serviceState = state;
    }

    synchronized public State getServiceState() {
        return serviceState;
    }

    @Override
    public String toString() {
        String state = "Offline";
        String msg = "Cloud Drive - Signed Out";
        // Example: after setOfflineState(NoNetwork) and then setServiceState(Normal), the Normal
        // branch wins and msg ignores the stored NoNetwork reason. Strings are inserted without
        // escaping, so they must contain no quotes for the output to stay valid JSON.
        if (serviceState.equals(State.OutOfSpace)) {
            state = "OutOfSpace";
            msg = "Cloud Drive - Your Cloud Drive is full.";
        } else if (serviceState.equals(State.Offline)) {
            state = "Offline";
            msg = offlineState.getMessage();
        } else if (serviceState.equals(State.Normal)) {
            // TODO: Pass time remaining and progress.
            state = "Normal";
            msg = "Calculate transfer status";
        } else if (serviceState.equals(State.SigningIn)) {
            state = "SigningIn";
            msg = "I am Signing in";
        } else if (serviceState.equals(State.Paused)) {
            state = "Paused";
            msg = "File transfer has been paused.";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{ \"state\" : \"").append(state).append("\", \"msg\" : \"").append(msg)
                .append("\" }");
        return sb.toString();
    }

}// End of the ServiceState Class.
