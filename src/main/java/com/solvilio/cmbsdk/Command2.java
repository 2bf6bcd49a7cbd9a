package com.solvilio.cmbsdk;

/** A DMCC command on its way to the reader, waiting for the reply that carries its id. */
class Command2 {
    private final int commandId;
    private final String commandText;
    private final byte[] binaryData;
    private final boolean binaryReply;
    private final DataManSystem.OnResponseReceivedListener listener;
    private volatile Exception error;

    Command2(int commandId, String commandText, byte[] binaryData, boolean binaryReply,
             DataManSystem.OnResponseReceivedListener listener) {
        this.commandId = commandId;
        this.commandText = commandText;
        this.binaryData = binaryData;
        this.binaryReply = binaryReply;
        this.listener = listener;
    }

    int getCommandId() {
        return commandId;
    }

    String getCommandText() {
        return commandText;
    }

    /** Bytes sent right after the command text, or null. */
    byte[] getBinaryData() {
        return binaryData;
    }

    /** Whether the reply's payload is a byte count followed by that many bytes. */
    boolean hasBinaryReply() {
        return binaryReply;
    }

    DataManSystem.OnResponseReceivedListener getListener() {
        return listener;
    }

    Exception getError() {
        return error;
    }

    void setError(Exception error) {
        this.error = error;
    }
}
