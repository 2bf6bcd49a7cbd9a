package com.solvilio.cmbsdk.enums;

/** The state of a connection to a reader. */
public enum SystemConnectorState {
    Closed,
    /**
     * Opening and Closing lie between the stable states Closed and Open.
     */
    Opening,
    Open,
    Closing
}
