package ch.leica.sdk.commands.response;

import ch.leica.sdk.Defines;
import ch.leica.sdk.Types;

/**
 * Holds the battery values parsed from a battery status reply; -9999 in either field means the
 * value was never set.
 */
public final class ResponseBatteryStatus extends Response {
    private int batteryStatus = Defines.defaultIntValue;
    private float batteryVoltage = Defines.defaultFloatValue;

    /**
     * Construct a response object for a battery status response
     * @param command the command this response belongs to
     */
    public ResponseBatteryStatus(Types.Commands command) {
        super(command);
    }

    public float getBatteryVoltage() {
        return this.batteryVoltage;
    }

    @Override
    public void setBatteryVoltage(float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public int getBatteryStatus() {
        return this.batteryStatus;
    }

    @Override
    public void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }
}
