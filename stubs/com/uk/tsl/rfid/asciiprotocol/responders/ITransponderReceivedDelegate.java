package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Stand-in for the RFID reader SDK (not here): only what the peers name.
 */
public interface ITransponderReceivedDelegate {
    void transponderReceived(TransponderData data, boolean moreAvailable);
}
