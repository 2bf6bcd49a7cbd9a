package com.solvilio.cmbsdk.readerdevice;

/**
 * The read-string decoder ReadResultsParser uses for MX and Bluetooth readers. Their read strings
 * follow the same rules as the others: encoding given, encoding the reader names, or by symbology.
 */
class ImageEncoder extends ReadStringDecoder {
}
