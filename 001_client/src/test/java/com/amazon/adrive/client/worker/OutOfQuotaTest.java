/*
 * Checks that uploading a file larger than the account's quota pauses transfers and queues an
 * out-of-quota message. A local service is started, a 100 KiB file is requested for upload, and
 * the test waits for the paused status before polling for the message.
 */
package com.amazon.adrive.client.worker;

import static com.amazon.adrive.client.testutils.LocalService.get;
import static com.amazon.adrive.client.testutils.LocalService.waitFor;

import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.testutils.LocalService;
import com.amazon.adrive.client.testutils.UnitTestUtility;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Test;

/**
 * The stand-in's account with a 64 KiB quota.
 */
public class OutOfQuotaTest {

    @Test
    public void aFileOverTheQuotaPausesAllTransfers() throws Exception {
        LocalService.start("small.user@example.com");
        // Drops messages queued before this point, so the /poll at the end returns the one this
        // upload produced.
        PostmanWorker.getInstance().clearMessages();
        File file = new File(UnitTestUtility.createCleanUnitTestFolder(), "too-big.bin");
        // 100 * 1024 gives 102400 zero bytes.
        Files.write(file.toPath(), new byte[100 * 1024]);
        get("/filetransfer", "action", "upload", "localpath", "[\"" + file.getPath() + "\"]");
        // waitFor is given a condition that becomes true once transferstatus reads "paused".
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return get("/query", "action", "transferstatus").equals("paused");
            }
        });
        // The expected reply is the JSON of a MAX priority UPLOAD message in state OUT_OF_QUOTA.
        Assert.assertEquals(new Message(Message.Priority.MAX, Message.Type.UPLOAD, Message.State.OUT_OF_QUOTA)
                .toJsonString(), get("/poll"));
    }
}
