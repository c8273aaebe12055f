package com.amazon.adrive.client.auth;

import com.amazon.clouddrive.device.account.auth.AuthClient;

/**
 * This class provides the interface to the platform specific code to manage the
 * login form.
 */
public interface LoginForm {

    /**
     * This method returns ADP object after logining. No ADP token will be returned
     * if user cancels login.
     *
     * @return ADP object
     * @throws LoginForm.LoginCancelledException Login has been cancelled
     */
    AuthClient.AuthTokenObject getAuthToken() throws LoginCancelledException;

    /**
     * This method passes the "Remember Me" checkbox selection back to the
     * AuthorizationManager.
     *
     * @return the value of "Remember Me" checkbox
     */
    boolean rememberCredentials();

    /**
     * This exception is thrown to indicate that the login dialog has been
     * cancelled by a user.
     *
     */
    class LoginCancelledException extends Exception {
        /**
         * Fixed so serialized instances stay readable. Change it only on an incompatible change to
         * the class.
         */
        private static final long serialVersionUID = 8391708155727966289L;

        /**
         * Constructs an {@code LoginCancelledException} with the specified detail message.
         *
         * @param message the detail message (which is saved for later retrieval
         *     by the {@link #getMessage()} method)
         */
        public LoginCancelledException(String message) {
            // AuthorizationManager passes a cause's getMessage here, which may be null.
            super(message);
        }

        /**
         * Constructs an {@code LoginCancelledException} with no detail message.
         */
        public LoginCancelledException() {
        }
    }
}
