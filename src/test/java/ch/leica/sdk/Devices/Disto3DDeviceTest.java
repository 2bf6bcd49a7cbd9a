/*
 * Runs the device class against a simulated unit listening on the loopback address, with the
 * connection manager pointed there by a system property. Listener callbacks land in blocking
 * queues that each test polls with a 10-second limit. Events from other threads arrive in order,
 * and a missing one fails the test instead of hanging it. The tests cover moving and measuring,
 * the live image channel, failed and lost connections, and finding the unit through a Wi-Fi scan.
 */
package ch.leica.sdk.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import ch.leica.sdk.Defines;
import ch.leica.sdk.ErrorHandling.DeviceException;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.Image;
import ch.leica.sdk.commands.LiveImage;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedDataPacket;
import ch.leica.sdk.commands.response.ResponseWifiMeasurements;
import ch.leica.sdk.connection.HSConnectionManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Disto3DUnit;

@RunWith(RobolectricTestRunner.class)
public class Disto3DDeviceTest {
    /**
     * One queue per listener; poll returns null after its timeout, and the assertions turn that
     * null into a failure.
     */
    private final LinkedBlockingQueue<Device.ConnectionState> states = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<ErrorObject> errors = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<ReceivedData> received = new LinkedBlockingQueue<>();
    private Disto3DUnit unit;
    private Disto3DDevice device;

    @Before
    public void setUp() throws Exception {
        // Set before the device is created and connected, so the connection goes to the loopback
        // address the unit binds to.
        System.setProperty(HSConnectionManager.ADDRESS_PROPERTY, "127.0.0.1");
        unit = new Disto3DUnit(InetAddress.getByName("127.0.0.1"));
        device = new Disto3DDevice(RuntimeEnvironment.getApplication(), "DISTO 3D");
        device.setConnectionListener((d, state) -> states.add(state));
        device.setErrorListener(errors::add);
        device.setReceivedDataListener(received::add);
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects before stopping the unit; a test that never connected still runs both.
        device.disconnect();
        unit.stop();
    }

    private void connect() throws Exception {
        // The unit must be listening before connect; without it the device reports a connection
        // error instead.
        unit.start();
        device.connect();
        // The states must arrive in this order: connecting, then connected.
        assertEquals(Device.ConnectionState.connecting, states.poll(10, TimeUnit.SECONDS));
        assertEquals(Device.ConnectionState.connected, states.poll(10, TimeUnit.SECONDS));
    }

    private ReceivedDataPacket nextReceived() throws InterruptedException {
        ReceivedData data = received.poll(10, TimeUnit.SECONDS);
        // Null means no data arrived within 10 seconds; the message names the listener that stayed
        // silent.
        assertNotNull("nothing reached the ReceivedDataListener", data);
        return data.dataPackets.get(0);
    }

    @Test
    public void positionsAreSentAndMeasurePolarGivesTheUnitsAnglesAndDistance() throws Exception {
        // Set before connecting, so the polar measurement below returns 3.25.
        unit.setDistance(3.25F);
        connect();
        device.sendCommandMotorPositionAbsolute(12.5, 80.0, true);
        device.sendCommandMotorPositionRelative(1.5, -2.0, false);
        ReceivedDataPacket event = nextReceived();
        assertEquals(Defines.ID_EVPOS, event.dataId);
        // The absolute move's event carries both angles as text, in the order they were given.
        assertEquals("12.5,80.0", event.getStringValue());
        nextReceived(); // the relative move's event: both moves are answered

        ResponseWifiMeasurements polar = (ResponseWifiMeasurements) device.sendCommand(Types.Commands.MeasurePolar);
        polar.waitForData();

        assertNull(polar.getError());
        // The unit records each command line as received. The numbered fields carry the move
        // values, and the boolean flags passed to the moves do not appear in them.
        assertEquals(Arrays.asList("PositionAbsolute;21:12.5;22:80.0", "PositionRelative;23:1.5;24:-2.0", "MeasurePolar"),
                unit.getCommands());
        // The unit answers with the absolute move's angles as the tilt-corrected pair and the
        // relative move's angles as the uncorrected pair.
        assertEquals(12.5F, polar.getHorizontalAngleWithTilt_HZ(), 0);
        assertEquals(80.0F, polar.getVerticalAngleWithTilt_V(), 0);
        assertEquals(1.5F, polar.getHorizontalAngleWithouthTilt_NI_HZ(), 0);
        assertEquals(-2.0F, polar.getVerticalAngleWithouthTilt_NI_V(), 0);
        assertEquals(3.25F, polar.getDistance(), 0);
    }

    @Test
    public void moveMotorLeftSendsVelocityDirectionAndGoEachAnswered() throws Exception {
        connect();
        long start = System.currentTimeMillis();
        // One call sends three commands: the velocity, the horizontal negative direction, then go.
        device.sendCommandMoveMotorLeft(40);

        // each step waits for its answer; one left unanswered would wait out RESPONSE_TIMEOUT
        assertTrue(System.currentTimeMillis() - start < Defines.RESPONSE_TIMEOUT);
        assertEquals(Arrays.asList("PositionVelocity;H;40", "PositionDirectionHorizontalNegative", "PositionGoHorizontal"),
                unit.getCommands());
        // Moving left is reported as a negative horizontal value at the given speed: 40 gives
        // -40.0, with 0.0 vertical.
        assertEquals("-40.0,0.0", nextReceived().getStringValue());
    }

    @Test
    public void liveChannelBringsImageFrames() throws Exception {
        connect();
        // The fast live channel must deliver at least one frame within the poll limit.
        device.connectLiveChannel(Device.LiveImageSpeed.fast);
        Image frame = nextReceived().getImage();
        device.disconnectLiveChannel();

        assertTrue(frame instanceof LiveImage);
        // The crosshair sits at the middle of the 32 by 24 frame: 32/2 = 16 and 24/2 = 12.
        assertEquals(16, frame.getxCoordinateCrosshair());
        assertEquals(12, frame.getyCoordinateCrosshair());
        assertEquals(32 * 24, frame.getImageBytes().length);
    }

    @Test
    public void noUnitListeningGivesAConnectionError() throws Exception {
        // No unit was started, so nothing listens on the address.
        device.connect();

        assertEquals(Device.ConnectionState.connecting, states.poll(10, TimeUnit.SECONDS));
        assertEquals(Device.ConnectionState.disconnected, states.poll(10, TimeUnit.SECONDS));
        assertEquals(HSConnectionManager.CONNECTION_ERROR, errors.poll(10, TimeUnit.SECONDS).getErrorCode());
        try {
            // After the failed connect, the device refuses commands with a DeviceException.
            device.sendCommand(Types.Commands.MeasurePolar);
            fail("a command went out without a connection");
        } catch (DeviceException expected) {
        }
    }

    @Test
    public void unitGoingAwayDisconnectsWithAnError() throws Exception {
        connect();
        // Stopping the unit while connected must reach the device as a disconnect plus a
        // connection error.
        unit.stop();

        assertEquals(Device.ConnectionState.disconnected, states.poll(10, TimeUnit.SECONDS));
        assertEquals(HSConnectionManager.CONNECTION_ERROR, errors.poll(10, TimeUnit.SECONDS).getErrorCode());
    }

    @Test
    public void deviceManagerFindsTheUnitByItsHotspotAndTheUnitAnswers() throws Exception {
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = "DISTO 3D 1234567";
        ScanResult other = new ScanResult();
        other.SSID = "Office";
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(hotspot, other));
        final List<Device> found = new ArrayList<>();
        DeviceManager deviceManager = new DeviceManager(RuntimeEnvironment.getApplication());
        deviceManager.setFoundAvailableDeviceListener(new DeviceManager.FoundAvailableDeviceListener() {
            @Override
            public void onAvailableDeviceFound(Device device) {
                found.add(device);
            }
        });
        deviceManager.findAvailableDevices();
        shadowOf(Looper.getMainLooper()).idle(); // the scan's results broadcast
        deviceManager.stopFindingDevices();

        assertEquals(1, found.size());
        // The found device replaces the one from setUp, so tearDown disconnects this one. It gets
        // its own connection listener below, feeding the same states queue.
        device = (Disto3DDevice) found.get(0);
        assertEquals("DISTO 3D 1234567", device.getDeviceName());
        device.setConnectionListener(new Device.ConnectionListener() {
            @Override
            public void onConnectionStateChanged(Device d, Device.ConnectionState state) {
                states.add(state);
            }
        });
        // The unit answers this device the same way, with the distance set here.
        unit.setDistance(2.5F);
        connect();
        ResponseWifiMeasurements polar = (ResponseWifiMeasurements) device.sendCommand(Types.Commands.MeasurePolar);
        polar.waitForData();
        assertEquals(2.5F, polar.getDistance(), 0);
    }
}
