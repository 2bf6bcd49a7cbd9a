/*
 * Declares what a reader connection offers callers: its state and last operation time, opening
 * with credentials (optionally with a timeout) and closing, reads into a slice of a buffer
 * (optionally with a timeout), queued writes, a swappable logger, and event messages passed to the
 * handler given to setConnectionHandler.
 */
package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.exceptions.MXConnectException;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.util.Date;

/** A connection to a reader: opens with a login, reads and writes bytes, reports to a ConnectionHandler. */
public interface SystemConnector {
    SystemConnectorState getState();

    Date getLastOperationTime();

    /**
     * The checked exceptions name how opening can fail: no camera permission, a refused login,
     * MXConnect unusable, or an I/O error.
     */
    void open(String username, String password) throws CameraPermissionException, LoginFailedException,
            MXConnectException, IOException;

    void open(String username, String password, int timeout) throws CameraPermissionException,
            LoginFailedException, MXConnectException, IOException;

    void close();

    Logger getLogger();

    void setLogger(Logger logger);

    int read(byte[] bytes, int offset, int len);

    int read(byte[] bytes, int offset, int len, int timeout);

    void writeBytesOnExecutor(byte[] bytes);

    void sendMessageToHandler(SystemConnectorMessageType message, Object information);

    /**
     * Form for events that carry no information.
     */
    void sendMessageToHandler(SystemConnectorMessageType message);

    void setConnectionHandler(ConnectionHandler<?> connectionHandler);
}
