/*
 * Stores four float temperature readings: horizontal angle sensor, vertical angle sensor, distance
 * measurement sensor and BLE sensor. Each is written by a setter that overrides one declared on
 * Response and is returned unchanged by its getter.
 */
package ch.leica.sdk.commands.response;

import ch.leica.sdk.Types;

public final class ResponseTemperature extends Response {
    /**
     * All four fields hold 0.0f, the Java default, until their setter is called, so a 0.0 read can
     * mean the value was never set.
     */
    private float temperatureHorizontalAngleSensor;
    private float temperatureVerticalAngleSensor;
    private float temperatureDistanceMeasurmentSensor;
    private float temperatureBLESensor;

    public ResponseTemperature(Types.Commands command) {
        super(command);
    }

    @Override
    public void setTemperatureHorizontalAngleSensor(float temperatureHorizontalAngleSensor) {
        this.temperatureHorizontalAngleSensor = temperatureHorizontalAngleSensor;
    }

    @Override
    public void setTemperatureVerticalAngleSensor(float temperatureVerticalAngleSensor) {
        this.temperatureVerticalAngleSensor = temperatureVerticalAngleSensor;
    }

    /**
     * The setter spells Measurement in full, while the field and its getter keep Measurment; all
     * three refer to the same value.
     */
    @Override
    public void setTemperatureDistanceMeasurementSensor(float temperatureDistanceMeasurmentSensor) {
        this.temperatureDistanceMeasurmentSensor = temperatureDistanceMeasurmentSensor;
    }

    public float getTemperatureHorizontalAngleSensor() {
        return temperatureHorizontalAngleSensor;
    }

    public float getTemperatureVerticalAngleSensor() {
        return temperatureVerticalAngleSensor;
    }

    public float getTemperatureDistanceMeasurmentSensor() {
        return temperatureDistanceMeasurmentSensor;
    }

    public float getTemperatureBLESensor() {
        return temperatureBLESensor;
    }

    @Override
    public void setTemperatureBLESensor(float temperatureBLESensor) {
        this.temperatureBLESensor = temperatureBLESensor;
    }
}
