/*
 * Holds outgoing client messages in one shared priority queue and hands them out one at a time to
 * long-poll requests. Producers call sendMessage, and each poll request calls process, which waits
 * up to five seconds for the top-ranked message and returns it as JSON, or returns a TIME_OUT
 * message if none arrives.
 */
package com.amazon.adrive.client.worker;

import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.message.Postman;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostmanWorker implements Postman, ServletWorker {
    
    static final Logger logger = LoggerFactory.getLogger(PostmanWorker.class);
    // Highest priority messages are delivered first
    final BlockingQueue<Message> msgQueue = new PriorityBlockingQueue<Message>(5, Collections.reverseOrder());
    
    static PostmanWorker instance = null;
    
    private PostmanWorker() {
    }
    
    /**
     * The class lock makes concurrent first calls share a single instance, and with it a single
     * queue.
     */
    public static synchronized PostmanWorker getInstance() {
        if (null == instance) {
            instance = new PostmanWorker();
        }
        return instance;
    }
    
    @Override
    public String process(Map<String, String> paras) {
        
        logger.debug("Long poll request.");
        
        Message msg = null;
        try {
            msg = msgQueue.poll(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // After an interrupt msg stays null, so the client gets the time-out reply.
            logger.error("Message sending has been interrupted", e);
        }
        
        if (null == msg) {// If time out, we sent back the msg as timeout
            msg = new Message(Message.Type.TIME_OUT, Message.State.NORMAL);
        }
        logger.debug("Message send to client {}", msg.toJsonString());
        return msg.toJsonString();
    }
    
    @Override
    public void sendMessage(Message msg) {
        try {
            logger.debug("Message {} has been added", msg);
            // The queue is unbounded, so put returns at once.
            msgQueue.put(msg);
        } catch (InterruptedException e) {
            logger.error("Adding message is interrupted", e);
        }
    }
    
    @Override
    public void clearMessages() {
        msgQueue.clear();
    }
}
