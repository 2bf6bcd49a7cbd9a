/*
 * init turns a fixed table of keys, UUID patterns and 16-bit numbers into the BLE UUIDs that
 * BleConnectionManager stores, then has it build its id lists from them. It runs once per process,
 * and only a run that gets through every step counts. validDeviceName decides from its name alone
 * whether a scanned device is a meter.
 */
package ch.leica.sdk;

import ch.leica.sdk.ErrorHandling.IllegalArgumentCheckedException;
import ch.leica.sdk.Logging.Logs;
import ch.leica.sdk.connection.BleConnectionManager;

/**
 * The SDK's setup: the BLE UUIDs of the meters' services and characteristics, and which device
 * names belong to meters.
 */
public final class LeicaSdk {
    /**
     * %04x is replaced by the entry's number as four lowercase hex digits, so 0x0101 gives
     * 3ab10101-f831-4395-b29d-570977d5bf94.
     */
    private static final String DISTO = "3ab1%04x-f831-4395-b29d-570977d5bf94";
    /**
     * The Bluetooth base UUID, into which the standard 16-bit ids go; 0x180f gives
     * 0000180f-0000-1000-8000-00805f9b34fb.
     */
    private static final String SIG = "0000%04x-0000-1000-8000-00805f9b34fb";

    /** Each BLE UUID key with its UUID. */
    private static final Object[][] BLE_UUIDS = {
            {Types.BLEUUID.DISTO_SERVICE, DISTO, 0x0100},
            {Types.BLEUUID.DS_COMMAND, DISTO, 0x0101},
            {Types.BLEUUID.DS_DISTANCE, DISTO, 0x0102},
            {Types.BLEUUID.DS_DISTANCE_UNIT, DISTO, 0x0103},
            {Types.BLEUUID.DS_INCLINATION, DISTO, 0x0104},
            {Types.BLEUUID.DS_INCLINATION_UNIT, DISTO, 0x0105},
            {Types.BLEUUID.DS_DIRECTION, DISTO, 0x0106},
            {Types.BLEUUID.DS_DIRECTION_UNIT, DISTO, 0x0107},
            {Types.BLEUUID.DS_HORIZONTAL_INCLINE, DISTO, 0x0108},
            {Types.BLEUUID.DS_VERTICAL_INCLINE, DISTO, 0x0109},
            {Types.BLEUUID.DS_RESPONSE, DISTO, 0x010a},
            {Types.BLEUUID.DS_MODEL_NAME, DISTO, 0x010b},
            {Types.BLEUUID.IMU_MODEL_NAME, DISTO, 0x0110},
            {Types.BLEUUID.IMU_BASIC_MEASUREMENTS, DISTO, 0x0111},
            {Types.BLEUUID.IMU_P2P, DISTO, 0x0112},
            {Types.BLEUUID.IMU_QUATERNION, DISTO, 0x0113},
            {Types.BLEUUID.IMU_ACELERATION_AND_ROTATION, DISTO, 0x0114},
            {Types.BLEUUID.IMU_MAGNETOMETER, DISTO, 0x0115},
            {Types.BLEUUID.IMU_DISTOCOM_RECEIVE, DISTO, 0x0116},
            {Types.BLEUUID.IMU_DISTOCOM_TRANSMIT, DISTO, 0x0117},
            {Types.BLEUUID.IMU_DISTOCOM_EVENT, DISTO, 0x0118},
            {Types.BLEUUID.BATTERY_SERVICE, SIG, 0x180f},
            {Types.BLEUUID.BT_BATTERY_LEVEL, SIG, 0x2a19},
            {Types.BLEUUID.BT_BATTERY_POWER_STATE, SIG, 0x2a1a},
            {Types.BLEUUID.DEVICE_INFORMATION_SERVICE, SIG, 0x180a},
            {Types.BLEUUID.DI_MODEL_NUMBER, SIG, 0x2a24},
            {Types.BLEUUID.DI_SERIAL_NUMBER, SIG, 0x2a25},
            {Types.BLEUUID.DI_FIRMWARE_REVISION, SIG, 0x2a26},
            {Types.BLEUUID.DI_HARDWARE_REVISION, SIG, 0x2a27},
            {Types.BLEUUID.DI_MANUFACTURER_NAME_STRING, SIG, 0x2a29},
            {Types.BLEUUID.DI_PNP_ID, SIG, 0x2a50},
            {Types.BLEUUID.THERMOMETER_SERVICE, SIG, 0x1809},
            {Types.BLEUUID.TH_TEMPERATUREMEASUREMENT, SIG, 0x2a1c}};

    /**
     * Set only after every step has succeeded, so a failed run lets the next call try again.
     */
    private static boolean initialized;

    /**
     * Fills the BLE UUID table and the id maps built from it; runs before a BLE connection manager
     * is built.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        try {
            // Each entry holds the key, the pattern and the number that is put into the pattern.
            for (Object[] entry : BLE_UUIDS) {
                BleConnectionManager.setBLEUUID((Types.BLEUUID) entry[0], String.format((String) entry[1], entry[2]));
            }
        } catch (IllegalArgumentCheckedException e) {
            Logs.log(Types.LogTypes.codeerror, "LeicaSdk.init", "BLE UUID table not filled", e);
            // Returns before the lists are built, leaving initialized false.
            return;
        }
        // The lists are built from the filled table, so they come after the loop.
        BleConnectionManager.setYetiUUIDList();
        BleConnectionManager.setBLEUUIDList();
        initialized = true;
    }

    /**
     * Meters advertise a name that starts with {@link Defines#DISTO_ID_PREFIX} and carries more
     * after it, such as the model and serial number.
     */
    public static boolean validDeviceName(String deviceName) {
        // Trimming means trailing spaces do not count: the prefix followed only by spaces is
        // rejected, while the prefix followed by a model and number passes.
        return deviceName != null && deviceName.startsWith(Defines.DISTO_ID_PREFIX)
                && deviceName.trim().length() > Defines.DISTO_ID_PREFIX.length();
    }
}
