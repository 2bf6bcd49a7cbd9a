package com.uk.tsl.rfid.asciiprotocol.responders;

import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;

/**
 * Stand-in for the RFID reader SDK (not here): only what the peers name.
 */
public interface ISwitchStateReceivedDelegate {
    void switchStateReceived(SwitchState state);
}
