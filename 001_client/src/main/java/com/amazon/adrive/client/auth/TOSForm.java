package com.amazon.adrive.client.auth;

/**
 * The terms of use prompt.
 */
public interface TOSForm {

    /**
     * Blocks until the user has answered.
     *
     * @return true if the terms were accepted
     */
    boolean getAccepted();
}
