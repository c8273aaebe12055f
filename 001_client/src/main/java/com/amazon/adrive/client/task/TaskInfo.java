/*
 * Holds per-status file and byte counters for one task id and converts them to and from JSON with
 * Jackson. Counters live in maps from Status to atomic values, so each add or set on one counter
 * is atomic, while the Builder collects plain arrays indexed by ordinal and copies them into fresh
 * atomics. Equality and hashing compare the serialised JSON text, and the static helpers parse or
 * write single infos and lists, logging failures instead of throwing. Task builds these with the
 * Builder when it sums its children's counts.
 */
package com.amazon.adrive.client.task;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * This class contains tracking information for a task. The status will be calculated by the parent
 * task via {@link Task#getTaskInfo()} .
 *
 */
public class TaskInfo {
    /**
     * The completion states of a task.
     */
    public static enum Status {
        PENDING, PAUSED, RUNNING, FINISHED, ERRORED, CANCELLED;
    }

    /**
     * Logger for the class
     */
    public static Logger logger = Logger.getLogger(TaskInfo.class);

    private String taskId;

    /**
     * Serialised under its field name; the Builder and copy constructors put an entry for every
     * status, which the count getters and the totals look up.
     */
    @JsonProperty
    protected Map<Status, AtomicInteger> fileCounts;

    @JsonProperty
    protected Map<Status, AtomicLong> byteCounts;

    /**
     * Starts empty and is only changed through setTimeRemaining.
     */
    String timeRemaining = "";

    /**
     * A Builder class for taskInfo API
     *
     */
    public static class Builder {
        protected String taskId;
        protected int[] fileCounts;
        protected long[] byteCounts;

        public Builder(final String taskId) {
            // The arrays hold one slot per status, each starting at zero, so a status that is
            // never set reads as 0.
            this.fileCounts = new int[Status.values().length];
            this.byteCounts = new long[Status.values().length];

            this.taskId = taskId;
        }

        /**
         * Set the file count for given status
         *
         * @param status
         *            completed status
         * @param fileCount
         *            number of files in that status
         * @return {@link Builder}
         */
        public Builder setFileCount(final Status status, final int fileCount) {
            // Calling it twice for one status keeps the last value.
            fileCounts[status.ordinal()] = fileCount;
            return this;
        }

        /**
         * Set the bytes count for given status
         *
         * @param status
         *            completed status
         * @param byteCount
         *            number of bytes in that status
         * @return {@link Builder}
         */
        public Builder setByteCount(final Status status, final long byteCount) {
            byteCounts[status.ordinal()] = byteCount;
            return this;
        }

        /**
         * Build the taskInfo from the builder
         *
         * @return {@link TaskInfo}
         */
        public TaskInfo build() {
            return new TaskInfo(this);
        }
    }

    @SuppressWarnings("unused")
    private TaskInfo() { // just for serialize
        // Used when Jackson creates an instance; the maps start empty and get their entries from
        // the JSON.
        fileCounts = new HashMap<>();
        byteCounts = new HashMap<>();

        this.setTaskId(null);
    }

    public TaskInfo(String taskId) {
        // Both maps start empty here; the count methods look up the status entry, so an entry must
        // exist before they are called.
        fileCounts = new HashMap<>();
        byteCounts = new HashMap<>();

        this.setTaskId(taskId);
    }

    public TaskInfo(TaskInfo original) {
        // Copies the values into new atomics, so later changes to either info do not affect the
        // other.
        fileCounts = new HashMap<>();
        byteCounts = new HashMap<>();
        this.taskId = original.getTaskId();

        for (final Status s : Status.values()) {
            this.fileCounts.put(s, new AtomicInteger(original.getFileCount(s)));
            this.byteCounts.put(s, new AtomicLong(original.getByteCount(s)));
        }
    }

    protected TaskInfo(final Builder builder) {
        fileCounts = new HashMap<>();
        byteCounts = new HashMap<>();

        this.taskId = builder.taskId;
        for (final Status s : Status.values()) {
            this.fileCounts.put(s, new AtomicInteger(builder.fileCounts[s.ordinal()]));
            this.byteCounts.put(s, new AtomicLong(builder.byteCounts[s.ordinal()]));
        }
    }

    public String getTaskId() {
        return taskId;
    }

    private void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Returns the counter's value after the change; a negative delta lowers it.
     */
    public int addFiles(final Status status, final int delta) {
        return fileCounts.get(status).addAndGet(delta);
    }

    public int removeFiles(final Status status, final int delta) {
        // Negates the delta, e.g. removing 2 from PENDING at 97 returns 95.
        return addFiles(status, -1 * delta);
    }

    public int getFileCount(final Status status) {
        return fileCounts.get(status).get();
    }

    public void setFileCount(final Status status, final int count) {
        fileCounts.get(status).set(count);
    }

    public void setTimeRemaining(String remaining) {
        this.timeRemaining = remaining;
    }

    public String getTimeRemaining() {
        return this.timeRemaining;
    }

    @JsonIgnore
    public int getTotalFileCount() {
        int total = 0;

        for (final Status s : Status.values()) {
            total += fileCounts.get(s).get();
        }
        return total;
    }

    public long addBytes(final Status status, final long delta) {
        return byteCounts.get(status).addAndGet(delta);
    }

    public long getByteCount(final Status status) {
        return byteCounts.get(status).get();
    }

    @JsonIgnore
    public long getTotalByteCount() {
        long total = 0;

        for (final Status s : Status.values()) {
            total += byteCounts.get(s).get();
        }
        return total;
    }

    public long removeBytes(final Status status, final long delta) {
        return this.addBytes(status, -1 * delta);
    }

    protected String getByteCounts() {
        return byteCounts.toString();
    }

    public void setByteCount(final Status status, final long count) {
        byteCounts.get(status).set(count);
    }

    @Override
    public String toString() {
        return toJsonString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same JSON text that equals compares.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Exact class match, so a subclass instance is never equal to a plain TaskInfo.
        if (obj.getClass() != getClass()) {
            return false;
        }
        final TaskInfo rhs = (TaskInfo) obj;
        // Equal only when the JSON texts match, so the id and every per-status count take part.
        return this.toString().equals(rhs.toString());
    }

    public static TaskInfo jsonString2Object(String jsonString) {
        // Blank or null input gives null without parsing.
        if (StringUtils.isBlank(jsonString)) {
            return null;
        }
        final ObjectMapper mapper = new ObjectMapper();

        // Stays null when parsing fails; the error is only logged.
        TaskInfo taskStatus = null;
        try {
            taskStatus = mapper.readValue(jsonString, TaskInfo.class);
        } catch (JsonParseException e) {
            logger.error("JsonParseException", e);
        } catch (JsonMappingException e) {
            logger.error("JsonMappingException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        }
        return taskStatus;
    }

    public static List<TaskInfo> jsonString2List(final String jsonString) {
        // Blank input gives null, while a parse failure gives an empty list.
        if (StringUtils.isBlank(jsonString)) {
            return null;
        }
        final ObjectMapper mapper = new ObjectMapper();
        final List<TaskInfo> retListTaskStatusData = new LinkedList<>();
        try {
            // The anonymous TypeReference keeps the element type so each entry is read as a
            // TaskInfo.
            final List<TaskInfo> taskStatusList = mapper.readValue(jsonString, new TypeReference<List<TaskInfo>>() {
            });
            retListTaskStatusData.addAll(taskStatusList);
        } catch (JsonParseException e) {
            logger.error("JsonParseException", e);
        } catch (JsonMappingException e) {
            logger.error("JsonMappingException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        }
        return retListTaskStatusData;
    }

    public static String toJsonString(Collection<TaskInfo> taskStatusDataList) {
        final ObjectMapper mapper = new ObjectMapper();
        // Stays null if writing fails; the error is only logged.
        String jsonString = null;
        try {
            jsonString = mapper.writeValueAsString(taskStatusDataList);
        } catch (JsonParseException e) {
            logger.error("JsonParseException", e);
        } catch (JsonMappingException e) {
            logger.error("JsonMappingException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        }
        return jsonString;
    }

    /**
     * Used by toString, and therefore by equals and hashCode.
     */
    public static String toJsonString(TaskInfo taskStatus) {
        final ObjectMapper mapper = new ObjectMapper();

        // Stays null if writing fails; the error is only logged.
        String jsonString = null;
        try {
            jsonString = mapper.writeValueAsString(taskStatus);
        } catch (JsonParseException e) {
            logger.error("JsonParseException", e);
        } catch (JsonMappingException e) {
            logger.error("JsonMappingException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        }
        return jsonString;

    }
}
