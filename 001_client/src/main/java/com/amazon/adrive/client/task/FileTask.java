/*
 * Base class for single-file transfers; it keeps the file's byte and file counts in a TaskInfo,
 * filed under the task's current status. The constructor books the expected size and one file
 * under the starting status. Each later status change through setCompletionStatus moves both
 * counts from the old status bucket to the new one, then notifies observers. getTaskInfo hands out
 * a copy that splits a running task's bytes into finished and pending by the monitor's progress.
 * File tasks accept no children.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that transfers file contents (up/down)
 */
public abstract class FileTask extends TransferTask {
    private static Logger logger = LoggerFactory.getLogger(FileTask.class);

    public static abstract class Builder<T extends Builder<T>> extends TransferTask.Builder<T> {
        protected final long fileSize;

        public Builder(String localPath, String cloudPath, CloudDriveClient client, long fileSize) {
            super(localPath, cloudPath, client);
            this.fileSize = fileSize;
        }
    }

    protected FileTask(Builder<?> builder, Direction direction) {
        super(builder, direction);
        taskInfo.addBytes(super.status, builder.fileSize);
        taskInfo.addFiles(super.status, 1);
        
        // Calls the inherited addToParent directly, bypassing this class's empty override, so it
        // runs here after the counts above are booked.
        super.addToParent();
    }

    public long getFileSize() {
        return taskInfo.getTotalByteCount();
    }

    @Override
    public void setCompletionStatus(Status newStatus) {
        // A repeated status changes nothing, so the counts are never moved twice.
        if(newStatus == status){
            return;
        }
        
        Status oldStatus = status;
        super.setCompletionStatus(newStatus);

        // No counts are moved when there was no previous status.
        if(oldStatus!=null){
            updateInfo(oldStatus, newStatus, taskInfo.getByteCount(oldStatus), taskInfo.getFileCount(oldStatus));
        }
        
    }

    @Override
    public TaskInfo getTaskInfo() {
        TaskInfo retTaskInfo = null;
        // Locked like updateInfo, so the copy never sees a half-moved count.
        synchronized (this) {
            retTaskInfo = new TaskInfo(taskInfo);
            if (status.equals(Status.RUNNING)) {
                // Example: with 125 total bytes and 40 transferred, the copy reports 85 pending,
                // 40 finished and 0 running; if more is transferred than the total, pending clamps
                // to 0.
                long remaining = retTaskInfo.getTotalByteCount() - monitor.getBytesTransferred();
                remaining = remaining>=0? remaining : 0;
                retTaskInfo.setByteCount(Status.RUNNING, 0);
                retTaskInfo.setByteCount(Status.PENDING, remaining);
                retTaskInfo.setByteCount(Status.FINISHED, monitor.getBytesTransferred());                
            }
        }

        return retTaskInfo;
    }

    @Override
    protected void updateInfo(Status oldStatus, Status newStatus, long bytes, int files) {
        if(oldStatus == newStatus){
            return;
        }
        
        synchronized (this) {
            // The same byte and file amounts are added to the new bucket and removed from the old
            // one, so a move leaves the totals unchanged.
            if (newStatus != null) {
                this.taskInfo.addFiles(newStatus, files);
                this.taskInfo.addBytes(newStatus, bytes);
            }
            if (oldStatus != null) {
                this.taskInfo.removeFiles(oldStatus, files);
                this.taskInfo.removeBytes(oldStatus, bytes);
            }
        }

        // set modified flag and notify observers
        setChanged();
        notifyObservers(newStatus);
    }

    @Override
    protected void addToParent() {
    }

    @Override
    public void addChild(Task task) {
        // File tasks are leaves; adding a child is always rejected.
        logger.error("Tried to add child {} to file {}", task, this);
        throw new IllegalArgumentException();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append(super.toString());
        out.append(",filesize=");
        out.append(getFileSize());
        return out.toString();
    }
}
