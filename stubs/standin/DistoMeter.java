package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import ch.leica.sdk.LeicaSdk;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.Command;
import ch.leica.sdk.connection.BleConnectionManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a BLE laser distance meter (a device), on a GATT link that the host simulates
 * (Robolectric's Bluetooth shadows in tests). It offers the DISTO service with the SDK's UUIDs and
 * byte layouts, and sits between the link and the SDK's GATT callback: it takes what the SDK
 * writes, 20 bytes per write as a BLE link carries it, and answers with notifications.
 * Commands on the command characteristic: "Distance" measures.
 */
public class DistoMeter extends BluetoothGattCallback {
    private static final int PACKET_SIZE = 20;
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothGattService service;
    private final Map<UUID, ByteArrayOutputStream> input = new HashMap<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private float distance = 1.234f;
    private short distanceUnit;
    private float inclination = 2.5f;
    private short inclinationUnit;
    private float direction = 90f;
    private short directionUnit;

    public DistoMeter() {
        LeicaSdk.init();
        service = new BluetoothGattService(uuid(Types.BLEUUID.DISTO_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(Types.BLEUUID.DS_COMMAND, true);
        add(Types.BLEUUID.IMU_DISTOCOM_RECEIVE, true);
        for (Types.BLEUUID key : new Types.BLEUUID[]{Types.BLEUUID.DS_DISTANCE, Types.BLEUUID.DS_DISTANCE_UNIT,
                Types.BLEUUID.DS_INCLINATION, Types.BLEUUID.DS_INCLINATION_UNIT, Types.BLEUUID.DS_DIRECTION,
                Types.BLEUUID.DS_DIRECTION_UNIT, Types.BLEUUID.IMU_DISTOCOM_TRANSMIT}) {
            add(key, false);
        }
    }

    private static UUID uuid(Types.BLEUUID key) {
        return BleConnectionManager.getBLEUUID(key);
    }

    private void add(Types.BLEUUID key, boolean writable) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(key),
                writable ? BluetoothGattCharacteristic.PROPERTY_WRITE
                        : BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (!writable) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
    }

    /** The meter's DISTO service, as the link offers it for discovery. */
    public BluetoothGattService getService() {
        return service;
    }

    /**
     * Joins the meter to a GATT link: the returned callback takes the link's events, and the
     * client's callback hears them and the meter's answers through it.
     */
    public BluetoothGattCallback attach(BluetoothGatt gatt, BluetoothGattCallback client) {
        this.gatt = gatt;
        this.client = client;
        input.clear();
        return this;
    }

    public void setMeasurement(float distance, short distanceUnit, float inclination, short inclinationUnit,
                               float direction, short directionUnit) {
        this.distance = distance;
        this.distanceUnit = distanceUnit;
        this.inclination = inclination;
        this.inclinationUnit = inclinationUnit;
        this.direction = direction;
        this.directionUnit = directionUnit;
    }

    /** Measures, as the meter's button does: inclination, direction, then distance, each with its unit. */
    public void measure() {
        notify(Types.BLEUUID.DS_INCLINATION, bytes(4).putFloat(inclination).array());
        notify(Types.BLEUUID.DS_INCLINATION_UNIT, bytes(2).putShort(inclinationUnit).array());
        notify(Types.BLEUUID.DS_DIRECTION, bytes(4).putFloat(direction).array());
        notify(Types.BLEUUID.DS_DIRECTION_UNIT, bytes(2).putShort(directionUnit).array());
        notify(Types.BLEUUID.DS_DISTANCE, bytes(4).putFloat(distance).array());
        notify(Types.BLEUUID.DS_DISTANCE_UNIT, bytes(2).putShort(distanceUnit).array());
    }

    private static ByteBuffer bytes(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    void notify(Types.BLEUUID key, byte[] value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(key));
        characteristic.setValue(value);
        client.onCharacteristicChanged(gatt, characteristic);
    }

    /** Handles one complete command text, without its terminator. */
    void onCommand(UUID characteristic, String command) {
        if (characteristic.equals(uuid(Types.BLEUUID.DS_COMMAND)) && command.equals(Types.Commands.Distance.name())) {
            measure();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        ByteArrayOutputStream buffer = input.get(characteristic.getUuid());
        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
            input.put(characteristic.getUuid(), buffer);
        }
        buffer.write(value, 0, Math.min(value.length, PACKET_SIZE));
        client.onCharacteristicWrite(gatt, characteristic, status);
        String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        int end = text.indexOf(Command.TERMINATOR);
        if (end >= 0) {
            buffer.reset();
            onCommand(characteristic.getUuid(), text.substring(0, end));
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        client.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        client.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        client.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        client.onCharacteristicRead(gatt, characteristic, status);
    }
}
