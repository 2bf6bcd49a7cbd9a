/*
 * Stores one integer status per motor axis, vertical and horizontal. Each is written by a setter
 * that overrides one declared on Response and is read back unchanged by the matching getter.
 */
package ch.leica.sdk.commands.response;

import ch.leica.sdk.Types;

public final class ResponseMotorStatus extends Response {
    /**
     * Both axis fields hold the Java default of 0 until their setter runs.
     */
    private int motorStatusVerticalAxis;
    private int motorStatusHorizontalAxis;

    /**
     * Construct a response object for a motor status response
     * @param command the command this response belongs to
     */
    public ResponseMotorStatus(Types.Commands command) {
        super(command);
    }

    public int getMotorStatusVerticalAxis() {
        return this.motorStatusVerticalAxis;
    }

    @Override
    public void setMotorStatusVerticalAxis(int motorStatusVerticalAxis) {
        this.motorStatusVerticalAxis = motorStatusVerticalAxis;
    }

    public int getMotorStatusHorizontalAxis() {
        return this.motorStatusHorizontalAxis;
    }

    @Override
    public void setMotorStatusHorizontalAxis(int motorStatusHorizontalAxis) {
        this.motorStatusHorizontalAxis = motorStatusHorizontalAxis;
    }
}
