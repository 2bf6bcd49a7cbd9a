/*
 * Abstract base that holds what every transport shares: its connection type, the Android context,
 * the listeners for connection changes, errors, BLE or Wi-Fi data and scan results, the current
 * ConnectionState and the chosen BluetoothDevice. Subclasses implement connecting, discovery and
 * sending, and report through the protected listener fields, each of which may be null until its
 * setter is called. Optional operations such as reading characteristics, pausing Bluetooth or the
 * live channel have empty bodies here, so a transport overrides only those it supports.
 */
package ch.leica.sdk.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.Listeners.ErrorListener;
import ch.leica.sdk.Logging.Logs;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.Command;
import ch.leica.sdk.commands.ReceivedData;

/**
 * The transport to a device (BLE or Wi-Fi): finds devices, holds the link and its state, sends
 * commands and hands what arrives to its listeners.
 */
public abstract class BaseConnectionManager {
    /**
     * Prefix for the method tag of this class's log lines.
     */
    private static final String CLASSTAG = "BaseConnectionManager";

    /**
     * Lifecycle of the link; a new manager starts in disconnected.
     */
    public enum ConnectionState {
        disconnected,
        connecting,
        connected
    }

    public interface ConnectionListener {
        void onConnected(BaseConnectionManager connectionManager);

        void onDisconnected(BaseConnectionManager connectionManager);
    }

    public interface BleReceivedDataListener {
        void onBleDataReceived(ReceivedData receivedData, ErrorObject errorObject);
    }

    public interface WifiReceivedDataListener {
        void onEventDataReceived(ReceivedData receivedData);

        void onLiveImageDataReceived(ReceivedData receivedData);

        void onResponseReceived(ReceivedData receivedData, ErrorObject errorObject);
    }

    public interface ScanDevicesListener {
        void onApDeviceFound(String deviceId, String deviceName);

        /**
         * foundAvailableBluetoothDevice fills deviceId with the device name it was given.
         */
        void onBluetoothDeviceFound(String deviceId, BluetoothDevice device, boolean hasDistoService);

        void onHotspotDeviceFound(String deviceId);
    }

    /**
     * Fixed at construction; setState writes it into every state log line.
     */
    protected final Types.ConnectionType connectionType;
    /**
     * Replaced by setContext; subclasses use it, for example to register broadcast receivers.
     */
    protected Context mContext;
    protected BluetoothGatt currentBluetoothGatt;
    protected ConnectionListener connectionListener;
    protected ErrorListener errorListener;
    protected BleReceivedDataListener bleReceivedDataListener;
    protected WifiReceivedDataListener wifiReceivedDataListener;
    protected ScanDevicesListener scanDevicesListener;
    /**
     * Volatile because connect and reader threads write it while other threads read it through
     * getState, and no lock is held.
     */
    private volatile ConnectionState state = ConnectionState.disconnected;
    private BluetoothDevice bluetoothDevice;

    protected BaseConnectionManager(Types.ConnectionType connectionType, Context context) {
        this.connectionType = connectionType;
        this.mContext = context;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /** Registers the transport's broadcast receivers; the base has none. */
    public void registerReceivers(Context context) {
    }

    public void unregisterReceivers() {
    }

    /**
     * @param log whether the change is logged
     */
    public void setState(ConnectionState state, boolean log) {
        // Any state is accepted after any other; subclasses decide which transitions they allow.
        this.state = state;
        if (log) {
            Logs.log(Types.LogTypes.debug, CLASSTAG + ".setState", connectionType + ": " + state);
        }
    }

    public ConnectionState getState() {
        return state;
    }

    public Types.ConnectionType getConnectionType() {
        return connectionType;
    }

    /** The BLE device to connect to. */
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * A found device is dropped without notice when no ScanDevicesListener is set.
     */
    protected void foundAvailableBluetoothDevice(String deviceName, BluetoothDevice device, boolean hasDistoService) {
        if (scanDevicesListener != null) {
            scanDevicesListener.onBluetoothDeviceFound(deviceName, device, hasDistoService);
        }
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setBleReceivedDataListener(BleReceivedDataListener bleReceivedDataListener) {
        this.bleReceivedDataListener = bleReceivedDataListener;
    }

    public void setWifiReceivedDataListener(WifiReceivedDataListener wifiReceivedDataListener) {
        this.wifiReceivedDataListener = wifiReceivedDataListener;
    }

    public void setScanDevicesListener(ScanDevicesListener scanDevicesListener) {
        this.scanDevicesListener = scanDevicesListener;
    }

    /**
     * Does the actual connecting; connect decides when and on which thread it runs.
     */
    protected abstract void connectToDevice();

    public abstract void connect();

    public abstract void killConnection();

    public abstract void findAvailableDevices();

    public abstract void stopDiscovery();

    public abstract void stopScan();

    /** Whether the transport (adapter, network) can be used. */
    public abstract boolean checkConnectionMethodsAvailable();

    /**
     * Each transport reads the parameter string its own way; the Wi-Fi hotspot manager ignores it.
     */
    public abstract boolean verifyConnection(String connectionCheckParameters);

    public abstract void enableFunctionality();

    /** Sends the command's text. */
    public abstract void sendCommand(Command command);

    /** Sends the command's bytes (DistoCom). */
    public abstract void sendCommand(Command command, boolean useBytes);

    /**
     * No-op here; only BLE transports have characteristics to read.
     */
    public void readAllCharacteristics() {
    }

    /**
     * False tells the caller that no model characteristic was read.
     */
    public boolean readModelCharacteristic() {
        return false;
    }

    /**
     * No-op here, like startBluetoothConnection below, for transports without Bluetooth.
     */
    public void pauseBluetoothConnection() {
    }

    public void startBluetoothConnection() {
    }

    /**
     * No-op here; only transports with a live image channel override it.
     */
    public void connectLiveChannel(Device.LiveImageSpeed liveImageSpeed) {
    }

    public void disconnectLiveChannel() {
    }
}
