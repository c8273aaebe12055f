/*
 * Checks Message's JSON rendering and its priority ordering against a NORM, UPLOAD, SCHEDULED
 * message that JUnit rebuilds before each test.
 */
package com.amazon.adrive.client.message;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Junit test case for class Message.
 *
 */
public class MessageTest {

    Message msg = null;
    @Before
    public void setUp() throws Exception {
        msg = new Message(Message.Priority.NORM, Message.Type.UPLOAD, Message.State.SCHEDULED);
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testToJsonString() {
        // "Upload" comes from the capitalized type text and the sentence comes from the override
        // table, not the default "Upload Scheduled".
        String msgString = "{ \"type\" : \"Upload\", \"state\" : \"Scheduled\", \"message\" : \"Cloud Drive started uploading your files\" }";
        Assert.assertEquals("Should be equal", msg.toJsonString(), msgString);
    }

    @Test
    public void testCompareTo() {
        Assert.assertEquals("0 should be returned if a message compare to itself", msg.compareTo(msg), 0);
        // A separate instance with the same priority also compares as 0, because compareTo looks
        // only at priority.
        Message equalPriorityMsg = new Message(Message.Priority.NORM, Message.Type.UPLOAD, Message.State.SCHEDULED);
        Assert.assertEquals("0 should be returned if a message compare to itself", msg.compareTo(equalPriorityMsg), 0);

        // MIN comes before NORM in enum order, so NORM compared with MIN is positive and the
        // reverse is negative.
        Message lowPiorityMsg = new Message(Message.Priority.MIN, Message.Type.UPLOAD, Message.State.SCHEDULED);
        Assert.assertTrue("Positive should be returned", msg.compareTo(lowPiorityMsg) > 0);
        Assert.assertTrue("Negative should be returned", lowPiorityMsg.compareTo(msg) < 0);

        // MAX comes after NORM, so the signs flip relative to the MIN case.
        Message highPiorityMsg = new Message(Message.Priority.MAX, Message.Type.UPLOAD, Message.State.SCHEDULED);
        Assert.assertTrue("Negative should be returned", msg.compareTo(highPiorityMsg) < 0);
        Assert.assertTrue("Negitive should be returned", highPiorityMsg.compareTo(msg) > 0);
    }
}
