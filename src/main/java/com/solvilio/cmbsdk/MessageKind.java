package com.solvilio.cmbsdk;

/** Whether a DMCC message is a command or a response. */
enum MessageKind {
    /**
     * Command goes to the reader; Response comes back from it.
     */
    Command,
    Response
}
