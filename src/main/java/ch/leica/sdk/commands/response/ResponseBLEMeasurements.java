/*
 * Keeps a meter's distance, inclination and direction, each set together with its unit code
 * through the two-argument setters that Response leaves empty. Each value and its unit start at
 * the Defines defaults until the parser sets them. The raw text of the answer is kept as
 * dataString. getDistanceWithUnit formats the distance using MeasurementConverter's unit names.
 */
package ch.leica.sdk.commands.response;

import ch.leica.sdk.Defines;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.MeasurementConverter;

/**
 * A distance, inclination and direction a meter measured, each with its unit code (see MeasurementConverter); -9999 means not received.
 */
public final class ResponseBLEMeasurements extends Response {
    private float distance = Defines.defaultFloatValue;
    private short distanceUnit = Defines.defaultShortValue;
    private float angleInclination = Defines.defaultFloatValue;
    private short angleInclinationUnit = Defines.defaultShortValue;
    private float angleDirection = Defines.defaultFloatValue;
    private short angleDirectionUnit = Defines.defaultShortValue;
    /**
     * Stays null until a parser calls setDataString.
     */
    private String dataString;

    public ResponseBLEMeasurements(Types.Commands command) {
        super(command);
    }

    public float getDistance() {
        return distance;
    }

    public short getDistanceUnit() {
        return distanceUnit;
    }

    public float getAngleInclination() {
        return angleInclination;
    }

    public short getAngleInclinationUnit() {
        return angleInclinationUnit;
    }

    public float getAngleDirection() {
        return angleDirection;
    }

    public short getAngleDirectionUnit() {
        return angleDirectionUnit;
    }

    public String getDataString() {
        return dataString;
    }

    @Override
    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

    @Override
    public void setDistance(float distance, short unit) {
        // The value and its unit are written in one call, so they always come from the same
        // reading.
        this.distance = distance;
        this.distanceUnit = unit;
    }

    @Override
    public void setAngleInclination(float angle, short unit) {
        this.angleInclination = angle;
        this.angleInclinationUnit = unit;
    }

    @Override
    public void setAngleDirection(float angle, short unit) {
        this.angleDirection = angle;
        this.angleDirectionUnit = unit;
    }

    /** The distance with its unit's name, e.g. "1.234 m". */
    public String getDistanceWithUnit() {
        // Example: distance 1.234f with unit 0 gives "1.234 m". With an unknown code such as 9,
        // the unit name is empty, so the text ends in a space: "1.234 ".
        return distance + " " + MeasurementConverter.getDistanceUnitName(distanceUnit);
    }

}
