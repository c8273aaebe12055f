/*
 * Checks that the shared PostmanWorker singleton hands out messages by priority, not in arrival
 * order. Because the instance and its queue persist across tests, tearDown clears leftovers so one
 * test's messages cannot answer another test's poll.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.message.Message;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class PostmanWorkerTest {
    
    private PostmanWorker postman = null;
    
    @Before
    public void setUp() throws Exception {
        postman = PostmanWorker.getInstance();
    }
    
    @After
    public void tearDown() throws Exception {
        postman.clearMessages();
    }
    
    @Test
    public void testGetInstance() {
        postman = PostmanWorker.getInstance();
        Assert.assertNotNull("Should not be null", postman);
    }
    
    @Test
    public void testProcess() {
        Message normPriorityMsg = new Message(Message.Priority.NORM, Message.Type.UPLOAD, Message.State.SCHEDULED);
        Message maxPriorityMsg = new Message(Message.Priority.MAX, Message.Type.UPLOAD, Message.State.SCHEDULED);
        Message minPriorityMsg = new Message(Message.Priority.MIN, Message.Type.UPLOAD, Message.State.SCHEDULED);
        
        // They are sent in an order different from their priority, so FIFO delivery would fail the
        // assertions below.
        postman.sendMessage(normPriorityMsg);
        postman.sendMessage(maxPriorityMsg);
        postman.sendMessage(minPriorityMsg);
        
        // Null parameters are fine because process ignores them. A message is already queued, so
        // the call does not wait.
        String ret = postman.process(null);
        Assert.assertEquals("Should return the max priority msg:", ret, maxPriorityMsg.toJsonString()); // first
        ret = postman.process(null);
        Assert.assertEquals("Should return the normal priority msg:", ret, normPriorityMsg.toJsonString()); 
        
        // add again, all three priorities
        postman.sendMessage(maxPriorityMsg);
        postman.sendMessage(minPriorityMsg);
        postman.sendMessage(normPriorityMsg);
        
        ret = postman.process(null);
        Assert.assertEquals("Should return the max priority msg:", ret, maxPriorityMsg.toJsonString()); // first
        ret = postman.process(null);
        Assert.assertEquals("Should return the normal priority msg:", ret, normPriorityMsg.toJsonString()); 
        
        // both min priority messages are left
        ret = postman.process(null);
        Assert.assertEquals("Should return the min priority msg:", ret, minPriorityMsg.toJsonString()); 
        // Both MIN copies are the same object, so either one dequeued gives the same JSON.
        ret = postman.process(null);
        Assert.assertEquals("Should return the min priority msg:", ret, minPriorityMsg.toJsonString()); 
    }

    @Ignore
    @Test
    public void testSendMessage() {
        
    }
    
    @Ignore
    @Test
    public void testClearMessages() {
        
    }

}
