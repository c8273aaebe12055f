/*
 * Drives /control actions by calling the worker that WorkerFactory builds for that path directly.
 * The service that startService launches once supplies the transfers, sign-in state and windows
 * these actions act on. Results are read back through the HTTP helpers: transferstatus and
 * loginstate queries, and /poll for the TRANSFER messages that pause, resume and cancel post.
 * Actions that open a modal window block until it is dismissed, so controlLater runs them on a
 * one-thread executor while the test thread clicks the window and then waits on the Future.
 */
package com.amazon.adrive.client.worker;

import static com.amazon.adrive.client.testutils.LocalService.click;
import static com.amazon.adrive.client.testutils.LocalService.find;
import static com.amazon.adrive.client.testutils.LocalService.get;
import static com.amazon.adrive.client.testutils.LocalService.transfer;
import static com.amazon.adrive.client.testutils.LocalService.waitFor;
import static com.amazon.adrive.client.testutils.LocalService.window;
import static com.amazon.adrive.client.testutils.LocalService.windowWith;

import com.amazon.adrive.client.gui.JStatusFrame;
import com.amazon.adrive.client.gui.JTourFrame;
import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.testutils.LocalService;
import com.amazon.adrive.client.testutils.UnitTestUtility;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /control actions through ControlWorker as WorkerFactory makes it, on the running local service.
 */
public class ControlWorkerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own executor; a second
     * blocking action would queue behind the first until that action's window is closed.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @BeforeClass
    public static void startService() throws Exception {
        // The native token is the user name; one with a space must still reach the service from
        // the windows.
        System.setProperty("user.name", "Test User");
        LocalService.start("test.user@example.com");
    }

    /**
     * Skips HTTP and the token check: the worker's process gets the parameter map directly, and
     * its reply is returned as text; a null taskid is put into the map as is.
     */
    private static String control(String action, String taskId) {
        Map<String, String> paras = new HashMap<String, String>();
        paras.put("action", action);
        paras.put("taskid", taskId);
        return WorkerFactory.createWorker("/control").process(paras);
    }

    /**
     * Runs the action on the executor, for the actions whose window waits for an answer.
     */
    private Future<String> controlLater(final String action) {
        return executor.submit(new Callable<String>() {
            @Override
            public String call() {
                return control(action, null);
            }
        });
    }

    /**
     * The poll queue may hold other messages first, so up to five polls are tried before failing;
     * each poll that finds nothing waits for the service's timeout before answering.
     */
    private static void assertPolled(Message.State state) throws Exception {
        String expected = new Message(Message.Type.TRANSFER, state).toJsonString();
        for (int i = 0; i < 5; i++) {
            if (get("/poll").equals(expected)) {
                return;
            }
        }
        Assert.fail("No message " + expected);
    }

    private static String status() throws Exception {
        return get("/query", "action", "transferstatus");
    }

    private static void waitForStatus(final String expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return status().equals(expected);
            }
        });
    }

    @Test
    public void pauseResumeAndCancelATransfer() throws Exception {
        File big = new File(UnitTestUtility.createCleanUnitTestFolder(), "control.bin");
        // An 8 MB upload of zeros is sent with get rather than transfer, which would wait until it
        // finished and leave nothing to pause.
        Files.write(big.toPath(), new byte[8 * 1024 * 1024]);
        get("/filetransfer", "action", "upload", "localpath", "[\"" + big.getPath() + "\"]");
        // Polls until the task is actually running before pausing it.
        waitForStatus("progress");

        // After pause, resume and cancel for taskid all, the status is asserted right away without
        // polling, and then the matching TRANSFER message is looked for on /poll.
        control("pause", "all");
        Assert.assertEquals("paused", status());
        assertPolled(Message.State.PAUSED);
        control("resume", "all");
        Assert.assertEquals("progress", status());
        assertPolled(Message.State.RESUMED);
        // Cancelling leaves nothing running, so the status drops to idle.
        control("cancel", "all");
        Assert.assertEquals("idle", status());
        assertPolled(Message.State.CANCELLED);
    }

    @Test
    public void logoutAndLogin() throws Exception {
        control("logout", null);
        Assert.assertEquals("logged_out", get("/query", "action", "loginstate"));
        control("login", null);
        Assert.assertEquals("logged_in", get("/query", "action", "loginstate"));
    }

    @Test
    public void windowsOpenOnRequest() throws Exception {
        // showprogress opens a JStatusFrame; the status is polled after each button click rather
        // than asserted at once.
        control("showprogress", null);
        JStatusFrame progress = window(JStatusFrame.class);
        click(progress, "Pause");
        waitForStatus("paused");
        click(progress, "Resume");
        waitForStatus("progress");
        click(progress, "Cancel");
        waitForStatus("idle");
        // Drops the messages the clicks queued, leaving the shared poll queue empty.
        PostmanWorker.getInstance().clearMessages();
        control("showtour", null);
        // isShowing is checked without waiting, so showtour must have shown the frame by the time
        // it returns.
        Assert.assertTrue(JTourFrame.getInstance().isShowing());

        // The about box waits for OK, so the action runs on the executor, and about.get() returns
        // once the box has been dismissed.
        Future<String> about = controlLater("showabout");
        click(windowWith("Version 0.03.28.0"), "OK");
        about.get();

        String missing = new File(UnitTestUtility.createCleanUnitTestFolder(), "gone.txt").getPath();
        // The file was never created, so the upload fails with file-not-found, giving showerrors
        // an entry to list; transfer returns once the failed task has ended.
        transfer("action", "upload", "localpath", "[\"" + missing + "\"]");
        Future<String> errors = controlLater("showerrors");
        // The error window is matched by its exact label: the path followed by the error's
        // message.
        click(windowWith(missing + ": File not found. This file is not found. It may have been moved or deleted."), "OK");
        errors.get();

        // createCleanUnitTestFolder deletes and recreates the scratch folder and returns its
        // absolute path, which becomes the folder to pick.
        final String folder = UnitTestUtility.createCleanUnitTestFolder();
        Future<String> pick = controlLater("pickdldir");
        // The file chooser may sit anywhere inside any window, so every window is searched;
        // setting and approving the selection go to the Swing event thread through invokeLater,
        // and polling stops once a showing chooser is found.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (java.awt.Window window : java.awt.Window.getWindows()) {
                    final JFileChooser chooser = find(window, JFileChooser.class, null);
                    if (chooser != null && window.isShowing()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                chooser.setSelectedFile(new File(folder));
                                chooser.approveSelection();
                            }
                        });
                        return true;
                    }
                }
                return false;
            }
        });
        pick.get();
        // dldir now reports the picked folder exactly as the scratch-folder helper returned it.
        Assert.assertEquals(folder, get("/query", "action", "dldir"));
    }

    @Test
    public void unknownActionsGetTheErrorText() {
        // An action the worker does not know returns the error text rather than throwing.
        Assert.assertEquals(ServletWorker.ErrorRequest.UN_FORMATTED_REQUEST.toString(), control("reboot", null));
    }
}
