/*
 * Opens the conflict prompt four times on a worker thread, clicks one button each time from the
 * test thread and checks the returned resolution: replace gives OVERWRITE, skip gives NONE, keep
 * all gives RENAME and Cancel gives null.
 */
package com.amazon.adrive.client.gui;

import static com.amazon.adrive.client.testutils.LocalService.click;
import static com.amazon.adrive.client.testutils.LocalService.window;

import com.amazon.clouddrive.device.client.ConflictResolution;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Assert;
import org.junit.Test;

public class ConflictFormImplTest {

    @Test
    public void eachButtonAnswersItsResolution() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        String[] buttons = { "Replace existing files", "Skip existing files", "Keep all files", "Cancel" };
        ConflictResolution[] answers = { ConflictResolution.OVERWRITE, ConflictResolution.NONE,
            ConflictResolution.RENAME, null };
        for (int i = 0; i < buttons.length; i++) {
            // The prompt runs on the executor because it blocks until a button is clicked; the
            // single thread runs the four rounds in order.
            Future<ConflictResolution> answer = executor.submit(new Callable<ConflictResolution>() {
                @Override
                public ConflictResolution call() throws Exception {
                    return ConflictFormImpl.promptConflictResolution();
                }
            });
            click(window(ConflictFormImpl.class), buttons[i]);
            // The button text is the assertion message, naming which button's pairing failed.
            Assert.assertEquals(buttons[i], answers[i], answer.get());
        }
    }
}
