/*
 * Keeps what a 3D unit reports for one measurement. This covers the horizontal and vertical angles
 * with and without tilt, the distance, the tilt sensor values and the LED error and warning flags.
 * The parser fills them through the Response setters overridden here. Every number starts at its
 * Defines default, so a value the device did not report keeps that default. The raw answer text is
 * kept as dataString.
 */
package ch.leica.sdk.commands.response;

import ch.leica.sdk.Defines;
import ch.leica.sdk.Types;

/**
 * The angles and distance a 3D unit measured, with its laser status; -9999 means not reported.
 */
public final class ResponseWifiMeasurements extends Response {
    private float horizontalAngleWithTilt_HZ = Defines.defaultFloatValue;
    private float verticalAngleWithTilt_V = Defines.defaultFloatValue;
    private float horizontalAngleWithouthTilt_NI_HZ = Defines.defaultFloatValue;
    private float verticalAngleWithouthTilt_NI_V = Defines.defaultFloatValue;
    /**
     * Filled only by the one-argument setDistance. A setDistance call that also carries a unit
     * goes to Response's empty form and leaves this at its default.
     */
    private float distance = Defines.defaultFloatValue;
    private float ihz = Defines.defaultFloatValue;
    private float iLen = Defines.defaultFloatValue;
    private float iCross = Defines.defaultFloatValue;
    /**
     * A short, unlike the float tilt values, so it starts at the short default.
     */
    private short iState = Defines.defaultShortValue;
    /**
     * The LED system error and warning values are int codes that start at the int default.
     */
    private int LEDSystemError = Defines.defaultIntValue;
    private int LEDWarnings = Defines.defaultIntValue;
    private String dataString;

    public ResponseWifiMeasurements(Types.Commands command) {
        super(command);
    }

    public float getHorizontalAngleWithTilt_HZ() {
        return horizontalAngleWithTilt_HZ;
    }

    @Override
    public void setHorizontalAngleWithTilt_HZ(float horizontalAngleWithTilt_HZ) {
        this.horizontalAngleWithTilt_HZ = horizontalAngleWithTilt_HZ;
    }

    public float getVerticalAngleWithTilt_V() {
        return verticalAngleWithTilt_V;
    }

    @Override
    public void setVerticalAngleWithTilt_V(float verticalAngleWithTilt_V) {
        this.verticalAngleWithTilt_V = verticalAngleWithTilt_V;
    }

    public float getHorizontalAngleWithouthTilt_NI_HZ() {
        return horizontalAngleWithouthTilt_NI_HZ;
    }

    @Override
    public void setHorizontalAngleWithouthTilt_NI_HZ(float horizontalAngleWithouthTilt_NI_HZ) {
        this.horizontalAngleWithouthTilt_NI_HZ = horizontalAngleWithouthTilt_NI_HZ;
    }

    public float getVerticalAngleWithouthTilt_NI_V() {
        return verticalAngleWithouthTilt_NI_V;
    }

    @Override
    public void setVerticalAngleWithouthTilt_NI_V(float verticalAngleWithouthTilt_NI_V) {
        this.verticalAngleWithouthTilt_NI_V = verticalAngleWithouthTilt_NI_V;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Overrides the one-argument form only, because this response carries no distance unit.
     */
    @Override
    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getIhz() {
        return ihz;
    }

    @Override
    public void setIhz(float ihz) {
        this.ihz = ihz;
    }

    public float getILen() {
        return iLen;
    }

    @Override
    public void setILen(float iLen) {
        this.iLen = iLen;
    }

    public float getICross() {
        return iCross;
    }

    @Override
    public void setICross(float iCross) {
        this.iCross = iCross;
    }

    public short getIState() {
        return iState;
    }

    @Override
    public void setiState(short iState) {
        this.iState = iState;
    }

    public int getLEDSystemError() {
        return LEDSystemError;
    }

    @Override
    public void setLEDSystemError(int LEDSystemError) {
        this.LEDSystemError = LEDSystemError;
    }

    public int getLEDWarnings() {
        return LEDWarnings;
    }

    @Override
    public void setLEDWarnings(int LEDWarnings) {
        this.LEDWarnings = LEDWarnings;
    }

    public String getDataString() {
        return dataString;
    }

    @Override
    public void setDataString(String dataString) {
        // Stores the raw text the parser gives, without checking it.
        this.dataString = dataString;
    }

}
