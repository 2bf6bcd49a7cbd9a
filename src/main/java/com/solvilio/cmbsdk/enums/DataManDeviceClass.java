package com.solvilio.cmbsdk.enums;

/** The kind of reader behind a DataManSystem. */
public enum DataManDeviceClass {
    Network,
    /**
     * MX covers readers attached over USB.
     */
    MX,
    Bluetooth,
    PhoneCamera
}
