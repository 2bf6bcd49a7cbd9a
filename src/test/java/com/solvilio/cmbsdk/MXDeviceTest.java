package com.solvilio.cmbsdk;

import static com.solvilio.cmbsdk.DataManSystemTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.MXConnectException;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MXConnectService;
import standin.NetworkReader;

@RunWith(RobolectricTestRunner.class)
public class MXDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The class name comes from MXHelper, so the component the tests register is the one the
     * library searches for and binds.
     */
    private final ComponentName mxConnect = new ComponentName("com.solvilio.mxconnect", MXHelper.SERVICE_CLASS_NAME);
    /**
     * Holds one entry per connect completion, in call order: null on success, otherwise the error.
     * For example, index 1 is the outcome of the second connect in the lights test.
     */
    private final List<Throwable> completions = new ArrayList<>();
    private int availabilityChanges;
    private int stateChanges;
    private ReadResults readResults;

    /**
     * Callbacks only change these fields. Each await idles the main looper between polls, so
     * callbacks posted there are counted before the condition is checked again.
     */
    private final ReaderDevice.ReaderDeviceListener listener = new ReaderDevice.ReaderDeviceListener() {
        @Override
        public void onAvailabilityChanged(ReaderDevice device) {
            availabilityChanges++;
        }

        @Override
        public void onConnectionStateChanged(ReaderDevice device) {
            stateChanges++;
        }

        @Override
        public void onReadResultReceived(ReaderDevice device, ReadResults results) {
            readResults = results;
        }
    };

    private void connect(ReaderDevice device) throws InterruptedException {
        // The size is taken before connecting so that a second connect waits for its own
        // completion. Without it, the wait would return at once because an earlier entry is
        // already in the list.
        int before = completions.size();
        device.connect((d, error) -> completions.add(error));
        await(() -> completions.size() > before);
    }

    /** An MX device, with the listener, whose MXConnect relays to the network reader on the port. */
    private ReaderDevice mxDeviceThrough(int port) {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(mxConnect);
        shadowOf(app).setComponentNameAndServiceForBindService(mxConnect,
                new MXConnectService(InetAddress.getLoopbackAddress(), port, "admin", ""));
        ReaderDevice device = ReaderDevice.getMXDevice(app);
        device.setReaderDeviceListener(listener);
        return device;
    }

    private DmccResponse send(DataManSystem system, String command) throws InterruptedException {
        // A one-element array lets the callback lambda hand the response back. The await keeps
        // idling the looper until that callback has run.
        DmccResponse[] response = new DmccResponse[1];
        system.sendCommand(command, (s, r) -> response[0] = r);
        await(() -> response[0] != null);
        return response[0];
    }

    /**
     * Checks the lookup order. With no service, the id is null and MXConnect counts as not
     * installed. With only the appconfigtest package, that package id is returned. Once both are
     * present, the plain mxconnect package wins.
     */
    @Test
    public void mxHelperPrefersMXConnectOverAppConfigTest() {
        assertNull(MXHelper.getMXConnectApplicationId(app));
        assertFalse(MXHelper.isMXConnectInstalled(app));
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(
                new ComponentName("com.solvilio.mxconnect.appconfigtest", MXHelper.SERVICE_CLASS_NAME));
        assertEquals("com.solvilio.mxconnect.appconfigtest", MXHelper.getMXConnectApplicationId(app));
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(mxConnect);
        assertEquals("com.solvilio.mxconnect", MXHelper.getMXConnectApplicationId(app));
        assertTrue(MXHelper.isMXConnectInstalled(app));
    }

    @Test
    public void availabilityFollowsAttachedReadersAndMXConnectBroadcasts() {
        ReaderDevice device = ReaderDevice.getMXDevice(app);
        device.setReaderDeviceListener(listener);
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // An accessory from another maker alone leaves the device UNAVAILABLE. Only after a USB
        // device with the MX-1502 product name is added does it turn AVAILABLE.
        shadowOf(usb).setAttachedUsbAccessory(new UsbAccessory("Other", "Keyboard", "", "1", "", "1"));
        assertEquals(ReaderDevice.Availability.UNAVAILABLE, device.getAvailability());
        UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "Solvilio", "MX-1502",
                "1", new UsbConfiguration[0], "42", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usb).addOrUpdateUsbDevice(reader, true);
        assertEquals(ReaderDevice.Availability.AVAILABLE, device.getAvailability());

        assertTrue(device.startAvailabilityListening());
        app.sendBroadcast(new Intent(MXHelper.ACTION_MX_ATTACHED));
        // The broadcast reaches receivers only when the main looper runs, hence the idle before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, availabilityChanges);
        device.stopAvailabilityListening();
        app.sendBroadcast(new Intent(MXHelper.ACTION_MX_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        // The count stays at 1 because listening was stopped before the detach broadcast was sent.
        assertEquals(1, availabilityChanges);
    }

    @Test
    public void connectWithoutMXConnectReportsTheError() throws Exception {
        ReaderDevice device = ReaderDevice.getMXDevice(app);
        connect(device);
        // No MXConnect service is registered in this test, so connect completes with
        // MXConnectException and the connection stays Closed.
        assertTrue(completions.get(0) instanceof MXConnectException);
        assertEquals(SystemConnectorState.Closed, device.getConnectionState());
    }

    @Test
    public void mx1500SwitchesItsLightsThroughMXConnectAndLosingItCloses() throws Exception {
        NetworkReader reader = new NetworkReader(InetAddress.getLoopbackAddress());
        int port = reader.startTcp(0, "admin", "");
        try {
            ReaderDevice device = mxDeviceThrough(port);
            connect(device);
            assertNull(completions.get(0));
            DataManSystem system = device.getDataManSystem();
            // The reader's DEVICE.TYPE is set to MX-1500 before the disconnect. The second
            // connection, which sets the lights, therefore starts against that type.
            assertEquals(DmccResponseStatus.NO_ERROR, send(system, "SET DEVICE.TYPE MX-1500").getStatus());

            device.disconnect();
            // Two changes per connect cycle: one for the open and one for the close.
            await(() -> stateChanges == 2);
            assertEquals(SystemConnectorState.Closed, device.getConnectionState());
            connect(device);
            assertNull(completions.get(1));
            device.setLightsOn(true);
            // After setLightsOn(true), the reader reports all four direct light values as ON.
            assertEquals("ON ON ON ON", send(system, "GET LIGHT.DIRECT").getPayLoad());

            // MXConnect goes away: the connection closes and the listener hears it
            shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(mxConnect);
            // The second cycle adds its open and its close, bringing the count from 2 to 4. The
            // close here comes from the service disconnect, not from a disconnect call.
            await(() -> stateChanges == 4);
            assertEquals(SystemConnectorState.Closed, device.getConnectionState());
        } finally {
            reader.stopTcp();
        }
    }

    @Test
    public void startScanningBringsTheReadXmlAsReadResult() throws Exception {
        NetworkReader reader = new NetworkReader(InetAddress.getLoopbackAddress());
        reader.setReadString("MX-19");
        // The reader's symbology name "Data Matrix" must come back as Symbology.DATAMATRIX in the
        // read result.
        reader.setSymbology("Data Matrix");
        int port = reader.startTcp(0, "admin", "");
        try {
            ReaderDevice device = mxDeviceThrough(port);
            connect(device);
            device.startScanning();
            await(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return readResults != null;
                }
            });
            assertEquals("MX-19", readResults.getResultAt(0).getReadString());
            assertEquals(Symbology.DATAMATRIX, readResults.getResultAt(0).getSymbology());
            device.disconnect();
        } finally {
            reader.stopTcp();
        }
    }
}
