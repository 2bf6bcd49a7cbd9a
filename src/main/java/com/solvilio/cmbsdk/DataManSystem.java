/*
 * Bytes read by the connector reach handleConnectorMessage through a ConnectionHandler, are fed
 * byte by byte into a DmccParser by parse, and each whole message goes to dispatch. Each command
 * gets a rising id and waits in pendingCommands; a reply with that id, a write error noted on the
 * command or a timeout posted on the main looper completes it, whichever comes first, and complete
 * discards the rest. Messages without a command id are unsolicited results, routed by status to
 * one typed listener. connect must run before any bytes arrive, since it creates the parser that
 * parse uses.
 */
package com.solvilio.cmbsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reader reached over DMCC. It owns one connector, parses the bytes the connector reads into DMCC
 * messages, matches each reply to the command it answers and hands results to the listeners by
 * their status. Listeners are called on the main thread.
 */
public class DataManSystem {
    /** Milliseconds allowed to open a connection, and for a command's reply unless told otherwise. */
    public static final int DEFAULT_TIMEOUT = 10000;
    /**
     * Returned by getVersion, which BarcodeParamBase reads as its firmware version.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Used both as the per-command listener passed to sendCommand and as the listener that sees
     * every response.
     */
    public interface OnResponseReceivedListener {
        void onResponseReceived(DataManSystem system, DmccResponse response);
    }

    /** state is the connector's state; error is set when a connect or a write failed. */
    public interface OnConnectionStateChangedListener {
        void onConnectionStateChanged(DataManSystem system, SystemConnectorState state, Throwable error);
    }

    public interface OnReadStringArrivedListener {
        void onReadStringArrived(DataManSystem system, int id, String readString);
    }

    public interface OnXmlResultArrivedListener {
        void onXmlResultArrived(DataManSystem system, int id, String xml);
    }

    public interface OnXmlStatisticsArrivedListener {
        void onXmlStatisticsArrived(DataManSystem system, String xml);
    }

    public interface OnImageDataArrivedListener {
        void onImageDataArrived(DataManSystem system, int id, byte[] image);
    }

    public interface OnImageGraphicsArrivedListener {
        void onImageGraphicsArrived(DataManSystem system, int id, String svg);
    }

    public interface OnCodeQualityDataArrivedListener {
        void onCodeQualityDataArrived(DataManSystem system, String data);
    }

    public interface OnTrainingResultArrivedListener {
        void onTrainingResultArrived(DataManSystem system, String data);
    }

    /**
     * Fixed for the system's life; every open, close and write goes through it.
     */
    private final AbstractSystemConnector connector;
    private final DataManDeviceClass deviceClass;
    /**
     * Every listener call and every command timeout is posted here, so all listeners run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent map because sendCommand adds from the caller's thread, the reader thread looks up
     * replies, and timeouts remove on the main thread.
     */
    private final Map<Integer, Command2> pendingCommands = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id 1 and gives each command its own id across threads.
     */
    private final AtomicInteger lastCommandId = new AtomicInteger();
    // Held here because the connector holds it only weakly.
    private final AbstractSystemConnector.CommandListener commandListener = new AbstractSystemConnector.CommandListener() {
        @Override
        public void onCommandInfoHandled(Command2 command) {
            onCommandWritten(command);
        }
    };
    /**
     * Null until connect creates it; each connect replaces it.
     */
    private DmccParser parser;
    /**
     * Empty unless set by the network factory; both are passed to connector.open.
     */
    private String username = "";
    private String password = "";

    private volatile OnResponseReceivedListener responseListener;
    private volatile OnConnectionStateChangedListener connectionStateListener;
    private volatile OnReadStringArrivedListener readStringListener;
    private volatile OnXmlResultArrivedListener xmlResultListener;
    private volatile OnXmlStatisticsArrivedListener xmlStatisticsListener;
    private volatile OnImageDataArrivedListener imageDataListener;
    private volatile OnImageGraphicsArrivedListener imageGraphicsListener;
    private volatile OnCodeQualityDataArrivedListener codeQualityDataListener;
    private volatile OnTrainingResultArrivedListener trainingResultListener;

    /**
     * Only the static factories construct it; the handler routes connector messages to
     * handleConnectorMessage on the connector's own thread.
     */
    DataManSystem(AbstractSystemConnector connector, DataManDeviceClass deviceClass) {
        this.connector = connector;
        this.deviceClass = deviceClass;
        connector.setConnectionHandler(new ConnectionHandler<ConnectionHandler.Owner>(new ConnectionHandler.Owner() {
            @Override
            public void handleConnectorMessage(SystemConnectorMessageType message, Object information) {
                DataManSystem.this.handleConnectorMessage(message, information);
            }
        }));
    }

    /** A network reader at the address and TCP port, logged in to with the user name and password. */
    public static DataManSystem createDataManSystemForNetworkDevice(InetAddress address, int port,
                                                                    String username, String password) {
        // Credentials are kept on the system and used only when connect opens the connector.
        DataManSystem system = new DataManSystem(new EthernetConnector(address, port), DataManDeviceClass.Network);
        system.username = username;
        system.password = password;
        return system;
    }

    /** An MX reader, reached through the MXConnect service app. */
    public static DataManSystem createDataManSystemForMXDevice(Context context) {
        return new DataManSystem(new MXConnectServiceConnector(context), DataManDeviceClass.MX);
    }

    /**
     * The phone camera as a reader, scanning in a full-screen dialog. cameraType: 0 back camera, 1
     * back camera with the torch always on, 2 front camera; featureFlags are the connector's
     * preview options (0 for its defaults).
     */
    public static DataManSystem createDataManSystemOverCamera(Activity activity, int cameraType, int featureFlags) {
        // A null container selects the full-screen dialog.
        return createDataManSystemOverCamera(activity, cameraType, featureFlags, null);
    }

    /** The phone camera as a reader, previewing in the container (a full-screen dialog if null). */
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraType, int featureFlags, ViewGroup container) {
        CameraConnector connector = new CameraConnector(context, cameraType, featureFlags);
        connector.setContainer(container);
        return new DataManSystem(connector, DataManDeviceClass.PhoneCamera);
    }

    /** As above; the camera reader has no service, so servicePath is not used. */
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraType, int featureFlags, ViewGroup container,
                                                              String servicePath) {
        return createDataManSystemOverCamera(context, cameraType, featureFlags, container);
    }

    /** As above; nor does it take templates, so templateFilePath is not used. */
    public static DataManSystem createDataManSystemOverCamera(Context context, int cameraType, int featureFlags, ViewGroup container,
                                                              String servicePath, String templateFilePath) {
        return createDataManSystemOverCamera(context, cameraType, featureFlags, container);
    }

    public static String getVersion() {
        return VERSION;
    }

    /** Opens the connection on a thread of its own; the outcome goes to the connection state listener. */
    public void connect() {
        // A new parser per connect, so a partial message from an earlier connection is not carried
        // over.
        parser = new DmccParser(connector.getLogger());
        // open may block up to DEFAULT_TIMEOUT, so it runs off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    connector.open(username, password, DEFAULT_TIMEOUT);
                } catch (Exception ex) {
                    error = ex;
                }
                // Called on success too; the listener tells the outcomes apart by the error
                // argument and the state.
                notifyConnectionState(error);
            }
        }, "DataManSystem.connect").start();
    }

    public void disconnect() {
        connector.close();
    }

    public SystemConnectorState getState() {
        return connector.getState();
    }

    public DataManDeviceClass getDeviceClass() {
        return deviceClass;
    }

    public void setLogger(Logger logger) {
        connector.setLogger(logger);
    }

    public void sendCommand(String command, OnResponseReceivedListener listener) {
        // No data after the command, and the default reply timeout.
        sendCommand(command, null, DEFAULT_TIMEOUT, listener);
    }

    /**
     * Sends the command, followed by the data if not null. The listener gets the reply, or after
     * timeoutMs a response whose error is a TimeoutException.
     */
    public void sendCommand(String command, byte[] data, int timeoutMs, OnResponseReceivedListener listener) {
        // The binary-reply flag comes from the text: " liveimg.send 2" trims and uppercases to
        // "LIVEIMG.SEND 2", so its reply is read as a count and a body; Locale.ROOT keeps the
        // uppercasing of the i the same on any device locale.
        final Command2 cmd = new Command2(lastCommandId.incrementAndGet(), command, data,
                command.trim().toUpperCase(Locale.ROOT).startsWith("LIVEIMG.SEND"), listener);
        // Registered before the write so a fast reply finds its command.
        pendingCommands.put(cmd.getCommandId(), cmd);
        // The timeout is not cancelled when the reply comes; it then finds the command gone and
        // complete returns without effect.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                complete(cmd, DmccResponseStatus.INVALID_STATUS_CODE, null, null,
                        new TimeoutException("No reply to " + command));
            }
        }, timeoutMs);
        // Write errors come back through commandListener as the command's error.
        connector.sendCommand(cmd, null, StandardCharsets.UTF_8, false, commandListener);
    }

    public void setOnResponseReceivedListener(OnResponseReceivedListener listener) {
        responseListener = listener;
    }

    public void setOnConnectionStateChangedListener(OnConnectionStateChangedListener listener) {
        connectionStateListener = listener;
    }

    public void setOnReadStringArrivedListener(OnReadStringArrivedListener listener) {
        readStringListener = listener;
    }

    public void setOnXmlResultArrivedListener(OnXmlResultArrivedListener listener) {
        xmlResultListener = listener;
    }

    public void setOnXmlStatisticsArrivedListener(OnXmlStatisticsArrivedListener listener) {
        xmlStatisticsListener = listener;
    }

    public void setOnImageDataArrivedListener(OnImageDataArrivedListener listener) {
        imageDataListener = listener;
    }

    public void setOnImageGraphicsArrivedListener(OnImageGraphicsArrivedListener listener) {
        imageGraphicsListener = listener;
    }

    public void setOnCodeQualityDataArrivedListener(OnCodeQualityDataArrivedListener listener) {
        codeQualityDataListener = listener;
    }

    public void setOnTrainingResultArrivedListener(OnTrainingResultArrivedListener listener) {
        trainingResultListener = listener;
    }

    /**
     * Runs on the connector's thread; READ carries the bytes read, WRITE_ERROR the exception.
     */
    private void handleConnectorMessage(SystemConnectorMessageType message, Object information) {
        switch (message) {
            case READ:
                parse((byte[]) information);
                break;
            case WRITE_ERROR:
                // A write error is reported to the connection state listener, not only to the
                // command that failed.
                notifyConnectionState((Exception) information);
                break;
            case DISCONNECTED:
                notifyConnectionState(null);
                break;
        }
    }

    private void notifyConnectionState(Throwable error) {
        // State is read on the event's thread, so the listener sees the state at the time of the
        // event, not when the post runs.
        final SystemConnectorState state = getState();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read into a local so a listener replaced in the meantime is not half used.
                OnConnectionStateChangedListener listener = connectionStateListener;
                if (listener != null) {
                    listener.onConnectionStateChanged(DataManSystem.this, state, error);
                }
            }
        });
    }

    /**
     * Only failed writes complete here; a written command waits for its reply or its timeout.
     */
    private void onCommandWritten(Command2 command) {
        if (command.getError() != null) {
            complete(command, DmccResponseStatus.INVALID_STATUS_CODE, null, null, command.getError());
        }
    }

    /** The first of reply, write failure and timeout answers the command; the others find it gone. */
    private void complete(Command2 command, DmccResponseStatus status, String payLoad, byte[] data, Exception error) {
        // remove with key and value is atomic, so only the first of reply, write error and timeout
        // goes on; with a reply at 200 ms, the timeout at 10000 ms finds nothing and returns.
        if (!pendingCommands.remove(command.getCommandId(), command)) {
            return;
        }
        // Built on the completing thread; only the listener calls run on the main thread.
        final DmccResponse response = new DmccResponse(command, status, payLoad, data, error);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The command's own listener runs before the listener that sees every response.
                if (command.getListener() != null) {
                    command.getListener().onResponseReceived(DataManSystem.this, response);
                }
                OnResponseReceivedListener listener = responseListener;
                if (listener != null) {
                    listener.onResponseReceived(DataManSystem.this, response);
                }
            }
        });
    }

    /**
     * Feeds the bytes to the parser. At each message's line end the parser waits to be told whether
     * a binary body of the byte count in the payload follows, or the message ends there.
     */
    private void parse(byte[] bytes) {
        // A chunk may hold several messages or part of one; the parser's state carries over
        // between calls.
        int i = 0;
        while (i < bytes.length) {
            // In a body the bytes are copied as one block instead of being parsed one by one.
            if (parser.getState() == DmccParser.ParserState.BINARY_DATA) {
                // The data count holds the body bytes still to come.
                int count = Math.min(parser.getDataCount(), bytes.length - i);
                parser.writeBinaryBytes(bytes, i, count);
                parser.setDataCount(parser.getDataCount() - count);
                i += count;
            } else if (parser.parseByte(bytes[i++]) == DmccParser.ParserState.FOOTER_LF) {
                int length = bodyLength(parser.getMessage());
                parser.beginBinaryData(length);
                // The parser's body length and the count still due start out equal.
                parser.setDataCount(length);
            }
            // Checked after every step, so a message is dispatched and the parser reset before the
            // next byte of the same chunk is read.
            if (parser.getState() == DmccParser.ParserState.AT_MESSAGE_END) {
                dispatch(parser.getMessage());
                parser.reset();
            }
        }
    }

    /**
     * For a reply, a body comes only if the waiting command expects a binary reply; for an
     * unsolicited message, only the image, image graphics and two XML statuses have one. The
     * payload then holds the byte count: " 1024 " gives 1024.
     */
    private int bodyLength(DmccMessage message) {
        boolean hasBody;
        // A non-negative command id marks the answer to a command; a reply whose command already
        // timed out counts as having no body.
        if (message.getCommandId() >= 0) {
            Command2 command = pendingCommands.get(message.getCommandId());
            hasBody = command != null && command.hasBinaryReply();
        } else {
            DmccResponseStatus status = message.getStatus();
            hasBody = status == DmccResponseStatus.IMAGE || status == DmccResponseStatus.IMAGE_GRAPHICS
                    || status == DmccResponseStatus.XML_RESULT || status == DmccResponseStatus.XML_STATISTICS;
        }
        try {
            return hasBody ? Integer.parseInt(message.getPayload().trim()) : 0;
        } catch (NumberFormatException ex) {
            // A payload that is not a number counts as no body.
            return 0;
        }
    }

    /** A message with a command id answers that command; one without is a result, by its status. */
    private void dispatch(DmccMessage message) {
        // Copied here, before the parser's reset, so the posted task keeps its own bytes.
        final byte[] body = message.getBodyStream().toByteArray();
        if (message.getCommandId() >= 0) {
            Command2 command = pendingCommands.get(message.getCommandId());
            // A reply whose command already completed, for example by timeout, is discarded.
            if (command != null) {
                // The body goes into the response only for commands that expect a binary reply.
                complete(command, message.getStatus(), message.getPayload(), command.hasBinaryReply() ? body : null, null);
            }
            return;
        }
        // Copied into finals so the posted task does not read the message after the parser is
        // reset.
        final DmccResponseStatus status = message.getStatus();
        final int id = message.getResponseId();
        final String text = message.getPayload();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliverResult(status, id, text, body);
            }
        });
    }

    private void deliverResult(DmccResponseStatus status, int id, String text, byte[] body) {
        // Decoded as UTF-8 for every status, though only the XML and graphics cases use the text.
        String bodyText = new String(body, StandardCharsets.UTF_8);
        switch (status) {
            // A read string and the quality and training results below come in the payload, while
            // XML and graphics come in the body.
            case READ_STRING:
                if (readStringListener != null) {
                    readStringListener.onReadStringArrived(this, id, text);
                }
                break;
            case XML_RESULT:
                if (xmlResultListener != null) {
                    xmlResultListener.onXmlResultArrived(this, id, bodyText);
                }
                break;
            case XML_STATISTICS:
                if (xmlStatisticsListener != null) {
                    xmlStatisticsListener.onXmlStatisticsArrived(this, bodyText);
                }
                break;
            case IMAGE:
                if (imageDataListener != null) {
                    imageDataListener.onImageDataArrived(this, id, body);
                }
                break;
            case IMAGE_GRAPHICS:
                if (imageGraphicsListener != null) {
                    imageGraphicsListener.onImageGraphicsArrived(this, id, bodyText);
                }
                break;
            case CODE_QUALITY_DATA:
                if (codeQualityDataListener != null) {
                    codeQualityDataListener.onCodeQualityDataArrived(this, text);
                }
                break;
            case TRAINING_RESULTS:
                if (trainingResultListener != null) {
                    trainingResultListener.onTrainingResultArrived(this, text);
                }
                break;
            // Statuses with no listener type of their own are dropped.
            default:
                break;
        }
    }
}
