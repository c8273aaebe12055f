package com.amazon.adrive.client.testutils;

import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.message.Postman;

import org.junit.Ignore;

/**
 * A Mock Postman class for tests; it ignores all messages.
 */
@Ignore
public class MockPostman implements Postman {

	@Override
	public void clearMessages() {
	}

	/**
	 * Drops every message; nothing is kept for a test to check.
	 */
	@Override
	public void sendMessage(Message msg) {
	}

}
