package com.solvilio.cmbsdk;

/** Whether a DMCC command asks for a response. */
enum ResponseMode {
    Send,
    /**
     * With DoNotSend the command is sent without asking for an answer.
     */
    DoNotSend
}
