package ch.leica.sdk.Listeners;

import ch.leica.sdk.commands.ReceivedData;

/**
 * Receives data from a device that no pending command waits for.
 */
public interface ReceivedDataListener {
    /**
     * Device calls it only with data that holds at least one packet.
     */
    void onAsyncDataReceived(ReceivedData receivedData);
}
