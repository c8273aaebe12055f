package com.amazon.adrive.client.persistence;

import com.amazon.adrive.client.task.Task;

/**
 * Keeps the task tree so that unfinished transfers survive a restart.
 */
public interface TransactionRecorder {

    /**
     * @return the root of the recorded tree, or null if nothing was recorded
     */
    Task rebuildTaskTree();

    /**
     * Records a new task or the changed state of a known one.
     */
    void recordUpdate(Task task);

    /**
     * Writes out every pending record.
     */
    void flush();
}
