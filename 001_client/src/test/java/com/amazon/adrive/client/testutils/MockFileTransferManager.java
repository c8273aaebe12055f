package com.amazon.adrive.client.testutils;

import com.amazon.adrive.client.auth.AuthorizationEvent;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.message.Postman;
import com.amazon.adrive.client.persistence.TransactionRecorderFactory;
import com.amazon.adrive.client.task.ControlTask;
import com.amazon.adrive.client.task.RootTask;
import com.amazon.adrive.client.task.Task;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.adrive.client.task.TransferTask;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.junit.Ignore;

@Ignore
public class MockFileTransferManager implements FileTransferManager {

	/**
	 * Wrapped by Collections.synchronizedMap, whose lock is the map itself, so the synchronized
	 * block in executeTask uses the same lock.
	 */
	Map<String, Task> taskMap = Collections.synchronizedMap(new HashMap<String, Task>());

	/* For mocking the AmzCD Control Tree */
	protected MockFileTransferManager() {
	}

	/**
	 * Builds an "all" root with "upload" and "download" children; these tasks are not added to
	 * taskMap.
	 */
	public void initTaskTree() {
		Task taskAll = RootTask.builder("all").parent(null).build();
		RootTask.builder("upload").parent(taskAll).build();
		RootTask.builder("download").parent(taskAll).build();
	}

	protected static MockFileTransferManager ftmInstance = null;

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized MockFileTransferManager getInstance() {
		if (ftmInstance == null) {
			ftmInstance = new MockFileTransferManager();
		}
		return ftmInstance;
	}

	@Override
	public void executeTask(final TransferTask task, final ExeType type) {
		// A null task is ignored instead of stored.
		if (task == null) {
			return;
		}

		synchronized (taskMap) {
			// A task with an id already present replaces the earlier entry; the execution type is
			// not used.
			taskMap.put(task.getTaskId(), task);
		}
	}

	/**
	 * Like resume, cancel, shutdown and removeTaskById, this has no effect and leaves taskMap
	 * unchanged.
	 */
	@Override
	public void pause(final String taskId) {
	}

	@Override
	public void resume(final String taskId) {
	}

	@Override
	public void cancel(final String taskId) {
	}

	@Override
	public void shutdown() {
	}

	/**
	 * The query methods here return null or false regardless of input.
	 */
	@Override
	public Collection<String> getActiveTasks() {
		return null;
	}
	
	@Override
	public TaskInfo getStatus(String taskId) {
		return null;
	}

	@Override
	public void removeTaskById(final String taskId) {
	}

	@Override
	public ControlTask getUploadParent() {
		// Reads the entry stored under the id "upload"; since only executeTask fills the map, this
		// is null unless a task with that id was executed.
		return (ControlTask) taskMap.get("upload");
	}

	@Override
	public ControlTask getDownloadParent() {
		return null;
	}

	/* Public helper methods */
	public Map<String, Task> getTaskMap() {
		// Returns the live map, so tests see later additions; iterating it should be done while
		// synchronized on it.
		return this.taskMap;
	}

	@Override
	public void update(Observable o, Object arg) {
		return;
	}

	@Override
	public void beforeLogin(AuthorizationEvent authorizationEvent) {
		return;
	}

	@Override
	public void afterLogin(AuthorizationEvent authorizationEvent) {
		return;
	}

	@Override
	public void beforeLogout(AuthorizationEvent authorizationEvent) {
		return;
	}

	@Override
	public void afterLogout(AuthorizationEvent authorizationEvent) {
		return;
	}

	@Override
	public void setTransactionRecorderFactory(TransactionRecorderFactory transactionRecorderFactory) {
		return;
	}

	@Override
	public void setPostman(Postman postman) {
		return;
	}

	@Override
	public String getTimeRemaining(AmznCDConstants.CtrlTaskId taskId) {
		return null;
	}

	@Override
	public void removeTask(TransferTask task) {
		return;
	}

	@Override
	public void clearHistory(AmznCDConstants.CtrlTaskId ctrlId) {
		return;
	}

	@Override
	public State getState() {
		return null;
	}

	@Override
	public boolean isCompleted(ControlTask ctrlTask) {
		return false;
	}

	@Override
	public void removeAllErrorTasks(AmznCDConstants.CtrlTaskId ctrlId) {
		return;
	}
}
