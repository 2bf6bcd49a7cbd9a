package com.solvilio.cmbsdk.enums;

/** Events a connector hands to its ConnectionHandler: bytes read, a failed write, the end of the connection. */
public enum SystemConnectorMessageType {
    /**
     * READ reports bytes that came from the reader.
     */
    READ,
    WRITE_ERROR,
    DISCONNECTED
}
