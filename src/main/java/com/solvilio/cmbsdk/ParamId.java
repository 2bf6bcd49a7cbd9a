package com.solvilio.cmbsdk;

/**
 * The camera reader's DMCC parameters. The order is significant: BarcodeParamBase.ranges splits
 * it into blocks (code enable, subcode enable, code settings, code length, decoder, scanner,
 * preview and scanning, quiet zone/verification/QR, symbology params). codes()[0] is the decoder's
 * code mask, codes()[1] a subcode, flag or param id. The DMCC name comes from the constant's name:
 * the first '_' becomes '.', the others '-' (DECODER_EFFORT is DECODER.EFFORT). Defaults agree
 * with the connector's field defaults.
 */
enum ParamId {
    // Code enable
    SYMBOL_QR(c(1), 1),
    SYMBOL_DATAMATRIX(c(2), 1),
    SYMBOL_C39(c(4), 1),
    SYMBOL_UPC_EAN(c(8), 1),
    SYMBOL_C128(c(16), 1),
    SYMBOL_PDF417(c(32), 1),
    SYMBOL_I2O5(c(64, 2), 1),
    SYMBOL_C93(c(128), 1),
    SYMBOL_DATABAR(c(256), 1),
    SYMBOL_CODABAR(c(512), 1),
    SYMBOL_AZTECCODE(c(1024), 1),
    SYMBOL_C11(c(2048), 1),
    SYMBOL_MSI(c(4096), 1),
    SYMBOL_DOTCODE(c(8192), 1),
    SYMBOL_MAXICODE(c(16384), 1),
    // Subcode enable
    SYMBOL_C25(c(64, 1), 1),
    SYMBOL_C25_IATA(c(64, 4), 1),
    SYMBOL_C25_COOP(c(64, 8), 1),
    SYMBOL_C25_MATRIX(c(64, 16), 1),
    SYMBOL_C25_INVERTED(c(64, 32), 1),
    SYMBOL_DATABAR_14(c(256, 1), 1),
    SYMBOL_DATABAR_LIMITED(c(256, 2), 1),
    SYMBOL_DATABAR_EXPANDED(c(256, 4), 1),
    SYMBOL_POSTNET(c(32768, 1), 1),
    SYMBOL_PLANET(c(32768, 2), 1),
    SYMBOL_4STATE_IMB(c(32768, 4), 1),
    SYMBOL_4STATE_RMC(c(32768, 8), 1),
    // Code settings
    C11_CHECKSUM_MODE(c(2048), 0, 0),
    MSI_CHECKSUM_MODE(c(4096), 0, 0),
    I2O5_CHKCHAR(c(64, 1), 0),
    C39_CHKCHAR(c(4, 1), 0),
    C39_ASCII(c(4, 2), 0),
    C93_ASCII(c(128, 1), 0),
    UPC_EAN_SUPPLEMENT(c(8), 0),
    // Code length: enable, min, max
    I2O5_CODESIZE(c(64), 1, 2, 50),
    C93_CODESIZE(c(128), 1, 2, 50),
    // Decoder
    DECODER_1D_SYMBOLORIENTATION(c(), 0),
    DECODER_EFFORT(c(), 2),
    DEVICE_FIRMWARE_VER(c()),
    // Scanner
    TRIGGER_TYPE(c(), 2),
    LIGHT_AIMER(c(), 1),
    LIGHT_AIMER_TIMEOUT(c(), 0),
    IMAGE_FORMAT(c(), 1),
    IMAGE_QUALITY(c(), 50),
    IMAGE_SIZE(c(), 1),
    DATA_RESULT_TYPE(c(), 1),
    DEVICE_ID(c(), 0),
    COM_DMCC_RESPONSE(c(), 1),
    COM_DMCC_HEADER(c(), 0),
    MULTICODE_ALLOW_REREAD(c(), 0),
    FOCUS_FOCUSTIME(c(), 3),
    DECODER_MAX_SCAN_TIMEOUT(c(), 60),
    BEEP_GOOD(c(), 1, 1),
    LIGHT_INTERNAL_ENABLE(c(), 0),
    DEVICE_NAME(c()),
    DEVICE_SERIAL_NUMBER(c()),
    DEVICE_TYPE(c()),
    SYMBOL_MICROPDF417(c(32, 2), 1),
    MULTICODE_NUMBER_OF_CODES(c(), 1),
    MULTICODE_ALLOW_PARTIAL(c(), 0),
    MULTICODE_MAX_NUMBER_OF_CODES(c(), 0, 1),
    SYMBOL_TELEPEN(c(65536), 1),
    TRIGGER(c()),
    BEEP(c()),
    // Preview and scanning
    CAMERA_ZOOM(c(), 0),
    CAMERA_ZOOM_PERCENT(c(), 150, 300),
    DECODER_THREADS_USED(c(), 1),
    DECODER_CENTERING_WINDOW(c(), 50, 50, 10, 10),
    DECODER_REREAD_TIME(c(), 0),
    DECODER_ROI_PERCENT(c(), 2, 96, 2, 96),
    DATABAR_GROUP(c(256, 7), 1),
    SYMBOL_4STATE_AUS(c(32768, 16), 1),
    SYMBOL_C39_CONVERT_TO_C32(c(4, 4), 0),
    DECODER_DISPLAY_TARGET(c(), 0),
    DECODER_USE_CENTERING(c(), 1),
    DECODER_TARGET_DECODING(c(), 0),
    // Quiet zone, verification and QR
    C25_QZ_SIZE(c(64, 1), 0),
    CODABAR_QZ_SIZE(c(512, 1), 0),
    I205_QZ_SIZE(c(64, 3), 0),
    MSI_QZ_SIZE(c(4096, 1), 0),
    C11_QZ_SIZE(c(2048, 1), 0),
    C39_QZ_SIZE(c(4, 1), 0),
    C128_QZ_SIZE(c(16, 1), 0),
    QR_MODEL2(c(1, 1), 1),
    QR_MICRO(c(1, 2), 1),
    TELEPEN_VERIFICATION(c(65536, 2), 0),
    C11_VERIFICATION(c(2048, 2), 0),
    C128_VERIFICATION(c(16, 2), 0),
    C25_VERIFICATION(c(64, 2), 0),
    C93_VERIFICATION(c(128, 2), 0),
    C39_VERIFICATION(c(4, 2), 0),
    CODABAR_VERIFICATION(c(512, 2), 0),
    I2O5_VERIFICATION(c(64, 4), 0),
    UPC_EAN_VERIFICATION(c(8, 2), 0),
    MSI_VERIFICATION(c(4096, 2), 0),
    DATABAR_VERIFICATION(c(256, 2), 0),
    TELEPEN_FORCE_NUMERIC(c(65536, 1), 0),
    // Symbology params
    C11_CODESIZE_RANGE(c(2048), 2, 50),
    C25_CODESIZE_RANGE(c(64), 2, 50),
    C39_CODESIZE_RANGE(c(4), 2, 50),
    C128_CODESIZE_RANGE(c(16), 2, 50),
    MSI_CODESIZE_RANGE(c(4096), 2, 50),
    CODABAR_CODESIZE_RANGE(c(512), 2, 50),
    DATABAR_CODESIZE_RANGE(c(256), 2, 50),
    /**
     * Read from ScanLimits.maxScanThreads when the enum is initialised.
     */
    DECODER_MAX_THREADS(c(), ScanLimits.maxScanThreads),
    VIBRATION_GOOD(c(), 1),
    C11_CHKCHAR(c(2048), 0),
    MSI_CHKCHAR(c(4096), 0),
    C25_CHKCHAR(c(64, 2), 0),
    COOP_CHKCHAR(c(64, 4), 0),
    IATA_CHKCHAR(c(64, 8), 0),
    MATRIX_CHKCHAR(c(64, 16), 0),
    INVERTED_CHKCHAR(c(64, 32), 0);

    private final int[] codes;
    private final int[] defaults;
    private final String dmccName;

    /**
     * Defaults vary in count: none for DEVICE_NAME, enable, min and max for the code length
     * params, four for DECODER_ROI_PERCENT.
     */
    ParamId(int[] codes, int... defaults) {
        this.codes = codes;
        this.defaults = defaults;
        // SYMBOL_C25_IATA becomes SYMBOL.C25-IATA; renaming a constant changes its DMCC name and
        // its preferences key.
        this.dmccName = name().replaceFirst("_", ".").replace('_', '-');
    }

    /**
     * Returns the varargs array; c() is an empty array, meaning the param has no code mask.
     */
    private static int[] c(int... codes) {
        return codes;
    }

    /**
     * Returns the array itself, unlike defaultValues, so callers must not change it.
     */
    int[] codes() {
        return codes;
    }

    /**
     * A fresh copy, so a controller may keep it as its values.
     */
    int[] defaultValues() {
        return defaults.clone();
    }

    String dmccName() {
        return dmccName;
    }

    /**
     * The preferences key.
     */
    String key() {
        // DECODER_EFFORT gives "cmb.DECODER.EFFORT".
        return "cmb." + dmccName;
    }
}
