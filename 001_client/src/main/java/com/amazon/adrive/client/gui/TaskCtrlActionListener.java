/*
 * A button listener that asks a control endpoint to apply an action to a task. On each event it
 * disables the source button and builds a URL carrying the action, the current user name as token,
 * and the task id. It then sends an empty request body, reads and discards one response line, and
 * enables the button again. Failures are only logged.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.platforms.OS;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.JButton;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCtrlActionListener implements ActionListener {
    
    private static final Logger logger = LoggerFactory.getLogger(TaskCtrlActionListener.class);

    protected String action = null;
    protected String taskId = null;
    
    /**
     * Both values are lower-cased once here; a null argument throws NullPointerException.
     */
    public TaskCtrlActionListener(String action, String taskId) {
        this.action = action.toLowerCase();
        this.taskId = taskId.toLowerCase();
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {   
        JButton button = null;
        BufferedReader rd = null;
        
        try {    
            // Disable UI to prevent duplicate requests   
            if (evt.getSource() instanceof JButton) {
                button = (JButton)evt.getSource();
                button.setEnabled(false);
            }
            
            // Send request out
            logger.info("Performing action {} on {}", action, taskId);

            StringBuilder builder = new StringBuilder();            
            // The base constant is joined directly to "control", so it must already end with a
            // path separator.
            builder.append(AmznCDConstants.CD_LS_URL).append("control");
            // Each value is URL-encoded: an action of "pause" and a task id of "ab 1" give
            // "action=pause" and "taskid=ab+1".
            builder.append("?").append("action").append("=").append(URLEncoder.encode(action, "UTF-8"));
            builder.append("&").append("token").append("=").append(URLEncoder.encode(OS.getCurrentUserName(), "UTF-8"));
            builder.append("&").append("taskid").append("=").append(URLEncoder.encode(taskId, "UTF-8"));
            
            URL url = new URL(builder.toString());
            logger.debug("Action URL: {}", url.toString());

            URLConnection conn = url.openConnection();
            // Opening the output stream with output enabled gives the request an empty body. For
            // an HTTP URL this turns the request into a POST.
            conn.setDoOutput(true);
            
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.flush();
            wr.close();

            // Get the response
            InputStreamReader sReader = new InputStreamReader(conn.getInputStream());
            rd = new BufferedReader(sReader);

            // Only the first line of the reply is read, and its content is ignored; reading waits
            // for the server to answer.
            rd.readLine();
            
            sReader.close();
            rd.close();
            
            
        } catch (MalformedURLException e) {
            logger.warn("Malformed URL", e);
        } catch (IOException e) {
            logger.warn("IOException", e);
        } finally {
            // closeQuietly accepts null. This block enables the button again after success and
            // after every logged failure, so a failed request can be retried.
            IOUtils.closeQuietly(rd);
            if (button != null) {
                button.setEnabled(true);
                button.requestFocusInWindow();
            }
        }
    }    
}
