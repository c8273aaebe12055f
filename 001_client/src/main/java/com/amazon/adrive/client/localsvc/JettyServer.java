/*
 * Lazily created singleton wrapping an embedded Jetty server that listens only on the loopback
 * address. It routes every path to one ServiceDispatcher, except /testws, which goes to a
 * WebSocket servlet. The dispatcher is kept in a field so startup code can register the same
 * object that serves requests as a login listener.
 */
package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.platforms.mac.ADriveWebSocketServlet;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyServer {
    private static final Logger logger = LoggerFactory.getLogger(JettyServer.class);
    private final Server server;
    private static JettyServer instance = null;
    private final ServiceDispatcher serviceDispatcher = new ServiceDispatcher();

    protected JettyServer() {
        server = new Server();
        final SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(AmznCDConstants.CD_LS_PORT);
        connector.setName("Amazon Cloud Drive");
        connector.setReuseAddress(true);
        server.setConnectors(new Connector[]{ connector });

        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        server.setHandler(context);

        // Jetty matches the exact /testws mapping ahead of the default / mapping, so only that
        // path bypasses the dispatcher.
        context.addServlet(new ServletHolder(serviceDispatcher), "/");
        context.addServlet(new ServletHolder(new ADriveWebSocketServlet()), "/testws");

    }

    protected ServiceDispatcher getServiceDispatcher() {
        return serviceDispatcher;
    }

    public static synchronized JettyServer getInstance() {
        if (instance == null) {
            instance = new JettyServer();
        }
        return instance;
    }

    /**
     * Blocks in join until the server stops, so the caller's thread stays here for the life of the
     * service.
     */
    public void start() throws Exception {
        logger.info("Local service is starting");
        server.start();
        logger.info("Local Service started!");
        server.join();
    }

    /**
     * Exits the JVM with status 0 after stopping, so code after a call to this method does not
     * run.
     */
    public void shutdown() throws Exception {
        server.stop();
        System.exit(0);
    }
}
