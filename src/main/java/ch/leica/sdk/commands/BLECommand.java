package ch.leica.sdk.commands;

import ch.leica.sdk.Types;

import java.util.List;

/**
 * A command written to the command characteristic of a BLE meter.
 */
public class BLECommand extends Command {
    /**
     * Its text is built as in Command, ended by TERMINATOR, with no raw data bytes.
     */
    public BLECommand(Types.Commands commandValue, List<String> parameters) {
        super(commandValue, parameters);
    }
}
