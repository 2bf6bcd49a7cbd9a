package ch.leica.sdk.Devices;

/**
 * Finds devices and makes a {@link Device} for each one found.
 */
public class DeviceManager {

    public interface FoundAvailableDeviceListener {
        void onAvailableDeviceFound(Device device);
    }
}
