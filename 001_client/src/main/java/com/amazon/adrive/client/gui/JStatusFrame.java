/*
 * Shows one window with upload and download progress rows and pause, resume and cancel buttons
 * that apply to all tasks. Two loops share the synchronized taskStatus map. A background
 * StatusQuerier thread polls the local service over HTTP and stores each parsed TaskInfo by task
 * id. A Swing Timer fires every second on the event thread, reads the "upload" and "download"
 * entries and redraws the matching JInfoPane. startUpdate and stopUpdate switch both loops on and
 * off: window activation and closing call them, and the constructor starts them once.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.adrive.client.utils.Utility;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SpringLayout;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JStatusFrame extends JFrame {
    private static final Logger logger = LoggerFactory.getLogger(JStatusFrame.class);
    private static JFrame selfInstance = null;
    private final JInfoPane infPaneUpload;
    private final JInfoPane infPaneDownload;
    /**
     * These are the task ids requested on each poll. The query joins them as "upload:download:",
     * with a colon after every id.
     */
    List<String> updateTaskIds = new LinkedList<String>();
    /**
     * Maps the same ids to their rows. Status for an id that has no row is stored but never drawn.
     */
    Map<String, JInfoPane> progPanes = new HashMap<String, JInfoPane>();

    /**
     * The querier thread writes this map and the event thread reads it, hence the synchronized
     * wrapper.
     */
    Map<String, TaskInfo> taskStatus = Collections.synchronizedMap(new HashMap<String, TaskInfo>());
    StatusQuerier statusQuerier = new StatusQuerier();

    /**
     * Lazily creates the single frame under the class lock. The reference is kept after the window
     * is closed and disposed, so later callers get the same frame, and reactivating it restarts
     * polling.
     */
    public static synchronized JFrame getInstance() {
        if (selfInstance == null) {
            selfInstance = new JStatusFrame();
        }
        return selfInstance;
    }

    /**
     * The timer is created with no delay and no listener. The constructor then adds StatusUpdater
     * and sets a one-second initial delay and period.
     */
    private final Timer timer = new Timer(0, null);

    private JStatusFrame() {
        timer.addActionListener(new StatusUpdater());
        timer.setDelay(1000);
        timer.setInitialDelay(1000);

        updateTaskIds.add("upload");
        updateTaskIds.add("download");
        // Seeding both entries means the first timer tick finds a TaskInfo for each row before any
        // poll has answered.
        taskStatus.put("upload", new TaskInfo.Builder("upload").build());
        taskStatus.put("download", new TaskInfo.Builder("download").build());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent wEvt) {
                logger.debug("Close Progress Bar {}", wEvt.toString());
                stopUpdate();
            }

            @Override
            public void windowActivated(WindowEvent wEvt) {
                logger.debug("Progress bar is activated. {}", wEvt.toString());
                // Each activation goes through startUpdate, which interrupts the current poller
                // before starting a fresh one.
                startUpdate();
            }
        });

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Amazon Cloud Drive");
        setResizable(false);
        setBounds(100, 100, 576, 240);
        setIconImage(Utility.getCloudIcon());
        SpringLayout springLayout = new SpringLayout();
        getContentPane().setLayout(springLayout);

        JButton btnPause = new JButton("Pause");
        springLayout.putConstraint(SpringLayout.WEST, btnPause, 40, SpringLayout.WEST, getContentPane());
        btnPause.setName("pause");
        btnPause.addActionListener(new TaskCtrlActionListener("pause", "all"));
        btnPause.setPreferredSize(new Dimension(120, 30));
        getContentPane().add(btnPause);

        JButton btnResume = new JButton("Resume");
        springLayout.putConstraint(SpringLayout.WEST, btnResume, 61, SpringLayout.EAST, btnPause);
        btnResume.addActionListener(new TaskCtrlActionListener("resume", "all"));
        btnResume.setName("resume");
        btnResume.setPreferredSize(new Dimension(120, 30));
        getContentPane().add(btnResume);

        JButton btnCancel = new JButton("Cancel");
        springLayout.putConstraint(SpringLayout.WEST, btnCancel, -164, SpringLayout.EAST, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, btnCancel, -38, SpringLayout.EAST, getContentPane());
        btnCancel.addActionListener(new TaskCtrlActionListener("cancel", "all"));
        btnCancel.setName("cancel");
        btnCancel.setPreferredSize(new Dimension(120, 30));
        getContentPane().add(btnCancel);

        // The pane's own id is capitalized here, and that is what its remaining-time lookup uses.
        // The lowercase keys below only route status to it.
        infPaneUpload = new JInfoPane("Upload");
        springLayout.putConstraint(SpringLayout.SOUTH, btnCancel, -6, SpringLayout.NORTH, infPaneUpload);
        springLayout.putConstraint(SpringLayout.SOUTH, btnResume, -6, SpringLayout.NORTH, infPaneUpload);
        springLayout.putConstraint(SpringLayout.SOUTH, btnPause, -6, SpringLayout.NORTH, infPaneUpload);
        springLayout.putConstraint(SpringLayout.NORTH, infPaneUpload, 46, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, infPaneUpload, 10, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, infPaneUpload, -10, SpringLayout.EAST, getContentPane());
        getContentPane().add(infPaneUpload);

        infPaneDownload = new JInfoPane("Download");
        springLayout.putConstraint(SpringLayout.SOUTH, infPaneUpload, -6, SpringLayout.NORTH, infPaneDownload);
        springLayout.putConstraint(SpringLayout.WEST, infPaneDownload, 10, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, infPaneDownload, -10, SpringLayout.EAST, getContentPane());
        springLayout.putConstraint(SpringLayout.NORTH, infPaneDownload, 128, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, infPaneDownload, 0, SpringLayout.SOUTH, getContentPane());
        getContentPane().add(infPaneDownload);

        progPanes.put("upload", infPaneUpload);
        progPanes.put("download", infPaneDownload);

        startUpdate();
    }

    /**
     * Interrupting the old thread only makes it leave its loop at the next check or sleep. For a
     * moment two pollers may run, both writing into the same map.
     */
    public synchronized void startUpdate() {
        timer.start();
        if (statusQuerier != null) {
            statusQuerier.interrupt();
        }
        statusQuerier = new StatusQuerier();
        logger.debug("Start status query thread {}", statusQuerier.getId());
        statusQuerier.start();
    }

    /**
     * Stopping the timer freezes the rows. The interrupted poller finishes its current request
     * before exiting.
     */
    public synchronized void stopUpdate() {
        timer.stop();
        statusQuerier.interrupt();
    }

    public void updateTaskStatus(TaskInfo taskStatus) {
        String taskId = taskStatus.getTaskId();
        JInfoPane infoPane = progPanes.get(taskId);
        if (infoPane != null) {
            long completedBytes = taskStatus.getByteCount(TaskInfo.Status.FINISHED);
            long totalBytes = taskStatus.getTotalByteCount();
            // This is the truncated percentage of bytes finished. With a total of zero the
            // division gives NaN, which casts to 0, or infinity, which casts to Integer.MAX_VALUE
            // and is then clamped by the bar.
            int progress = (int) (completedBytes * 100.0 / totalBytes);
            infoPane.setProgress(progress);
            infoPane.setTimeRemaining();

            String sizeInfo = "";
            int unitSize = 1;
            String unit = "B";
            // Mac uses decimal units and other systems use binary ones. The largest unit with a
            // non-zero whole count of the total is picked. For example, a total of 1,000 bytes is
            // "KB" on Mac (1000/1000 = 1) but "B" elsewhere (1000/1024 = 0).
            if (OS.isMac()) {
                if ((taskStatus.getTotalByteCount() / (1000 * 1000)) > 0) {
                    unitSize = 1000 * 1000;
                    unit = "MB";
                }
                else if ((taskStatus.getTotalByteCount() / 1000) > 0) {
                    unitSize = 1000;
                    unit = "KB";
                }
            }
            else {
                if ((taskStatus.getTotalByteCount() / (1024 * 1024)) > 0) {
                    unitSize = 1024 * 1024;
                    unit = "MB";
                }
                else if ((taskStatus.getTotalByteCount() / 1024) > 0) {
                    unitSize = 1024;
                    unit = "KB";
                }
            }
            // Shows finished/errored/total in the chosen unit using integer division. For example,
            // 1,200,000 finished and 0 errored of 2,500,000 on Mac gives "1/0/2MB".
            sizeInfo = new StringBuilder(String.valueOf(taskStatus.getByteCount(TaskInfo.Status.FINISHED) / unitSize))
                    .append("/").append(taskStatus.getByteCount(TaskInfo.Status.ERRORED) / unitSize).append("/")
                    .append(taskStatus.getTotalByteCount() / unitSize).append(unit).toString();
            infoPane.setSizeInfo(sizeInfo);

            StringBuilder sb = new StringBuilder();
            // Any id other than "upload" gets the download wording.
            sb.append(taskId.equals("upload") ? "Uploading Files: " : "Download Files:");
            sb.append(" Completed: ").append(taskStatus.getFileCount(TaskInfo.Status.FINISHED));
            sb.append(" Error: ").append(taskStatus.getFileCount(TaskInfo.Status.ERRORED));
            sb.append(" Total: ").append(taskStatus.getTotalFileCount());
            infoPane.setTitle(sb.toString());
        }
    }

    private class StatusQuerier extends Thread {
        URL url = null;
        Random rand = new Random();

        @Override
        public void run() {
            logger.debug("Progress query thread {} starts.", getId());
            // isInterrupted is checked once per cycle. An interrupt during the sleep clears the
            // flag, so the catch below sets it again to end the loop.
            while (!isInterrupted()) {
                StringBuilder sb = new StringBuilder();
                for (String taskid : updateTaskIds) {
                    sb.append(taskid).append(":");
                }

                try {
                    // The token is the URL-encoded current user name; the task ids are appended
                    // unencoded.
                    url = new URL(AmznCDConstants.CD_LS_URL + "query?action=progress&token="
                            + URLEncoder.encode(OS.getCurrentUserName(), "UTF-8") + "&taskid=" + sb.toString());
                } catch (MalformedURLException malFEx) {
                    logger.error("Malformed URL {}", malFEx.getMessage());
                } catch (UnsupportedEncodingException e) {
                    logger.error("UTF-8 is not supported", e);
                }

                String status = null;
                OutputStreamWriter wr = null;
                BufferedReader rd = null;
                try {
                    // For an HTTP URL, setDoOutput turns the request into a POST with an empty
                    // body. Only the first line of the response is kept as the status.
                    URLConnection conn = url.openConnection();
                    conn.setDoOutput(true);
                    wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.flush();
                    InputStreamReader sReader = new InputStreamReader(conn.getInputStream());
                    rd = new BufferedReader(sReader);
                    status = rd.readLine();
                    logger.debug("{} get taskStatus: {}", getId(), status);
                    wr.close();
                    sReader.close();
                    rd.close();
                } catch (IOException e) {
                    logger.error("Http IO exception ", e);
                } finally {
                    // Closing quietly here covers the paths where an exception skipped the
                    // explicit closes.
                    IOUtils.closeQuietly(wr);
                    IOUtils.closeQuietly(rd);
                }

                if (status != null) {
                    process(status);
                }
                try {
                    // Waits a random 0 to 1499 ms between polls.
                    Thread.sleep(rand.nextInt(1500));
                } catch (InterruptedException e) {
                    logger.warn("Thread {}, InterruptedException", getId());
                    Thread.currentThread().interrupt();
                }
            }
            logger.debug("Progress query thread {} ends.", getId());
        }

        protected void process(String statusString) {
            logger.debug("Process List: {}", statusString);
            // Each parsed entry replaces the previous one for its id. Ids are never removed, so a
            // task missing from a reply keeps its last status.
            List<TaskInfo> taskStatusList = TaskInfo.jsonString2List(statusString);
            for (int i = 0; i < taskStatusList.size(); i++) {
                taskStatus.put(taskStatusList.get(i).getTaskId(), taskStatusList.get(i));
            }

        }
    }

    private class StatusUpdater implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent actEvt) {
            logger.debug("StatusBar is updating now");
            TaskInfo status = taskStatus.get("upload");
            logger.debug("Upload progress is updating: {}", TaskInfo.toJsonString(status));
            updateTaskStatus(status);
            status = taskStatus.get("download");
            logger.debug("Download progress is updating: {}", TaskInfo.toJsonString(status));

            updateTaskStatus(status);

        }

    }

}
