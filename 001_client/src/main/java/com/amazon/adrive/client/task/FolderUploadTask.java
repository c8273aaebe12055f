/*
 * Uploads one local directory level to cloud storage. run lists the directory's entries and
 * creates the matching cloud folder itself only when the directory is empty. Otherwise it queues
 * one sub-task per entry with the shared transfer manager: a nested FolderUploadTask for a
 * subdirectory or a FileUploadTask for a file. Every sub-task targets the cloud path extended by
 * this directory's name and inherits this task's conflict resolution. The status ends as FINISHED,
 * as PAUSED on interruption, or errored with FILE_NOT_FOUND when the directory cannot be listed.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.localsvc.FileTransferManager;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.exception.CloudDriveException;
import com.amazon.clouddrive.device.exception.ObjectAlreadyExistsException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderUploadTask extends FolderTask {

	public static FolderUploadTask.Builder<?> builder(String localPath, String cloudPath,
			CloudDriveClient client) {
		return new DefaultBuilder(localPath, cloudPath, client);
	}

	private static class DefaultBuilder extends Builder<DefaultBuilder> {
		@Override
		protected DefaultBuilder self() {
			return this;
		}

		public DefaultBuilder(String localPath, String parentId, CloudDriveClient client) {
			super(localPath, parentId, client);
		}
	}

	public static abstract class Builder<T extends Builder<T>> extends FolderTask.Builder<T> {
		public Builder(String localPath, String parentId, CloudDriveClient client) {
			super(localPath, parentId, client);
		}

		@Override
		public FolderUploadTask build() {
			// Without an explicit ID, the local path becomes the task ID.
			if (this.taskId == null) {
				taskId(this.localPath);
			}
			return new FolderUploadTask(this);
		}
	}

	private static Logger logger = LoggerFactory.getLogger(FolderUploadTask.class);

	private FolderUploadTask(FolderUploadTask.Builder<?> builder) {
		super(builder, Direction.UP);
	}

	@Override
	public void run() {

		// A task whose status is in NonRetryStatus returns at once without touching the local or
		// cloud side.
		if (NonRetryStatus.contains(status)) {
			return;
		}
		throttle();
		setCompletionStatus(Status.RUNNING);
		File file = new File(this.getLocalPath());
		File[] children = file.listFiles();
		// listFiles returns null when the path is missing, is not a directory or cannot be read,
		// and each of these cases is reported as FILE_NOT_FOUND.
		if (children == null) {
			markErrored(ErrorType.FILE_NOT_FOUND);
			logger.info("Folder not found: {}", this.getLocalPath());
			return;
		}
		// Only an empty directory is created here explicitly. For a non-empty directory the loop
		// below just queues sub-tasks.
		if (children.length == 0) {
			try {
				this.client.createFolderByPath("", this.cloudPath, file.getName(),
						this.monitor);
			} catch (CloudDriveException e) {
				// An existing folder counts as success, and run goes on to finish. Any other error
				// goes to exceptionHandler, and run returns without setting a final status here.
				if (!(e instanceof ObjectAlreadyExistsException)) {
					logger.debug("CloudDriveException creating empty folder {}", this, e);
					exceptionHandler(e);
					return;
				}
				logger.debug("Empty folder {} exists", file.getName());
			} catch (InterruptedException e) {
				logger.info("Interrupted creating empty folder {}", this, e);
				setCompletionStatus(Status.PAUSED);
				Thread.currentThread().interrupt(); // restore the interrupt flag
				return;
			}
		}
		// create new cloud path
		String newCloudPath = this.cloudPath + "/" + file.getName();
		// Children target newCloudPath. For example, cloudPath /Backup and directory photos give
		// /Backup/photos.
		for (File child : children) {
			TransferTask task = null;
			if (child.isDirectory()) {
				task = FolderUploadTask.builder(child.getAbsolutePath(), newCloudPath, this.client)
						.conflictResolution(this.getConflictResolution()).build();
			} else {
				task = FileUploadTask
						.builder(child.getAbsolutePath(), newCloudPath, this.client,
								child.length())
						.conflictResolution(this.getConflictResolution()).build();
			}
			// If current upload thread has been interrupted. Stop to create
			// submittedTask to transferManager
			if (Thread.currentThread().isInterrupted()) {
				logger.debug(
						"Folder upload thread has been interrupted. ThreadID: {}, localPath: {}",
						Thread.currentThread().getId(), this.getLocalPath());
				// Set current upload task to PAUSED
				setCompletionStatus(Status.PAUSED);
				return;
			}
			// Reached only when no interrupt was seen after this child was built. An interrupt
			// drops the built child, leaves later entries unqueued and ends as PAUSED.
			this.fileTransferManager.executeTask(task, FileTransferManager.ExeType.SubTask);
		}
		// Set once every entry was queued or, for an empty directory, once the cloud folder was
		// created or found to exist.
		setCompletionStatus(Status.FINISHED);
	}
	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj) && obj instanceof FolderUploadTask) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public String toString(){
		StringBuilder out = new StringBuilder();
		out.append("FolderUploadTask:");
		out.append(super.toString());
		return out.toString();
	}
}
