/*
 * Starts a JDK HTTP server on the local service port that answers every request with a JSON reply
 * of task all in state completed. It then starts the ClientMock thread, waits until that thread is
 * in a timed wait, calls shutdown and expects the thread to end within ten seconds. The server is
 * stopped in finally, so the port is freed even when an assertion fails.
 */
package com.amazon.adrive.client.gui;

import static com.amazon.adrive.client.testutils.LocalService.waitFor;

import com.amazon.adrive.client.common.AmznCDConstants;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Test;

/**
 * The poll thread against a local service that answers every poll with an all-completed reply, so
 * that the thread sleeps before it hides the status window.
 */
public class ClientMockTest {

    @Test
    public void shutdownDuringTheSleepStopsThePolling() throws Exception {
        // Binds the loopback address on the port the client polls; a backlog of 0 leaves the
        // system default.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", AmznCDConstants.CD_LS_PORT), 0);
        service.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply = "{\"taskid\":\"all\",\"state\":\"completed\"}".getBytes(StandardCharsets.UTF_8);
                // The length must match the bytes written, because a positive value fixes the body
                // length in the response headers.
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        service.start();
        try {
            final ClientMock poller = ClientMock.getInstance();
            poller.start();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // TIMED_WAITING is taken as the sign that the thread is sleeping, so shutdown
                    // arrives during the sleep.
                    return poller.getState() == Thread.State.TIMED_WAITING;
                }
            });
            poller.shutdown();
            poller.join(10000);
            Assert.assertFalse(poller.isAlive());
        } finally {
            service.stop(0);
        }
    }
}
