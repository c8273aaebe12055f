/*
 * Checks TaskInfo's totals, JSON round-tripping and JSON-based equality. JUnit runs setUp before
 * each test, so every test starts from the same fixture: 97 pending, 1 errored and 3 finished
 * files, with 781, 4 and 5 bytes, plus a JSON array holding two infos.
 */
package com.amazon.adrive.client.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.amazon.adrive.client.task.TaskInfo.Status;

public class TaskStatusTest {

    private final String taskId = "upload";

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        // Joins the two JSON texts, which differ only in taskId; those fields are set when the
        // test object is constructed, before setUp runs.
        jArrStr = "[" + jStrUpload + ", " + jStrDownload + "]";
        tsConst = new TaskInfo.Builder(taskId)
        .setFileCount(Status.PENDING, 97)
        .setFileCount(Status.ERRORED, 1)
        .setFileCount(Status.FINISHED, 3)

        .setByteCount(Status.PENDING, 781)
        .setByteCount(Status.FINISHED, 5)
        .setByteCount(Status.ERRORED, 4)
        .build();
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testToString() {
        final String statusString = tsConst.toString();
        final TaskInfo status = TaskInfo.jsonString2Object(statusString);
        // Round trip: writing, parsing and writing again must give the same text.
        assertEquals(statusString, status.toString());
    }


    @Test
    public void testGetTaskID() {
        assertEquals(tsConst.getTaskId(), taskId);
    }

    @Test
    public void testGetTotalFileCount() {
        // 97 + 1 + 3 = 101, since the other statuses stay 0.
        assertEquals(tsConst.getTotalFileCount(), 101);
    }

    @Test
    public void testJsonString2Iterator() {
        final List<TaskInfo> taskStatusList = TaskInfo.jsonString2List(jArrStr);
        for (final TaskInfo ts : taskStatusList) {
            // Each parsed element is matched by its id to the single-object JSON it came from.
            assertEquals("The object equals the object from the json string directly", ts, TaskInfo.jsonString2Object(ts.getTaskId().equals(taskId) ? jStrUpload : jStrDownload));
        }
    }

    @Test
    public void testGetTotalBytes() {
        // 781 + 5 + 4 = 790.
        assertEquals(tsConst.getTotalByteCount(), 790);
    }

    @Test
    public void testEqualsObject() {
        assertEquals(tsConst, tsConst);
        taskStatus = new TaskInfo.Builder(taskId)
        .setFileCount(Status.PENDING, 97)
        .setFileCount(Status.ERRORED, 1)
        .setFileCount(Status.FINISHED, 3)

        .setByteCount(Status.PENDING, 781)
        .setByteCount(Status.FINISHED, 5)
        .setByteCount(Status.ERRORED, 4)
        .build();
        // A separately built info with the same counts is equal because both serialise to the same
        // JSON.
        assertEquals(tsConst, taskStatus);
        // A String fails the class check in equals.
        assertFalse(tsConst.equals(taskId));
        assertFalse(tsConst.equals(null));
    }


    private TaskInfo taskStatus;
    private TaskInfo tsConst;

    private final String jStrUpload = "{\"fileCounts\":{\"RUNNING\":0,\"PAUSED\":0,\"FINISHED\":3,\"PENDING\":97,\"ERRORED\":1,\"CANCELLED\":0},"
            + "\"byteCounts\":{\"RUNNING\":0,\"PAUSED\":0,\"FINISHED\":5,\"PENDING\":781,\"ERRORED\":4,\"CANCELLED\":0},"
            + "\"taskId\":\"upload\"}";
    private final String jStrDownload = "{\"fileCounts\":{\"RUNNING\":0,\"PAUSED\":0,\"FINISHED\":3,\"PENDING\":97,\"ERRORED\":1,\"CANCELLED\":0},"
            + "\"byteCounts\":{\"RUNNING\":0,\"PAUSED\":0,\"FINISHED\":5,\"PENDING\":781,\"ERRORED\":4,\"CANCELLED\":0},"
            + "\"taskId\":\"download\"}";
    private String jArrStr = null;
}
