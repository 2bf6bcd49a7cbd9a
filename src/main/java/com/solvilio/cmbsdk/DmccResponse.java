package com.solvilio.cmbsdk;

/**
 * The reader's reply to a DMCC command: its status and payload, any binary data, or the error that
 * kept the reply from coming (a failed write, a timeout).
 */
public class DmccResponse {
    private final int commandId;
    private final String commandText;
    private final DmccResponseStatus status;
    private final String payLoad;
    private final byte[] data;
    private final Exception error;

    /**
     * Keeps only the command's id and text, so command must not be null; the other values are
     * stored as given.
     */
    DmccResponse(Command2 command, DmccResponseStatus status, String payLoad, byte[] data, Exception error) {
        this.commandId = command.getCommandId();
        this.commandText = command.getCommandText();
        this.status = status;
        this.payLoad = payLoad;
        this.data = data;
        this.error = error;
    }

    public int getCommandId() {
        return commandId;
    }

    public String getCommandText() {
        return commandText;
    }

    public DmccResponseStatus getStatus() {
        return status;
    }

    public String getPayLoad() {
        return payLoad;
    }

    /**
     * Returns the stored array itself, so a caller's changes show in this response.
     */
    public byte[] getData() {
        return data;
    }

    public Exception getError() {
        return error;
    }
}
