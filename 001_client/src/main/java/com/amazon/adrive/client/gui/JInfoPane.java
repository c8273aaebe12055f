/*
 * Builds one progress row for a transfer task: a title label, a progress bar, a size label, a
 * pause/resume button and a remaining-time label, placed with SpringLayout relative to each other
 * and the panel edges. The owner pushes values in through the setters. setTimeRemaining instead
 * pulls the estimate itself from the file-transfer manager, keyed by the task id given to the
 * constructor, and turns it into text.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.localsvc.FileTransferManagerImpl;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JInfoPane extends JPanel {
    private static final Logger logger = LoggerFactory.getLogger(JInfoPane.class);
    private final String taskId;
    private final JLabel lblTitle;
    private final JProgressBar progressBar;
    private final JLabel lblSize;
    private final JLabel lblTimeRemaining;

    /**
     * Create the panel.
     */

    public JInfoPane(String task) {
        taskId = task;
        SpringLayout springLayout = new SpringLayout();
        setLayout(springLayout);

        lblTitle = new JLabel("Operation");
        springLayout.putConstraint(SpringLayout.NORTH, lblTitle, 10, SpringLayout.NORTH, this);
        springLayout.putConstraint(SpringLayout.WEST, lblTitle, 10, SpringLayout.WEST, this);
        add(lblTitle);

        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        springLayout.putConstraint(SpringLayout.NORTH, progressBar, 6, SpringLayout.SOUTH, lblTitle);
        springLayout.putConstraint(SpringLayout.WEST, progressBar, 0, SpringLayout.WEST, lblTitle);
        add(progressBar);

        lblSize = new JLabel("Size");
        springLayout.putConstraint(SpringLayout.NORTH, lblSize, 0, SpringLayout.NORTH, lblTitle);
        springLayout.putConstraint(SpringLayout.EAST, lblSize, -10, SpringLayout.EAST, this);
        lblSize.setHorizontalAlignment(SwingConstants.TRAILING);
        add(lblSize);

        JButton btnPauseandresume = new JButton("Pause");
        springLayout.putConstraint(SpringLayout.SOUTH, btnPauseandresume, 25, SpringLayout.SOUTH, lblSize);
        // The constructor's action string is only a placeholder. Each click overwrites action with
        // the button's lowercased text before the inherited handler runs, so the request matches
        // what the button showed ("pause" or "resume"). Only after that is the label flipped for
        // the next click.
        btnPauseandresume.addActionListener(new TaskCtrlActionListener("null", taskId) {
            @Override
            public void actionPerformed(ActionEvent actEvt) {
                JButton button = (JButton) actEvt.getSource();
                action = button.getText().toLowerCase();
                logger.debug("{} has been required for {}", action, taskId);
                super.actionPerformed(actEvt);
                if (action.equals("pause")) {
                    button.setText("Resume");
                }
                else {
                    button.setText("Pause");
                }
            }
        });
        // The progress bar's bottom and right edges are tied to the button, so the bar stretches
        // to 6 pixels left of it.
        springLayout.putConstraint(SpringLayout.SOUTH, progressBar, 0, SpringLayout.SOUTH, btnPauseandresume);
        springLayout.putConstraint(SpringLayout.EAST, progressBar, -6, SpringLayout.WEST, btnPauseandresume);
        springLayout.putConstraint(SpringLayout.NORTH, btnPauseandresume, 6, SpringLayout.SOUTH, lblSize);
        springLayout.putConstraint(SpringLayout.EAST, btnPauseandresume, 0, SpringLayout.EAST, lblSize);

        add(btnPauseandresume);

        lblTimeRemaining = new JLabel("");
        springLayout.putConstraint(SpringLayout.NORTH, lblTimeRemaining, 2, SpringLayout.SOUTH, progressBar);
        springLayout.putConstraint(SpringLayout.WEST, lblTimeRemaining, 0, SpringLayout.WEST, lblTitle);
        add(lblTimeRemaining);
    }

    /**
     * The bar keeps JProgressBar's default 0 to 100 range, and its default model clamps values
     * outside that range.
     */
    public void setProgress(int progress) {
        progressBar.setValue(progress);
    }

    public void setSizeInfo(String sizeStatus) {
        lblSize.setText(sizeStatus);
    }

    public void setTitle(String title) {
        lblTitle.setText(title);
    }

    public void setTimeRemaining() {
        // The pane's task id string is converted to a CtrlTaskId on every call.
        // formatRemainingTime asserts the result is non-null when assertions are enabled.
        lblTimeRemaining.setText(formatRemainingTime(AmznCDConstants.CtrlTaskId.fromString(taskId)));
    }

    FileTransferManager fileTransferManager = FileTransferManagerImpl.getInstance();

    /**
     * Returns an empty string when the manager reports nothing, and "Calculating ..." when its
     * reply contains "msg". Otherwise it reads the reply as a JSON object of integer hours and
     * minutes.
     */
    @SuppressWarnings("unchecked")
    private String formatRemainingTime(AmznCDConstants.CtrlTaskId taskId) {
        assert taskId != null;
        StringBuilder sb = new StringBuilder();
        sb.append("");
        String timeString = fileTransferManager.getTimeRemaining(taskId);
        if (StringUtils.isBlank(timeString)) {
            return sb.toString();
        }
        if (timeString.indexOf("msg") >= 0) {
            sb.append("Calculating ...");
        }
        else {
            try {
                // For example, {"hours":1,"minutes":5} gives "About 1 hr, 5 min" and
                // {"hours":0,"minutes":12} gives "About 12 min". Zero for both gives "About less
                // than 1 min". The hours part is left out when it is zero.
                Map<String, Integer> remainTime = new ObjectMapper().readValue(timeString,
                        new TypeReference<HashMap<String, Integer>>() {
                        });
                sb.append("About ");

                int hours = remainTime.get("hours");
                sb.append(hours > 0 ? hours + " hr, " : "");
                int min = remainTime.get("minutes");
                sb.append(min == 0 && hours == 0 ? "less than 1" : min);
                sb.append(" min");
            } catch (JsonParseException e) {
                // readValue throws before anything is appended, so a reply that fails to parse is
                // logged and the label is set to an empty string.
                logger.error("JsonParseException", e);
            } catch (JsonMappingException e) {
                logger.error("JsonParseException", e);
            } catch (IOException e) {
                logger.error("IOException", e);
            }
        }
        return sb.toString();
    }
}
