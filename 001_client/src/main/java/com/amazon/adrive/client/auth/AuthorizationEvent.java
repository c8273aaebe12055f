package com.amazon.adrive.client.auth;

import java.util.EventObject;

/**
 * A change of the login state; the source is the AuthorizationManager and the text the new state.
 */
public class AuthorizationEvent extends EventObject {

    private static final long serialVersionUID = -4390216357021375466L;

    private final String state;

    public AuthorizationEvent(Object source, String state) {
        super(source);
        this.state = state;
    }

    @Override
    public String toString() {
        return state;
    }
}
