package ch.leica.sdk.commands.response;

import ch.leica.sdk.Types;

/**
 * Keeps the received text unparsed; setDataString and setReceivedDataString write the same field.
 */
public final class ResponsePlain extends Response {
    String receivedDataString;

    /**
     * Construct a response object for a plain response
     * @param command the command this response belongs to
     */
    public ResponsePlain(Types.Commands command) {
        super(command);
    }

    public String getReceivedDataString() {
        return this.receivedDataString;
    }

    public void setReceivedDataString(String receivedDataString) {
        this.receivedDataString = receivedDataString;
    }

    /**
     * Overrides the generic setter so a plain reply stores its data in receivedDataString.
     */
    @Override
    public void setDataString(String dataString) {
        this.receivedDataString = dataString;
    }
}
