package com.solvilio.cmbsdk;

/**
 * What a DMCC command asks of a parameter: read it, change it, or run it (TRIGGER, BEEP).
 */
enum ParamOperation {
    GET,
    SET,
    /**
     * OTHER covers commands that neither read nor change a parameter, such as TRIGGER.
     */
    OTHER
}
