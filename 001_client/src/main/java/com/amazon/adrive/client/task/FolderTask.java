/*
 * Base for folder-level transfer tasks: it fixes the transfer direction at construction and
 * notifies observers whenever the status actually changes.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;

public abstract class FolderTask extends TransferTask {

	protected FolderTask(Builder<?> builder, Direction direction) {
		super(builder, direction);

	}

	public static abstract class Builder<T extends Builder<T>> extends TransferTask.Builder<T> {
		public Builder(String localPath, String cloudPath, CloudDriveClient client) {
			super(localPath, cloudPath, client);
		}
	}

	@Override
	protected void updateInfo(Status oldStatus, Status newStatus, long size, int count) {
		if (oldStatus == newStatus) {
			return;
		}
	}

	@Override
	public void setCompletionStatus(Status newStatus) {
		// Setting the same status again is ignored, so observers get one notification per real
		// change. setChanged must come before notifyObservers, or Observable delivers nothing.
		if (this.status != newStatus) {
			super.setCompletionStatus(newStatus);
			setChanged();
			notifyObservers(newStatus);
		}
	}
}
