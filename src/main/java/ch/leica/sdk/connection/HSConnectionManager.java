/*
 * A connect runs connectToDevice on its own thread: it resolves the address, opens the command and
 * event sockets, starts one reader thread per socket and then reports onConnected. Each reader
 * collects bytes until the terminator, parses them into ReceivedData and hands them to the Wi-Fi
 * data listener. A failed connect and a reader that loses its socket both go through drop, which
 * closes everything once and tells the error and connection listeners. The live image channel is a
 * separate UDP socket with its own receive thread, opened only while connected. Discovery
 * registers a broadcast receiver for Wi-Fi scan results that stays until stopScan.
 */
package ch.leica.sdk.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import ch.leica.sdk.Defines;
import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.LeicaSdk;
import ch.leica.sdk.Logging.Logs;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.Command;
import ch.leica.sdk.commands.ReceivedData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The connection to a Disto 3D over its Wi-Fi hotspot. Commands go out and their answers come
 * back over TCP on {@link Defines#DISTO_PORT}, events come over TCP on
 * {@link Defines#DISTO_EVENT_PORT}, both as text ended by {@link Command#TERMINATOR} (see
 * {@link ReceivedData#parseTextData}). The live image comes as UDP datagrams from
 * {@link Defines#DISTO3D_LIVEIMG_PORT}: a "LiveImage;speed" datagram starts it, "LiveImage" alone
 * stops it.
 * The unit's address is {@link Defines#DISTO_IP_ADDRESS} unless the system property
 * {@link #ADDRESS_PROPERTY} names another.
 */
public class HSConnectionManager extends BaseConnectionManager {
    /**
     * Used in log tags and in the names of the threads this class starts.
     */
    private static final String CLASSTAG = HSConnectionManager.class.getSimpleName();

    /** System property with the unit's address, read at each connect. */
    public static final String ADDRESS_PROPERTY = "ch.leica.sdk.disto.address";
    /** Error code of a link that could not be made or was lost. */
    public static final int CONNECTION_ERROR = 1400;

    /**
     * checkConnectionMethodsAvailable and enableFunctionality test it for null before use.
     */
    private final WifiManager wifiManager;
    /**
     * Resolved at each connectToDevice; sendLive and the error text of drop use it too.
     */
    private volatile InetAddress address;
    /**
     * Volatile, like the two sockets below, since the connect thread sets it while reader threads,
     * write and killConnection read it.
     */
    private volatile Socket commandSocket;
    private volatile Socket eventSocket;
    private volatile DatagramSocket liveSocket;
    /**
     * Non-null only while a scan receiver is registered; stopScan uses it to know whether to
     * unregister.
     */
    private BroadcastReceiver scanResultsReceiver;

    public HSConnectionManager(WifiManager wifiManager, Context context) {
        super(Types.ConnectionType.wifiHotspot, context);
        this.wifiManager = wifiManager;
    }

    /** Connects on a new thread; the ConnectionListener hears the result. */
    @Override
    public void connect() {
        // Only a disconnected manager connects; a call while connecting or connected has no
        // effect.
        if (getState() != ConnectionState.disconnected) {
            return;
        }
        // Set on the caller's thread before the thread starts, so a second connect right after is
        // already rejected.
        setState(ConnectionState.connecting, true);
        // Opening each socket may block up to the reachable timeout, so it must not run on the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectToDevice();
            }
        }, CLASSTAG + " connect").start();
    }

    @Override
    protected void connectToDevice() {
        final String METHODTAG = CLASSTAG + ".connectToDevice";
        try {
            // Read at each connect, so a changed property applies from the next connect; a literal
            // IP address is parsed without a name lookup.
            address = InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, Defines.DISTO_IP_ADDRESS));
            // Command socket first; if the event socket then fails, drop closes the command socket
            // through killConnection.
            commandSocket = open(Defines.DISTO_PORT);
            eventSocket = open(Defines.DISTO_EVENT_PORT);
        } catch (IOException e) {
            Logs.log(Types.LogTypes.exception, METHODTAG, "connect failed", e);
            // State is still connecting here, so drop goes on: it closes what was opened and the
            // ConnectionListener gets onDisconnected without an earlier onConnected.
            drop(e);
            return;
        }
        // Readers start before the state becomes connected, so an answer or event that comes at
        // once can reach the listener before onConnected.
        read(commandSocket, false);
        read(eventSocket, true);
        setState(ConnectionState.connected, true);
        if (connectionListener != null) {
            connectionListener.onConnected(this);
        }
    }

    /**
     * Opening unconnected and then connecting with a timeout makes an unreachable unit fail after
     * REACHABLE_TIMEOUT milliseconds; address must already be set.
     */
    private Socket open(int port) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(address, port), Defines.REACHABLE_TIMEOUT);
        return socket;
    }

    /** Reads answers or events, each up to the terminator, on a new thread until the link ends. */
    private void read(final Socket socket, final boolean events) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = socket.getInputStream();
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    int b;
                    // One byte per read; read returns -1 once the unit closes the stream.
                    while ((b = in.read()) >= 0) {
                        text.write(b);
                        // The buffer is decoded and tested only when a line feed arrives, so a
                        // message is delivered at the first line feed after which the text ends
                        // with the terminator; other line feeds stay inside it.
                        if (b == '\n' && text.toString(StandardCharsets.UTF_8.name()).endsWith(Command.TERMINATOR)) {
                            deliver(text.toString(StandardCharsets.UTF_8.name()), events);
                            // Cleared so the next message starts empty.
                            text.reset();
                        }
                    }
                    // Turns an orderly close into the same failure path as a read error.
                    throw new IOException("closed by the unit");
                } catch (IOException e) {
                    // killConnection also makes these readers fail, after it nulled or a newer
                    // connect replaced the fields; the identity check keeps such a reader from
                    // dropping a link it no longer belongs to.
                    if (socket == commandSocket || socket == eventSocket) {
                        drop(e);
                    }
                }
            }
        }, CLASSTAG + (events ? " events" : " answers")).start();
    }

    /**
     * Parses even when no listener is set; answers carry the parse error, events do not.
     */
    private void deliver(String text, boolean events) {
        ReceivedData receivedData = new ReceivedData();
        ErrorObject error = receivedData.parseTextData(text);
        if (wifiReceivedDataListener == null) {
            return;
        }
        if (events) {
            wifiReceivedDataListener.onEventDataReceived(receivedData);
        } else {
            wifiReceivedDataListener.onResponseReceived(receivedData, error);
        }
    }

    /** Ends a link that failed: tells the ErrorListener and the ConnectionListener. */
    private synchronized void drop(Exception cause) {
        if (getState() == ConnectionState.disconnected) {
            return;
        }
        // killConnection sets the state to disconnected first, which is what makes later drop
        // calls return at the check above.
        killConnection();
        if (errorListener != null) {
            errorListener.onError(new ErrorObject(CONNECTION_ERROR, "Disto 3D at " + address + ": " + cause.getMessage()));
        }
        if (connectionListener != null) {
            connectionListener.onDisconnected(this);
        }
    }

    @Override
    public void killConnection() {
        // State goes to disconnected before the sockets close, so a reader that fails on the close
        // and still sees its socket in a field finds drop returning at once.
        setState(ConnectionState.disconnected, true);
        // Runs while address is still set, so the live stop datagram can be sent.
        disconnectLiveChannel();
        // A close that fails is logged and the other socket is still closed.
        for (Socket socket : new Socket[]{commandSocket, eventSocket}) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Logs.log(Types.LogTypes.exception, CLASSTAG + ".killConnection", "close failed", e);
            }
        }
        // Nulled so write reports not connected and readers of the old sockets fail the identity
        // check in read.
        commandSocket = null;
        eventSocket = null;
    }

    @Override
    public void sendCommand(Command command) {
        write(command.getPayload().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void sendCommand(Command command, boolean useBytes) {
        // useBytes picks the byte payload; otherwise the text is encoded as UTF-8, as in the
        // one-argument form.
        write(useBytes ? command.getBytePayload() : command.getPayload().getBytes(StandardCharsets.UTF_8));
    }

    private void write(byte[] payload) {
        // Read once into a local so a concurrent killConnection cannot null it between the check
        // and the write.
        Socket socket = commandSocket;
        try {
            if (socket == null) {
                throw new IOException("not connected");
            }
            socket.getOutputStream().write(payload);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            // A failed send goes to the ErrorListener with CONNECTION_ERROR but does not drop the
            // link or change its state.
            Logs.log(Types.LogTypes.exception, CLASSTAG + ".sendCommand", "send failed", e);
            if (errorListener != null) {
                errorListener.onError(new ErrorObject(CONNECTION_ERROR, "Send Command. " + e.getMessage()));
            }
        }
    }

    /** Asks the unit for live frames at the given speed and hands each on as it comes. */
    @Override
    public void connectLiveChannel(Device.LiveImageSpeed liveImageSpeed) {
        final String METHODTAG = CLASSTAG + ".connectLiveChannel";
        // Ignored unless connected, and while a live channel is already open.
        if (getState() != ConnectionState.connected || liveSocket != null) {
            return;
        }
        try {
            // Frames are received on the same socket that sends the start datagram, bound to a
            // port the system picks.
            final DatagramSocket socket = new DatagramSocket();
            // Stored before the thread starts so disconnectLiveChannel can close it at any time.
            liveSocket = socket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[Defines.RECEIVE_LIVEIMAGE_BUFFER_SIZE];
                    DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                    // Closing the socket makes receive throw, which ends the thread through the
                    // return below.
                    while (!socket.isClosed()) {
                        try {
                            socket.receive(datagram);
                        } catch (IOException e) {
                            return;
                        }
                        ReceivedData receivedData = new ReceivedData();
                        // The buffer is reused for each datagram, so getLength bounds this frame;
                        // every frame is parsed as ID_IMGLOW whatever speed was asked for, and
                        // frames that fail to parse are not handed on.
                        ErrorObject error = receivedData.parseLiveImageData(Defines.ID_IMGLOW, datagram.getData(), datagram.getLength());
                        if (error == null && wifiReceivedDataListener != null) {
                            wifiReceivedDataListener.onLiveImageDataReceived(receivedData);
                        }
                    }
                }
            }, CLASSTAG + " live image").start();
            // Sent after the receive thread is running; the speed goes out as the enum constant's
            // name.
            sendLive(socket, new Command(Types.Commands.LiveImage, Collections.singletonList(liveImageSpeed.name())));
        } catch (IOException e) {
            Logs.log(Types.LogTypes.exception, METHODTAG, "live channel failed", e);
            // Covers a failed socket creation or start send; it closes the socket and tries to
            // send the stop command.
            disconnectLiveChannel();
        }
    }

    @Override
    public void disconnectLiveChannel() {
        DatagramSocket socket = liveSocket;
        // Cleared before closing so a second call returns early and each socket is closed once.
        liveSocket = null;
        if (socket == null) {
            return;
        }
        try {
            // The stop command has no arguments; if it cannot be sent, the socket is still closed.
            sendLive(socket, new Command(Types.Commands.LiveImage));
        } catch (IOException e) {
            Logs.log(Types.LogTypes.exception, CLASSTAG + ".disconnectLiveChannel", "stop not sent", e);
        }
        socket.close();
    }

    private void sendLive(DatagramSocket socket, Command command) throws IOException {
        byte[] payload = command.getBytePayload();
        // Every live datagram goes to the unit's address on the live image port.
        socket.send(new DatagramPacket(payload, payload.length, address, Defines.DISTO3D_LIVEIMG_PORT));
    }

    /**
     * Scans for Wi-Fi networks; each scan's networks whose name is a unit's go to the
     * ScanDevicesListener as hotspots, until stopScan.
     */
    @Override
    public void findAvailableDevices() {
        // Removes a receiver left from an earlier call so at most one is registered.
        stopScan();
        scanResultsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast walks the whole current result list, so a unit found in several
                // scans is reported each time.
                for (ScanResult network : wifiManager.getScanResults()) {
                    // Only networks whose SSID passes validDeviceName are reported.
                    if (LeicaSdk.validDeviceName(network.SSID) && scanDevicesListener != null) {
                        scanDevicesListener.onHotspotDeviceFound(network.SSID);
                    }
                }
            }
        };
        // Registered before the scan starts so the results broadcast is not missed.
        mContext.registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    @Override
    public void stopDiscovery() {
        stopScan();
    }

    @Override
    public void stopScan() {
        if (scanResultsReceiver != null) {
            // Cleared after unregistering so a repeated stopScan does nothing.
            mContext.unregisterReceiver(scanResultsReceiver);
            scanResultsReceiver = null;
        }
    }

    @Override
    public boolean checkConnectionMethodsAvailable() {
        // False when there is no WifiManager or Wi-Fi is off.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    @Override
    public boolean verifyConnection(String connectionCheckParameters) {
        // The parameters are ignored; only the current state counts.
        return getState() == ConnectionState.connected;
    }

    @Override
    public void enableFunctionality() {
        if (wifiManager != null) {
            wifiManager.setWifiEnabled(true);
        }
    }
}
