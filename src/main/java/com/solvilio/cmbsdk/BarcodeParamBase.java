package com.solvilio.cmbsdk;

/**
 * Tables shared by every BarcodeParamController.
 */
class BarcodeParamBase {
    /**
     * First ordinal of each ParamId block after the first (see ParamId).
     */
    static final int[] ranges = {
            ParamId.SYMBOL_C25.ordinal(),
            ParamId.C11_CHECKSUM_MODE.ordinal(),
            ParamId.I2O5_CODESIZE.ordinal(),
            ParamId.DECODER_1D_SYMBOLORIENTATION.ordinal(),
            ParamId.TRIGGER_TYPE.ordinal(),
            ParamId.CAMERA_ZOOM.ordinal(),
            ParamId.C25_QZ_SIZE.ordinal(),
            ParamId.C11_CODESIZE_RANGE.ordinal()
    };
    /** Decoder flags of the Code 11 checksum variants (one or two check digits). */
    static final int[] c11ChecksumFlags = {1, 2};
    /** Decoder flags of the six MSI checksum variants. */
    static final int[] msiChecksumFlags = {1, 2, 4, 8, 16, 32};
    /** Decoder direction per 1D orientation index: both, horizontal, vertical, omnidirectional. */
    static final int[] directionValues = {3, 1, 2, 15};
    static final String firmwareVersion = DataManSystem.getVersion();
    static final int maxDecoderThreads = ScanLimits.maxScanThreads;
    String deviceName;
}
