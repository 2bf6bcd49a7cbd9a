package ch.leica.sdk.Reconnection;

import ch.leica.sdk.Defines;
import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Utilities.WaitAmoment;

/**
 * Connects a device again after its link dropped (see Device.setReconnectionHelper), and tells
 * the {@link ReconnectListener} when it is connected again.
 */
public class ReconnectionHelper {

    public interface ReconnectListener {
        void onReconnect(Device device);
    }

    private final ReconnectListener reconnectListener;

    public ReconnectionHelper(ReconnectListener reconnectListener) {
        this.reconnectListener = reconnectListener;
    }

    /**
     * Connects the device on a thread of its own and waits up to
     * {@link Defines#REACHABLE_TIMEOUT} for the connection.
     */
    public void reconnect(final Device device) {
        // The connect and the wait run on a thread of their own, so reconnect returns at once and
        // the caller is never blocked for the timeout.
        new Thread(new Runnable() {
            @Override
            public void run() {
                device.connect();
                long end = System.currentTimeMillis() + Defines.REACHABLE_TIMEOUT;
                // Checks every 100 ms until the device is connected or REACHABLE_TIMEOUT has
                // passed since connect was called.
                while (device.getConnectionState() != Device.ConnectionState.connected && System.currentTimeMillis() < end) {
                    new WaitAmoment().waitAmoment(100);
                }
                // The listener is told only when the device is connected after the loop; a timeout
                // ends without any call.
                if (device.getConnectionState() == Device.ConnectionState.connected && reconnectListener != null) {
                    reconnectListener.onReconnect(device);
                }
            }
        }).start();
    }
}
