/*
 * Drives discovery, connection, commands, firmware update and reconnection from the host side.
 * Each advertise call also installs a connection interceptor, so when the code under test opens
 * GATT, the meter's service, notifications and callback are put in place. findMeter scans and
 * returns the one matching device, and connect waits until it reports connected.
 */
package ch.leica.sdk.Devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import ch.leica.sdk.ErrorHandling.DeviceException;
import ch.leica.sdk.Reconnection.ReconnectionHelper;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedDataPacket;
import ch.leica.sdk.commands.response.ResponseBLEMeasurements;
import ch.leica.sdk.commands.response.ResponseUpdate;
import ch.leica.sdk.update.Update;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import standin.DistoMeter;

/** The host's part: an advertising meter and its GATT link, simulated by Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleMeterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, because listeners may add entries from threads other than the test's.
     */
    private final List<Device> found = new CopyOnWriteArrayList<>();
    private final List<Device.ConnectionState> states = new CopyOnWriteArrayList<>();
    private BluetoothAdapter adapter;
    /**
     * Assigned in findMeter before any connection; the interceptor reads this field when GATT
     * opens, not when advertise runs.
     */
    private DistoMeter meter;

    @Before
    public void setUp() {
        // Scan and connect permissions are granted before anything scans or opens a GATT link.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** An advertisement with a name and, when given, a serial number as manufacturer data. */
    private void advertise(String address, String name, String serial) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Each advertising structure starts with a length that counts its type byte plus its data:
        // an 8-character name gives 9, and 0x09 marks the complete local name.
        record.write(name.length() + 1);
        record.write(0x09);
        record.writeBytes(name.getBytes());
        if (serial != null) {
            // Manufacturer data (type 0xff) carries two identifier bytes before the serial, hence
            // the serial length plus 3.
            record.write(serial.length() + 3);
            record.write(0xff);
            record.writeBytes(new byte[]{0x2a, 0x01});
            record.writeBytes(serial.getBytes());
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, 0L));
        // Runs when the code under test connects to this device. It publishes the meter's service
        // and lets every characteristic notify. It replaces the GATT callback with the one the
        // meter's attach returns, given the original, then reports the link as connected.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = Shadow.extract(gatt);
            link.addDiscoverableService(meter.getService());
            for (BluetoothGattCharacteristic characteristic : meter.getService().getCharacteristics()) {
                link.allowCharacteristicNotification(characteristic);
            }
            link.setGattCallback(meter.attach(gatt, link.getGattCallback()));
            link.notifyConnection(address);
        });
    }

    private Device findMeter() {
        meter = new DistoMeter();
        // Two advertisements, of which only the first name is accepted as a meter; the second must
        // be filtered out.
        advertise("00:11:22:33:44:55", "DISTO X4", "1234567");
        advertise("00:11:22:33:44:66", "Fitness Band", "89");
        DeviceManager deviceManager = new DeviceManager(context);
        deviceManager.setFoundAvailableDeviceListener(found::add);
        deviceManager.findAvailableDevices();
        // found must already hold the meter here, since no looper idling happens between starting
        // and stopping the scan.
        deviceManager.stopFindingDevices();
        assertEquals(1, found.size());
        Device device = found.get(0);
        device.setConnectionListener((d, state) -> states.add(state));
        return device;
    }

    private static void await(BooleanSupplier condition) {
        // Up to 200 rounds, each advancing the main looper by 100 ms and sleeping 50 ms of real
        // time so background threads can run. That gives about 10 seconds before the final
        // assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private void connect(Device device) {
        device.connect();
        await(() -> device.getConnectionState() == Device.ConnectionState.connected);
    }

    @Test
    public void findsMetersWithValidNamesOnlyAndRefusesCommandsUnconnected() {
        Device device = findMeter();
        // The device name joins the advertised name and the serial from manufacturer data with a
        // space.
        assertEquals("DISTO X4 1234567", device.getDeviceName());
        assertEquals(Types.ConnectionType.ble, device.getConnectionType());
        try {
            device.sendCommand(Types.Commands.Distance);
            fail();
        } catch (DeviceException expected) {
        }
        // Neither an update type nor a plain command gets through without a connection.
        for (Types.Commands updateType : new Types.Commands[]{Types.Commands.UpdateAPP, Types.Commands.Distance}) {
            try {
                Update.updateDevice(new byte[64], updateType, null, device);
                fail();
            } catch (DeviceException expected) {
            }
        }
    }

    /**
     * The first update call only puts the meter into update mode: it reports no error and not
     * finished, and the later call in each test does the transfer.
     */
    private Device meterInUpdateMode() throws DeviceException {
        Device device = findMeter();
        connect(device);
        ResponseUpdate result = Update.updateDevice(new byte[64], Types.Commands.UpdateAPP, null, device);
        assertNull(result.getError());
        assertFalse(result.getIsUpdateFinished());
        assertTrue(meter.isInUpdateMode());
        return device;
    }

    @Test
    public void updateSendsEveryBlockWithItsCrcAndActivates() throws DeviceException {
        Device device = meterInUpdateMode();
        // 192 bytes make three 64-byte blocks, and the i*7+3 pattern makes each block differ. A
        // lost or reordered block would therefore change the firmware the meter assembles.
        byte[] file = new byte[3 * 0x40];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7 + 3);
        }
        List<Long> progress = new CopyOnWriteArrayList<>();
        ResponseUpdate result = Update.updateDevice(file, Types.Commands.UpdateAPP, (sent, total) -> progress.add(sent), device);
        assertNull(result.getError());
        assertTrue(result.getIsUpdateFinished());
        // Progress arrives once per block, as the running count of bytes sent.
        assertEquals(Arrays.asList(64L, 128L, 192L), progress);
        assertArrayEquals(file, meter.getFirmware());
    }

    @Test
    public void refusedBlockRestartsTheMeterWithError1200() throws DeviceException {
        Device device = meterInUpdateMode();
        meter.setRefuseBlocks(true);
        // With every block refused, the update ends unfinished with error 1200, after the meter
        // has been restarted exactly twice.
        ResponseUpdate result = Update.updateDevice(new byte[100], Types.Commands.UpdateAPP, null, device);
        assertEquals(1200, result.getError().getErrorCode());
        assertFalse(result.getIsUpdateFinished());
        assertEquals(2, meter.getRestarts());
    }

    @Test
    public void connectedMeterMeasuresAndAnswersCommands() throws DeviceException {
        Device device = findMeter();
        List<ReceivedDataPacket> async = new CopyOnWriteArrayList<>();
        device.setReceivedDataListener(data -> async.addAll(data.dataPackets));
        connect(device);
        assertEquals(Device.ConnectionState.connected, states.get(states.size() - 1));

        meter.setMeasurement(4.5f, (short) 3, 1f, (short) 0, 45f, (short) 0);
        // A measurement started on the meter reaches the ReceivedDataListener as packets: the
        // distance (1000) followed by its unit (1001) as the last two.
        meter.measure();
        ReceivedDataPacket distance = async.get(async.size() - 2);
        ReceivedDataPacket unit = async.get(async.size() - 1);
        assertEquals(1000, distance.dataId);
        assertEquals(1001, unit.dataId);

        meter.setMeasurement(7.25f, (short) 0, 3f, (short) 0, 180f, (short) 0);
        int asyncBefore = async.size();
        ResponseBLEMeasurements response = (ResponseBLEMeasurements) device.sendCommand(Types.Commands.Distance);
        response.waitForData();
        assertNull(response.getError());
        assertEquals(7.25f, response.getDistance(), 0f);
        assertEquals(180f, response.getAngleDirection(), 0f);
        // A commanded measurement is answered through its response only; the listener receives no
        // extra packets.
        assertEquals(asyncBefore, async.size());
    }

    @Test
    public void reconnectsAfterKillAndAfterDroppedLink() throws InterruptedException {
        Device device = findMeter();
        connect(device);
        device.disconnect();
        // the kill's descriptor writes must not report the meter connected again
        Thread.sleep(1500);
        assertEquals(Device.ConnectionState.disconnected, device.getConnectionState());
        connect(device);

        List<Device> reconnected = new CopyOnWriteArrayList<>();
        device.setReconnectionHelper(new ReconnectionHelper(reconnected::add));
        // The last GATT opened for this address is the live link. Dropping it there, without
        // calling disconnect, is what the reconnection helper must answer.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts();
        ((ShadowBluetoothGatt) Shadow.extract(gatts.get(gatts.size() - 1))).notifyDisconnection("00:11:22:33:44:55");
        // The helper reports the device once, and the device ends up connected again.
        await(() -> reconnected.size() == 1);
        assertEquals(Device.ConnectionState.connected, device.getConnectionState());
    }
}
