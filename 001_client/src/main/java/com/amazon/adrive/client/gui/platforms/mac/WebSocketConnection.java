/*
 * One instance exists per open browser web socket, and all open instances sit in a static list so
 * broadCast can reach every peer. An incoming message is either the literal Ping, answered with
 * Pong, or a JSON object with an action string and a data map. A downloadSelection action
 * broadcasts a showPicker request to all connections. The answer comes back as showPickerResponse,
 * which stores the chosen folder on MacOSOperation and wakes threads waiting on the shared
 * OSOperation.
 */
package com.amazon.adrive.client.gui.platforms.mac;

import com.amazon.adrive.client.gui.platforms.OS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.websocket.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketConnection implements IWebSocketConnection
{
    private static final Logger logger = LoggerFactory
            .getLogger(WebSocketConnection.class);

    /**
     * Assigned in onOpen and null before then; sendMessage depends on onOpen having run.
     */
    private WebSocket.Connection connection;

    public void onClose(int closeCode, String message)
    {

        logger.info("Closing Connection " + message + " With closeCode" + closeCode);
        // The list holds this exact object, and equals is not overridden, so removal matches by
        // identity.
        removeWebSocketConnection(this);
    }

    public void onOpen(WebSocket.Connection connection)
    {
        logger.info("Received Connection" + connection);
        this.connection = connection;
        addWebSocketConnection(this);
    }

    public void onMessage(String message)
    {

        logger.info("Received some data" + message);

        try
        {
            // The comparison ignores case, so "ping" or "PING" also gets the Pong reply.
            if (message.equalsIgnoreCase("Ping"))
            {
                connection.sendMessage("Pong");
            }
            else
            {
                ObjectMapper mapper = new ObjectMapper();
                // Decodes the JSON into a raw map. A message that is not a JSON object fails here
                // and is logged by the handlers below.
                Map<String, Object> responseData = mapper.readValue(message,
                        Map.class);

                String action = (String) responseData.get("action");
                logger.info("Action is: " + action);
                Map<String, Object> data = (Map<String, Object>) responseData
                        .get("data");
                logger.info("Data is : " + data);
                if (action.equalsIgnoreCase("showPickerResponse"))
                {
                    try
                    {
                        String destFolder = (String) data.get("destinationFolder");
                        logger.debug("Setting the destination folder to : " + destFolder);
                        // Locks the same shared OSOperation object that waiting threads use.
                        // notifyAll needs this monitor to be held, and setting the folder inside
                        // the lock means a woken thread sees the new value.
                        synchronized (OS.getOSOperation()) 
                        {
                           MacOSOperation.setDestinationFolder(destFolder);
                           OS.getOSOperation().notifyAll();
                        }
                        logger.debug("Notified : ");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (action.equalsIgnoreCase("downloadSelection"))
                {
                    // Serializes as {"action":"showPicker","data":null}. It is broadcast to every
                    // open connection, including the one that sent the request.
                    Map<String, Object> request = new HashMap<String, Object>();
                    request.put("action", "showPicker");
                    request.put("data", null);
                    String jsonRequest = mapper.writeValueAsString(request);
                    broadCast(jsonRequest);

                }
                else if (action.equalsIgnoreCase("downloadStatus")
                        || action.equalsIgnoreCase("downloadTaskStatus")
                        || action.equalsIgnoreCase("upload")
                        || action.equalsIgnoreCase("uploadStatus")
                        || action.equalsIgnoreCase("uploadTaskStatus")
                        || action.equalsIgnoreCase("pauseTask")
                        || action.equalsIgnoreCase("resumeTask")
                        || action.equalsIgnoreCase("deleteTask"))
                {
                    // these actions are not handled
                }
                else if (action.equalsIgnoreCase("selectMetadata"))
                {
                    // not handled
                }
            }
        }
        catch (JsonMappingException e) {
            // The two Jackson exceptions are subclasses of IOException, so they have to be caught
            // before it. A plain IOException here comes from sending the Pong reply or from
            // writeValueAsString.
            logger.warn("Unreadable message: " + message, e);
        }
        catch (JsonParseException e) {
            logger.warn("Unreadable message: " + message, e);
        }
        catch (IOException e) {
            logger.warn("Reply not sent", e);
        }

    }

    @Override
    public void sendMessage(String message)
    {
        try
        {
            // Send failures are ignored, so one broken peer does not stop the loop in broadCast.
            connection.sendMessage(message);
        }
        catch (Exception e)
        {
            // do nothing
        }
    }

    public static synchronized void addWebSocketConnection(
            WebSocketConnection webSocket)
    {
        webSocketConnections.add(webSocket);
    }

    public static synchronized void removeWebSocketConnection(
            WebSocketConnection webSocket)
    {
        webSocketConnections.remove(webSocket);
    }

    /**
     * Uses the same class lock as add and remove, so those two methods cannot change the list
     * during the loop.
     */
    public static synchronized void broadCast(String message)
    {
        for (IWebSocketConnection connection : webSocketConnections)
        {
            connection.sendMessage(message);
        }
    }

    /**
     * Shared by all instances and accessed only through the three static synchronized methods.
     */
    private static List<IWebSocketConnection> webSocketConnections = new ArrayList<IWebSocketConnection>();

}
