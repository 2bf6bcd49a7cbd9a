package ch.leica.sdk.Devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import ch.leica.sdk.Types;
import ch.leica.sdk.connection.BleConnectionManager;

/**
 * A meter found over BLE. It connects over the connection manager that found it.
 */
public class BleDevice extends Device {
    private final BluetoothDevice bluetoothDevice;

    public BleDevice(Context context, String deviceName, BluetoothDevice bluetoothDevice, BleConnectionManager connectionManager) {
        super(context);
        this.connectionType = Types.ConnectionType.ble;
        // Two meters that advertise the same name get the same device id.
        this.deviceID = deviceName + "+++" + connectionType.toString();
        this.deviceName = deviceName;
        this.deviceType = Types.DeviceType.Disto;
        this.bluetoothDevice = bluetoothDevice;
        this.connectionManager = connectionManager;
    }

    @Override
    protected void assignConnectionManager() {
        // the manager that found the meter is given in the constructor
    }

    @Override
    public void connect() {
        // DeviceManager hands one manager to every meter it finds, so it is pointed at this meter
        // before each connect.
        connectionManager.setBluetoothDevice(bluetoothDevice);
        super.connect();
    }

    @Override
    public String[] getAvailableCommands() {
        // Only Distance is offered for a BLE meter.
        return new String[]{Types.Commands.Distance.name()};
    }
}
