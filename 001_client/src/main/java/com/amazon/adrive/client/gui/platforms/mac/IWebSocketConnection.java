/*
 * Text-message web socket endpoint that can also push strings to its peer.
 */
package com.amazon.adrive.client.gui.platforms.mac;

import org.eclipse.jetty.websocket.WebSocket;

public interface IWebSocketConnection extends WebSocket.OnTextMessage
{
    public void sendMessage(String message);

}
