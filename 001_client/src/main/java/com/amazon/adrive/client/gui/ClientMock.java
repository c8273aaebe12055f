/*
 * Runs a background thread that keeps polling the local endpoint's "poll" address, with the
 * current user's name as the token, and shows or hides the status frame according to the one-line
 * reply. One shared instance is created through getInstance. The loop repeats until the thread's
 * interrupt flag is set, which shutdown does, and the frame is hidden on the way out.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.platforms.OS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientMock extends Thread {
    static Logger logger = LoggerFactory.getLogger(ClientMock.class);
    static ClientMock instance = null;

    protected ClientMock() {
    }

    /**
     * Synchronized, so two threads calling this at the same time still get a single instance.
     */
    public static synchronized ClientMock getInstance() {
        if (instance == null) {
            instance = new ClientMock();
        }
        return instance;
    }

    public void run() {
        do {
            // Poll the local service for the task status
            URL url = null;
            OutputStreamWriter wr = null;
            BufferedReader rd = null;
            try {
                // The user name is URL-encoded so characters such as spaces stay valid in the
                // query string; "a b" becomes "a+b".
                url =
                    new URL(AmznCDConstants.CD_LS_URL + AmznCDConstants.STR_CD_LS_POLL + "?"
                        + AmznCDConstants.STR_TOKEN + "=" + URLEncoder.encode(OS.getCurrentUserName(), "UTF-8"));
                URLConnection conn = url.openConnection();
                // With output enabled, an HTTP connection sends a POST; the body stays empty
                // because nothing is written before the flush.
                conn.setDoOutput(true);
                wr = new OutputStreamWriter(conn.getOutputStream());

                wr.flush();

                // Read the status reply from the local service
                rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String message = null;
                message = rd.readLine();
                rd.close();
                logger.info("taskStatus: " + message);

                if (message != null) {
                    // A reply containing "New" shows the frame; a match at index 0 is not counted,
                    // since the test is > 0.
                    if (message.indexOf("New") > 0) {
                        JStatusFrame.getInstance().setVisible(true);
                    }

                    // The frame is hidden only when the reply mentions both "all" and "completed",
                    // after a 3-second pause so it stays visible briefly.
                    if ((message.indexOf(AmznCDConstants.STR_CD_ALL_TASK_ID) > 0)
                        && (message.indexOf("completed") > 0)) {

                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            logger.warn("Sleep interrupted", e);
                            // Sets the flag again, since the loop ends only when it is set.
                            this.interrupt();
                        }
                        JStatusFrame.getInstance().setVisible(false);
                    }
                }
                // Closes on the normal path; the finally block closes again quietly, which also
                // covers the exception paths and null streams.
                wr.close();
                rd.close();

            } catch (MalformedURLException malFEx) {
                logger.error("URL MalFormat, ", malFEx);
            } catch (IOException e) {
                logger.warn("Http IO exception: ", e);
            } finally {
                IOUtils.closeQuietly(wr);
                IOUtils.closeQuietly(rd);
            }
        } while (!this.isInterrupted());

        JStatusFrame.getInstance().setVisible(false);
    }

    /**
     * Repeats interrupt until the flag reads as set, then returns without waiting for the loop to
     * finish.
     */
    public void shutdown() {

        while (!this.isInterrupted())
            this.interrupt();
    }

}
