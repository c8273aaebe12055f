package com.amazon.adrive.client.message;

/**
 * Delivers messages to the user interface.
 */
public interface Postman {

    void sendMessage(Message msg);

    void clearMessages();
}
