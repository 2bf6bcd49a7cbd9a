package ch.leica.sdk.Utilities;

import android.bluetooth.le.ScanRecord;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;

/**
 * Reads a meter's serial number from its advertisement: the ASCII text of its manufacturer
 * specific data.
 */
public final class SerialNumberHelper {

    /** The serial number, or "" when the advertisement has none. */
    public static String getDeviceSerialNumber(ScanRecord scanRecord) {
        SparseArray<byte[]> data = scanRecord == null ? null : scanRecord.getManufacturerSpecificData();
        // Only the first manufacturer entry is read; a null record, no entries or a null first
        // value all give "".
        if (data == null || data.size() == 0 || data.valueAt(0) == null) {
            return "";
        }
        // trim drops padding such as spaces or zero bytes at either end of the text.
        return new String(data.valueAt(0), StandardCharsets.US_ASCII).trim();
    }
}
