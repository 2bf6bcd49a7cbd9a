package com.solvilio.cmbsdk.exceptions;

/** The reader refused the user name and password. */
public class LoginFailedException extends Exception {
    public LoginFailedException() {
        // The message is fixed; the refusal carries no further detail.
        super("Login failed");
    }
}
