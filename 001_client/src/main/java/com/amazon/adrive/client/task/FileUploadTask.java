/*
 * Uploads one local file under its local file name, reporting progress through the shared monitor
 * and using the inherited status bookkeeping. run() skips tasks in a non-retry status and
 * throttles. It then rejects files at or above MAX_FILE_SIZE before marking the task RUNNING, and
 * uploads with the task's conflict resolution. A cloud failure is first checked against a list of
 * characters treated as unsupported in names, and only otherwise goes to the generic exception
 * handler.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task to upload files
 */
public class FileUploadTask extends FileTask {
    public static abstract class Builder<T extends Builder<T>> extends FileTask.Builder<T> {

        public Builder(String localPath, String cloudPath, CloudDriveClient client, long fileSize) {
            super(localPath, cloudPath, client, fileSize);
        }

        public FileUploadTask build() {
            if (taskId == null) {
                // Without an explicit id, the local path becomes the task id.
                taskId(localPath);
            }
            return new FileUploadTask(this);
        }
    }

    private static class DefaultBuilder extends Builder<DefaultBuilder> {
        public DefaultBuilder(String localPath, String cloudPath, CloudDriveClient client, long fileSize) {
            super(localPath, cloudPath, client, fileSize);
        }

        @Override
        protected DefaultBuilder self() {
            return this;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(FileUploadTask.class);
    /**
     * Any one of these in the file name turns a cloud failure into FILE_IS_NOT_SUPPORTED.
     */
    private static final String[] unSupportedFileNameChars = { "$", "/", "\\", "\"", "?", ":", "*", "<", ">" };

    public FileUploadTask(Builder<?> builder) {
        super(builder, Direction.UP);
    }

    @Override
    public void run() {
        if (NonRetryStatus.contains(status)) {
            return;
        }

        throttle();

        File file = new File(localPath);
        // The size comes from the builder's fileSize, not from the file on disk; the check runs
        // before RUNNING, so an oversized file is errored without ever being RUNNING.
        if (taskInfo.getTotalByteCount() >= MAX_FILE_SIZE) {
            markErrored(ErrorType.FILE_TOO_BIG);
            return;
        }
        setCompletionStatus(Status.RUNNING);
        try {
            // Sends the cloud path and the local file name, with cRes as the conflict resolution.
            client.uploadFileByPath("", cloudPath, file.getName(), file, cRes, monitor);
            setCompletionStatus(Status.FINISHED);
        } catch (InterruptedException e) {
            logger.info("Interrupted", e);
            // An interrupt pauses the task and restores the thread's interrupt flag for the
            // caller.
            setCompletionStatus(Status.PAUSED);
            Thread.currentThread().interrupt();
        } catch (CloudDriveException e) {
            logger.error("CloudDriveException uploading {}", this, e);

            // Check if file name is supported
            for (int i = 0; i < unSupportedFileNameChars.length; i++) {
                if (file.getName().contains(unSupportedFileNameChars[i])) {
                    markErrored(ErrorType.FILE_IS_NOT_SUPPORTED);
                    return;
                }
            }

            exceptionHandler(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the other object to be a FileUploadTask, so an upload task never equals a
        // download task.
        if (super.equals(obj) && obj instanceof FileUploadTask)
            return true;
        return false;

    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("FileUploadTask:");
        out.append(super.toString());
        return out.toString();
    }

    public static FileUploadTask.Builder<?> builder(String localPath, String cloudPath, CloudDriveClient client,
            long fileSize) {
        return new DefaultBuilder(localPath, cloudPath, client, fileSize);
    }
}
