package com.uk.tsl.rfid.asciiprotocol.enumerations;

/**
 * Stand-in for the RFID reader SDK (not here): the reader's switch state; the peers only pass it
 * on and name no value.
 */
public enum SwitchState {
}
