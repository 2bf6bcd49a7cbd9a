/*
 * Commands run strictly one after another: send holds sendLock while it waits for the previous
 * answer and the send gap, then registers the new response as pendingResponse before handing the
 * command to the connection manager. The manager's callbacks, which reach this class once connect
 * has registered it, read pendingResponse, fill it through ResponseHelper and release it with
 * finish, or pass the data on when nothing matches. Errors and disconnects also end the pending
 * response, so a waiting caller is released. Sending needs the connected state, which only
 * onConnected sets.
 */
package ch.leica.sdk.Devices;

import android.content.Context;

import ch.leica.sdk.Defines;
import ch.leica.sdk.ErrorHandling.DeviceException;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.Listeners.ErrorListener;
import ch.leica.sdk.Listeners.ReceivedDataListener;
import ch.leica.sdk.Logging.Logs;
import ch.leica.sdk.Reconnection.ReconnectionHelper;
import ch.leica.sdk.Types;
import ch.leica.sdk.Utilities.WaitAmoment;
import ch.leica.sdk.commands.BLECommand;
import ch.leica.sdk.commands.Command;
import ch.leica.sdk.commands.DistocomCommand;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedDataPacket;
import ch.leica.sdk.commands.ReceivedYetiDataPacket;
import ch.leica.sdk.commands.response.Response;
import ch.leica.sdk.commands.response.ResponseUpdate;
import ch.leica.sdk.connection.BaseConnectionManager;

import java.util.List;

/**
 * A device reached over a connection manager. It sends commands one at a time, keeping
 * {@link Defines#COMMAND_DELAY} between them, and fills the pending command's response from what
 * arrives; DistoCom answers are joined up to the terminator first. Data that no command waits for
 * goes to the {@link ReceivedDataListener}.
 */
public abstract class Device implements BaseConnectionManager.ConnectionListener,
        BaseConnectionManager.BleReceivedDataListener, BaseConnectionManager.WifiReceivedDataListener,
        ErrorListener {
    private static final String CLASSTAG = "Device";

    public enum ConnectionState {
        disconnected,
        connecting,
        connected
    }

    /** normal, or update: the device waits for a firmware. */
    public enum DeviceState {
        normal,
        update
    }

    public enum LiveImageSpeed {
        slow,
        normal,
        fast
    }

    /**
     * Called from setConnectionState on the thread making the change, and only when the state
     * really changes, so setting connecting twice reports once.
     */
    public interface ConnectionListener {
        void onConnectionStateChanged(Device device, ConnectionState connectionState);
    }

    public interface UpdateDeviceListener {
        void onProgress(long sent, long total);
    }

    protected Context mContext;
    protected Types.ConnectionType connectionType;
    protected String deviceID;
    protected String deviceName;
    protected Types.DeviceType deviceType;
    /**
     * Null until connect calls assignConnectionManager, unless a subclass sets it in its
     * constructor as BleDevice does.
     */
    protected BaseConnectionManager connectionManager;
    protected ReceivedDataListener receivedDataListener;
    protected ConnectionListener connectionListener;
    protected ErrorListener errorListener;
    /**
     * Used only when a connected link drops; null means no reconnection.
     */
    private ReconnectionHelper reconnectionHelper;

    /**
     * Volatile because send reads it on the caller's thread while manager callbacks, possibly on
     * another thread, write it.
     */
    private volatile ConnectionState connectionState = ConnectionState.disconnected;
    private volatile DeviceState currentState = DeviceState.normal;
    private final long TIMEOUT_NORMAL = Defines.RESPONSE_TIMEOUT;
    /**
     * Twice the normal timeout; here it is only offered through getTIMEOUT_LONG.
     */
    private final long TIMEOUT_LONG = 2 * Defines.RESPONSE_TIMEOUT;

    /** Added to COMMAND_DELAY: the transport's own timer for that delay may fire late. */
    private static final int SEND_MARGIN = 50;
    /**
     * Held for a whole send, so a second caller blocks until the first command is answered or
     * given up and then sent; lastSendTime is only touched under it.
     */
    private final Object sendLock = new Object();
    private long lastSendTime;
    /**
     * The response the next matching answer fills, or null when nothing is awaited. It is replaced
     * under the distocomAnswer monitor, and each callback reads it once into a local, so a change
     * part-way through does not split its work.
     */
    private volatile Response pendingResponse;
    /**
     * Chooses which BLE packets count as the answer: DistoCom transmit parts when true,
     * measurement values when false.
     */
    private boolean pendingDistocom;
    /**
     * Collects DistoCom parts until the terminator; its monitor also guards the swap of
     * pendingResponse and pendingDistocom.
     */
    private final StringBuilder distocomAnswer = new StringBuilder();

    protected Device(Context context) {
        this.mContext = context;
    }

    /** Creates the connection manager of this kind of device. */
    protected abstract void assignConnectionManager();

    public abstract String[] getAvailableCommands();

    /** Connects over the connection manager; the ConnectionListener hears when it is done. */
    public void connect() {
        // Only when no manager exists yet, so the one BleDevice got from its finder is kept.
        if (connectionManager == null) {
            assignConnectionManager();
        }
        // All listeners are set before connecting, so the first callback, even an immediate error,
        // reaches this device.
        connectionManager.setConnectionListener(this);
        connectionManager.setErrorListener(this);
        connectionManager.setBleReceivedDataListener(this);
        connectionManager.setWifiReceivedDataListener(this);
        // Set before the manager connects, so an onConnected fired during connect() is not
        // overwritten with connecting.
        setConnectionState(ConnectionState.connecting);
        connectionManager.connect();
    }

    public void disconnect() {
        if (connectionManager != null) {
            connectionManager.killConnection();
        }
        // Set here even without a manager; onDisconnected starts a reconnection only when it still
        // finds the state connected.
        setConnectionState(ConnectionState.disconnected);
    }

    public Response sendCommand(Types.Commands command) throws DeviceException {
        return sendCommand(command, null);
    }

    /**
     * Sends a command and returns its response at once; waitForData waits for the answer. Over
     * BLE only the commands that SendCommandHelper.hasCommandResponse names get an answer.
     */
    public Response sendCommand(Types.Commands command, List<String> parameters) throws DeviceException {
        Command cmd;
        // Every command outside BLE is awaited.
        boolean answered = true;
        if (connectionType == Types.ConnectionType.ble) {
            cmd = new BLECommand(command, parameters);
            answered = SendCommandHelper.hasCommandResponse((BLECommand) cmd);
        } else {
            cmd = new Command(command, parameters);
        }
        // The helper picks the Response type for the command, which the answer parser fills later.
        Response response = SendCommandHelper.getResponseForCommand(cmd);
        send(cmd, response, answered, false, TIMEOUT_NORMAL);
        // Returned without waiting; send has already registered it, so the answer may arrive
        // before the caller starts to wait.
        return response;
    }

    /** Sends a DistoCom command and waits up to timeout ms for its answer. */
    public Response sendDistoComCommandSync(Types.Commands command, long timeout) throws DeviceException {
        return sendDistoComCommandSync(command, timeout, (List<String>) null);
    }

    public Response sendDistoComCommandSync(Types.Commands command, long timeout, List<String> parameters) throws DeviceException {
        return sendDistoCom(new DistocomCommand(command, parameters, null, SendCommandHelper.commandHasTerminator(command)), timeout);
    }

    /** Sends data bytes as a DistoCom command and waits up to timeout ms for the answer. */
    public Response sendDistoComCommandSync(Types.Commands command, long timeout, byte[] data) throws DeviceException {
        return sendDistoCom(new DistocomCommand(command, null, data, SendCommandHelper.commandHasTerminator(command)), timeout);
    }

    private Response sendDistoCom(DistocomCommand command, long timeout) throws DeviceException {
        Response response = SendCommandHelper.getResponseForDistocomCommand(command);
        // Always awaited and flagged as DistoCom, so over BLE the answer is gathered from the
        // DistoCom transmit parts.
        send(command, response, true, true, timeout);
        // Blocks until a callback finishes the response or the timeout given to send runs out.
        response.waitForData();
        return response;
    }

    private void send(Command command, Response response, boolean answered, boolean distocom, long timeout) throws DeviceException {
        // Checked before taking sendLock, so a call while connecting or after a drop fails at once
        // instead of queuing.
        if (connectionManager == null || connectionState != ConnectionState.connected) {
            throw new DeviceException("Device is not connected.");
        }
        synchronized (sendLock) {
            Response previous = pendingResponse;
            if (previous != null && previous.getError() == null) {
                // An answer carries nothing of its command, so the one still awaited comes first
                // (unless it timed out): it must not be taken for the answer to this command.
                previous.waitForData();
            }
            // Time still owed since the last send: with the last send 30 ms ago, the pause is
            // COMMAND_DELAY + 50 - 30 ms. On the first send lastSendTime is 0, so the result is
            // negative and nothing waits.
            long wait = lastSendTime + Defines.COMMAND_DELAY + SEND_MARGIN - System.currentTimeMillis();
            if (wait > 0) {
                new WaitAmoment().waitAmoment((int) wait);
            }
            response.setTimeout(timeout);
            // The buffer is cleared and the pending response swapped under the monitor the BLE
            // callback appends under, so a callback sees either the old response with its parts or
            // the new one with an empty buffer.
            synchronized (distocomAnswer) {
                distocomAnswer.setLength(0);
                pendingDistocom = distocom;
                // An unanswered command is not registered, so any data that follows goes to the
                // ReceivedDataListener.
                pendingResponse = answered ? response : null;
            }
            if (!answered) {
                // Marked received at once, so waitForData on it returns without waiting.
                response.setDataReceived();
            }
            Logs.log(Types.LogTypes.debug, CLASSTAG + ".send", "command: " + command.getCommandValue());
            if (distocom) {
                // DistoCom commands use the manager's two-argument sendCommand with true; others
                // use the plain one.
                connectionManager.sendCommand(command, true);
            } else {
                connectionManager.sendCommand(command);
            }
            // Taken after the manager returns, so the gap is measured from the end of this send.
            lastSendTime = System.currentTimeMillis();
        }
    }

    /** Ends the pending response when it is the given one. */
    private void finish(Response response) {
        synchronized (distocomAnswer) {
            // Identity check: a late end for a response that was already replaced leaves the newer
            // command's slot alone.
            if (pendingResponse == response) {
                pendingResponse = null;
            }
        }
        // Called even when the response is no longer pending, so any thread waiting on it is
        // released.
        response.setDataReceived();
    }

    private void passOn(ReceivedData receivedData) {
        // Null or empty data is dropped rather than reported.
        if (receivedDataListener != null && receivedData != null && receivedData.dataPackets.size() > 0) {
            receivedDataListener.onAsyncDataReceived(receivedData);
        }
    }

    /**
     * BLE data: DistoCom parts (id 2001) are joined until the terminator and go to a pending
     * DistoCom command; measurement values (ids 1000 to 1021) to a pending measurement, which the
     * distance unit completes. Everything else is passed on.
     */
    @Override
    public void onBleDataReceived(ReceivedData receivedData, ErrorObject errorObject) {
        Response response = pendingResponse;
        if (response != null && receivedData != null) {
            for (ReceivedDataPacket packet : receivedData.dataPackets) {
                if (pendingDistocom && packet instanceof ReceivedYetiDataPacket && packet.dataId == Defines.ID_IMU_DISTOCOM_TRANSMIT) {
                    String answer;
                    synchronized (distocomAnswer) {
                        distocomAnswer.append(((ReceivedYetiDataPacket) packet).getDistocom().getDistocomMessage());
                        // No terminator yet: the parts are kept and the method returns, so later
                        // packets of this batch are neither looked at nor passed on.
                        if (distocomAnswer.indexOf(Command.TERMINATOR) < 0) {
                            return;
                        }
                        answer = distocomAnswer.toString();
                    }
                    // The parser gets one packet holding the whole joined answer rather than its
                    // parts.
                    ReceivedData whole = new ReceivedData();
                    whole.dataPackets.add(new ReceivedYetiDataPacket(Defines.ID_IMU_DISTOCOM_TRANSMIT, answer));
                    ResponseHelper.parseBleResponse(whole, response);
                    finish(response);
                    return;
                }
                if (!pendingDistocom && packet.dataId >= Defines.ID_DS_DISTANCE && packet.dataId <= Defines.ID_DS_DIRECTION_UNIT) {
                    // The error is attached before parsing, and a response that holds an error is
                    // finished even before its unit arrives.
                    if (errorObject != null) {
                        response.setError(errorObject);
                    }
                    ResponseHelper.parseBleResponse(receivedData, response);
                    if (packet.dataId == Defines.ID_DS_DISTANCE_UNIT || response.getError() != null) {
                        finish(response);
                    }
                    // Returns after the first measurement packet; the parser has already been
                    // given the whole batch.
                    return;
                }
            }
        }
        // Reached when nothing is pending or no packet matched. A transport error still goes
        // through onError, which also ends a pending command, and the data goes to the listener.
        if (errorObject != null) {
            onError(errorObject);
        }
        passOn(receivedData);
    }

    @Override
    public void onResponseReceived(ReceivedData receivedData, ErrorObject errorObject) {
        Response response = pendingResponse;
        // Over Wi-Fi any response counts as the answer to the pending command; with none pending
        // the data goes to the listener.
        if (response == null) {
            passOn(receivedData);
            return;
        }
        if (errorObject != null) {
            response.setError(errorObject);
        }
        // A set error is kept, and the response is finished even if parsing finds nothing.
        ResponseHelper.parseWifiResponse(receivedData, response);
        finish(response);
    }

    @Override
    public void onEventDataReceived(ReceivedData receivedData) {
        passOn(receivedData);
    }

    @Override
    public void onLiveImageDataReceived(ReceivedData receivedData) {
        passOn(receivedData);
    }

    /** A transport error ends the pending command with it and goes to the ErrorListener. */
    @Override
    public void onError(ErrorObject errorObject) {
        Response response = pendingResponse;
        // Any pending command, of either transport, ends with this error before the listener is
        // told.
        if (response != null) {
            response.setError(errorObject);
            finish(response);
        }
        if (errorListener != null) {
            errorListener.onError(errorObject);
        }
    }

    @Override
    public void onConnected(BaseConnectionManager connectionManager) {
        setConnectionState(ConnectionState.connected);
    }

    @Override
    public void onDisconnected(BaseConnectionManager connectionManager) {
        // Taken before the state changes: only a link that was connected counts as dropped, so a
        // failed connect attempt does not start a reconnection.
        boolean dropped = connectionState == ConnectionState.connected;
        setConnectionState(ConnectionState.disconnected);
        Response response = pendingResponse;
        if (response != null) {
            // Marked with TIMEOUT_ERROR, so the caller sees the same code as for an answer that
            // never came.
            response.setError(new ErrorObject(Response.TIMEOUT_ERROR, "Disconnected before the answer came"));
            finish(response);
        }
        if (dropped && reconnectionHelper != null) {
            reconnectionHelper.reconnect(this);
        }
    }

    protected void setConnectionState(ConnectionState connectionState) {
        // Compared before assigning, so the listener hears only real changes.
        boolean changed = this.connectionState != connectionState;
        this.connectionState = connectionState;
        if (changed && connectionListener != null) {
            connectionListener.onConnectionStateChanged(this, connectionState);
        }
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Asks the device whether it is in update mode and sets the current state from the answer;
     * without an answer the state stays as it was.
     */
    public boolean isInUpdateMode() throws DeviceException {
        // Throws DeviceException when not connected; the cast expects the helper to give a
        // ResponseUpdate for InUpdateMode.
        ResponseUpdate response = (ResponseUpdate) sendDistoComCommandSync(Types.Commands.InUpdateMode, TIMEOUT_NORMAL);
        // -1 means no value was read; 1 means update mode and any other value normal. For example,
        // an answer read as 0 sets normal and the method returns false.
        if (response.getError() == null && response.getIsUpdateMode() != -1) {
            currentState = response.getIsUpdateMode() == 1 ? DeviceState.update : DeviceState.normal;
        }
        return currentState == DeviceState.update;
    }

    public DeviceState getCurrentState() {
        return currentState;
    }

    /**
     * Sets the state without asking the device; isInUpdateMode overwrites it when an answer comes.
     */
    public void setCurrentState(DeviceState currentState) {
        this.currentState = currentState;
    }

    public long getTIMEOUT_NORMAL() {
        return TIMEOUT_NORMAL;
    }

    public long getTIMEOUT_LONG() {
        return TIMEOUT_LONG;
    }

    public Types.ConnectionType getConnectionType() {
        return connectionType;
    }

    public BaseConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Types.DeviceType getDeviceType() {
        return deviceType;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setReceivedDataListener(ReceivedDataListener receivedDataListener) {
        this.receivedDataListener = receivedDataListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /** The helper that connects this device again when its link drops, or null. */
    public void setReconnectionHelper(ReconnectionHelper reconnectionHelper) {
        this.reconnectionHelper = reconnectionHelper;
    }

    /** Motors and the live image belong to the 3D unit; other devices refuse them. */
    public void sendCommandMotorPositionAbsolute(double horizontal, double vertical, boolean isRotationMotor) throws DeviceException {
        // Always throws here; a subclass overrides the motor methods it supports.
        throw new DeviceException("Not available on this device");
    }

    public void sendCommandMotorPositionRelative(double horizontal, double vertical, boolean isRotationMotor) throws DeviceException {
        throw new DeviceException("Not available on this device");
    }

    public void sendCommandMoveMotorLeft(int speed) throws DeviceException {
        throw new DeviceException("Not available on this device");
    }

    public void sendCommandMoveMotorRight(int speed) throws DeviceException {
        throw new DeviceException("Not available on this device");
    }

    public void sendCommandMoveMotorUp(int speed) throws DeviceException {
        throw new DeviceException("Not available on this device");
    }

    public void sendCommandMoveMotorDown(int speed) throws DeviceException {
        throw new DeviceException("Not available on this device");
    }

    /**
     * No-op here, as is disconnectLiveChannel; live image data that does arrive still reaches the
     * listener through onLiveImageDataReceived.
     */
    public void connectLiveChannel(LiveImageSpeed liveImageSpeed) {
    }

    public void disconnectLiveChannel() {
    }
}
