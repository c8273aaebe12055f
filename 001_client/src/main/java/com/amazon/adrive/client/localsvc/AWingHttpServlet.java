/*
 * Base servlet that controls access through a shared token container. The constructor registers
 * the local OS user name under the key native. A completed login adds the root object id under
 * browser, and a logout removes browser again. Subclasses check tokenContainer to admit or refuse
 * requests, so calls carrying the browser token only work between login and logout.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.auth.AuthorizationEvent;
import com.amazon.adrive.client.auth.AuthorizationEventListener;
import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.gui.platforms.OS;

import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a basic HTTP service, it implements login/logout functionality.
 *
 */
@SuppressWarnings("serial")
public abstract class AWingHttpServlet extends HttpServlet implements AuthorizationEventListener {
    private static final Logger logger = LoggerFactory.getLogger(AWingHttpServlet.class);
    protected final TokenContainer tokenContainer = new TokenContainerImpl();

    public AWingHttpServlet() {

        // The local OS user name serves as the native token
        tokenContainer.addToken("native", OS.getCurrentUserName());

    }

    @Override
    public void beforeLogin(AuthorizationEvent loginEvent) {
    }

    @Override
    public void afterLogin(AuthorizationEvent loginEvent) {
        String rootObjectId = AuthorizationManager.getInstance().getRootObjectId();
        // Up to three more reads follow the first one, with no pause between them; if all four
        // return null, no browser token is added and requests carrying it stay refused.
        int tries = 3;
        while (rootObjectId == null && tries > 0) {
            rootObjectId = AuthorizationManager.getInstance().getRootObjectId();
            tries--;
        }
        if (rootObjectId != null) {
            tokenContainer.addToken("browser", rootObjectId);
            logger.debug("The objectId -{}- has been added into tokenContainer.", rootObjectId);
        }
    }

    @Override
    public void beforeLogout(AuthorizationEvent loginEvent) {

    }

    @Override
    public void afterLogout(AuthorizationEvent loginEvent) {
        tokenContainer.removeToken("browser");
    }

}
