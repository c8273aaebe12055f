/*
 * Sends /filetransfer uploads and downloads to the service that is started once for the class.
 * Results are checked in the cloud store through the signed-in CloudDriveClient and in the
 * download folder on disk. Local source files are written under the scratch folder's local
 * subfolder, and uploads land under /Uploads. transfer waits until every queued task has ended, so
 * the checks that follow see finished results. Two tests reach into FileTransferManagerImpl
 * directly: one signs out during an upload, and the other holds the manager's private stateLock so
 * that a new request arrives while the last transfer is finishing.
 */
package com.amazon.adrive.client.worker;

import static com.amazon.adrive.client.testutils.LocalService.click;
import static com.amazon.adrive.client.testutils.LocalService.get;
import static com.amazon.adrive.client.testutils.LocalService.transfer;
import static com.amazon.adrive.client.testutils.LocalService.waitFor;
import static com.amazon.adrive.client.testutils.LocalService.window;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.gui.ConflictFormImpl;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.localsvc.FileTransferManagerImpl;
import com.amazon.adrive.client.task.FileUploadTask;
import com.amazon.adrive.client.task.TransferTask;
import com.amazon.adrive.client.testutils.LocalService;
import com.amazon.adrive.client.testutils.UnitTestUtility;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.monitor.SimpleMonitor;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /filetransfer requests to the running local service, checked in the stand-in's store.
 */
public class FileTransferServiceTest {
    /**
     * Download folder from LocalService.start; read resolves relative paths against it.
     */
    private static String saveTo;
    /**
     * Root for local source files; nothing here cleans it between tests, so each test writes under
     * its own names.
     */
    private static File local;

    @BeforeClass
    public static void startService() throws Exception {
        saveTo = LocalService.start("test.user@example.com");
        local = new File(UnitTestUtility.getUnitTestFolder(), "local");
    }

    /**
     * Creates missing parent folders, so a nested path such as up-tree/sub/b.txt is written in one
     * call.
     */
    private static File write(String path, byte[] content) throws Exception {
        File file = new File(local, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private static File write(String path, String text) throws Exception {
        return write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * localpath and cloudpath take a JSON array of strings; Jackson serialises the varargs array
     * and escapes characters in paths as needed.
     */
    private static String json(Object... paths) throws Exception {
        return new ObjectMapper().writeValueAsString(paths);
    }

    /**
     * Looks the path up in the cloud store; for a path that isn't there it throws
     * MetadataNotFoundException, which the resume test catches while waiting.
     */
    private static ObjectInfo cloud(String path) throws Exception {
        return AuthorizationManager.getInstance().getCloudDriveClient().getInfoByPath("", path, null, new SimpleMonitor());
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(saveTo, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void uploadsFilesAndFolderTrees() throws Exception {
        File file = write("up.txt", "hello");
        write("up-tree/sub/b.txt", "bee");
        new File(local, "up-tree/empty").mkdirs();
        // With a callback the reply is cb(); the folder is uploaded with its tree, empty subfolder
        // included.
        Assert.assertEquals("cb();", transfer("action", "upload", "localpath",
                json(file.getPath(), new File(local, "up-tree").getPath()), "callback", "cb"));
        // Sizes are the byte counts of the texts written: "hello" is 5 and "bee" is 3.
        Assert.assertEquals(5, cloud("/Uploads/up.txt").getSize());
        Assert.assertEquals(3, cloud("/Uploads/up-tree/sub/b.txt").getSize());
        Assert.assertTrue(cloud("/Uploads/up-tree/empty").getType().isFolder());
    }

    @Test
    public void conflictAsksOnceAndAFolderNamedLikeARootFolderGoesToTheRoot() throws Exception {
        final File file = write("conflict.txt", "one");
        // This first upload puts conflict.txt in the cloud, so the second upload meets a name
        // conflict.
        transfer("action", "upload", "localpath", json(file.getPath()));
        // A local folder named Uploads, like the cloud's upload folder, has its contents placed in
        // /Uploads itself rather than in /Uploads/Uploads.
        write("Uploads/in-root.txt", "root");
        // The second upload blocks on the conflict window, so it runs on another thread while this
        // one clicks; reply.get then waits for it and rethrows any failure.
        Future<String> reply = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return transfer("action", "upload", "localpath",
                        json(file.getPath(), new File(local, "Uploads").getPath()));
            }
        });
        // A single click on the one conflict window keeps both copies, and the new one is renamed
        // with a (2) suffix.
        click(window(ConflictFormImpl.class), "Keep all files");
        reply.get();
        // 3 bytes is "one", the renamed copy; 4 bytes is "root", from the local Uploads folder.
        Assert.assertEquals(3, cloud("/Uploads/conflict (2).txt").getSize());
        Assert.assertEquals(4, cloud("/Uploads/in-root.txt").getSize());
    }

    @Test
    public void downloadsPathsAndKeepsExistingFiles() throws Exception {
        // getParent of down-tree/x.txt is the down-tree folder, so the whole folder is uploaded.
        transfer("action", "upload", "localpath", json(write("down.txt", "down").getPath(),
                write("down-tree/x.txt", "x").getParent()));
        // On the second pass down.txt already exists, so the copy is saved as down (2).txt while
        // the original keeps its content; /missing in the list does not keep the other paths from
        // downloading.
        for (int i = 0; i < 2; i++) {
            transfer("action", "download", "cloudpath", json("/Uploads/down.txt", "/Uploads/down-tree", "/missing"));
        }
        Assert.assertEquals("down", read("down.txt"));
        Assert.assertEquals("down", read("down (2).txt"));
        Assert.assertEquals("x", read("down-tree/x.txt"));
    }

    @Test
    public void downloadsASelection() throws Exception {
        transfer("action", "upload", "localpath", json(write("selected.txt", "picked").getPath()));
        // The selection names files by a metadata query, with empty inclusion and exclusion id
        // lists; here the query matches the uploaded file by name.
        transfer("action", "downloadselection", "selection",
                "{\"query\":\"from metadata where name = 'selected.txt'\",\"inclusionIds\":[],\"exclusionIds\":[]}");
        Assert.assertEquals("picked", read("selected.txt"));
    }

    @Test
    public void missingFilesAndUnsupportedNamesAreErrored() throws Exception {
        String missing = new File(local, "missing.txt").getPath();
        // The name with a question mark ends as FILE_IS_NOT_SUPPORTED, and the path never written
        // ends as FILE_NOT_FOUND.
        String unsupported = write("what?.txt", "?").getPath();
        transfer("action", "upload", "localpath", json(missing, unsupported));
        Map<String, ErrorType> errors = new HashMap<String, ErrorType>();
        // Errored tasks are keyed by local path, so each file's error type can be looked up.
        for (TransferTask task : FileTransferManagerImpl.getInstance().getErrors(AmznCDConstants.CtrlTaskId.All)) {
            errors.put(task.getLocalPath(), task.getErrorInfo().errorType);
        }
        Assert.assertEquals(ErrorType.FILE_NOT_FOUND, errors.get(missing));
        Assert.assertEquals(ErrorType.FILE_IS_NOT_SUPPORTED, errors.get(unsupported));
        // The upload progress JSON counts both failures under ERRORED.
        Assert.assertTrue(get("/query", "action", "progress", "taskid", "upload").contains("\"ERRORED\":2"));
    }

    @Test
    public void anInterruptedTransferResumesAfterTheNextSignIn() throws Exception {
        final byte[] content = new byte[4 * 1024 * 1024];
        // Fills the 4 MB buffer with random bytes; the same array later gives the expected cloud
        // size.
        new Random().nextBytes(content);
        get("/filetransfer", "action", "upload", "localpath", json(write("resumed.bin", content).getPath()));
        final FileTransferManagerImpl manager = FileTransferManagerImpl.getInstance();
        // Waits until a file is RUNNING, so the sign-out interrupts an upload in progress.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.getStatus("upload")
                        .getFileCount(com.amazon.adrive.client.task.TaskInfo.Status.RUNNING) > 0;
            }
        });
        // After signing out and back in, the unfinished upload must complete; the wait treats a
        // path not yet in the cloud as not done and ends when the full length is there.
        AuthorizationManager.getInstance().logOut();
        AuthorizationManager.getInstance().logIn();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    return cloud("/Uploads/resumed.bin").getSize() == content.length;
                } catch (MetadataNotFoundException e) {
                    return false;
                }
            }
        });
    }

    /**
     * The last transfer ends while a new request is being queued (the test holds the manager's
     * state lock until the ending transfer waits for it): the manager stays busy with the new one.
     */
    @Test
    public void aRequestQueuedAsTheLastTransferEndsKeepsTheManagerBusy() throws Exception {
        final FileTransferManagerImpl manager = FileTransferManagerImpl.getInstance();
        CloudDriveClient client = AuthorizationManager.getInstance().getCloudDriveClient();
        File last = write("last.txt", "last");
        File next = write("next.bin", new byte[8 * 1024 * 1024]);
        Field stateLock = FileTransferManagerImpl.class.getDeclaredField("stateLock");
        stateLock.setAccessible(true);
        final Thread[] ending = new Thread[1];
        // Holding the monitor of the private stateLock blocks the ending transfer in
        // checkTransferCompletion, so the second request can be queued while the first is still
        // finishing.
        synchronized (stateLock.get(manager)) {
            // last.txt is small, so its transfer ends quickly, and its thread then blocks on the
            // held lock.
            manager.executeTask(FileUploadTask.builder(last.getPath(), "/Uploads", client, last.length()).build(),
                    FileTransferManager.ExeType.NewRequest);
            // Finds that thread among all thread stacks: BLOCKED, with checkTransferCompletion on
            // top of its stack.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                        if (thread.getKey().getState() == Thread.State.BLOCKED && thread.getValue().length > 0
                                && thread.getValue()[0].getMethodName().equals("checkTransferCompletion")) {
                            ending[0] = thread.getKey();
                        }
                    }
                    return ending[0] != null;
                }
            });
            // The 8 MB upload is queued while the ending thread is still blocked.
            manager.executeTask(FileUploadTask.builder(next.getPath(), "/Uploads", client, next.length()).build(),
                    FileTransferManager.ExeType.NewRequest);
        }
        // Once the lock is released, the ending thread leaves checkTransferCompletion; only then
        // is the status read, and it must still be progress because of the new upload.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Arrays.toString(ending[0].getStackTrace()).contains("checkTransferCompletion");
            }
        });
        Assert.assertEquals("progress", get("/query", "action", "transferstatus"));
        // The new upload then runs to completion and arrives whole in the cloud.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return get("/query", "action", "transferstatus").equals("idle");
            }
        });
        Assert.assertEquals(next.length(), cloud("/Uploads/next.bin").getSize());
    }

    @Test
    public void otherActionsGetTheErrorText() throws Exception {
        // move is not a /filetransfer action, so the worker answers with the error text.
        Map<String, String> paras = new HashMap<String, String>();
        paras.put("action", "move");
        Assert.assertEquals(ServletWorker.ErrorRequest.UN_FORMATTED_REQUEST.toString(),
                WorkerFactory.createWorker("/filetransfer").process(paras));
    }
}
