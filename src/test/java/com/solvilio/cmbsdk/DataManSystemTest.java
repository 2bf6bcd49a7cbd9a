package com.solvilio.cmbsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NetworkReader;

@RunWith(RobolectricTestRunner.class)
public class DataManSystemTest {

    /** A connection that writes nowhere; the test hands it the bytes a reader would send. */
    static class QuietConnector extends AbstractSystemConnector {
        @Override protected int waitForConnect(int timeout) { return 0; }
        @Override protected boolean login(String username, String password, int timeout) { return true; }
        @Override protected void closeConnection() { }
        @Override protected void doWrite(byte[] bytes, int offset, int len) { }
        @Override protected int readBytes(byte[] bytes, int offset, int len, int timeout) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
            return 0;
        }

        void receive(String text) {
            sendMessageToHandler(SystemConnectorMessageType.READ, text.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private final List<Object[]> states = new ArrayList<>();
    private final Map<Integer, DmccResponse> responses = new HashMap<>();

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private DataManSystem connect(DataManSystem system) throws InterruptedException {
        system.setOnConnectionStateChangedListener((s, state, error) -> states.add(new Object[] {state, error}));
        system.connect();
        await(() -> !states.isEmpty());
        return system;
    }

    private void send(DataManSystem system, String command) {
        system.sendCommand(command, (s, response) -> responses.put(response.getCommandId(), response));
    }

    @Test
    public void networkReaderAnswersCommandsByIdAndTriggerBringsReadString() throws Exception {
        NetworkReader reader = new NetworkReader(InetAddress.getLoopbackAddress());
        reader.setReadString("STANDIN-42");
        int port = reader.startTcp(0, "admin", "secret");
        try {
            DataManSystem system = connect(DataManSystem.createDataManSystemForNetworkDevice(
                    InetAddress.getLoopbackAddress(), port, "admin", "secret"));
            assertEquals(SystemConnectorState.Open, states.get(0)[0]);
            List<String> readStrings = new ArrayList<>();
            system.setOnReadStringArrivedListener((s, id, text) -> readStrings.add(text));

            send(system, "SET DEVICE.NAME Line7");
            send(system, "GET DEVICE.TYPE");
            send(system, "GET DEVICE.NAME");
            await(() -> responses.size() == 3);
            assertEquals("Network Reader Stand-in", responses.get(2).getPayLoad());
            assertEquals("GET DEVICE.NAME", responses.get(3).getCommandText());
            assertEquals("Line7", responses.get(3).getPayLoad());
            assertEquals(DmccResponseStatus.NO_ERROR, responses.get(3).getStatus());

            send(system, "TRIGGER ON");
            await(() -> !readStrings.isEmpty());
            assertEquals("STANDIN-42", readStrings.get(0));

            system.disconnect();
            await(() -> states.size() == 2);
            assertEquals(SystemConnectorState.Closed, states.get(1)[0]);
        } finally {
            reader.stopTcp();
        }
    }

    @Test
    public void failedLoginGivesLoginFailedExceptionAndClosed() throws Exception {
        NetworkReader reader = new NetworkReader(InetAddress.getLoopbackAddress());
        int port = reader.startTcp(0, "admin", "secret");
        try {
            DataManSystem system = connect(DataManSystem.createDataManSystemForNetworkDevice(
                    InetAddress.getLoopbackAddress(), port, "admin", "wrong"));
            assertEquals(SystemConnectorState.Closed, states.get(0)[0]);
            assertTrue(states.get(0)[1] instanceof LoginFailedException);
            assertEquals(SystemConnectorState.Closed, system.getState());
        } finally {
            reader.stopTcp();
        }
    }

    @Test
    public void commandWithoutReplyTimesOut() throws Exception {
        DataManSystem system = connect(new DataManSystem(new QuietConnector(), DataManDeviceClass.Network));
        system.sendCommand("GET DEVICE.TYPE", null, 500,
                (s, response) -> responses.put(response.getCommandId(), response));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(responses.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(responses.get(1).getError() instanceof TimeoutException);
        system.disconnect();
    }

    @Test
    public void parsesRepliesResultsWithBinaryBodiesEscapesAndChecksum() throws Exception {
        QuietConnector connector = new QuietConnector();
        DataManSystem system = connect(new DataManSystem(connector, DataManDeviceClass.Network));
        List<Object[]> results = new ArrayList<>();
        system.setOnImageDataArrivedListener((s, id, image) -> results.add(new Object[] {id, image}));
        system.setOnXmlResultArrivedListener((s, id, xml) -> results.add(new Object[] {id, xml}));
        system.setOnReadStringArrivedListener((s, id, text) -> results.add(new Object[] {id, text}));
        send(system, "GET DEVICE.TYPE");
        send(system, "LIVEIMG.SEND 0 1 50");

        // An image body split across reads, an XML body, a read string with escapes.
        connector.receive("||::5[4]3\r\n\u0001");
        connector.receive("\u0002\r||::5[2]9\r\n<r id=5/>||::6[1]a\\r\\nb\\\\c\\|\r\n");
        // A reply with an XOR checksum byte before its footer, then a binary reply.
        connector.receive("||1:1[0]OKx\r\n||0:2[0]4\r\n\r\n||");
        await(() -> results.size() == 3 && responses.size() == 2);

        assertEquals(5, results.get(0)[0]);
        assertArrayEquals(new byte[] {1, 2, '\r'}, (byte[]) results.get(0)[1]);
        assertEquals("<r id=5/>", results.get(1)[1]);
        assertEquals(6, results.get(2)[0]);
        assertEquals("a\r\nb\\c|", results.get(2)[1]);
        assertEquals("OK", responses.get(1).getPayLoad());
        assertNull(responses.get(1).getData());
        assertArrayEquals("\r\n||".getBytes(StandardCharsets.US_ASCII), responses.get(2).getData());
        system.disconnect();
    }
}
