package com.solvilio.cmbsdk.enums;

/**
 * Kinds of result a reader sends. The values are the bits of DMCC DATA.RESULT-TYPE; NONE asks for
 * nothing.
 */
public enum ResultType {
    /**
     * Each value is one bit, so a set of types ORs into one number: READ_XML and IMAGE give 10.
     */
    NONE(0),
    READ_STRING(1),
    READ_XML(2),
    XML_STATISTICS(4),
    IMAGE(8),
    IMAGE_GRAPHICS(16),
    TRAINING_RESULTS(32),
    CODE_QUALITY_DATA(64),
    XML_CONTENT(128);

    private final int value;

    ResultType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
