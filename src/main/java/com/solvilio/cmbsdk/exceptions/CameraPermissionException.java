package com.solvilio.cmbsdk.exceptions;

/** The app may not use the camera. */
public class CameraPermissionException extends Exception {
    /**
     * Thrown by SystemConnector.open. The message carries the detail.
     */
    public CameraPermissionException(String message) {
        super(message);
    }
}
