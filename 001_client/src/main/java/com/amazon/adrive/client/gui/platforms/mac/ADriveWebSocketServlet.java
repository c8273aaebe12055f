/*
 * Jetty servlet that upgrades incoming requests to web sockets and gives each connection its own
 * WebSocketConnection, which adds itself to the broadcast list once Jetty opens it.
 */
package com.amazon.adrive.client.gui.platforms.mac;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADriveWebSocketServlet extends WebSocketServlet
{
    private static final Logger logger = LoggerFactory
            .getLogger(ADriveWebSocketServlet.class);

    /**
     * The requested subprotocol is only logged, and a new connection object is returned for every
     * request.
     */
    public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol)
    {
        logger.info("WebSocket Connect Request with " + protocol);
        WebSocketConnection webSocket = new WebSocketConnection();
        return webSocket;
    }

}
