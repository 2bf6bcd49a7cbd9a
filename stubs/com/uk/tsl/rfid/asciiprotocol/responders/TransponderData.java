package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Stand-in for the RFID reader SDK (not here): a transponder the reader reports; the peers only
 * pass it on.
 */
public class TransponderData {
}
