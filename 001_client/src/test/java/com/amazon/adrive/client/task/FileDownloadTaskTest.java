/*
 * Unit tests for FileDownloadTask, covering the numbered names chosen on conflict and the failure
 * paths of run(). createDownloadFiles lays out a download folder whose fixture names trigger each
 * naming case. The unit test folder is cleared before and after every test. The failure tests use
 * a mock client in one of two ways. One overrides downloadFileById to capture the temp stream and
 * throw; the other points the task at an existing folder, so the final rename cannot succeed.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.testutils.MockCloudDriveHttpClient;
import com.amazon.adrive.client.testutils.UnitTestUtility;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.MetadataNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class FileDownloadTaskTest {
    /**
     * Rebuilt in setUp for each test; only testRun and testGenerateNewName use it.
     */
    private TransferTask downloadTask = null;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
    }

    /**
     * Expected size given to the builder; generateNewName does not depend on it.
     */
    private final long fileSize = 125L;

    @Before
    public void setUp() throws Exception {
        UnitTestUtility.cleanUnitTestFolder();
        // The local path "/" is never written to, because testRun is ignored and generateNewName
        // takes its path as an argument.
        downloadTask = FileDownloadTask.builder("/", "{00000-1111-12222}", new MockCloudDriveHttpClient(), fileSize)
                .parent(null).taskId("12345").build();
    }

    @After
    public void tearDown() throws Exception {
        UnitTestUtility.cleanUnitTestFolder();
        downloadTask = null;
    }

    @Ignore
    @Test
    public void testRun() {
        downloadTask.run();
    }

    @Test
    public void testGenerateNewName() throws IOException {
        File basePath = createDownloadFiles();
        try {
            // Looked up through getMethod, which finds it because generateNewName is public.
            Method m = downloadTask.getClass().getMethod("generateNewName", new Class[] { String.class });

            //ordinary file
            String newPath1 = (String) m.invoke(downloadTask, basePath + File.separator + "test.txt");
            // test.txt has no numbered sibling, so the count starts at 2.
            Assert.assertEquals("Path should be equal", newPath1, basePath + File.separator + "test (2).txt");

            //file with conflict number
            String newPath2 = (String) m.invoke(downloadTask, basePath + File.separator + "conflict.txt");
            // conflict (4).txt exists, so the next number is 5; conflict.txt itself need not
            // exist.
            Assert.assertEquals("Path should be equal", newPath2, basePath + File.separator + "conflict (5).txt");

            //file without extension
            String newPath3 = (String) m.invoke(downloadTask, basePath + File.separator + "noExtension");
            Assert.assertEquals("Path should be equal", newPath3, basePath + File.separator + "noExtension (2)");

            //file ending with dot 
            String newPath4 = (String) m.invoke(downloadTask, basePath + File.separator + "dotExtension.");
            // The trailing dot is kept as the extension, after the number.
            Assert.assertEquals("Path should be equal", newPath4, basePath + File.separator + "dotExtension (2).");

            //file starts with dot
            String newPath5 = (String) m.invoke(downloadTask, basePath + File.separator + ".hidden");
            // A leading dot alone is not treated as an extension, so the number goes at the end.
            Assert.assertEquals("Path should be equal", newPath5, basePath + File.separator + ".hidden (2)");

            //file located in a folder containing dot            
            String newPath6 = (String) m.invoke(downloadTask, basePath + File.separator + "sub.folder" + File.separator
                    + "subTest.doc");
            // The dot in the folder name is ignored because only the file name is split.
            Assert.assertEquals("Path should be equal", newPath6, basePath + File.separator + "sub.folder"
                    + File.separator + "subTest (2).doc");

        } catch (Exception e) {
            // A failed reflective call fails the test, as a failed assert does.
            e.printStackTrace();
            Assert.fail("generateNewName threw " + e);
        }
    }

    /**
     * A download that the cloud ends with an error is errored, and closes its temp file.
     */
    @Test
    public void aFailedDownloadClosesItsTempFile() throws Exception {
        // The target file itself is not created; run() opens only its temp file.
        File target = new File(createDownloadFiles(), "gone.txt");
        final OutputStream[] tmp = new OutputStream[1];
        // Anonymous mock subclass that keeps the stream it was handed and then fails as if the
        // object were missing.
        TransferTask task = FileDownloadTask.builder(target.getPath(), "gone", new MockCloudDriveHttpClient() {
            @Override
            public void downloadFileById(String customerId, String objectId, OutputStream data,
                    OperationMonitor operationMonitor) throws CloudDriveException {
                tmp[0] = data;
                throw new MetadataNotFoundException("gone");
            }
        }, 1L).build();
        task.run();
        // The test expects the inherited exception handler to map MetadataNotFoundException to
        // FILE_NOT_FOUND.
        Assert.assertEquals(ErrorType.FILE_NOT_FOUND, task.getErrorInfo().errorType);
        try {
            // Writing to a closed FileOutputStream throws IOException, so reaching the fail call
            // means the stream was left open.
            tmp[0].write(0);
            Assert.fail("The temp file is still open");
        } catch (IOException e) {
            // closed
        }
    }

    /**
     * Replacing a file where a folder of that name stands can't rename the temp file into place:
     * the task is errored, not finished.
     */
    @Test
    public void aDownloadThatCannotTakeItsNameIsErrored() throws Exception {
        // The target is an existing folder; with OVERWRITE no new name is generated, and the temp
        // file is renamed onto the folder, which the test expects to fail.
        File folder = new File(createDownloadFiles(), "sub.folder");
        TransferTask task = FileDownloadTask.builder(folder.getPath(), "sub", new MockCloudDriveHttpClient(), 0L)
                .conflictResolution(ConflictResolution.OVERWRITE).build();
        task.run();
        Assert.assertEquals(TaskInfo.Status.ERRORED, task.getCompletionStatus());
        // The IOException from the rename reaches the FILE_CANNOT_BE_WRITTEN handler.
        Assert.assertEquals(ErrorType.FILE_CANNOT_BE_WRITTEN, task.getErrorInfo().errorType);
    }

    /**
     * Writes the same text into each fixture, with files opened without append, so reruns
     * overwrite them; returns the download folder that the naming checks use as their base path.
     */
    private File createDownloadFiles() throws IOException {
        File rootFolder = UnitTestUtility.getUnitTestFolder();
        rootFolder.mkdirs();
        File downloadFolder = new File(rootFolder + File.separator + "download");
        downloadFolder.mkdirs();
        String data = "This is some data";
        int size = data.length();

        FileOutputStream testFile1 = new FileOutputStream(downloadFolder + File.separator + "test.txt", false);
        FileOutputStream testFile2 = new FileOutputStream(downloadFolder + File.separator + "conflict (4).txt", false);
        FileOutputStream testFile3 = new FileOutputStream(downloadFolder + File.separator + "noExtension", false);
        FileOutputStream testFile4 = new FileOutputStream(downloadFolder + File.separator + "dotExtension.", false);
        FileOutputStream testFile5 = new FileOutputStream(downloadFolder + File.separator + ".hidden", false);
        // A folder name containing a dot checks that generateNewName splits only the file name.
        File subFolderWithDot = new File(rootFolder + File.separator + "download" + File.separator + "sub.folder");
        subFolderWithDot.mkdirs();
        FileOutputStream testFile6 = new FileOutputStream(downloadFolder + File.separator + "sub.folder"
                + File.separator + "subTest.doc", false);

        testFile1.write(data.getBytes(), 0, size);
        testFile2.write(data.getBytes(), 0, size);
        testFile3.write(data.getBytes(), 0, size);
        testFile4.write(data.getBytes(), 0, size);
        testFile5.write(data.getBytes(), 0, size);
        testFile6.write(data.getBytes(), 0, size);

        testFile1.close();
        testFile2.close();
        testFile3.close();
        testFile4.close();
        testFile5.close();
        testFile6.close();

        return downloadFolder;
    }
}
