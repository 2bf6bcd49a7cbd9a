package com.solvilio.cmbsdk;

import com.manateeworks.BarcodeScanner;

/**
 * One decoded code with the id of the frame (image) it came from and its decode time in ms.
 */
class DecodeResult {
    private final int imageId;
    private final BarcodeScanner.MWResult result;
    /**
     * Milliseconds spent decoding this code.
     */
    private final int decodeTime;
    /**
     * Not final and not set by the constructor, so it stays null until setBarcodeType is called.
     */
    private ScanLimits.BarcodeType barcodeType;

    DecodeResult(int imageId, BarcodeScanner.MWResult result, int decodeTime) {
        this.imageId = imageId;
        this.result = result;
        this.decodeTime = decodeTime;
    }

    BarcodeScanner.MWResult getResult() {
        return result;
    }

    ScanLimits.BarcodeType getBarcodeType() {
        return barcodeType;
    }

    void setBarcodeType(ScanLimits.BarcodeType barcodeType) {
        this.barcodeType = barcodeType;
    }

    int getImageId() {
        return imageId;
    }

    int getDecodeTime() {
        return decodeTime;
    }
}
