package com.solvilio.cmbsdk.readerdevice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.DmccResponseStatus;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;
import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.enums.SystemConnectorState;

import java.util.EnumSet;
import java.util.Locale;
import java.util.concurrent.Executor;

import app.result.ComplexResult;
import app.result.ResultCollector;
import app.result.SimpleResult;

/**
 * A reader as an app sees it: connect, scan, configure, and read results as ReadResults. The
 * subclass for each kind of reader gives it a DataManSystem. Listeners are called on the main
 * thread.
 */
public abstract class ReaderDevice {
    /** Each read comes as one read XML (symbology, read string, image ids). */
    private static final EnumSet<ResultType> RESULT_TYPES = EnumSet.of(ResultType.READ_XML);

    public enum Availability {
        AVAILABLE,
        UNAVAILABLE,
        UNKNOWN
    }

    /** How ReadResultsParser parses a read string's content, beside decoding it. */
    public enum ResultParser {
        NONE,
        GS1,
        IUID,
        ISBT,
        AAMVA,
        HIBC
    }

    public interface OnConnectionCompletedListener {
        void onConnectionCompleted(ReaderDevice device, Throwable error);
    }

    public interface ReaderDeviceListener {
        void onAvailabilityChanged(ReaderDevice device);

        void onConnectionStateChanged(ReaderDevice device);

        void onReadResultReceived(ReaderDevice device, ReadResults results);
    }

    public interface OnSymbologyListener {
        void onSymbologyEnabled(ReaderDevice device, Symbology symbology, Boolean enabled, Throwable error);
    }

    /** The DMCC commands that read and switch a reader's lights; null where the reader has none. */
    public interface LightCommand {
        String get();

        String setAll(boolean on);

        String set(boolean[] lights);

        boolean isOn(DmccResponse response);
    }

    protected DataManSystem dataManSystem;
    protected ReaderDeviceListener listener;
    /** The reader's DEVICE.TYPE, known once connected. */
    protected String modelName;
    private OnConnectionCompletedListener connectionListener;
    private ResultCollector resultCollector;
    // Held here because the collector holds it only weakly.
    private final ResultCollector.ResultListener resultListener = new ResultCollector.ResultListener() {
        @Override
        public void onComplexResultArrived(ComplexResult result) {
            onReadResult(result);
        }

        // Parts that never form a complete result are ignored.
        @Override
        public void onSimpleResultDropped(SimpleResult result) {
        }
    };
    // Each DATA.RESULT-TYPE the reader accepts, the app's too (image, SVG), gets a collector for its kinds.
    private final DataManSystem.OnResponseReceivedListener responseListener = new DataManSystem.OnResponseReceivedListener() {
        @Override
        public void onResponseReceived(DataManSystem system, DmccResponse response) {
            // The text is trimmed and upper-cased, so "set data.result-type 10" also matches. A
            // successful SET with one value makes a collector for those kinds, here READ_XML and
            // IMAGE.
            String[] words = response.getCommandText().trim().toUpperCase(Locale.ROOT).split("\\s+");
            if (response.getStatus() == DmccResponseStatus.NO_ERROR && words.length == 3
                    && "SET".equals(words[0]) && "DATA.RESULT-TYPE".equals(words[1])) {
                collectResults(Integer.parseInt(words[2]));
            }
        }
    };

    /** An MX reader attached over USB, reached through the MXConnect service app. */
    public static ReaderDevice getMXDevice(Context context) {
        return new UsbReaderDevice(context);
    }

    /**
     * The phone camera as a reader, scanning in a full-screen dialog (cameraType and featureFlags
     * as DataManSystem.createDataManSystemOverCamera takes them).
     */
    public static ReaderDevice getPhoneCameraDevice(Activity activity, int cameraType, int featureFlags) {
        return new CameraReaderDevice(activity, cameraType, featureFlags);
    }

    /** The phone camera as a reader, previewing in the container. */
    public static ReaderDevice getPhoneCameraDevice(Context context, int cameraType, int featureFlags, ViewGroup container) {
        return new CameraReaderDevice(context, cameraType, featureFlags, container);
    }

    protected abstract void connect();

    public abstract Availability getAvailability();

    public abstract boolean startAvailabilityListening();

    public abstract void stopAvailabilityListening();

    /**
     * Takes over the system's connection-state and response listeners. The response listener
     * watches every answer for DATA.RESULT-TYPE.
     */
    protected void setDataManSystem(DataManSystem dataManSystem) {
        this.dataManSystem = dataManSystem;
        dataManSystem.setOnConnectionStateChangedListener(new DataManSystem.OnConnectionStateChangedListener() {
            @Override
            public void onConnectionStateChanged(DataManSystem system, SystemConnectorState state, Throwable error) {
                ReaderDevice.this.onConnectionStateChanged(state, error);
            }
        });
        dataManSystem.setOnResponseReceivedListener(responseListener);
    }

    public DataManSystem getDataManSystem() {
        return dataManSystem;
    }

    public void setReaderDeviceListener(ReaderDeviceListener listener) {
        this.listener = listener;
    }

    /** Connects; the listener hears the outcome once the reader has told its model. */
    public void connect(OnConnectionCompletedListener listener) {
        // Only the latest listener is kept, and it hears one outcome.
        connectionListener = listener;
        connect();
    }

    public void disconnect() {
        dataManSystem.disconnect();
    }

    public SystemConnectorState getConnectionState() {
        return dataManSystem.getState();
    }

    public void startScanning() {
        // There is no response listener, so the reader's answer goes unchecked.
        dataManSystem.sendCommand("TRIGGER ON", null);
    }

    public void stopScanning() {
        dataManSystem.sendCommand("TRIGGER OFF", null);
    }

    public void setSymbologyEnabled(final Symbology symbology, final boolean enabled, final OnSymbologyListener listener) {
        // The listener gets enabled on success, or null together with the error.
        dataManSystem.sendCommand("SET " + symbology.getDmccName() + (enabled ? " ON" : " OFF"), new DataManSystem.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(DataManSystem system, DmccResponse response) {
                Throwable error = errorOf(response);
                if (listener != null) {
                    listener.onSymbologyEnabled(ReaderDevice.this, symbology, error == null ? enabled : null, error);
                }
            }
        });
    }

    public void setLightsOn(boolean on) {
        String command = createLightCommand().setAll(on);
        // A reader that cannot switch its lights as a whole gives null, and then nothing is sent.
        if (command != null) {
            dataManSystem.sendCommand(command, null);
        }
    }

    /** The reader's internal light, on or off as a whole. */
    protected LightCommand createLightCommand() {
        return new LightCommand() {
            @Override
            public String get() {
                return "GET LIGHT.INTERNAL-ENABLE";
            }

            @Override
            public String setAll(boolean on) {
                return "SET LIGHT.INTERNAL-ENABLE " + (on ? "ON" : "OFF");
            }

            @Override
            public String set(boolean[] lights) {
                return null;
            }

            @Override
            public boolean isOn(DmccResponse response) {
                // Any payload other than exactly ON, null included, counts as off.
                return "ON".equals(response.getPayLoad());
            }
        };
    }

    private static Throwable errorOf(DmccResponse response) {
        // An error from the response itself takes precedence. Any other status than NO_ERROR
        // becomes an exception naming the status and the command.
        if (response.getError() != null) {
            return response.getError();
        }
        return response.getStatus() == DmccResponseStatus.NO_ERROR ? null
                : new Exception("The reader answered " + response.getStatus() + " to " + response.getCommandText());
    }

    /**
     * Once open, the reader is told which results to send (a collector gathers them once it
     * accepts), and its model is asked for; then the connection counts as completed.
     */
    private void onConnectionStateChanged(SystemConnectorState state, Throwable error) {
        // Completion waits for the DEVICE.TYPE answer, so modelName is set when the listeners run.
        if (state == SystemConnectorState.Open && error == null) {
            int resultTypes = 0;
            // ORs the bits: READ_XML alone gives 2.
            for (ResultType type : RESULT_TYPES) {
                resultTypes |= type.getValue();
            }
            // Results carry a DMCC header, so the parser can tell them apart.
            dataManSystem.sendCommand("SET COM.DMCC-HEADER 1", null);
            // Once the reader accepts this, responseListener creates the collector.
            dataManSystem.sendCommand("SET DATA.RESULT-TYPE " + resultTypes, null);
            dataManSystem.sendCommand("GET DEVICE.TYPE", new DataManSystem.OnResponseReceivedListener() {
                @Override
                public void onResponseReceived(DataManSystem system, DmccResponse response) {
                    // The answer's status is not checked; modelName takes whatever payload came
                    // back.
                    modelName = response.getPayLoad();
                    completeConnection(null);
                }
            });
            return;
        }
        // On close the collector is shut down and dropped. The next accepted DATA.RESULT-TYPE
        // makes a new one.
        if (state == SystemConnectorState.Closed && resultCollector != null) {
            resultCollector.shutdown();
            resultCollector = null;
        }
        // Other states and failures also reach the listeners. A failed open passes its error to
        // the connect listener.
        completeConnection(error);
    }

    /** A new collector for the kinds of result whose DATA.RESULT-TYPE bits are set. */
    private void collectResults(int resultTypes) {
        // Example: 10 gives READ_XML and IMAGE. NONE is 0 and never matches, so 0 gives an empty
        // set.
        EnumSet<ResultType> types = EnumSet.noneOf(ResultType.class);
        for (ResultType type : ResultType.values()) {
            if ((resultTypes & type.getValue()) != 0) {
                types.add(type);
            }
        }
        // The old collector stops once the new one has taken the system's result listeners.
        ResultCollector oldCollector = resultCollector;
        // Posting to the main looper delivers results on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        resultCollector = new ResultCollector(dataManSystem, types, new Executor() {
            @Override
            public void execute(Runnable command) {
                mainHandler.post(command);
            }
        });
        resultCollector.setListener(resultListener);
        if (oldCollector != null) {
            oldCollector.shutdown();
        }
    }

    private void completeConnection(Throwable error) {
        // Cleared before the call, so a listener that calls connect again keeps its new listener.
        OnConnectionCompletedListener completed = connectionListener;
        connectionListener = null;
        if (completed != null) {
            completed.onConnectionCompleted(this, error);
        }
        // The device listener hears every state change, not only the first.
        if (listener != null) {
            listener.onConnectionStateChanged(this);
        }
    }

    private void onReadResult(ComplexResult result) {
        ReadResults results;
        try {
            // A fresh parser for each result, with content parsing off and AUTO encoding.
            results = new ReadResultsParser().parse(result, ResultParser.NONE, ReadStringEncoding.AUTO,
                    dataManSystem.getDeviceClass());
        } catch (Exception ex) {
            return; // a result that does not parse is not delivered
        }
        if (listener != null) {
            listener.onReadResultReceived(this, results);
        }
    }
}
