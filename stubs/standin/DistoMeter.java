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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a BLE laser distance meter (a device), on a GATT link that the host simulates
 * (Robolectric's Bluetooth shadows in tests). It offers the DISTO service with the SDK's UUIDs and
 * byte layouts, and sits between the link and the SDK's GATT callback: it takes what the SDK
 * writes, 20 bytes per write as a BLE link carries it, and answers with notifications.
 * Commands on the command characteristic: "Distance" measures. On the DistoCom characteristics it
 * answers "id:value" texts to the battery and software name queries and runs a firmware update:
 * flag, restart into update mode, start (block size), for each block write (offset, CRC, length)
 * and its data, checked against the CRC, then the whole file's checksum and activate.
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
    private boolean updateFlag;
    private boolean updateMode;
    private boolean refuseBlocks;
    private int restarts;
    private byte[] image;
    private int blockOffset;
    private int blockCrc;
    private int blockLength;
    private byte[] firmware = new byte[0];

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
        notifyValue(Types.BLEUUID.DS_INCLINATION, bytes(4).putFloat(inclination).array());
        notifyValue(Types.BLEUUID.DS_INCLINATION_UNIT, bytes(2).putShort(inclinationUnit).array());
        notifyValue(Types.BLEUUID.DS_DIRECTION, bytes(4).putFloat(direction).array());
        notifyValue(Types.BLEUUID.DS_DIRECTION_UNIT, bytes(2).putShort(directionUnit).array());
        notifyValue(Types.BLEUUID.DS_DISTANCE, bytes(4).putFloat(distance).array());
        notifyValue(Types.BLEUUID.DS_DISTANCE_UNIT, bytes(2).putShort(distanceUnit).array());
    }

    private static ByteBuffer bytes(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    void notifyValue(Types.BLEUUID key, byte[] value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(key));
        characteristic.setValue(value);
        // This stub calls the client's callback at once, on the calling thread, and whether or not
        // the client enabled notifications through the 0x2902 descriptor. On a real GATT link, a
        // device sends notifications only after the client writes that descriptor, and Android
        // delivers them to the callback later, on a thread of its own.
        client.onCharacteristicChanged(gatt, characteristic);
    }

    /** Makes the meter refuse each data block, as when it arrives damaged. */
    public void setRefuseBlocks(boolean refuseBlocks) {
        this.refuseBlocks = refuseBlocks;
    }

    public boolean isInUpdateMode() {
        return updateMode;
    }

    public int getRestarts() {
        return restarts;
    }

    /** The firmware last activated. */
    public byte[] getFirmware() {
        return firmware;
    }

    /** Handles one complete command text, without its terminator. */
    void onCommand(UUID characteristic, String command) {
        if (characteristic.equals(uuid(Types.BLEUUID.DS_COMMAND)) && command.equals(Types.Commands.Distance.name())) {
            measure();
        } else if (characteristic.equals(uuid(Types.BLEUUID.IMU_DISTOCOM_RECEIVE))) {
            String[] parts = command.split(Command.FIELD_SEPARATOR);
            try {
                answer(onDistocom(Types.Commands.valueOf(parts[0]), parts));
            } catch (RuntimeException e) {
                answer("1:?");
            }
        }
    }

    private String onDistocom(Types.Commands command, String[] parts) {
        switch (command) {
            case InUpdateMode:
                return "3006:" + (updateMode ? 1 : 0);
            case GetBatteryVoltageDC:
                return "55:3.9";
            case GetSoftwareNameDC:
                return "16:DistoMeter";
            case UpdateSetFlag:
                updateFlag = true;
                return "3000:!";
            case Restart:
                restarts++;
                updateMode = updateFlag;
                updateFlag = false;
                return "3005:!";
            case UpdateAPP:
            case UpdateExtFlash:
            case UpdateEDM:
                if (!updateMode) {
                    return "3001:?";
                }
                image = new byte[Integer.parseInt(parts[1], 16)];
                return "3001:40";
            case UpdateWrite:
                blockOffset = Integer.parseInt(parts[1], 16);
                blockCrc = Integer.parseUnsignedInt(parts[2], 16);
                blockLength = Integer.parseInt(parts[3], 16);
                boolean fits = image != null && blockLength > 0 && blockOffset + blockLength <= image.length;
                if (!fits) {
                    blockLength = 0;
                }
                return fits ? "3002:!" : "3002:?";
            case UpdateChecksum:
                return image != null && crc32(image, image.length) == (int) Long.parseLong(parts[1]) ? "3003:!" : "3003:?";
            case UpdateActivate:
                firmware = image;
                updateMode = false;
                return "3004:!";
            default:
                return "1:?";
        }
    }

    private void onBlock(byte[] block) {
        boolean good = !refuseBlocks && crc32(block, blockLength) == blockCrc;
        if (good) {
            System.arraycopy(block, 0, image, blockOffset, blockLength);
        }
        blockLength = 0;
        answer(good ? "3002:!" : "3002:?");
    }

    /** CRC-32: polynomial 0x04C11DB7, most significant bit first, starting at 0xFFFFFFFF. */
    private static int crc32(byte[] data, int length) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    /** Sends a DistoCom answer, in notifications of 20 bytes at most. */
    private void answer(String text) {
        byte[] bytes = (text + Command.TERMINATOR).getBytes(StandardCharsets.UTF_8);
        for (int start = 0; start < bytes.length; start += PACKET_SIZE) {
            notifyValue(Types.BLEUUID.IMU_DISTOCOM_TRANSMIT, Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + PACKET_SIZE)));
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
        if (blockLength > 0 && characteristic.getUuid().equals(uuid(Types.BLEUUID.IMU_DISTOCOM_RECEIVE))) {
            if (buffer.size() >= blockLength) {
                byte[] block = buffer.toByteArray();
                buffer.reset();
                onBlock(block);
            }
            return;
        }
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
