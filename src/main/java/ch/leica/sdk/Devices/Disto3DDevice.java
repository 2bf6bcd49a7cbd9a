/*
 * Represents one instrument reached over its own Wi-Fi hotspot, on top of the generic Device base
 * class. The constructor fixes the connection type and derives the ID and name from the access
 * point name, and assignConnectionManager supplies a hotspot connection manager built from the
 * system WifiManager. Motor commands are turned into parameter lists and passed to the inherited
 * sendCommand. The continuous-move methods send three commands in sequence and wait for each
 * reply. Live image packets arrive through onLiveImageDataReceived and go to the registered
 * listener, while the live channel is opened and closed through the connection manager.
 */
package ch.leica.sdk.Devices;

import android.content.Context;
import android.net.wifi.WifiManager;

import ch.leica.sdk.ErrorHandling.DeviceException;
import ch.leica.sdk.Logging.Logs;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.connection.HSConnectionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete implementation of {@link Device} for the Disto 3D. Uses the {@link Device#connectionType}  for distinguishing
 * different connection types with the same hardware device.
 */
public class Disto3DDevice extends Device {
    /**
     * Prefix joined with a per-method suffix to form the log tag, for example the class name plus
     * ".onLiveImageDataReceived".
     */
    private final String CLASSTAG = Disto3DDevice.class.getSimpleName();

    /**
     * Create Device from its wifi hotspot name
     *
     * @param context    context of app
     * @param deviceName Disto3D Access point name
     */
    public Disto3DDevice(Context context, String deviceName) {
        super(context);
        this.connectionType = Types.ConnectionType.wifiHotspot;
        // The ID joins the access point name, the literal "+++" and the connection type's string,
        // so the same name under a different connection type gives a different ID.
        this.deviceID = deviceName + "+++" + connectionType.toString();
        this.deviceName = deviceName;
        this.deviceType = Types.DeviceType.Disto3DDevice;
    }

    @Override
    protected void assignConnectionManager() {
        // The WifiManager is taken from the application context rather than from mContext
        // directly, and mContext is also handed to the manager.
        this.connectionManager = new HSConnectionManager((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE), mContext);
    }

    @Override
    public String[] getAvailableCommands() {
        // Builds a new array on every call, using each enum constant's declared name, so callers
        // can change the result without affecting later calls.
        return new String[]{
                Types.Commands.Custom.name(),
                Types.Commands.MeasureAngle.name(),
                Types.Commands.MeasurePolar.name(),
                Types.Commands.LaserOn.name(),
                Types.Commands.LaserOff.name(),
                Types.Commands.GetSoftwareName.name(),
                Types.Commands.GetSoftwareVersion.name(),
                Types.Commands.GetSerialNumber.name(),
                Types.Commands.GetBattery.name(),
                Types.Commands.GetTemperature.name(),
                Types.Commands.GetSensitivityMode.name(),
                Types.Commands.LaserBlink.name(),
                Types.Commands.LaserPoint.name(),
                Types.Commands.MeasureIncline.name(),
                Types.Commands.LevelModeEnable.name(),
                Types.Commands.LevelModeDisable.name(),
                Types.Commands.LevelModeLock.name(),
                Types.Commands.LevelModeUnlock.name(),
                Types.Commands.LevelModeCalibrate.name(),
                Types.Commands.ImageModeRun.name(),
                Types.Commands.ImageModeStop.name(),
                Types.Commands.ImageBrightnessHigh.name(),
                Types.Commands.ImageBrightnessMiddle.name(),
                Types.Commands.ImageBrightnessNormal.name(),
                Types.Commands.ImageBrightnessLow.name(),
                Types.Commands.ImageBrightnessDark.name(),
                Types.Commands.ImageSnapshotMega.name(),
                Types.Commands.ImageSnapshotHigh.name(),
                Types.Commands.ImageSnapshotNormal.name(),
                Types.Commands.ImageSnapshotLow.name(),
                Types.Commands.ImageSnapshotViewfinder.name(),
                Types.Commands.Face.name()
        };
    }

    @Override
    public void sendCommandMotorPositionAbsolute(double horizontal, double vertical, boolean isRotationMotor) throws DeviceException  {
        List<String> parameters = new ArrayList<>();
        // Parameters are "key:value" strings: a rotation motor uses keys 21 and 22, other motors
        // use 23 and 24. For example, horizontal 10.5 and vertical -3.0 on a rotation motor give
        // ["21:10.5", "22:-3.0"].
        if (isRotationMotor) {
            parameters.add("21:" + horizontal);
            parameters.add("22:" + vertical);
        }
        else {
            parameters.add("23:" + horizontal);
            parameters.add("24:" + vertical);
        }
        // Only sends the command and does not wait for the response, unlike the move methods
        // below.
        sendCommand(Types.Commands.PositionAbsolute, parameters);
    }

    @Override
    public void sendCommandMotorPositionRelative(double horizontal, double vertical, boolean isRotationMotor) throws DeviceException   {
        List<String> parameters = new ArrayList<>();
        // Uses the same key mapping as the absolute move, but the values go out with
        // PositionRelative.
        if (isRotationMotor) {
            parameters.add("21:" + horizontal);
            parameters.add("22:" + vertical);
        }
        else {
            parameters.add("23:" + horizontal);
            parameters.add("24:" + vertical);
        }
        sendCommand(Types.Commands.PositionRelative, parameters);
    }

    @Override
    public void sendCommandMoveMotorLeft(int speed) throws DeviceException   {
        // The first element selects the axis ("H" for horizontal) and the second is the speed as
        // decimal text, so a speed of 5 gives ["H", "5"].
        ArrayList<String> parameterList = new ArrayList<>();
        parameterList.add("H");
        parameterList.add(String.valueOf(speed));
        // Each waitForData call blocks until the reply arrives, so the velocity is set before the
        // direction, and the direction before the go command that starts the motion.
        sendCommand(Types.Commands.PositionVelocity, parameterList).waitForData();
        // Left uses the negative horizontal direction; sendCommandMoveMotorRight differs only in
        // using the positive one.
        sendCommand(Types.Commands.PositionDirectionHorizontalNegative).waitForData();
        sendCommand(Types.Commands.PositionGoHorizontal).waitForData();
    }

    @Override
    public void sendCommandMoveMotorRight(int speed) throws DeviceException   {
        ArrayList<String> parameterList = new ArrayList<>();
        parameterList.add("H");
        parameterList.add(String.valueOf(speed));
        sendCommand(Types.Commands.PositionVelocity, parameterList).waitForData();
        sendCommand(Types.Commands.PositionDirectionHorizontalPositive).waitForData();
        sendCommand(Types.Commands.PositionGoHorizontal).waitForData();
    }
    @Override
    public void sendCommandMoveMotorUp(int speed) throws DeviceException   {
        ArrayList<String> parameterList = new ArrayList<>();
        // The vertical axis uses "V"; up maps to the negative vertical direction and down to the
        // positive one.
        parameterList.add("V");
        parameterList.add(String.valueOf(speed));
        sendCommand(Types.Commands.PositionVelocity, parameterList).waitForData();
        sendCommand(Types.Commands.PositionDirectionVerticalNegative).waitForData();
        sendCommand(Types.Commands.PositionGoVertical).waitForData();
    }

    @Override
    public void sendCommandMoveMotorDown(int speed) throws DeviceException   {
        ArrayList<String> parameterList = new ArrayList<>();
        parameterList.add("V");
        parameterList.add(String.valueOf(speed));
        sendCommand(Types.Commands.PositionVelocity, parameterList).waitForData();
        sendCommand(Types.Commands.PositionDirectionVerticalPositive).waitForData();
        sendCommand(Types.Commands.PositionGoVertical).waitForData();
    }

    @Override
    public void onLiveImageDataReceived(final ReceivedData receivedData) {
        String METHODTAG = ".onLiveImageDataReceived";
        String CLASSMETHODTAG = CLASSTAG + METHODTAG;
        Logs.log(Types.LogTypes.debug, CLASSMETHODTAG, "called");
        // A null packet is logged and dropped, and the listener is never called for it.
        if (receivedData == null) {
            Logs.log(Types.LogTypes.informative, CLASSMETHODTAG, "receivedData is null");
            return;
        }
        if (receivedDataListener != null) {
            // Only packets with at least one data packet reach the listener; empty ones are logged
            // and discarded.
            if (receivedData.dataPackets.size() > 0) {
                Logs.log(Types.LogTypes.informative, CLASSMETHODTAG, "Data sent by: " + Disto3DDevice.this.getConnectionType().toString());
                receivedDataListener.onAsyncDataReceived(receivedData);
            } else {
                Logs.log(Types.LogTypes.informative, CLASSMETHODTAG, "Data Packet size is 0");
            }
        } else {
            Logs.log(Types.LogTypes.informative, CLASSMETHODTAG, "listener is null");
        }
    }


    @Override
    public void connectLiveChannel(final LiveImageSpeed liveImageSpeed) {
        // Without a connection manager the request is silently ignored.
        if (getConnectionManager() == null){
            return;
        }

        // Opens the live channel on a new background thread, so this method returns before the
        // channel is connected, and any result reaches the caller only through later callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Disto3DDevice.this.getConnectionManager().connectLiveChannel(liveImageSpeed);
            }
        }).start();

    }

	@Override
	public void disconnectLiveChannel() {
        if (getConnectionManager() == null){
            return;
        }	
        // Unlike connectLiveChannel, this runs on the caller's thread and returns only after the
        // connection manager's disconnect call finishes.
        getConnectionManager().disconnectLiveChannel();
    }
}
