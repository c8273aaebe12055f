/*
 * Starts AWingLocalService.main in a separate JVM, waits until it answers on the local port, sends
 * the shutdown action, and checks that the process exits with status 0 within 30 s. The child gets
 * the test JVM's java binary, class path, trust store and preference root. Its merged output goes
 * to a log file under target.
 */
package com.amazon.adrive.client.localsvc;

import static com.amazon.adrive.client.testutils.LocalService.get;
import static com.amazon.adrive.client.testutils.LocalService.waitFor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

/**
 * Shutdown ends the process, so the service runs in a process of its own here.
 */
public class ShutdownTest {

    @Test
    public void shutdownEndsTheService() throws Exception {
        // Stderr is merged into stdout and both go to target/shutdown-service.log, so no pipe from
        // the child is left unread.
        Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-cp", System.getProperty("java.class.path"), AWingLocalService.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/shutdown-service.log")).start();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // While the child is starting, connection failures surface as IOExceptions and
                // count as not ready yet.
                try {
                    return get("/query", "action", "alive").equals("{}");
                } catch (IOException e) {
                    return false;
                }
            }
        });
        get("/control", "action", "shutdown");
        // waitFor returns false if the process is still running after 30 s; exitValue is read only
        // once it has ended.
        Assert.assertTrue(service.waitFor(30, TimeUnit.SECONDS));
        Assert.assertEquals(0, service.exitValue());
    }
}
