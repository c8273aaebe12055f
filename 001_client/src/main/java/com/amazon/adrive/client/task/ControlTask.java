package com.amazon.adrive.client.task;

import com.amazon.adrive.client.task.TaskInfo.Status;

/**
 * Task that does not affect user files directly
 */
public abstract class ControlTask extends Task {
    protected ControlTask(Builder<?> builder) {
        super(builder);
    }

    public static abstract class Builder<T extends Builder<T>> extends Task.Builder<T> {

        /**
         * The id is taken here, at construction.
         */
        public Builder(String taskId) {
            this.taskId(taskId);
        }
    }

    /**
     * ControlTask does not need to do anything for updating status
     */
    @Override
    protected void updateInfo(Status oldStatus, Status newStatus, long bytes, int files) {
        // Only a status change could need work, and ControlTask keeps no byte or file counts to
        // move between statuses.
        if (oldStatus == newStatus) {
            // state not changed
            return;
        }

        // ControlTask does not need to do anything.
    }
}
