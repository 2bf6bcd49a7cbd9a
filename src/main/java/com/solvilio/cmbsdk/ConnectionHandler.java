package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;

/**
 * Hands a connector's events (READ with the bytes, WRITE_ERROR with the exception, DISCONNECTED) to
 * its owner, on the connector's reader or writer thread.
 */
class ConnectionHandler<T extends ConnectionHandler.Owner> {
    interface Owner {
        void handleConnectorMessage(SystemConnectorMessageType message, Object information);
    }

    private final T owner;

    ConnectionHandler(T owner) {
        this.owner = owner;
    }

    void sendMessageToHandler(SystemConnectorMessageType message, Object information) {
        owner.handleConnectorMessage(message, information);
    }

    void sendMessageToHandler(SystemConnectorMessageType message) {
        owner.handleConnectorMessage(message, null);
    }
}
