/*
 * Downloads one cloud folder level into a local directory. run creates the local directory and
 * lists the folder's available children through the client. It then hands each child to the shared
 * transfer manager as a sub-task: a nested FolderDownloadTask for a folder or a FileDownloadTask
 * for a file. Deeper levels are handled when those sub-tasks run. The final status is PENDING
 * after a listing error, PAUSED after an interruption, and FINISHED otherwise.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ObjectInfo;
import com.amazon.clouddrive.device.client.ObjectStatus;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderDownloadTask extends FolderTask {
	public static FolderDownloadTask.Builder<?> builder(String localPath, String cloudPath,
			CloudDriveClient client) {
		return new FolderDownloadTask.DefaultBuilder(localPath, cloudPath, client);
	}

	protected FolderDownloadTask(FolderDownloadTask.Builder<?> builder) {
		super(builder, Direction.DOWN);
	}

	public static abstract class Builder<T extends FolderDownloadTask.Builder<T>>
			extends FolderTask.Builder<T> {
		/**
		 * Create a FolderDownloadTask builder
		 * @param localPath local folder path
		 * @param objectId object ID in cloud storage
		 * @param client instance client to cloud drive
		 */
		public Builder(String localPath, String objectId, CloudDriveClient client) {
			super(localPath, objectId, client);
		}

		@Override
		public FolderDownloadTask build() {
			// The task ID doubles as the cloud object ID that run passes to listById, so when no
			// ID is set the cloud path given to the builder is used.
			if (this.taskId == null) {
				taskId(cloudPath);
			}
			return new FolderDownloadTask(this);
		}
	}

	private static class DefaultBuilder
			extends FolderDownloadTask.Builder<FolderDownloadTask.DefaultBuilder> {
		@Override
		protected FolderDownloadTask.DefaultBuilder self() {
			return this;
		}

		public DefaultBuilder(String localPath, String id, CloudDriveClient client) {
			super(localPath, id, client);
		}
	}

	private static Logger logger = LoggerFactory.getLogger(FolderDownloadTask.class);

	@Override
	public void run() {
		// A task whose status is in NonRetryStatus is left as it is: nothing is created, listed or
		// queued.
		if (NonRetryStatus.contains(status)) {
			return;
		}
		throttle();
		setCompletionStatus(Status.RUNNING);
		Status retStatus = Status.FINISHED;
		File file = new File(this.localPath);
		// The local directory is created before listing, so an empty cloud folder still yields a
		// local directory.
		file.mkdirs();
		// Starts empty so that after a listing exception the loop below runs zero times and only
		// the final status is set.
		List<ObjectInfo> childrenObjects = new ArrayList<ObjectInfo>();
		try {
			childrenObjects = this.client.listById("", this.getTaskId(), null, null,
					null, AmznCDConstants.ACD_DOMAINS, false, "status=AVAILABLE",
					this.monitor);
		} catch (CloudDriveException e) {
			logger.error("CloudDriveException downloading {}", this, e);
			exceptionHandler(e);
			retStatus = Status.PENDING;
		} catch (InterruptedException ie) {
			logger.info("Interrupted downloading {}", this, ie);
			retStatus = Status.PAUSED;
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}

		for (ObjectInfo object : childrenObjects) {
			// Example: localPath /home/u/Docs and child name a.txt give /home/u/Docs/a.txt where
			// the separator is '/'.
			String newLocalPath = this.localPath + File.separator + object.getName();
			logger.debug("newTask LocalPath: {} ", newLocalPath);
			TransferTask task = null;

			// Objects that are not AVAILABLE, or are hidden, are skipped without a log entry.
			if (object.getObjectStatus() != ObjectStatus.AVAILABLE
					|| object.isHidden()) {
				continue;
			}

			if (!isSingleName(object.getName())) {
				logger.warn("Skipping object {} with invalid name: {}",
						object.getObjectId(), object.getName());
				continue;
			}

			if (object.getType().isFolder()) {
				// Child tasks take the object ID as their task ID, and a nested folder task lists
				// its children by that ID.
				task = FolderDownloadTask
						.builder(newLocalPath, object.getPath(), this.client)
						.taskId(object.getObjectId()).build();
			} else {
				task = FileDownloadTask
						.builder(newLocalPath, object.getPath(), this.client,
								object.getSize())
						.taskId(object.getObjectId()).build();
			}
			// Checked after the child task is built but before it is queued. On an interrupt that
			// child is dropped and no later children are queued.
			if (Thread.currentThread().isInterrupted()) {
				logger.debug(
						"Folder download thread has been interrupted. ThreadID: {}, taskID: {}",
						Thread.currentThread().getId(), this.getTaskId());
				retStatus = Status.PAUSED;
				break;
			}
			this.fileTransferManager.executeTask(task, FileTransferManager.ExeType.SubTask);
		}
		setCompletionStatus(retStatus);
	}

	/**
	 * Accepts a name only if it is a single path segment, so the joined child path sits directly
	 * under localPath. '.', '..' and any name containing '/' or the platform separator are
	 * refused, and a null name is accepted.
	 */
	private static boolean isSingleName(String name) {
		if (name == null) {
			return true;
		}
		return !(name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
				|| name.indexOf(File.separatorChar) >= 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj) && obj instanceof FolderDownloadTask) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("FolderDownloadTask:");
		out.append(super.toString());
		return out.toString();
	}
}
