package com.amazon.adrive.client.localsvc;

import com.amazon.adrive.client.auth.AuthorizationEvent;
import com.amazon.adrive.client.auth.AuthorizationManager;
import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.common.AmznCDConstants.CtrlTaskId;
import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.message.Message.Type;
import com.amazon.adrive.client.message.Postman;
import com.amazon.adrive.client.network.NetworkSpeed;
import com.amazon.adrive.client.network.NetworkSpeedImpl;
import com.amazon.adrive.client.persistence.SimpleTransactionRecorder;
import com.amazon.adrive.client.persistence.TransactionRecorder;
import com.amazon.adrive.client.persistence.TransactionRecorderFactory;
import com.amazon.adrive.client.task.ControlTask;
import com.amazon.adrive.client.task.FileDownloadTask;
import com.amazon.adrive.client.task.FileUploadTask;
import com.amazon.adrive.client.task.FolderTask;
import com.amazon.adrive.client.task.RootTask;
import com.amazon.adrive.client.task.Task;
import com.amazon.adrive.client.task.TaskInfo;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.adrive.client.task.TransferTask;
import com.amazon.adrive.client.task.TransferTask.Direction;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage all the upload/download tasks, such as pause, resume, cancel, query status, remove task, etc.
 */

public class FileTransferManagerImpl implements FileTransferManager {
	// Three different ThreadPoolExecutor, for better performance management
	private static enum ThreadPoolIndex {
		UPLOAD, DOWNLOAD, FOLDER
	};

	private static final Logger logger = LoggerFactory.getLogger(FileTransferManagerImpl.class);

	protected static FileTransferManagerImpl ftmInstance = null;

	protected FileTransferManagerImpl() {
		for (ThreadPoolIndex tpIdx : ThreadPoolIndex.values()) {
			// The queue is put in before the pool because createThreadPoolExecutor looks the queue
			// up by index and asserts it exists.
			threadPoolQueues.putIfAbsent(tpIdx, new LinkedBlockingQueue<Runnable>());
			threadPools.putIfAbsent(tpIdx, createThreadPoolExecutor(tpIdx));
		}
	}
	
	/**
	 * The single instance is created lazily under the class lock.
	 */
	public static synchronized FileTransferManagerImpl getInstance() {
		if (ftmInstance == null) {
			ftmInstance = new FileTransferManagerImpl();
		}
		return ftmInstance;
	}

	/**
	 * Create thread pool executor with specified size, pausable and observable for specific use.
	 *
	 * @param threadPoolIndex
	 *            the ThreadPoolIndex enum indexes
	 */
	private PausableThreadPoolExecutor createThreadPoolExecutor(ThreadPoolIndex threadPoolIndex) {
		BlockingQueue<Runnable> linkedQueue = threadPoolQueues.get(threadPoolIndex);
		assert (linkedQueue != null);
		return new PausableThreadPoolExecutor(
				PausableThreadPoolExecutor.NUM_OF_CORE_THREADS,
				PausableThreadPoolExecutor.NUM_OF_MAX_THREADS,
				PausableThreadPoolExecutor.WAITING_TIME,
				TimeUnit.SECONDS,
				linkedQueue,
				threadPoolIndex.toString());
	}

	/**
	 * Initialize the task tree, It's called in afterLogin
	 */
	@SuppressWarnings("unused")
	private void initTaskTree() {
		taskAll = (ControlTask) transactionRecorder.rebuildTaskTree();
		taskUpload = null;
		taskDownload = null;
		if (taskAll == null)
			taskAll = buildNewTaskTree();
		List<Task> children = taskAll.getChildren();
		for (Task task : children) {
			// Control nodes are matched by their id strings. A node missing from the rebuilt tree
			// is recreated below.
			if (task.getTaskId().equals("upload"))
				taskUpload = (ControlTask) task;
			else if (task.getTaskId().equals("download"))
				taskDownload = (ControlTask) task;
		}
		if (taskUpload == null)
			taskUpload = buildControlNode(CtrlTaskId.Upload, taskAll);
		if (taskDownload == null)
			taskDownload = buildControlNode(CtrlTaskId.Download, taskAll);
		// Add file transfer manager as observer of task
		taskAll.addObserver(this);
		taskUpload.addObserver(this);
		taskDownload.addObserver(this);

		// Resume the transfer if the task tree still has unfinished bytes
		TaskInfo taskAllInfo = taskAll.getTaskInfo();
		// Remaining bytes are total minus finished minus errored. For example, 1000 - 600 - 100 =
		// 300 is greater than 0, so the transfer resumes.
		if (taskAllInfo.getTotalByteCount() - taskAllInfo.getByteCount(TaskInfo.Status.FINISHED) - taskAllInfo.getByteCount(TaskInfo.Status.ERRORED) > 0) {
			// State is set to InProgress before requeuing. In Idle, executeTask drops every ReTry,
			// so reversing these steps would silently lose the restored tasks.
			state = State.InProgress;

			postMan.sendMessage(new Message(Type.TRANSFER, Message.State.RESUMED));
			// Queue all unfinished tasks from the DB
			addTaskFromDBToQueue(taskAll);
		}
	}

	/**
	 * Create a new task tree when first time log in.
	 */
	private ControlTask buildNewTaskTree() {
		ControlTask taskAll = buildControlNode(CtrlTaskId.All, null);
		buildControlNode(CtrlTaskId.Upload, taskAll);
		buildControlNode(CtrlTaskId.Download, taskAll);
		return taskAll;
	}

	/**
	 * Build new control node and record it in DB for persistence.
	 *
	 * @param taskId
	 *            the unique identifier of task
	 * @param parent
	 *            the parent control task
	 */
	private ControlTask buildControlNode(CtrlTaskId taskId, ControlTask parent) {
		assert (taskId != null);
		ControlTask newTask = RootTask.builder(taskId.toString()).parent(parent).build();
		transactionRecorder.recordUpdate(newTask);
		return newTask;
	}

	/**
	 * Walk the task tree rebuilt from the DB and re-queue the transfer tasks that can still be retried.
	 *
	 * @param root
	 */
	private void addTaskFromDBToQueue(Task root) {
		List<Task> children = root.getChildren();
		for (Task child : children) {
			// A child in a non-retry status is skipped together with its whole subtree.
			if (Task.NonRetryStatus.contains(child.getCompletionStatus()))
				continue;
			if (child instanceof TransferTask) {
				// Observe the restored task before re-running it
				child.addObserver(this);
				executeTask((TransferTask) child, ExeType.ReTry);
			} else
				addTaskFromDBToQueue(child);
		}
	}

	/**
	 * Pause upload / download / all task, and these threads are stopped when current transaction finished / paused
	 *
	 * @param taskId
	 *            unique identifier of task or special words(upload, download, all)
	 */
	@Override
	public synchronized void pause(String taskId) {
		if (threadPools.isEmpty() || StringUtils.isBlank(taskId))
			return;

		if (taskId.equals("all")) {
			pauseThreadPool(ThreadPoolIndex.UPLOAD, getUploadParent());
			pauseThreadPool(ThreadPoolIndex.DOWNLOAD, getDownloadParent());
		} else if (taskId.equals("upload") || taskId.equals("download")) {
			pauseThreadPool(ThreadPoolIndex.UPLOAD, getUploadParent());
			pauseThreadPool(ThreadPoolIndex.DOWNLOAD, getDownloadParent());
		}
		// The state becomes Paused for any non-blank taskId, including unrecognised ones.
		state = State.Paused;
		transferMonitor.clearTimeRemainingAll();
		postMan.sendMessage(new Message(Type.TRANSFER, Message.State.PAUSED));
	}

	/**
	 * Pause a thread pool, clear all waiting trasaction tasks in the queue and save them into queue waiting threadpool
	 * to execute after resume
	 *
	 * @param tIdx
	 *            the enum index of ThreadPoolIndex
	 * @param task
	 *            the control task for upload or download
	 */
	private void pauseThreadPool(ThreadPoolIndex tIdx, ControlTask task) {
		assert (tIdx != null);
		assert (task != null);
		PausableThreadPoolExecutor threadPool = threadPools.get(tIdx);
		assert (threadPool != null);
		// A second pause is a no-op, so a paused pool is not renewed again.
		if (threadPool.isPaused())
			return;
		threadPool.pause();
		// Move the waiting tasks into the queue of a new, paused thread pool
		List<Runnable> waitingTasks = renewThreadPool(tIdx, true);
		// threadPoolQueues now holds the replacement queue, so the unstarted tasks wait in the
		// new, paused pool until resume.
		threadPoolQueues.get(tIdx).addAll(waitingTasks);
		return;
	}

	/**
	 * Resume paused upload / download / all task
	 *
	 * @param taskId
	 *            unique identifier of task or special words(upload, download, all)
	 */
	@Override
	public synchronized void resume(String taskId) {
		if (threadPools.isEmpty() || StringUtils.isBlank(taskId))
			return;
		// Resume acts only from Paused, and any other state leaves the pools as they are.
		if (!state.equals(State.Paused))
			return;

		if (taskId.equals("all")) {
			threadPools.get(ThreadPoolIndex.UPLOAD).resume();
			threadPools.get(ThreadPoolIndex.DOWNLOAD).resume();
		} else if (taskId.equals("upload")) {
			threadPools.get(ThreadPoolIndex.UPLOAD).resume();
			threadPools.get(ThreadPoolIndex.DOWNLOAD).resume();
		} else if (taskId.equals("download")) {
			threadPools.get(ThreadPoolIndex.UPLOAD).resume();
			threadPools.get(ThreadPoolIndex.DOWNLOAD).resume();
		}
		state = State.InProgress;
		transferMonitor.clearTimeRemainingAll();
		postMan.sendMessage(new Message(Type.TRANSFER, Message.State.RESUMED));
	}

	/**
	 * Cancel upload / download / all task
	 *
	 * @param taskId
	 *            unique identifier of task or special words(upload, download, all)
	 */
	@Override
	public synchronized void cancel(String taskId) {
		if (StringUtils.isBlank(taskId)) {
			logger.info("No taskId has been set in this cancel request.");
			return;
		}

		if (taskId.equals("all") || taskId.equals("upload") || taskId.equals("download")) {
			// Marking the state to Idle in the beginning of cancel,
			// then when the target task is a leaf node and fail to set the
			// state in the returning of
			// the function, the task status will be Idle and user can make
			// another call to transfer
			synchronized (stateLock) {
				// Idle is set before anything is torn down. While Idle, update() and
				// checkTransferCompletion ignore notifications from the tasks being cancelled, and
				// executeTask drops their Pending or Paused retries.
				state = State.Idle;
			}

			// Folder creation should be stopped immediately
			renewThreadPool(ThreadPoolIndex.FOLDER, false);

			cancelControlTask(EnumSet.of(ThreadPoolIndex.UPLOAD), getUploadParent());
			cancelControlTask(EnumSet.of(ThreadPoolIndex.DOWNLOAD), getDownloadParent());
			transferMonitor.clearTimeRemainingAll();
			postMan.sendMessage(new Message(Type.TRANSFER, Message.State.CANCELLED));
		}

		// garbage collection runs here
		Runtime.getRuntime().gc();
	}

	/**
	 * Terminate the upload/download control task tree and clear the transfer task queues.
	 *
	 * @param tpIndices
	 *            the enum index set of thread pool types
	 * @param task
	 *            the control task for upload or download
	 */
	private void cancelControlTask(EnumSet<ThreadPoolIndex> tpIndices, ControlTask task) {
		assert (tpIndices != null);
		assert (task != null);
		clearTransfer(tpIndices, task);
	}

	/**
	 * Clear transfer tasks in the cancelled queue, prepare for next transaction.
	 *
	 * @param tpIndices
	 *            the enum index set of thread pool types
	 * @param task
	 *            the control task for upload or download
	 */
	private void clearTransfer(EnumSet<ThreadPoolIndex> tpIndices, ControlTask task) {
		// Remove the running threads in the thread pool
		for (ThreadPoolIndex tpIdx : tpIndices) {
			renewThreadPool(tpIdx, false);
		}

		// Remove the transfer tasks and their records in the DB
		clearHistoryTaskAndDatabase(task);
	}

	/**
	 * Clear all historical records related to transfer task
	 *
	 * @param task
	 *            the control task for upload or download
	 */
	private void clearHistoryTaskAndDatabase(ControlTask task) {
		// The control node stays in the tree. It is recorded as CANCELLED first and then as
		// RUNNING, so it ends usable as a parent for later tasks. Both updates are written before
		// the flush.
		task.removeAllChild();
		task.setCompletionStatus(Status.CANCELLED);
		transactionRecorder.recordUpdate(task);

		task.setCompletionStatus(Status.RUNNING);
		transactionRecorder.recordUpdate(task);
		transactionRecorder.flush();
	}

	/**
	 * Clear history task summary,task and database, to make sure that the task will never occur in the future
	 */
	@Override
	public synchronized void clearHistory(CtrlTaskId ctrlId) {

		if (ctrlId == null)
			throw new IllegalArgumentException("Control task Id should not be null");

		if (ctrlId.equals(CtrlTaskId.Upload))
			clearHistoryTaskAndDatabase(getUploadParent());
		else if (ctrlId.equals(CtrlTaskId.Download))
			clearHistoryTaskAndDatabase(getDownloadParent());
		else if (ctrlId.equals(CtrlTaskId.All)) {
			clearHistoryTaskAndDatabase(getUploadParent());
			clearHistoryTaskAndDatabase(getDownloadParent());
		}
	}

	/**
	 *
	 * calling this function when you want to renew the thread pool
	 *
	 * @param tpIndex
	 *            the thread pool to renew
	 * @param paused
	 *            whether the new thread pool starts paused
	 * @return the tasks left which not executing, the return list is guaranteed to be non-null
	 */
	private List<Runnable> renewThreadPool(ThreadPoolIndex tpIndex, boolean paused) {
		assert (tpIndex != null);
		PausableThreadPoolExecutor threadPool = threadPools.get(tpIndex);
		threadPool.pause();
		// The fresh queue must be in the map before createThreadPoolExecutor runs, because that
		// method reads the queue for this index from threadPoolQueues. The old pool was paused
		// first so its workers take nothing more from the old queue.
		threadPoolQueues.replace(tpIndex, new LinkedBlockingQueue<Runnable>());
		PausableThreadPoolExecutor newThreadPool = createThreadPoolExecutor(tpIndex);
		if (paused)
			newThreadPool.pause();
		threadPools.replace(tpIndex, newThreadPool);
		// The old pool is swapped out before shutdownNow, so new submissions for this index
		// already reach the fresh pool. The returned list holds the old queue's unstarted tasks,
		// and callers may drop it or requeue it.
		return threadPool.shutdownNow();
	}

	/**
	 * Shutdown all thread pool and task queue
	 */
	@Override
	public synchronized void shutdown() {

		synchronized (stateLock) {
			state = State.InActive;
		}

		transactionRecorder.flush();

		// Shutdown surrounding thread pools
		for (ThreadPoolIndex tpIdx : ThreadPoolIndex.values()) {
			PausableThreadPoolExecutor threadPool = threadPools.get(tpIdx);
			if (threadPool != null) {
				threadPool.shutdownNow();
			}
		}
		// Once the map is empty, pause and resume return without acting.
		threadPools.clear();
	}

	/**
	 * Get the running tasks of the upload and download thread pools.
	 */
	@Override
	public Collection<String> getActiveTasks() {
		Vector<String> activeTaskIds = new Vector<String>();
		activeTaskIds.addAll(getActiveTasks(threadPools.get(ThreadPoolIndex.UPLOAD)));
		activeTaskIds.addAll(getActiveTasks(threadPools.get(ThreadPoolIndex.DOWNLOAD)));
		return activeTaskIds;
	}

	/**
	 * Get the running tasks in one thread pool executor.
	 *
	 * @param executor
	 *            the thread pool executor to query
	 */
	private Collection<String> getActiveTasks(PausableThreadPoolExecutor executor) {
		Vector<String> taskIds = new Vector<String>();
		if (executor == null) {
			return taskIds;
		}

		Collection<Runnable> workingTasks = executor.getActiveTasks();
		for (Runnable task : workingTasks) {
			// Every active runnable in these pools is cast to Task.
			taskIds.add(((Task) task).getTaskId());
		}
		return taskIds;
	}

	/**
	 * Get the upload/download status
	 *
	 * @param ctrlTask
	 *            The control task, it can be upload or download
	 * @return the information of finished/not finished/errored tasks, including task count and byte count related.
	 */
	private TaskInfo getStatus(ControlTask ctrlTask) {
		assert (ctrlTask != null);
		assert (ctrlTask.getTaskId().equals(CtrlTaskId.Upload.toString()) || ctrlTask.getTaskId().equals(CtrlTaskId.Download.toString()));
		return ctrlTask.getTaskInfo();
	}

	/***
	 * Get the status information of a given control task ID.
	 *
	 * @param taskId
	 *            upload, download, or all
	 */
	@Override
	public TaskInfo getStatus(String taskId) {
		if (StringUtils.isBlank(taskId))
			throw new IllegalArgumentException("Task Id cann't be empty.");

		// A task id that does not map to a CtrlTaskId is rejected.
		CtrlTaskId ctrlTaskId = CtrlTaskId.fromString(taskId);
		if (ctrlTaskId == null)
			throw new IllegalArgumentException("getStatus only works for upload/download/all.");
		TaskInfo taskInfo = null;
		if (ctrlTaskId.equals(CtrlTaskId.Upload))
			taskInfo = getStatus(getUploadParent());
		else if (ctrlTaskId.equals(CtrlTaskId.Download))
			taskInfo = getStatus(getDownloadParent());
		else if (ctrlTaskId.equals(CtrlTaskId.All)) {
			TaskInfo upInfo = getStatus(getUploadParent());
			TaskInfo downInfo = getStatus(getDownloadParent());

			// Counts are summed per status. For example, 3 finished upload files and 2 finished
			// download files give 5.
			TaskInfo.Builder builder = new TaskInfo.Builder(taskId);
			for (TaskInfo.Status s : TaskInfo.Status.values()) {
				builder.setFileCount(s, upInfo.getFileCount(s) + downInfo.getFileCount(s));
				builder.setByteCount(s, upInfo.getByteCount(s) + downInfo.getByteCount(s));
			}
			taskInfo = builder.build();
		}
		return taskInfo;
	}

	/**
	 * Execute the specific tree node task.
	 *
	 * @param task
	 *            the transfer task to execute
	 * @param exeType
	 *            whether the task is a new request or a retry
	 */
	@Override
	public void executeTask(TransferTask task, ExeType exeType) {
		if (task == null || exeType == null)
			throw new IllegalArgumentException("Task or exeType cann't be null");

		// This method locks stateLock, not the manager, so worker threads can requeue tasks while
		// synchronized manager methods run.
		synchronized (stateLock) {
			// Sign out may be called before a task is submitted; the task
			// recorder would then be out-dated, so the task is not run or recorded
			if (state.equals(State.InActive))
				return;

			if (state.equals(State.Idle)) {
				// The only case to allow task to go through in idle is when
				// it's a new task
				if (!exeType.equals(ExeType.NewRequest))
					return;
				state = State.InProgress;
			}
			// A ReTry task is already a child, observed and recorded. Adding it again would
			// duplicate it under its parent.
			if (!exeType.equals(ExeType.ReTry)) {
				if (task.getDirection().equals(Direction.UP)) {
					getUploadParent().addChild(task);
				} else
					getDownloadParent().addChild(task);
				task.addObserver(this);
				transactionRecorder.recordUpdate(task);
			}

			// The pool is chosen by task type, while the parent node was chosen by direction. A
			// FolderTask runs on the FOLDER pool but still counts under upload or download.
			if (task instanceof FolderTask)
				threadPools.get(ThreadPoolIndex.FOLDER).execute(task);
			else if (task instanceof FileUploadTask)
				threadPools.get(ThreadPoolIndex.UPLOAD).execute(task);
			else if (task instanceof FileDownloadTask)
				threadPools.get(ThreadPoolIndex.DOWNLOAD).execute(task);
			else
				throw new IllegalArgumentException("Task or exeType cann't be null");
		}
	}

	/**
	 * Remove a task from manager. The status of the task has been set to "cancelled", "Paused" tasks should be excluded
	 * from this method.
	 *
	 * @param task
	 *            the task to remove
	 */
	@Override
	public synchronized void removeTask(TransferTask task) {
		if (task == null)
			throw new IllegalArgumentException("Task can be null");

		// The observer is detached before the status change below, so no notification from this
		// task reaches update() afterwards.
		task.deleteObserver(this);

		Task parent = task.getParent();
		if (parent != null) {
			parent.removeChild(task);
		}

		task.setCompletionStatus(Status.CANCELLED);
		transactionRecorder.recordUpdate(task);

	}

	/**
	 * Remove a task by task Id
	 *
	 * @param taskId
	 *            the unique identifier of the task
	 */
	@Override
	public synchronized void removeTaskById(String taskId) {
		if (StringUtils.isBlank(taskId))
			throw new IllegalArgumentException("taskId should not be null or empty");

		Task task = findTask(taskId);
		// findTask searches only the direct children of the upload and download nodes. If nothing
		// is found, or the task is not a TransferTask, nothing happens.
		if (task instanceof TransferTask)
			removeTask((TransferTask) task);
	}

	/**
	 * Find a task by task Id
	 *
	 * @param taskId
	 *            the unique identifier of the task
	 */
	private Task findTask(String taskId) {
		List<Task> children = getUploadParent().getChildren();
		for (Task uploadTask : children) {
			if (uploadTask.getTaskId().equals(taskId)) {
				return uploadTask;
			}
		}

		children = getDownloadParent().getChildren();
		for (Task downloadTask : children) {
			if (downloadTask.getTaskId().equals(taskId)) {
				return downloadTask;
			}
		}

		return null;
	}

	/**
	 * Remove all the error tasks for download parent node and upload parent node. The error tasks are moved from the
	 * original parent to a new "error" node, which is then cancelled.
	 *
	 * @param ctrlId
	 *            remove all the errorTasks and its relevant DB entries
	 */
	@Override
	public synchronized void removeAllErrorTasks(CtrlTaskId ctrlId) {

		// Any value other than Download or Upload, including All, clears both sides. A null ctrlId
		// throws NullPointerException.
		if (ctrlId.equals(CtrlTaskId.Download))
			removeAllErrorChildren(getDownloadParent());
		else if (ctrlId.equals(CtrlTaskId.Upload))
			removeAllErrorChildren(getUploadParent());
		else {
			removeAllErrorChildren(getDownloadParent());
			removeAllErrorChildren(getUploadParent());
		}
	}

	/**
	 * Remove all the error tasks for control node
	 *
	 * @param parent
	 *            control tree parent node
	 */
	private void removeAllErrorChildren(ControlTask parent) {
		logger.debug("Enter removeAllErrorChildren");
		List<Task> children = parent.getChildren();
		// errParent has no parent, so moving the errored tasks under it takes them out of the
		// upload and download trees.
		final ControlTask errParent = RootTask.builder("error").build();

		transactionRecorder.recordUpdate(errParent);

		Set<Task> errTasks = new HashSet<Task>();

		// Errored tasks are collected first, so the child list is not changed while it is
		// iterated.
		for (Task t : children) {
			if (t.getCompletionStatus().equals(Status.ERRORED))
				errTasks.add(t);
		}

		parent.removeAllChild(errTasks);

		for (Task t : errTasks) {
			errParent.addChild(t);
			transactionRecorder.recordUpdate(t);
		}

		logger.debug("Before delete the cancelled errorTasks");
		// The cancellation of errParent is recorded on its own thread, so this method can return
		// before that record is written.
		new Thread(new Runnable() {
			public void run() {
				errParent.setCompletionStatus(Status.CANCELLED);
				transactionRecorder.recordUpdate(errParent);
			}
		}).start();
		logger.debug("Out removeAllErrorChildren");
	}

	/**
	 * Get the download task parent node of the task tree
	 */
	@Override
	public ControlTask getDownloadParent() {
		return taskDownload;
	}

	/**
	 * Get the upload task parent node of the task tree
	 */
	@Override
	public ControlTask getUploadParent() {
		return taskUpload;
	}

	/**
	 * Update the leave node task manager status. Information type may be running / finished / canceled / errored.
	 */
	@Override
	public void update(Observable obj, Object msg) {
		// Control nodes are observed too, but only TransferTask notifications carrying a Status
		// are handled here.
		if (!(obj instanceof TransferTask && msg instanceof Status))
			return;

		if (state.equals(State.Idle))
			return;

		TransferTask task = (TransferTask) obj;
		logger.debug("Update task information: {}", task.toString());

		Status status = (Status) msg;
		if (status.equals(Status.FINISHED)) {
			onTaskFinished(task);
		} else if (status.equals(Status.PENDING)) {
			onTaskPending(task);
		} else if (status.equals(Status.ERRORED)) {
			onTaskErrored(task);
		} else if (status.equals(Status.CANCELLED)) {
			onTaskCancelled(task);
		} else if (status.equals(Status.PAUSED)) {
			onTaskPaused(task);
		}
	}

	/**
	 * If the re-try status is Status.Paused, we will push the task back to the task queue
	 * 
	 * @param task
	 *            the paused task
	 */
	private void onTaskPaused(TransferTask task) {
		assert (task != null);
		executeTask(task, ExeType.ReTry);
	}

	/**
	 * If the re-try status is Status.Pending, we will push the task back the task queue
	 * 
	 * @param task
	 *            the pending task
	 */
	private void onTaskPending(TransferTask task) {
		assert (task != null);
		executeTask(task, ExeType.ReTry);
	}

	/**
	 * Not in use
	 * 
	 * @param task
	 */
	private void onTaskCancelled(TransferTask task) {
	}

	/**
	 * Record the errored tasks into database for later try
	 * 
	 * @param task
	 *            the errored task
	 */
	private void onTaskErrored(TransferTask task) {
		if (task.getErrorInfo().errorType.equals(ErrorType.OVER_QUOTA)) {
			// Mark task to pending, this task is ready to be tried
			// when out of quota error got fixed
			task.setCompletionStatus(Status.PENDING);

			// Pause all transfers in a separate thread
			new Thread(new Runnable() {
				public void run() {
					pause(CtrlTaskId.All.toString());
				}
			}).start();

			postMan.sendMessage(new Message(Message.Priority.MAX, Type.UPLOAD, Message.State.OUT_OF_QUOTA));
		} else {
			transactionRecorder.recordUpdate(task);
			checkTransferCompletion(task);
		}
	}

	/**
	 * Record the complete tasks into database
	 * 
	 * @param task
	 *            the finished task
	 */
	private void onTaskFinished(TransferTask task) {
		logger.debug("Compeleted task {}", task.getTaskInfo());
		transactionRecorder.recordUpdate(task);
		checkTransferCompletion(task);
	}

	/**
	 * This function gets called by a complete/failed task to check if all pending tasks are complete
	 */
	private synchronized void checkTransferCompletion(TransferTask task) {
		List<TransferTask> errors;
		// The manager's lock is taken first, as the other manager methods do, because both
		// completion checks take it. Checked under stateLock, no new task can be added by
		// executeTask between the checks and the change to Idle below.
		synchronized (stateLock) {
			if (state.equals(State.Idle))
				return;
			boolean upIsCompleted = isCompleted(getUploadParent());
			boolean downIsCompleted = isCompleted(getDownloadParent());

			errors = task.getErrors();
			// The message reports ERRORED if the task lists any errors, otherwise COMPLETED.
			Message msg = new Message(task.getDirection().equals(Direction.UP) ? Message.Type.UPLOAD : Message.Type.DOWNLOAD,
					(errors.size() > 0) ? Message.State.ERRORED : Message.State.COMPLETED);

			if (task.getDirection().equals(Direction.UP)) {
				if (upIsCompleted) {
					postMan.sendMessage(msg);
					transferMonitor.clearTimeRemaining(CtrlTaskId.Upload);
				}
			} else {
				if (downIsCompleted) {
					postMan.sendMessage(msg);
					transferMonitor.clearTimeRemaining(CtrlTaskId.Download);
				}
			}
			// State goes back to Idle only when both the upload side and the download side are
			// complete.
			if (upIsCompleted && downIsCompleted) {
				// Back to idle only when both upload and download have finished
				state = State.Idle;
				transferMonitor.clearTimeRemainingAll();
			}
		}
	}

	/**
	 * Verify whether the transfer has been completed.
	 *
	 * @param ctrlTask
	 *            all, upload or download task
	 */
	@Override
	public synchronized boolean isCompleted(ControlTask ctrlTask) {
		assert (ctrlTask != null);

		// FINISHED and ERRORED both count as complete. A node with no children is complete.
		EnumSet<TaskInfo.Status> completionSet = EnumSet.of(TaskInfo.Status.FINISHED, TaskInfo.Status.ERRORED);
		List<Task> children = ctrlTask.getChildren();
		for (Task child : children) {
			if (completionSet.contains(child.getCompletionStatus()))
				continue;
			else
				return false;
		}
		return true;
	}

	/****************************************************************
	 * The following are the interfaces related to users login status:
	 * beforeLogin, afterLogin, beforeLogout, afterLogout.
	 ****************************************************************/

	/**
	 * Setup the connection to record current transaction information into database.
	 */
	protected void setTransactionRecorder(TransactionRecorder transactionRecorder) {
		this.transactionRecorder = transactionRecorder;
	}

	@Override
	public synchronized void setTransactionRecorderFactory(TransactionRecorderFactory transactionRecorderFactory) {
		this.transactionRecorderFactory = transactionRecorderFactory;
	}

	@Override
	public void beforeLogin(AuthorizationEvent authorizationEvent) {
		// empty
	}

	/**
	 * After login, rebuild the task tree into the database for persistence and create the leaf tree node tasks.
	 */
	@Override
	public void afterLogin(AuthorizationEvent authorizationEvent) {
		synchronized (stateLock) {
			// Idle is set first, so executeTask accepts new requests. initTaskTree may then raise
			// the state to InProgress.
			state = State.Idle;
		}
		String rootObjectId = null;
		Object evtSource = authorizationEvent.getSource();
		if (evtSource instanceof AuthorizationManager) {
			rootObjectId = ((AuthorizationManager) evtSource).getRootObjectId();
		}

		synchronized (this) {
			// With no root object id, the current recorder is kept.
			if (rootObjectId != null) {
				setTransactionRecorder(transactionRecorderFactory.getTransactionRecorder(rootObjectId));
			}
			initTaskTree();
		}
	}

	/**
	 * Before logout, garbage collection, release the transaction resources.
	 */
	@Override
	public synchronized void beforeLogout(AuthorizationEvent authorizationEvent) {
		// The only way out of this status is by calling afterLogin
		synchronized (stateLock) {
			// InActive is set before teardown, so any task submitted meanwhile is dropped and
			// never recorded.
			state = State.InActive;
		}
		transactionRecorder.flush();
		// Renew all thread pools
		for (ThreadPoolIndex tpIdx : ThreadPoolIndex.values()) {
			renewThreadPool(tpIdx, false);
		}
		// Remove all the tasks currently in progress or put in queue,
		// consequently all error tasks are removed as well
		getUploadParent().removeAllChild();
		getDownloadParent().removeAllChild();

		// Release transaction resource from factory and fall back to a simple recorder
		String objectId = ((AuthorizationManager) authorizationEvent.getSource()).getRootObjectId();
		if (objectId != null) {
			releaseTransactionResource(objectId);
		}
		logger.debug("Sign out has been called!");
	}

	@Override
	public void afterLogout(AuthorizationEvent authorizationEvent) {
		// empty
	}

	/**
	 * Remove the transaction resource and release the recorder
	 */
	private void releaseTransactionResource(String rootObjectId) {
		// A new recorder is installed before the old one is released, so later writes never reach
		// the released recorder.
		setTransactionRecorder(new SimpleTransactionRecorder());
		transactionRecorderFactory.releaseTransactionRecorder(rootObjectId);
	}

	/**
	 * Set postman
	 * 
	 * @param postman
	 */
	@Override
	public void setPostman(Postman postman) {
		postMan = postman;
	}

	/**
	 * Get the transfer task manager state
	 */
	@Override
	public State getState() {
		return state;
	}

	@Override
	public String getTimeRemaining(CtrlTaskId taskId) {
		return transferMonitor.getTimeRemaining(taskId);
	}

	// Executor pool for upload, download, file system tasks
	private final ConcurrentMap<ThreadPoolIndex, PausableThreadPoolExecutor> threadPools = new ConcurrentHashMap<ThreadPoolIndex, PausableThreadPoolExecutor>();
	// Queue is created for each thread pool executor
	private final ConcurrentMap<ThreadPoolIndex, LinkedBlockingQueue<Runnable>> threadPoolQueues = new ConcurrentHashMap<ThreadPoolIndex, LinkedBlockingQueue<Runnable>>();

	// Records the transactions for persistence
	private volatile TransactionRecorder transactionRecorder = new SimpleTransactionRecorder();

	// Transaction recorder factory maintaining multiple data bases for
	// preventing sync conflict problems between different users
	private TransactionRecorderFactory transactionRecorderFactory = null;

	// Message handler
	private Postman postMan = null;

	private final Object stateLock = new Object();
	/**
	 * State is volatile because update() and getState() read it without a lock. Most writes happen
	 * under stateLock.
	 */
	volatile State state = State.InActive;

	final TransferMonitor transferMonitor = new TransferMonitor();

	private class TransferMonitor {

		final Map<CtrlTaskId, NetworkSpeed> netSpeedMonitor = new HashMap<CtrlTaskId, NetworkSpeed>();

		public TransferMonitor() {
			for (CtrlTaskId taskId : CtrlTaskId.values()) {
				netSpeedMonitor.put(taskId, new NetworkSpeedImpl(AmznCDConstants.CD_LS_MVING_WIN_SIZE, AmznCDConstants.CD_LS_DELAY_WIN_SIZE));
			}
		}

		public void clearTimeRemaining(CtrlTaskId taskId) {
			if (netSpeedMonitor.containsKey(taskId))
				netSpeedMonitor.get(taskId).reset();
		}

		public void clearTimeRemainingAll() {
			transferMonitor.clearTimeRemaining(CtrlTaskId.Upload);
			transferMonitor.clearTimeRemaining(CtrlTaskId.Download);
			transferMonitor.clearTimeRemaining(CtrlTaskId.All);
		}

		public String getTimeRemaining(CtrlTaskId taskId) {
			final String hh = "hours", mm = "minutes", ss = "seconds";

			String retStr = "{ \"msg\" : \"Calculating ...\"}";
			Map<String, Integer> time = new HashMap<String, Integer>();
			time.put(hh, 0);
			time.put(mm, 0);
			time.put(ss, 0);

			NetworkSpeed speedMonitor = netSpeedMonitor.get(taskId);
			TaskInfo taskInfo = getStatus(taskId.toString());
			long completedBytes = taskInfo.getByteCount(Status.FINISHED);
			long erroredBytes = taskInfo.getByteCount(Status.ERRORED);
			long totalBytes = taskInfo.getTotalByteCount();
			// For example, 7,500,000 remaining bytes at a speed of 1,000 give 7,500, which splits
			// into 2 hours, 5 minutes and 0 seconds.
			long remainingBytes = (totalBytes - erroredBytes) - completedBytes;

			if (remainingBytes > 0) {
				// Add the current transferred bytes to speed monitor
				speedMonitor.add(completedBytes);
				int speed = speedMonitor.getSpeed();
				if (speed <= 0) {
					// The "Calculating" text is returned while no positive speed is known, and
					// also if JSON writing fails.
					return retStr;
				}
				long totalSeconds = remainingBytes / speed;
				int hours = (int) (totalSeconds / 3600);
				int minutes = (int) ((totalSeconds - hours * 3600) / 60);
				int seconds = (int) (totalSeconds % 60);
				time.put(hh, hours);
				time.put(mm, minutes);
				time.put(ss, seconds);
				ObjectMapper mapper = new ObjectMapper();
				try {
					retStr = mapper.writeValueAsString(time);
				} catch (JsonGenerationException e) {
					logger.error("exception", e);
				} catch (JsonMappingException e) {
					logger.error("exception", e);
				} catch (IOException e) {
					logger.error("exception", e);
				}
				// An empty string means nothing is left to transfer.
				return retStr;
			} else
				return "";
		}
	}

	/**
	 * Record the control / upload / download / all tree from root.
	 */
	private ControlTask taskAll = RootTask.builder(CtrlTaskId.All.toString()).build();
	/**
	 * These nodes serve only until afterLogin replaces them, and they are not linked to each
	 * other.
	 */
	private ControlTask taskUpload = RootTask.builder(CtrlTaskId.Upload.toString()).build();
	private ControlTask taskDownload = RootTask.builder(CtrlTaskId.Download.toString()).build();

	public List<TransferTask> getErrors(CtrlTaskId ctrlTaskId) {
		List<TransferTask> errTasks = null;
		// Any id other than Upload or Download reads errors from the whole tree. A null id throws
		// NullPointerException.
		if (ctrlTaskId.equals(CtrlTaskId.Upload))
			errTasks = getUploadParent().getErrors();
		else if (ctrlTaskId.equals(CtrlTaskId.Download))
			errTasks = getDownloadParent().getErrors();
		else
			errTasks = taskAll.getErrors();

		// It's unexpected that errTasks be null
		assert (errTasks != null);

		return errTasks;
	}
}
