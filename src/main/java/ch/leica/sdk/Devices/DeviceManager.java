/*
 * Both connection managers report scan hits back to this object, which wraps each hit in a
 * BleDevice or a Disto3DDevice and announces it once per key. The constructor calls LeicaSdk.init
 * before building the BLE manager, and findAvailableDevices starts both scans until
 * stopFindingDevices ends them. Access point hits are only logged.
 */
package ch.leica.sdk.Devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.WifiManager;

import ch.leica.sdk.LeicaSdk;
import ch.leica.sdk.Logging.Logs;
import ch.leica.sdk.Types;
import ch.leica.sdk.connection.BaseConnectionManager;
import ch.leica.sdk.connection.BleConnectionManager;
import ch.leica.sdk.connection.HSConnectionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds meters over BLE and 3D units by their Wi-Fi hotspots, and makes a {@link Device} for each
 * one found, which the {@link FoundAvailableDeviceListener} hears of once.
 */
public class DeviceManager implements BaseConnectionManager.ScanDevicesListener {
    private static final String CLASSTAG = "DeviceManager";

    public interface FoundAvailableDeviceListener {
        void onAvailableDeviceFound(Device device);
    }

    private final Context context;
    private final BleConnectionManager bleConnectionManager;
    private final HSConnectionManager hsConnectionManager;
    /**
     * Keys are the Bluetooth address or the hotspot id. Entries are never removed, so a device
     * seen in an earlier scan is not announced again.
     */
    private final Map<String, Device> foundDevices = new HashMap<>();
    private FoundAvailableDeviceListener foundAvailableDeviceListener;

    public DeviceManager(Context context) {
        this.context = context;
        // Fills the BLE UUID table before the BLE manager is built; repeated calls return at once.
        LeicaSdk.init();
        bleConnectionManager = new BleConnectionManager((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE), context);
        bleConnectionManager.setScanDevicesListener(this);
        hsConnectionManager = new HSConnectionManager((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE), context);
        hsConnectionManager.setScanDevicesListener(this);
    }

    public void setFoundAvailableDeviceListener(FoundAvailableDeviceListener foundAvailableDeviceListener) {
        this.foundAvailableDeviceListener = foundAvailableDeviceListener;
    }

    public void findAvailableDevices() {
        // Context and receivers are set on every call, before the BLE scan starts.
        bleConnectionManager.setContext(context);
        bleConnectionManager.registerReceivers(context);
        bleConnectionManager.findAvailableDevices();
        hsConnectionManager.findAvailableDevices();
    }

    public void stopFindingDevices() {
        bleConnectionManager.stopDiscovery();
        hsConnectionManager.stopDiscovery();
    }

    @Override
    public void onBluetoothDeviceFound(String deviceId, BluetoothDevice device, boolean hasDistoService) {
        // Keyed by the Bluetooth address, not the name, so two meters with the same name both
        // appear. A new BleDevice is built on every hit, but only the first one for an address is
        // kept.
        deviceFound(device.getAddress(), new BleDevice(context, deviceId, device, bleConnectionManager));
    }

    @Override
    public void onApDeviceFound(String deviceId, String deviceName) {
        Logs.log(Types.LogTypes.debug, CLASSTAG, "access point device not handled: " + deviceId);
    }

    @Override
    public void onHotspotDeviceFound(String deviceId) {
        deviceFound(deviceId, new Disto3DDevice(context, deviceId));
    }

    /** The listener hears of the device the first time its key is found. */
    private void deviceFound(String key, Device found) {
        // The check and the put form one step under the map's lock; the listener is called after
        // the lock is released.
        synchronized (foundDevices) {
            if (foundDevices.containsKey(key)) {
                return;
            }
            foundDevices.put(key, found);
        }
        if (foundAvailableDeviceListener != null) {
            foundAvailableDeviceListener.onAvailableDeviceFound(found);
        }
    }
}
