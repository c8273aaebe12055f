/*
 * Tests FolderUploadTask end to end against a mock cloud client and a mock postman. setUp builds a
 * local tree of ten small files, five in an upload folder and five in its subfolder. While doing
 * so it records the expected finished file and byte totals in a TaskInfo, then builds a root
 * upload task with one child folder task. testRun runs that child through the singleton transfer
 * manager and compares the manager's status for 'upload' with the recorded totals. tearDown
 * removes the test folder.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.auth.AuthorizationEvent;
import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.localsvc.FileTransferManagerImpl;
import com.amazon.adrive.client.testutils.MockCloudDriveHttpClient;
import com.amazon.adrive.client.testutils.MockPostman;
import com.amazon.adrive.client.testutils.UnitTestUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class FolderUploadTaskTest {
	private MockCloudDriveHttpClient cloudDriveClient = null;
	private String generatedTestPath = null;
	private String mockCloudPath = null;
	private Task uploadTask = null;
	private TaskInfo uploadTaskStatus = null;

	@Before
	public void setUp() throws Exception {
		// Clears leftovers from earlier runs before the tree is rebuilt.
		UnitTestUtility.cleanUnitTestFolder();
		this.uploadTaskStatus = createUploadFile();
		// Mock cloud drive client
		this.cloudDriveClient = new MockCloudDriveHttpClient();
		// The root task gets ID 'upload' from its local path, a null cloud path and no parent. The
		// second task is not kept in a field: attaching it to uploadTask through parent is what
		// makes it the single child testRun finds.
		this.uploadTask = FolderUploadTask
				.builder("upload", null, this.cloudDriveClient).parent(null).build();
		// Create a new sub folder upload task and add it to parentTask.
		FolderUploadTask
				.builder(this.generatedTestPath, this.mockCloudPath, this.cloudDriveClient)
				.parent(this.uploadTask).build();
	}

	@Ignore
	protected TaskInfo createUploadFile() throws IOException {
		// Holds byte values 0 to 254, and each file gets a random-length prefix of it.
		byte[] byteArr = new byte[255];
		for (int i = 0; i < 255; i++) {
			byteArr[i] = (byte) i;
		}
		Random rand = new Random();
		TaskInfo.Builder taskInfoBuilder = new TaskInfo.Builder("upload");
		TaskInfo uploadFolderStatus = taskInfoBuilder.build();

		File rootFolder = UnitTestUtility.getUnitTestFolder();
		rootFolder.mkdirs();

		File cloudFolder = new File(rootFolder + File.separator + "cloud");
		cloudFolder.mkdir();
		this.mockCloudPath = cloudFolder.getAbsolutePath();

		File uploadFolder = new File(rootFolder + File.separator + "upload");
		uploadFolder.mkdirs();
		this.generatedTestPath = uploadFolder.getAbsolutePath();
		// Create 5 new test.txt files with different random sizes in
		// uploadFolder
		int size;

		for (int i = 0; i < 5; i++) {
			FileOutputStream testFile = new FileOutputStream(
					uploadFolder + File.separator + "test" + i + ".txt", false);
			// nextInt(255) yields 0 to 254, so a file may be empty. For example, size 10 writes
			// bytes 0 to 9 and adds 10 to the expected byte total.
			size = rand.nextInt(255);
			testFile.write(byteArr, 0, size);
			testFile.close();
			// File and byte counts are kept under FINISHED as running totals, so after five files
			// in each folder the file count is 10.
			uploadFolderStatus.setFileCount(TaskInfo.Status.FINISHED,
					uploadFolderStatus.getTotalFileCount() + 1);
			uploadFolderStatus.setByteCount(TaskInfo.Status.FINISHED,
					uploadFolderStatus.getTotalByteCount() + size);
		}

		File subFolder = new File(uploadFolder + File.separator + "subfolder");
		subFolder.mkdirs();
		// Create 5 new test.txt files with different randomly sizes in
		// subFolder
		for (int i = 0; i < 5; i++) {
			FileOutputStream testFile = new FileOutputStream(
					subFolder + File.separator + "test" + i + ".txt", false);
			size = rand.nextInt(255);
			testFile.write(byteArr, 0, size);
			testFile.close();
			uploadFolderStatus.setFileCount(TaskInfo.Status.FINISHED,
					uploadFolderStatus.getTotalFileCount() + 1);
			uploadFolderStatus.setByteCount(TaskInfo.Status.FINISHED,
					uploadFolderStatus.getTotalByteCount() + size);
		}
		return uploadFolderStatus;
	}

	@After
	public void tearDown() throws Exception {
		UnitTestUtility.cleanUnitTestFolder();
	}

	@Test
	public void testRun() {
		FileTransferManagerImpl fileTransferManagerImpl = FileTransferManagerImpl.getInstance();
		fileTransferManagerImpl.setPostman(new MockPostman());
		TaskInfo.Builder taskInfoBuilder1 = new TaskInfo.Builder("upload");
		TaskInfo taskStatus;
		taskStatus = taskInfoBuilder1.build();
		// Before any run, the root task's info must equal a fresh TaskInfo with the same ID.
		Assert.assertEquals(taskStatus, this.uploadTask.getTaskInfo());
		List<Task> childTasks = this.uploadTask.getChildren();
		Assert.assertEquals(1, childTasks.size());
		// A login event is delivered to the manager before the child task is executed.
		fileTransferManagerImpl.afterLogin(
				new AuthorizationEvent(AuthorizationManager.getInstance(), "Just for test"));
		// execute all subtasks( files under testCase)
		fileTransferManagerImpl.executeTask((TransferTask) childTasks.get(0),
				FileTransferManager.ExeType.NewRequest);
		try {
			// A fixed three-second wait gives the queued sub-tasks time to run before the totals
			// are compared.
			Thread.sleep(3000);
		} catch (InterruptedException e) {

		}
		Assert.assertEquals("Finished task status", this.uploadTaskStatus,
				fileTransferManagerImpl.getStatus("upload"));
	}

	@Ignore
	public TaskInfo getUploadTaskStatus() {
		return this.uploadTaskStatus;
	}

	@Ignore
	public void setTaskCompletedFlag(boolean completed) {
	}

	@Ignore
	public static class UploadTaskObserver implements Observer {
		FolderUploadTaskTest folderUploadTaskTest = null;

		public UploadTaskObserver(FolderUploadTaskTest folderUploadTaskTest) {
			this.folderUploadTaskTest = folderUploadTaskTest;
		}

		@Ignore
		@Override
		public void update(Observable obj, Object msg) {
			// Flags completion only when the message contains 'Task upload is completed' and the
			// task's info equals the expected totals. Any other message passes false, and a source
			// that is not a Task throws.
			if (obj instanceof Task) {
				this.folderUploadTaskTest.setTaskCompletedFlag(msg.toString()
						.indexOf("Task upload is completed") >= 0 ? this.folderUploadTaskTest
								.getUploadTaskStatus().equals(((Task) obj).getTaskInfo())
								: false);
				return;
			} else {
				throw new IllegalArgumentException("Not a task");
			}
		}
	}
}
