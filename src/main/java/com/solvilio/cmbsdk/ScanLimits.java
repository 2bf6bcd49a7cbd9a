package com.solvilio.cmbsdk;

/**
 * Limits for live decoding, and the classes of codes that multi-code scans count separately.
 */
class ScanLimits {
    /**
     * Not final, so callers may change the default scan limit.
     */
    static int DEFAULT_SCAN_LIMIT = 1;
    /**
     * Upper bound for the number of decoder threads, one per processor.
     */
    static int maxScanThreads = Math.max(1, Runtime.getRuntime().availableProcessors());

    enum BarcodeType {
        DATA_MATRIX,
        QR_MAXI_AZTEC_CODE,
        DOT_CODE,
        ONED_STACKED_POSTAL
    }
}
