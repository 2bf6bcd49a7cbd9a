package ch.leica.sdk.Reconnection;

import ch.leica.sdk.Devices.Device;

/**
 * Connects a device again after its link dropped.
 */
public class ReconnectionHelper {

    public interface ReconnectListener {
        void onReconnect(Device device);
    }
}
