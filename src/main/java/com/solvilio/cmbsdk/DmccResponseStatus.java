package com.solvilio.cmbsdk;

/**
 * The status code in brackets of a DMCC response header. Replies to commands carry NO_ERROR or an
 * error code; results sent on their own carry the code of their kind.
 */
public enum DmccResponseStatus {
    NO_ERROR(0),
    READ_STRING(1),
    XML_RESULT(2),
    XML_STATISTICS(3),
    IMAGE(4),
    IMAGE_GRAPHICS(5),
    TRAINING_RESULTS(6),
    CODE_QUALITY_DATA(7),
    /**
     * Codes from 101 up are error replies; 0 to 7 are success or the kind of an unsolicited
     * result.
     */
    INVALID_COMMAND(101),
    INVALID_PARAM_OR_MISSING_FEATURE(102),
    PARAMETER_REJECTED(104),
    /** A code no other constant has; never on the wire. */
    INVALID_STATUS_CODE(-1);

    private final int value;

    DmccResponseStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
