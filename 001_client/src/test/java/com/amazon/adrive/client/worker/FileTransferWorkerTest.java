/*
 * Runs the private upload-request handler of FileTransferWorker through reflection, passing a
 * parameter map whose "localpath" entry is a JSON array of paths created on disk under the unit
 * test folder. The cloud client is an EasyMock mock placed in the AuthorizationManager singleton,
 * and PowerMock mocks the static conflict prompt of ConflictFormImpl, so each test scripts the
 * cloud listings the worker sees and the user's conflict choice. Results are read from the task
 * map of the shared MockFileTransferManager singleton, keyed by local path, and each task's
 * conflict resolution and cloud target path are checked. setUp and tearDown wipe the test folder
 * and clear that shared map so tasks from one test never reach the next.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.ConflictFormImpl;
import com.amazon.adrive.client.task.Task;
import com.amazon.adrive.client.task.TransferTask;
import com.amazon.adrive.client.testutils.MockFileTransferManager;
import com.amazon.adrive.client.testutils.UnitTestUtility;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.monitor.OperationMonitor;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * PowerMockRunner with ConflictFormImpl prepared is needed to mock its static
 * promptConflictResolution method. PowerMockIgnore keeps the commons-logging and log4j packages
 * out of PowerMock's class loader. The manager field is the shared singleton, but JUnit builds a
 * new instance per test, so a new worker and a new parameter map are created each time.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ConflictFormImpl.class})
@PowerMockIgnore({"org.apache.commons.logging.*", "org.apache.log4j.*"})
public class FileTransferWorkerTest {

    /**
     * The file transfer manager.
     */
    private final MockFileTransferManager fileTransferManager = MockFileTransferManager.getInstance();


    /**
     * The file transfer worker.
     */
    private final FileTransferWorker fileTransferWorker = new FileTransferWorker(fileTransferManager);

    /**
     * Mock object.
     */
    private CloudDriveClient client;

    /**
     * The test method.
     */
    Method procUploadRequest = null;

    /**
     * The inut paramters.
     */
    Map<String, String> paras = new HashMap<String, String>();

    /**
     * Task map.
     */
    Map<String, Task> taskMap = null;

    /**
     * Setup.
     *
     * @throws Exception exception
     */
    @Before
    public void setUp()
            throws Exception {
        // Clears leftovers first, because the folder-creating tests rely on mkdirs succeeding and
        // mkdirs returns false for a directory that already exists.
        UnitTestUtility.cleanUnitTestFolder();
        // A default EasyMock mock: in replay state it rejects calls that were not recorded, but it
        // does not check the order of recorded calls.
        client = EasyMock.createMock(CloudDriveClient.class);
        // Puts the mock into the AuthorizationManager singleton, where the worker under test is
        // expected to obtain its cloud client.
        AuthorizationManager.getInstance().setCloudDriveClient(client);
        // If no method of that name is found this is null, and each test's invoke then throws a
        // NullPointerException that its catch block turns into Assert.fail.
        procUploadRequest = uploadProcessor();
        // Holds the manager's own map object, so entries the worker adds during invoke are visible
        // here and tearDown's clear empties the singleton's map.
        taskMap = fileTransferManager.getTaskMap();
        // Every test uploads to cloud path "/"; only "localpath" differs from test to test.
        paras.put("action", "upload");
        paras.put("cloudpath", "/");
    }

    /**
     * Clean up.
     *
     * @throws Exception exception
     */
    @After
    public void tearDown()
            throws Exception {
        // The map belongs to a singleton that outlives this test instance, so without this clear
        // the next test's size checks would count old tasks.
        taskMap.clear();
        UnitTestUtility.cleanUnitTestFolder();
    }

    /**
     * Test empty request.
     *
     * @throws IOException          if an I/O error occurs.
     * @throws CloudDriveException  An exception during cloud drive operations.
     * @throws InterruptedException if a thread is interrupted.
     */
    @Test
    public void testEmptyRequest()
            throws IOException, CloudDriveException, InterruptedException {
        // An empty array serializes to the JSON text "[]".
        String JsonPath = paths2Json(new String[0]);
        paras.put("localpath", JsonPath);

        try {
            // Method.invoke wraps anything the handler throws in an InvocationTargetException, so
            // any failure inside the worker shows up only as this generic message.
            procUploadRequest.invoke(fileTransferWorker, paras);
        } catch (Exception e) {
            Assert.fail("Can not execute the upload processor");
        }

        // An empty path list must not produce any task.
        Assert.assertTrue("Should be empty", taskMap.size() == 0);
    }

    /**
     * Test the case, where all the input files do not caused conflicts.
     *
     * @throws IOException          if an I/O error occurs.
     * @throws CloudDriveException  An exception during cloud drive operations.
     * @throws InterruptedException if a thread is interrupted.
     */
    @Test
    public void testFilesNoConflict()
            throws IOException, CloudDriveException, InterruptedException {
        // Returns null when the folder cannot be created, and the test then stops at Assert.fail.
        String rootFolder = UnitTestUtility.createCleanUnitTestFolder();

        if (rootFolder == null) {
            Assert.fail("Can not create unit test folder");
        }

        // RandomStringUtils.random picks from the whole character range, so the encoded byte count
        // can be larger than the 202 characters; capacity is taken from the byte array, which
        // writes the whole encoding.
        String data = RandomStringUtils.random(200) + "xx";
        byte buffer[] = data.getBytes();
        int capacity = buffer.length;

        // Two files at the top level and one in a subfolder, to show that nested files also become
        // separate tasks.
        String file1Path = rootFolder + File.separator + "normal1.txt";
        String file2Path = rootFolder + File.separator + "normal2.txt";

        String subFolderPath = rootFolder + File.separator + "subFolder";
        String file3Path = subFolderPath + File.separator + "normal3.txt";

        // With append set to false an existing file is truncated, so repeated runs always give
        // files of the same size.
        FileOutputStream normalFile1 = new FileOutputStream(file1Path, false);
        FileOutputStream normalFile2 = new FileOutputStream(file2Path, false);
        File subFolder = new File(subFolderPath);
        // The subfolder has to exist before the third stream opens, otherwise FileOutputStream
        // throws FileNotFoundException.
        subFolder.mkdirs();
        FileOutputStream normalFile3 = new FileOutputStream(file3Path, false);

        normalFile1.write(buffer, 0, capacity);
        normalFile2.write(buffer, 0, capacity);
        normalFile3.write(buffer, 0, capacity);

        // Closes the streams so the data is flushed before the worker reads the files.
        normalFile1.close();
        normalFile2.close();
        normalFile3.close();

        //-- Create a mock
        EasyMock.expect(client.listByPath(
                EasyMock.eq(""),
                EasyMock.eq("/Uploads"),
                EasyMock.eq("keyName"),
                EasyMock.isNull(String.class),
                EasyMock.eq(0L),
                EasyMock.eq(AmznCDConstants.ACD_DOMAINS),
                EasyMock.eq(false),
                EasyMock.eq("status=AVAILABLE"),
                EasyMock.anyObject(OperationMonitor.class))).
                andReturn(new ArrayList<ObjectInfo>());

        // Switches the mock to replay. Only the "/Uploads" listing with the "status=AVAILABLE"
        // filter is recorded, returning an empty list, so the test expects a files-only upload to
        // check the default upload folder for name clashes and nothing else.
        EasyMock.replay(client);

        // Absolute paths as written; the same strings later serve as keys into the task map.
        String[] localFiles = {file1Path, file2Path, file3Path};
        String JsonPath = paths2Json(localFiles);
        paras.put("localpath", JsonPath);

        try {
            // The map is passed as the handler's only argument, so the reflected method must take
            // exactly one Map parameter.
            procUploadRequest.invoke(fileTransferWorker, paras);
        } catch (Exception e) {
            Assert.fail("Can not execute the upload processor");
        }

        // A missing entry makes get return null and the chained call throw, so this loop also
        // proves that every input path got a task.
        for (String fileName : localFiles) {
            Assert.assertEquals("Should be rename", ((TransferTask) taskMap.get(fileName)).getConflictResolution(),
                    ConflictResolution.RENAME);
            Assert.assertEquals("Should be in default upload folder", ((TransferTask) taskMap.get(fileName)).getCloudPath(),
                    "/Uploads");
        }
        // Fails unless the recorded "/Uploads" listing was actually called.
        EasyMock.verify(client);
    }

    /**
     * Test the folder case, where all the input folders do not caused conflicts.
     *
     * @throws IOException          if an I/O error occurs.
     * @throws CloudDriveException  An exception during cloud drive operations.
     * @throws InterruptedException if a thread is interrupted.
     */
    @Test
    public void testFoldersNoConflict()
            throws IOException, CloudDriveException, InterruptedException {
        // Same folder setup as the file test; a null root ends the test.
        String rootFolder = UnitTestUtility.createCleanUnitTestFolder();

        if (rootFolder == null) {
            Assert.fail("Can not create unit test folder");
        }

        //-- Create a list of folders without conflicts.
        String[] folderPaths = {
            rootFolder + File.separator + "sub1",
            rootFolder + File.separator + "sub2",
            rootFolder + File.separator + "sub3" + File.separator + "sub4"
        };

        // mkdirs also creates parents, so "sub3" is made along with "sub4"; false means the path
        // already existed or could not be made.
        for (String folderPath : folderPaths) {
            File folder = new File(folderPath);

            if (!folder.mkdirs()) {
                Assert.fail("Can't make subfolders");
            }
        }

        //-- Create a mock
        EasyMock.expect(client.listByPath(
                EasyMock.eq(""),
                EasyMock.eq("/"),
                EasyMock.eq("keyName"),
                EasyMock.isNull(String.class),
                EasyMock.eq(0L),
                EasyMock.eq(AmznCDConstants.ACD_DOMAINS),
                EasyMock.eq(false),
                EasyMock.eq("status=AVAILABLE and type=FOLDER"),
                EasyMock.anyObject(OperationMonitor.class))).
                andReturn(new ArrayList<ObjectInfo>());

        // Together with the listing recorded just above, a folder upload is expected to list "/"
        // (folders only) and "/Uploads" (all available items). Both return empty lists, so no
        // local folder name matches anything in the cloud.
        EasyMock.expect(client.listByPath(
                EasyMock.eq(""),
                EasyMock.eq("/Uploads"),
                EasyMock.eq("keyName"),
                EasyMock.isNull(String.class),
                EasyMock.eq(0L),
                EasyMock.eq(AmznCDConstants.ACD_DOMAINS),
                EasyMock.eq(false),
                EasyMock.eq("status=AVAILABLE"),
                EasyMock.anyObject(OperationMonitor.class))).
                andReturn(new ArrayList<ObjectInfo>());

        // Replay covers both expectations; a default mock accepts them in either order.
        EasyMock.replay(client);

        // A String array is passed directly here, while the conflict tests pass List.toArray
        // output; the Object[] parameter of paths2Json accepts both.
        String JsonPath = paths2Json(folderPaths);
        paras.put("localpath", JsonPath);

        try {
            // Calls the handler with the three folder paths.
            procUploadRequest.invoke(fileTransferWorker, paras);
        } catch (Exception e) {
            Assert.fail("Can not execute the upload processor");
        }

        // With no name clash found, each folder, including the nested "sub4", keeps RENAME and
        // goes to the default upload folder.
        for (String fileName : folderPaths) {
            Assert.assertEquals("Should be rename", ((TransferTask) taskMap.get(fileName)).getConflictResolution(),
                    ConflictResolution.RENAME);
            Assert.assertEquals("Should be in default upload folder", ((TransferTask) taskMap.get(fileName)).getCloudPath(),
                    "/Uploads");
        }

        // Both listings must have been called exactly once.
        EasyMock.verify(client);
    }

    /**
     * Test the file vs folder conflic case, where the selected strategy is cancellation.
     *
     * @throws IOException          if an I/O error occurs.
     * @throws CloudDriveException  An exception during cloud drive operations.
     * @throws InterruptedException if a thread is interrupted.
     */
    @Test
    public void testFolderAndFileFolderConflictCancelled()
            throws IOException, CloudDriveException, InterruptedException {
        // This and the next three tests share one fixture and differ only in the answer scripted
        // for the conflict prompt.
        String rootFolder = UnitTestUtility.createCleanUnitTestFolder();

        if (rootFolder == null) {
            Assert.fail("Can not create unit test folder");
        }

        // Collects folders first and files second, which is the order the JSON array and the later
        // checks use.
        List<String> localPaths = new ArrayList<String>();

        //-- Create a list of folders and files; "sub1" conflicts with the cloud root.
        String[] folderPaths = {
            rootFolder + File.separator + "sub1",
            rootFolder + File.separator + "sub2",
            rootFolder + File.separator + "sub3" + File.separator + "sub4"
        };
        // The third file sits inside "sub1", so it is created only after the folder loop has made
        // "sub1".
        String[] filePaths = {
            rootFolder + File.separator + "file1.txt",
            rootFolder + File.separator + "file2.txt",
            rootFolder + File.separator + "sub1" + File.separator + "subfile1.txt"
        };

        // Folders must be created before the file loop, since createNewFile throws IOException
        // when the parent directory is missing.
        for (String folderPath : folderPaths) {
            localPaths.add(folderPath);
            File folder = new File(folderPath);

            if (!folder.mkdirs()) {
                Assert.fail("Can't make subfolders");
            }
        }

        for (String filePath : filePaths) {
            localPaths.add(filePath);
            File file = new File(filePath);
            // The boolean result is ignored; the folder was cleaned at the start, so the file is
            // new.
            file.createNewFile();
        }

        // A single cloud entry named "sub1" stands for an existing cloud folder with the same name
        // as the local folder "sub1", which makes a conflict.
        List<ObjectInfo> list = new ArrayList<ObjectInfo>();
        list.add(new ObjectInfo());
        (list.get(0)).setName("sub1");
        // Only the "/" folder listing is recorded here; a "/Uploads" listing in this flow would
        // reach the mock as an unexpected call.
        EasyMock.expect(client.listByPath(
                EasyMock.eq(""),
                EasyMock.eq("/"),
                EasyMock.eq("keyName"),
                EasyMock.isNull(String.class),
                EasyMock.eq(0L),
                EasyMock.eq(AmznCDConstants.ACD_DOMAINS),
                EasyMock.eq(false),
                EasyMock.eq("status=AVAILABLE and type=FOLDER"),
                EasyMock.anyObject(OperationMonitor.class))).
                andReturn(list);

        // Replays the client before the static mock is set up; the two are independent.
        EasyMock.replay(client);

        //-- ConflictForm
        PowerMock.mockStatic(ConflictFormImpl.class);
        // A null answer from the prompt represents the user cancelling the conflict dialog.
        EasyMock.expect(ConflictFormImpl.promptConflictResolution()).andReturn(null);

        // PowerMock needs its own replay call for the class-level static mock; EasyMock.replay on
        // the client does not cover it.
        PowerMock.replay(ConflictFormImpl.class);

        // List.toArray returns Object[], which is why paths2Json takes Object[] rather than
        // String[].
        String JsonPath = paths2Json(localPaths.toArray());
        paras.put("localpath", JsonPath);

        try {
            // Calls the handler with six paths: three folders and three files.
            procUploadRequest.invoke(fileTransferWorker, paras);
        } catch (Exception e) {
            Assert.fail("Can not execute the upload processor");
        }

        // Cancelling discards the whole request, including the five paths that have no conflict.
        Assert.assertTrue("Should be empty", taskMap.size() == 0);
        // Checks both mocks: the folder listing and exactly one prompt call.
        EasyMock.verify(client);
        PowerMock.verify(ConflictFormImpl.class);
    }

    /**
     * Test the file vs folder conflict case, where the selected strategy is rename.
     *
     * @throws IOException          if an I/O error occurs.
     * @throws CloudDriveException  An exception during cloud drive operations.
     * @throws InterruptedException if a thread is interrupted.
     */
    @Test
    public void testFolderAndFileFolderConflictRename()
            throws IOException, CloudDriveException, InterruptedException {
        // Rename fixture: identical disk layout and cloud listing, with the prompt answering
        // RENAME.
        String rootFolder = UnitTestUtility.createCleanUnitTestFolder();

        if (rootFolder == null) {
            Assert.fail("Can not create unit test folder");
        }

        // Folders are added first, then files.
        List<String> localPaths = new ArrayList<String>();

        //-- Create a list of folders and files; "sub1" conflicts with the cloud root.
        String[] folderPaths = {
            rootFolder + File.separator + "sub1",
            rootFolder + File.separator + "sub2",
            rootFolder + File.separator + "sub3" + File.separator + "sub4"
        };
        // "subfile1.txt" is inside "sub1" but is listed as its own path.
        String[] filePaths = {
            rootFolder + File.separator + "file1.txt",
            rootFolder + File.separator + "file2.txt",
            rootFolder + File.separator + "sub1" + File.separator + "subfile1.txt"
        };

        // Creates "sub1", "sub2", "sub3" and "sub4".
        for (String folderPath : folderPaths) {
            localPaths.add(folderPath);
            File folder = new File(folderPath);

            if (!folder.mkdirs()) {
                Assert.fail("Can't make subfolders");
            }
        }

        // Creates the three empty files.
        for (String filePath : filePaths) {
            localPaths.add(filePath);
            File file = new File(filePath);
            file.createNewFile();
        }

        // Cloud root reports a folder "sub1", clashing with the local folder.
        List<ObjectInfo> list = new ArrayList<ObjectInfo>();
        list.add(new ObjectInfo());
        (list.get(0)).setName("sub1");
        // Only the root folder listing is recorded.
        EasyMock.expect(client.listByPath(
                EasyMock.eq(""),
                EasyMock.eq("/"),
                EasyMock.eq("keyName"),
                EasyMock.isNull(String.class),
                EasyMock.eq(0L),
                EasyMock.eq(AmznCDConstants.ACD_DOMAINS),
                EasyMock.eq(false),
                EasyMock.eq("status=AVAILABLE and type=FOLDER"),
                EasyMock.anyObject(OperationMonitor.class))).
                andReturn(list);

        // Replays the client mock.
        EasyMock.replay(client);

        //-- ConflictForm
        PowerMock.mockStatic(ConflictFormImpl.class);
        // The user picks RENAME in the conflict prompt.
        EasyMock.expect(ConflictFormImpl.promptConflictResolution()).andReturn(ConflictResolution.RENAME);

        // Activates the scripted prompt answer.
        PowerMock.replay(ConflictFormImpl.class);

        // Builds the JSON array of all six paths.
        String JsonPath = paths2Json(localPaths.toArray());
        paras.put("localpath", JsonPath);

        // Runs the handler.
        try {
            procUploadRequest.invoke(fileTransferWorker, paras);
        } catch (Exception e) {
            Assert.fail("Can not execute the upload processor");
        }

        // All 3 folders plus 3 files give 6 tasks, one per input path.
        Assert.assertEquals("Should be the size of all the localPaths", taskMap.size(), localPaths.size());

        // Index order follows localPaths, so the checks run over folders first and then files.
        for (int i = 0; i < localPaths.size(); ++i) {
            String fileName = localPaths.get(i);
            // The chosen RENAME is expected on every task, not only on the clashing one.
            Assert.assertEquals("Should be rename", ((TransferTask) taskMap.get(fileName)).getConflictResolution(),
                    ConflictResolution.RENAME);
            // Only a path ending in "sub1", the clashing folder, is expected to target the
            // requested cloud path "/"; the rest, including ".../sub1/subfile1.txt", which ends in
            // "subfile1.txt", go to "/Uploads".
            Assert.assertEquals("Should be in default upload folder", ((TransferTask) taskMap.get(fileName)).getCloudPath(),
                    ((TransferTask) taskMap.get(fileName)).getLocalPath().endsWith("sub1") ? "/" : "/Uploads");
        }

        // Checks that the root folder listing was called.
        EasyMock.verify(client);
    }

    /**
     * Test the file vs folder conflict case, where the selected strategy is skip.
     *
     * @throws IOException          if an I/O error occurs.
     * @throws CloudDriveException  An exception during cloud drive operations.
     * @throws InterruptedException if a thread is interrupted.
     */
    @Test
    public void testFolderAndFileFolderConflictSkip()
            throws IOException, CloudDriveException, InterruptedException {
        // Skip fixture: same layout, with the prompt answering NONE.
        String rootFolder = UnitTestUtility.createCleanUnitTestFolder();

        if (rootFolder == null) {
            Assert.fail("Can not create unit test folder");
        }

        // Folders are added first, then files.
        List<String> localPaths = new ArrayList<String>();

        //-- Create a list of folders and files; "sub1" conflicts with the cloud root.
        String[] folderPaths = {
            rootFolder + File.separator + "sub1",
            rootFolder + File.separator + "sub2",
            rootFolder + File.separator + "sub3" + File.separator + "sub4"
        };
        // Same three files as the other conflict tests.
        String[] filePaths = {
            rootFolder + File.separator + "file1.txt",
            rootFolder + File.separator + "file2.txt",
            rootFolder + File.separator + "sub1" + File.separator + "subfile1.txt"
        };

        // Creates the folder tree, "sub3" included.
        for (String folderPath : folderPaths) {
            localPaths.add(folderPath);
            File folder = new File(folderPath);

            if (!folder.mkdirs()) {
                Assert.fail("Can't make subfolders");
            }
        }

        // Creates the empty files inside the folders made above.
        for (String filePath : filePaths) {
            localPaths.add(filePath);
            File file = new File(filePath);
            file.createNewFile();
        }

        // Cloud root reports the clashing "sub1" folder.
        List<ObjectInfo> list = new ArrayList<ObjectInfo>();
        list.add(new ObjectInfo());
        (list.get(0)).setName("sub1");
        // Root folder listing only.
        EasyMock.expect(client.listByPath(
                EasyMock.eq(""),
                EasyMock.eq("/"),
                EasyMock.eq("keyName"),
                EasyMock.isNull(String.class),
                EasyMock.eq(0L),
                EasyMock.eq(AmznCDConstants.ACD_DOMAINS),
                EasyMock.eq(false),
                EasyMock.eq("status=AVAILABLE and type=FOLDER"),
                EasyMock.anyObject(OperationMonitor.class))).
                andReturn(list);

        // Replays the client mock.
        EasyMock.replay(client);

        //-- ConflictForm
        PowerMock.mockStatic(ConflictFormImpl.class);
        // NONE is the value that stands for skipping in this test.
        EasyMock.expect(ConflictFormImpl.promptConflictResolution()).andReturn(ConflictResolution.NONE);

        // Activates the static mock.
        PowerMock.replay(ConflictFormImpl.class);

        // Same six-path JSON array as the other conflict tests.
        String JsonPath = paths2Json(localPaths.toArray());
        paras.put("localpath", JsonPath);

        // Runs the handler.
        try {
            procUploadRequest.invoke(fileTransferWorker, paras);
        } catch (Exception e) {
            Assert.fail("Can not execute the upload processor");
        }

        // Skipping still produces a task for every one of the 6 paths.
        Assert.assertEquals("Should be the size of all the localPaths", taskMap.size(), localPaths.size());

        // Walks every input path.
        for (int i = 0; i < localPaths.size(); ++i) {
            String fileName = localPaths.get(i);
            // NONE is expected on all six tasks.
            Assert.assertEquals("Should be rename", ((TransferTask) taskMap.get(fileName)).getConflictResolution(),
                    ConflictResolution.NONE);
            // Same target rule: "/" only for the path ending in "sub1", "/Uploads" for the others.
            Assert.assertEquals("Should be in default upload folder", ((TransferTask) taskMap.get(fileName)).getCloudPath(),
                    ((TransferTask) taskMap.get(fileName)).getLocalPath().endsWith("sub1") ? "/" : "/Uploads");
        }

        // Checks the client listing.
        EasyMock.verify(client);
    }

    /**
     * Test the file vs folder conflict case, where the selected strategy is overwrite.
     *
     * @throws IOException          if an I/O error occurs.
     * @throws CloudDriveException  An exception during cloud drive operations.
     * @throws InterruptedException if a thread is interrupted.
     */
    @Test
    public void testFolderAndFileFolderConflictOverwrite()
            throws IOException, CloudDriveException, InterruptedException {
        // Overwrite fixture: same layout, with the prompt answering OVERWRITE.
        String rootFolder = UnitTestUtility.createCleanUnitTestFolder();

        if (rootFolder == null) {
            Assert.fail("Can not create unit test folder");
        }

        // Folders are added first, then files.
        List<String> localPaths = new ArrayList<String>();

        //-- Create a list of folders and files; "sub1" conflicts with the cloud root.
        String[] folderPaths = {
            rootFolder + File.separator + "sub1",
            rootFolder + File.separator + "sub2",
            rootFolder + File.separator + "sub3" + File.separator + "sub4"
        };
        // Same three files.
        String[] filePaths = {
            rootFolder + File.separator + "file1.txt",
            rootFolder + File.separator + "file2.txt",
            rootFolder + File.separator + "sub1" + File.separator + "subfile1.txt"
        };

        // Creates the folders.
        for (String folderPath : folderPaths) {
            localPaths.add(folderPath);
            File folder = new File(folderPath);

            if (!folder.mkdirs()) {
                Assert.fail("Can't make subfolders");
            }
        }

        // Creates the files.
        for (String filePath : filePaths) {
            localPaths.add(filePath);
            File file = new File(filePath);
            file.createNewFile();
        }

        // Cloud root reports "sub1".
        List<ObjectInfo> list = new ArrayList<ObjectInfo>();
        list.add(new ObjectInfo());
        (list.get(0)).setName("sub1");
        // Root folder listing only.
        EasyMock.expect(client.listByPath(
                EasyMock.eq(""),
                EasyMock.eq("/"),
                EasyMock.eq("keyName"),
                EasyMock.isNull(String.class),
                EasyMock.eq(0L),
                EasyMock.eq(AmznCDConstants.ACD_DOMAINS),
                EasyMock.eq(false),
                EasyMock.eq("status=AVAILABLE and type=FOLDER"),
                EasyMock.anyObject(OperationMonitor.class))).
                andReturn(list);

        // Replays the client mock.
        EasyMock.replay(client);

        //-- ConflictForm
        PowerMock.mockStatic(ConflictFormImpl.class);
        // The user picks OVERWRITE.
        EasyMock.expect(ConflictFormImpl.promptConflictResolution()).andReturn(ConflictResolution.OVERWRITE);

        // Activates the static mock.
        PowerMock.replay(ConflictFormImpl.class);

        // Six-path JSON array.
        String JsonPath = paths2Json(localPaths.toArray());
        paras.put("localpath", JsonPath);

        // Runs the handler.
        try {
            procUploadRequest.invoke(fileTransferWorker, paras);
        } catch (Exception e) {
            Assert.fail("Can not execute the upload processor");
        }

        // One task per input path: 6.
        Assert.assertEquals("Should be the size of all the localPaths", taskMap.size(), localPaths.size());

        // Walks every input path.
        for (int i = 0; i < localPaths.size(); ++i) {
            String fileName = localPaths.get(i);
            // OVERWRITE is expected on all six tasks.
            Assert.assertEquals("Should be rename", ((TransferTask) taskMap.get(fileName)).getConflictResolution(),
                    ConflictResolution.OVERWRITE);
            // "/" for the path ending in "sub1", "/Uploads" otherwise.
            Assert.assertEquals("Should be in default upload folder", ((TransferTask) taskMap.get(fileName)).getCloudPath(),
                    ((TransferTask) taskMap.get(fileName)).getLocalPath().endsWith("sub1") ? "/" : "/Uploads");
        }
        // Checks the client listing.
        EasyMock.verify(client);
    }

    /**
     * Convertion a list of filepaths to a json string.
     *
     * @param paths a list of file paths.
     *
     * @return the json string corresponding to a list of file paths.
     */
    @Ignore
    private String paths2Json(final Object[] paths) {
        // The Jackson ObjectMapper writes an Object[] as a JSON array of strings: {"/t/a", "/t/b"}
        // becomes ["/t/a","/t/b"], and a Windows backslash is escaped as \\.
        ObjectMapper mapper = new ObjectMapper();
        // This initial value is replaced on success; on an exception Assert.fail throws, so "[]"
        // is never returned from the error path.
        String jsonString = "[]";

        try {
            // Non-String elements would also serialize, but every caller passes path strings.
            jsonString = mapper.writeValueAsString(paths);
        } catch (Exception e) {
            Assert.fail("Can not create json string");
        }

        // Returned to the caller, which stores it under "localpath".
        return jsonString;
    }

    /**
     * Find the upload processor in FileTransferWorker.
     *
     * @return the upload processsor.
     */
    @Ignore
    private Method uploadProcessor() {
        // The local variable hides the field of the same name; the field is set by setUp from the
        // return value.
        Method procUploadRequest = null;
        // getDeclaredMethods returns only the class's own methods, private ones included, but not
        // inherited ones.
        Method[] methods = fileTransferWorker.getClass().getDeclaredMethods();

        // The first method with a matching name wins; if the name were overloaded, which one comes
        // first is not specified.
        for (Method method : methods) {
            if (method.getName().equals("procUploadRequest")) {
                procUploadRequest = method;
                // Needed because the handler is not accessible from this class; without it invoke
                // throws IllegalAccessException.
                procUploadRequest.setAccessible(true);

                break;
            }
        }

        // Null when no method matches, which later shows up as a failed invoke in each test.
        return procUploadRequest;
    }

}
