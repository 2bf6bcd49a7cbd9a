/*
 * Holds the answer to one command and lets a caller block until it arrives. The parsers add
 * ReceivedData and call the setters, then setDataReceived releases whoever waits in waitForData.
 * Every value setter here is empty, so any parser may call any setter on any subclass: a subclass
 * keeps only the values it overrides, and the rest are dropped. Errors come either from the parser
 * through setError or from waitForData itself on timeout or interruption.
 */
package ch.leica.sdk.commands.response;

import ch.leica.sdk.Defines;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.ErrorHandling.IllegalArgumentCheckedException;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.ReceivedData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The answer to a command. The parsers fill it through the setters below, which each subclass
 * overrides for the values it keeps; the others are ignored. waitForData blocks until the device
 * has answered or the timeout has passed.
 */
public abstract class Response {
    /** Error code of a response that got no answer in time. */
    public static final int TIMEOUT_ERROR = 1300;

    private final Types.Commands command;
    /**
     * Keeps each ReceivedData in the order it was added; getReceivedDataList hands out this list
     * itself.
     */
    private final List<ReceivedData> receivedDataList = new ArrayList<>();
    /**
     * Starts at one, so the first setDataReceived releases every waiter, and later calls change
     * nothing.
     */
    private final CountDownLatch answered = new CountDownLatch(1);
    /**
     * Volatile because a parser thread may set it while another thread waits and then reads it.
     */
    private volatile ErrorObject error;
    /**
     * waitForData reads this once when it starts waiting, so setTimeout has to come before that
     * call to take effect.
     */
    private long timeout = Defines.RESPONSE_TIMEOUT;

    public Response(Types.Commands command) {
        this.command = command;
    }

    public Types.Commands getCommand() {
        return command;
    }

    public void addReceivedData(ReceivedData receivedData) {
        receivedDataList.add(receivedData);
    }

    public List<ReceivedData> getReceivedDataList() {
        return receivedDataList;
    }

    public ErrorObject getError() {
        return error;
    }

    public void setError(ErrorObject error) {
        this.error = error;
    }

    /** How long waitForData waits, in milliseconds. */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /** Tells the waiting caller that the answer is complete. */
    public void setDataReceived() {
        // If this comes before waitForData, the wait returns at once.
        answered.countDown();
    }

    /**
     * Blocks until the answer is complete. When none came within the timeout, the error tells so.
     */
    public void waitForData() {
        try {
            // await returns false when the time ran out. An error the parser already set is kept.
            // Example: with a timeout of 3000 and no setDataReceived, the error becomes
            // TIMEOUT_ERROR with "No answer to <command> within 3000 ms".
            if (!answered.await(timeout, TimeUnit.MILLISECONDS) && error == null) {
                error = new ErrorObject(TIMEOUT_ERROR, "No answer to " + command + " within " + timeout + " ms");
            }
        } catch (InterruptedException e) {
            // An interruption also reports TIMEOUT_ERROR, and it replaces any error that was set
            // before.
            error = new ErrorObject(TIMEOUT_ERROR, "Waiting for the answer to " + command + " was interrupted");
        }
    }

    /**
     * Deliberately empty, like every value setter below; only the subclass that keeps the value
     * overrides it.
     */
    public void setIP(String ip) {
    }

    public void setSerialNumber(String serialNumber) {
    }

    public void setDeviceTyp(int deviceTyp) {
    }

    public void setSoftwareName(String softwareName) {
    }

    public void setSoftwareVersion(String softwareVersion) {
    }

    public void setEquipmentNumber(String equipmentNumber) {
    }

    public void setDistance(float distance) {
    }

    /**
     * ResponseBLEMeasurements overrides only this form, which carries the unit code.
     * ResponseWifiMeasurements overrides only the one-argument form, so each class ignores the
     * other form.
     */
    public void setDistance(float distance, short unit) {
    }

    public void setFace(int face) {
    }

    public void setDataString(String dataString) {
    }

    public void setLEDSystemError(int ledSystemError) {
    }

    public void setLEDWarnings(int ledWarnings) {
    }

    public void setMacAddress(String macAddress) {
    }

    public void setWifiFrequency(int wifiFrequency) {
    }

    public void setWifiChannelNumber(int wifiChannelNumber) {
    }

    public void setWifiModuleVersion(String wifiModuleVersion) {
    }

    public void setWifiESSID(String wifiESSID) {
    }

    public void setSensitiveMode(float sensitiveMode) {
    }

    public void setTemperatureHorizontalAngleSensor(float temperature) {
    }

    public void setTemperatureVerticalAngleSensor(float temperature) {
    }

    public void setTemperatureDistanceMeasurementSensor(float temperature) {
    }

    public void setTemperatureBLESensor(float temperature) {
    }

    public void setBatteryVoltage(float batteryVoltage) {
    }

    public void setBatteryStatus(int batteryStatus) {
    }

    public void setHorizontalAngleWithTilt_HZ(float angle) {
    }

    public void setVerticalAngleWithTilt_V(float angle) {
    }

    public void setHorizontalAngleWithouthTilt_NI_HZ(float angle) {
    }

    public void setVerticalAngleWithouthTilt_NI_V(float angle) {
    }

    public void setIhz(float iHz) {
    }

    public void setILen(float iLen) {
    }

    public void setICross(float iCross) {
    }

    public void setiState(short iState) {
    }

    public void setUserCamLasX(float userCamLasX) {
    }

    public void setUserCamLasY(float userCamLasY) {
    }

    public void setUserVind(float userVind) {
    }

    public void setxCoordinateCrosshair(int x) {
    }

    public void setyCoordinateCrosshair(int y) {
    }

    /**
     * Declares the checked exception so that ResponseImage can reject null bytes. Callers have to
     * handle it even on classes that ignore the bytes.
     */
    public void setImageBytes(byte[] imageBytes) throws IllegalArgumentCheckedException {
    }

    public void setAngleDirection(float angle, short unit) {
    }

    public void setAngleInclination(float angle, short unit) {
    }

    public void setMotorStatusVerticalAxis(int status) {
    }

    public void setMotorStatusHorizontalAxis(int status) {
    }

    public void setUpdateFlagSuccessful(boolean successful) {
    }

    public void setUpdateBlocksize(String blocksize) {
    }

    public void setUpdateWriteSuccessful(boolean successful) {
    }

    public void setUpdateCRCCheckSuccessful(boolean successful) {
    }

    public void setUpdateActivateSuccessful(boolean successful) {
    }

    public void setUpdateResetSuccessful(boolean successful) {
    }

    public void setIsUpdateMode(int isUpdateMode) {
    }

    public void setIsUpdateFinished(boolean isUpdateFinished) {
    }
}
