package com.amazon.adrive.client.auth;

import java.util.EventListener;

/**
 * Told by AuthorizationManager before and after each login and logout.
 */
public interface AuthorizationEventListener extends EventListener {

    void beforeLogin(AuthorizationEvent authorizationEvent);

    void afterLogin(AuthorizationEvent authorizationEvent);

    void beforeLogout(AuthorizationEvent authorizationEvent);

    void afterLogout(AuthorizationEvent authorizationEvent);
}
