/*
 * Downloads one cloud file into a temporary file beside the target path, then renames that file
 * into place, setting the task's status along the way. run() first skips tasks whose status is in
 * NonRetryStatus and throttles. It then marks the task RUNNING and streams the content through the
 * client, with the shared progress monitor. The stream is closed before the rename, and each
 * failure path ends in a paused or errored status. When the target already exists and the conflict
 * resolution is RENAME, generateNewName picks a free "name (n).ext" variant by scanning the
 * target's folder.
 */
package com.amazon.adrive.client.task;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.error.ErrorType;
import com.amazon.adrive.client.task.TaskInfo.Status;
import com.amazon.clouddrive.device.client.CloudDriveClient;
import com.amazon.clouddrive.device.client.ConflictResolution;
import com.amazon.clouddrive.device.exception.CloudDriveException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that downloads file to local system from Cloud drive
 */
public class FileDownloadTask extends FileTask {
    private static Logger logger = LoggerFactory.getLogger(FileDownloadTask.class);

    /**
     * Self-typed builder, so subclass builders can chain setters; the local path, object id,
     * client and expected size are fixed when it is constructed.
     */
    public static abstract class Builder<T extends Builder<T>> extends FileTask.Builder<T> {

        public Builder(String localPath, String objectId, CloudDriveClient client, long fileSize) {
            super(localPath, objectId, client, fileSize);
        }

        /**
         * Without an explicit task id, the cloud path given to the builder becomes the id, and
         * run() later sends that id to the client as the object to download.
         */
        public FileDownloadTask build() {
            if (taskId == null) {
                taskId(cloudPath);
            }

            return new FileDownloadTask(this);
        }
    }

    /**
     * Closes the self-type loop, so builder() can hand out a concrete builder.
     */
    private static class DefaultBuilder extends Builder<DefaultBuilder> {
        public DefaultBuilder(String localPath, String cloudPath, CloudDriveClient client, long fileSize) {
            super(localPath, cloudPath, client, fileSize);
        }

        @Override
        protected DefaultBuilder self() {
            return this;
        }
    }

    public static FileDownloadTask.Builder<?> builder(String localPath, String cloudPath, CloudDriveClient client,
            long fileSize) {
        return new DefaultBuilder(localPath, cloudPath, client, fileSize);
    }

    private FileDownloadTask(Builder<?> builder) {
        super(builder, TransferTask.Direction.DOWN);
    }

    @Override
    public void run() {
        // A task already in a status listed by NonRetryStatus is left untouched when it is run
        // again.
        if (NonRetryStatus.contains(status)) {
            return;
        }

        throttle();

        setCompletionStatus(Status.RUNNING);

        OutputStream data;
        try {
            logger.debug("Downloading : Cloud: {} --> Local: {} ", cloudPath, localPath);

            File file = new File(localPath);
            // Creates missing parent folders so the temp file can be opened; mkdirs returns false
            // for a folder that already exists, and that result is ignored.
            file.getParentFile().mkdirs();

            data = getOutputStream();
            // Closed before any handler below runs, so a failed download leaves no open handle
            // and its temp file can be deleted.
            try {
                // The first argument is an empty string; progress goes into the monitor that
                // getTaskInfo() reads while the task is RUNNING.
                client.downloadFileById("", getTaskId(), data, monitor);
            } finally {
                data.close();
            }
            // The rename happens only after a complete download and close, so the target path
            // never holds a partial file.
            renameDownloadedFile();

            setCompletionStatus(Status.FINISHED);
        } catch (FileNotFoundException e) {
            logger.error("File not found", e);
            markErrored(ErrorType.FILE_NOT_FOUND);
        } catch (InterruptedException e) {
            // An interrupt pauses the task and drops the partial temp file, then restores the
            // thread's interrupt flag for the caller.
            setCompletionStatus(Status.PAUSED);
            File tmpFile = new File(localPath + AmznCDConstants.STR_CD_LS_TMP_DOWNLOAD_NAME);
            if (!tmpFile.delete()) {
                logger.error("Deleting temp file failed.");
            }
            logger.info("Interrupted downloading {}", this, e);
            Thread.currentThread().interrupt();
        } catch (CloudDriveException e) {
            logger.error("CloudDriveException downloading {}", this, e);
            // Cloud failures are mapped by the inherited handler; the test class expects a missing
            // object to end as FILE_NOT_FOUND.
            exceptionHandler(e);
        } catch (IOException e) {
            logger.error("IOException", e);
            // Covers a failed close or a failed rename of the temp file.
            markErrored(ErrorType.FILE_CANNOT_BE_WRITTEN);
        }
    }

    /**
     * Opened without append, so a temp file left by an earlier attempt is truncated.
     */
    private OutputStream getOutputStream() throws FileNotFoundException {
        return new FileOutputStream(new File(localPath + AmznCDConstants.STR_CD_LS_TMP_DOWNLOAD_NAME));
    }

    /**
     * @throws IOException if the temp file can't be renamed, e.g. onto an existing folder; the data
     *     then stays in the temp file.
     */
    private void renameDownloadedFile() throws IOException {
        File file = new File(localPath);
        File tmpFile = new File(localPath + AmznCDConstants.STR_CD_LS_TMP_DOWNLOAD_NAME);

        String newFileName = localPath;
        // With any other conflict resolution, or when the target is absent, the temp file is
        // renamed onto the original path.
        if (file.exists() && cRes == ConflictResolution.RENAME) {
            newFileName = generateNewName(localPath);
        }
        File newFile = new File(newFileName);
        if (!tmpFile.renameTo(newFile)) {
            throw new IOException("Renaming temp file failed: " + newFileName);
        }
    }

    /**
     * Builds the next numbered variant of a path. Example: "conflict.txt" gives the prefix
     * "conflict (" and the suffix ").txt". The sibling "conflict (4).txt" matches both, and its
     * middle "4" parses to 4, so the result is "conflict (5).txt". With no numbered siblings the
     * count stays at 2, giving "test (2).txt".
     */
    public String generateNewName(String localPath) {
        File file = new File(localPath);

        final String fileName = file.getName();
        String rawExtension = getExtension(fileName);
        // A trailing dot yields an empty raw extension and so a "." extension: "dotExtension."
        // becomes "dotExtension (2).".
        String extension = (rawExtension == null) ? "" : "." + rawExtension;
        String base = fileName.substring(0, fileName.length() - extension.length());
        // Example: ".hidden" yields the extension ".hidden" and an empty base, so the whole name
        // becomes the base and the result is ".hidden (2)".
        if (base.isEmpty()) {
            // ".foo" case
            base = fileName;
            extension = "";
        }

        File parent = file.getParentFile();
        final String fileExt = ")" + extension;
        final String fileBaseName = fileName.substring(0, fileName.length() - extension.length()) + " (";

        // find max "filename (x).extension" in the current directory
        File[] matchedChildren = parent.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(fileExt) && name.startsWith(fileBaseName)) {
                    return true;
                }
                return false;
            }
        });
        long nextValue = 2;
        for (File f : matchedChildren) {
            int len = f.getName().length();
            // Takes the text between the prefix and the suffix; a non-numeric middle, such as "a"
            // in "test (a).txt", is logged and skipped.
            String variation = f.getName().substring(fileBaseName.length(), (len) - fileExt.length());
            try {
                Long varValue = Long.valueOf(variation);
                // Keeps the count one above the largest number seen, and never below 2.
                if (varValue >= nextValue) {
                    nextValue = varValue + 1;
                }
            } catch (NumberFormatException e) {
                logger.error("Error parsing filename", e);
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(file.getParent());
        sb.append(File.separator);
        sb.append(base);
        sb.append(" (");
        sb.append(nextValue);
        sb.append(")");
        sb.append(extension);

        return sb.toString();
    }

    /**
     * Returns the text after the last dot, an empty string for a trailing dot, or null when there
     * is no dot; a leading dot counts as a separator here.
     */
    private String getExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot == fileName.length() - 1) {
            // "test." case
            return "";
        } else if (lastDot == -1 || lastDot == fileName.length() - 1) {
            // "test" case
            return null;
        } else {
            return fileName.substring(lastDot + 1);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the other object to be a FileDownloadTask, so an upload task never equals a
        // download task.
        if (super.equals(obj) && obj instanceof FileDownloadTask)
            return true;
        return false;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("FileDownloadTask");
        out.append(super.toString());
        return out.toString();
    }
}
