/*
 * Models a tree of tasks whose status can be watched through Observable. Each task holds a
 * TaskInfo carrying only its id, a volatile completion status and a synchronized list of children,
 * and the abstract Builder lets subclasses chain setters before build. The constructor registers
 * the new task with the parent given to the builder, so building a child is enough to link it into
 * the tree. getTaskInfo walks the children recursively and sums their per-status file and byte
 * counts into a fresh TaskInfo, and getErrors uses those sums to descend only into branches that
 * report errored files. Equality and hashing rest on the task id alone.
 */
package com.amazon.adrive.client.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import com.amazon.adrive.client.task.TaskInfo.Status;

/**
 * An abstract task in providing the basic info like taskId, parent and children, status, etc. 
 *
 */
public abstract class Task extends Observable {
    public static final EnumSet<Status> NonRetryStatus = EnumSet.of(Status.ERRORED, Status.FINISHED);
    protected final TaskInfo taskInfo;

    protected Task parent = null;
    /**
     * Changes go through methods that also lock this task, so the list entry and the child's
     * parent field change together; readers get copies from getChildren.
     */
    protected final List<Task> children = Collections.synchronizedList(new LinkedList<Task>());
    /**
     * Volatile so a status written by one thread is visible to others without locking.
     */
    protected volatile Status status;

    /**
     * A Builder to create a Task.
     *
     */
    public abstract static class Builder<T extends Builder<T>> {
        protected String taskId;
        protected Task parent = null;
        /**
         * New tasks start PENDING unless status(...) is called on the builder.
         */
        protected Status status = Status.PENDING;

        /**
         * Returns the concrete builder so chained setters keep the subclass type, and a subclass
         * builder's own setters stay reachable after taskId(...).
         */
        protected abstract T self();

        public T taskId(final String taskId) {
            this.taskId = taskId;
            return self();
        }

        public T parent(final Task parent) {
            this.parent = parent;
            return self();
        }

        public T status(final Status status) {
            this.status = status;
            return self();
        }

        public abstract Task build();
    }

    protected Task(final Builder<?> builder) {
        // The stored TaskInfo carries only the id, and every count in it is zero.
        final TaskInfo.Builder infoBuilder = new TaskInfo.Builder(builder.taskId);
        taskInfo = infoBuilder.build();
        parent = builder.parent;
        setCompletionStatus(builder.status);
        // Runs last so the parent links a fully set-up child; with no parent the task stays a
        // root.
        addToParent();
    }

    /**
     * @param oldStatus the previous completion status
     * @param newStatus the new completion status
     * @param byteDelta the delta by which the byte count must be changed
     * @param fileDelta the delta by which the file count must be changed
     */
    protected abstract void updateInfo(final Status oldStatus, final Status newStatus, final long byteDelta, final int fileDelta);

    /**
     * re-set the task status.
     * @param newStatus task status
     */
    public void setCompletionStatus(final Status newStatus) {
        status = newStatus;
    }

    /**
     * @return the task info, summed up over the info of all children.
     */
    public TaskInfo getTaskInfo() {
        // Seeding every status with zero means a task with no children yields an all-zero info
        // rather than missing entries.
        final Map<Status, Integer> fileCounts = new HashMap<>();
        final Map<Status, Long> byteCounts = new HashMap<>();

        for (final Status s : Status.values()) {
            fileCounts.put(s, 0);
            byteCounts.put(s, 0L);
        }
        // Works on a copy, so children added or removed meanwhile do not disturb the loop; the
        // child call recurses, so grandchildren's counts reach the root, e.g. two children with 3
        // and 4 FINISHED files give 7.
        final List<Task> children = this.getChildren();
        for (final Task child : children) {
            final TaskInfo childInfo = child.getTaskInfo();
            for (final Status s : Status.values()) {
                fileCounts.put(s, fileCounts.get(s) + childInfo.getFileCount(s));
                byteCounts.put(s, byteCounts.get(s) + childInfo.getByteCount(s));
            }
        }

        final TaskInfo.Builder builder = new TaskInfo.Builder(this.getTaskId());
        for (final Status s : Status.values()) {
            builder.setByteCount(s, byteCounts.get(s));
            builder.setFileCount(s, fileCounts.get(s));
        }
        return builder.build();
    }

    public Status getCompletionStatus() {
        return status;
    }

    public String getTaskId() {
        return taskInfo.getTaskId();
    }

    public Task getParent() {
        return parent;
    }

    /**
     * @return a new list of children.
     */
    public List<Task> getChildren() {
        synchronized (this) {
            return new ArrayList<Task>(children);
        }
    }

    /**
     * @return a list of errored {@link TransferTask}
     */
    public List<TransferTask> getErrors() {
        final List<TransferTask> errors = new ArrayList<>();

        synchronized (this) {
            // A task adds itself only when it is both ERRORED and a TransferTask.
            if (status.equals(TaskInfo.Status.ERRORED)) {
                if (this instanceof TransferTask) {

                    errors.add((TransferTask) this);
                }
            }

            for (final Task t : children) {
                // Subtrees whose summed info shows no errored file are not walked at all.
                if (t.getTaskInfo().getFileCount(Status.ERRORED) > 0) {

                    errors.addAll(t.getErrors());
                }
            }
            return errors;
        }
    }

    protected void addToParent() {
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public void addChild(final Task newChild) {
        synchronized (this) {
            // Sets the back link and the list entry under the same lock.
            newChild.parent = this;
            children.add(newChild);
        }
    }

    public void removeChild(final Task child) {
        if (child == null) {
            return;
        }
        synchronized (this) {
            // The parent link is cleared only if the child was actually in this list.
            if (children.remove(child)) {
                child.parent = null;
            }
        }
    }

    public synchronized void removeAllChild(final Collection<Task> cTasks) {
        children.removeAll(cTasks);
        // Clears the parent of every given task, whether or not it was in this list.
        for (final Task task : cTasks) {
            task.parent = null;
        }
    }

    public void removeAllChild() {
        synchronized (this) {
            children.clear();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Tasks compare by id alone, so two distinct objects with the same id are equal and share
        // a hash code.
        if (!(obj instanceof Task)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        return this.getTaskId().equals(((Task) obj).getTaskId());
    }

    @Override
    public int hashCode() {
        return getTaskId().hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder();
        out.append("taskId=");
        out.append(getTaskId());
        out.append(",parentTaskId=");
        // Prints null when there is no parent.
        out.append(getParent() != null ? getParent().getTaskId() : getParent());
        out.append(",status=");
        out.append(getCompletionStatus());
        out.append(",taskInfo=");
        // Includes the summed info, so printing a task walks its whole subtree.
        out.append(getTaskInfo());
        out.append(",children=[");
        for (final Task child : getChildren()) {
            out.append(child.getTaskId());
            out.append(",");
        }
        out.append("]");
        return out.toString();
    }
}
