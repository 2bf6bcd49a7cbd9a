/*
 * Finds Bluetooth Low Energy devices, opens a GATT link to one, subscribes to its characteristics,
 * turns their values into ReceivedData for a listener, and writes commands back to the device.
 * Scanning runs the LE scanner and classic discovery side by side, and each accepted device name
 * goes to foundAvailableBluetoothDevice; connect() then opens the GATT client on the main looper.
 * Once the link is up, services are discovered and the chosen characteristics of DISTO_SERVICE are
 * pushed on notificationStack. They are subscribed one per descriptor-write callback while
 * waitForWriteDescriptorsCounter tracks the pending write, and onConnected is sent only when that
 * counter stays at zero across a one-second pause. Each UUID comes from the static bleUUID table,
 * so setBLEUUID must fill it before an instance is built and before setYetiUUIDList and
 * setBLEUUIDList copy from it.
 */
package ch.leica.sdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.leica.sdk.Defines;
import ch.leica.sdk.ErrorHandling.ErrorDefinitions;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.ErrorHandling.IllegalArgumentCheckedException;
import ch.leica.sdk.LeicaSdk;
import ch.leica.sdk.Logging.Logs;
import ch.leica.sdk.Types;
import ch.leica.sdk.Utilities.SerialNumberHelper;
import ch.leica.sdk.Utilities.WaitAmoment;
import ch.leica.sdk.commands.Command;
import ch.leica.sdk.commands.ReceivedData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * The BLE Connection manager handles the communication between the DISTOs and the data transfer.
 * The available Bluetooth devices will be discovered, the connection handled and the data connection setup.
 */
public final class BleConnectionManager extends BaseConnectionManager {
    private static final String CLASSTAG = "BleConnectionManager";
    /**
     * Only onCharacteristicWrite reads this, to decide whether the value just written still has
     * bytes left to send.
     */
    private static final int BLEPACKAGESIZE = 20;
    /**
     * Replaced by a new instance on every receiveCommandResponse call, so each listener callback
     * gets its own object rather than one that the next value would overwrite.
     */
    private ReceivedData receivedData;
    /**
     * Set true by scanLeDevice(true) and false by stopScan. discoveryChangedReceiver restarts
     * scanning only while it is true, and findAvailableDevices stops a running scan before
     * starting a new one.
     */
    private boolean scanning = false;
    /**
     * Keeps the delayed runnable in onConnectionStateChange from starting a second
     * discoverServices while one is running. onServicesDiscovered clears it at its end, even after
     * an exception.
     */
    boolean discoverServicesIsRunning = false;
    /**
     * Keyed by characteristic UUID, it holds each characteristic that enableNotification was asked
     * to enable. A second enable for the same UUID is refused. killConnection disables every
     * entry, and a dropped link clears the map.
     */
    Map<UUID, BluetoothGattCharacteristic> notificationsForCharacteristics = new HashMap<>();
    /**
     * Characteristics still waiting to be subscribed. They are popped one at a time, and each
     * onDescriptorWrite pops the next, so only one descriptor write is outstanding at a time.
     */
    private Stack<BluetoothGattCharacteristic> notificationStack = new Stack<>();
    /**
     * Characteristics queued for reading. Each successful onCharacteristicRead pops the next one,
     * so the last one pushed is read first.
     */
    private Stack<BluetoothGattCharacteristic> readStack = new Stack<>();
    /**
     * -1 means no subscription setup is pending. enableNotification(…, true) raises it, restarting
     * at 1 from a negative value, and onDescriptorWrite lowers it. Because the writes are chained,
     * it goes 1, 0, 1, 0 … and ends at 0 when notificationStack is empty, which is the value
     * tellListenerIfSetupIsFinished requires.
     */
    int waitForWriteDescriptorsCounter = -1;
    /**
     * While true, connectToDevice skips all bonding steps. setNoPairingNeeded changes it.
     */
    boolean noPairingNeeded = true;
    /**
     * Set by the first LE scan result. actionFoundReceiver reads it together with
     * checkScanCallbackSuccessfulStartTime.
     */
    boolean scanCallbackSuccessful = false;
    /**
     * System time in milliseconds when the LE scan last started. actionFoundReceiver compares it
     * against a 4000 ms window.
     */
    long checkScanCallbackSuccessfulStartTime = 0;
    /**
     * Set in onServicesDiscovered when DISTO_SERVICE carries any of IMU_DISTOCOM_EVENT,
     * IMU_DISTOCOM_RECEIVE or IMU_DISTOCOM_TRANSMIT. It is read through hasNewBleService().
     */
    boolean hasNewBleService = false;
    /**
     * Each service discovery appends one entry per characteristic of every service.
     * getAllCharacteristics hands out this same list, not a copy.
     */
    private List<BLECharacteristic> availableBLECharacteristics = new ArrayList<>();

    /**
     * These three are cached from bleUUID in the constructor, so a later setBLEUUID call does not
     * change them for an existing instance.
     */
    private UUID DISTO_CHARACTERISTIC_COMMAND;
    private UUID IMU_DISTO_CHARACTERISTIC_COMMAND;
    private UUID DISTO_SERVICE;
    /**
     * Static table shared by every instance, filled by setBLEUUID. Every other UUID lookup in this
     * class goes through getBLEUUID, which reads from here.
     */
    static Map<Types.BLEUUID, UUID> bleUUID =new HashMap<>();
    /**
     * Maps a characteristic UUID to the identifier passed to parseYetiReceivedData.
     * receiveCommandResponse checks this map first, so a UUID that is in both maps is parsed from
     * here.
     */
    public static Map<UUID, Integer> YetiUIIDList = new HashMap<>();
    /**
     * Maps a characteristic UUID to the identifier passed to parseBleReceivedData. It is filled by
     * setBLEUUIDList and consulted only when YetiUIIDList has no entry for the UUID.
     */
    public static Map<UUID, Integer> BLEUIIDList = new HashMap<>();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLEScanner;
    /**
     * Stays null below Lollipop, where no LE scan is started.
     */
    private ScanCallback CALLBACK_scan;

    private BluetoothManager bluetoothManager;

    /**
     * True for Defines.COMMAND_DELAY after each command write. Both sendCommand overloads drop
     * commands while it is set, and the commandStaller timer thread clears it.
     */
    private boolean skipCommand;
    private Timer commandStaller;

    /**
     * Returns the live list, so the caller sees later discoveries add to it and can change it too.
     */
    public List<BLECharacteristic> getAllCharacteristics() {
        return availableBLECharacteristics;
    }

    /**
     * Holds a service and characteristic UUID pair found during discovery. It is an inner class,
     * so each instance keeps a reference to its manager.
     */
    public class BLECharacteristic {
        private UUID serviceUUID;
        private UUID characteristicUUID;
        private String strValue;

        public BLECharacteristic(UUID serviceUUID, UUID characteristicUUID) {
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
            setStrCharacteristic();
            Logs.log(Types.LogTypes.debug, ".BLECharacteristic", strValue);
        }

        /**
         * The text is built once in the constructor. No setters exist, so it always matches the
         * two UUIDs.
         */
        private void setStrCharacteristic() {
            strValue = "Service: " + serviceUUID.toString() +
                    " Characteristic: "+ characteristicUUID.toString();
        }

        public UUID getServiceUUID() {
            return serviceUUID;
        }

        public UUID getCharacteristicUUID() {
            return characteristicUUID;
        }
        public String getStrValue() {
            return strValue;
        }
    }


    /**
     * Reads UUIDs from bleUUID, so call it after setBLEUUID has stored the IMU types. A type not
     * yet stored gives a null key, which HashMap accepts, and each later unset type overwrites
     * that same null entry.
     */
    public static void setYetiUUIDList()
    {

        YetiUIIDList.put(getBLEUUID(Types.BLEUUID.IMU_BASIC_MEASUREMENTS),Defines.ID_IMU_BASIC_MEASUREMENTS);
        YetiUIIDList.put(getBLEUUID(Types.BLEUUID.IMU_P2P),Defines.ID_IMU_P2P);
        YetiUIIDList.put(getBLEUUID(Types.BLEUUID.IMU_QUATERNION),Defines.ID_IMU_QUATERNION);
        YetiUIIDList.put(getBLEUUID(Types.BLEUUID.IMU_ACELERATION_AND_ROTATION),Defines.ID_IMU_ACELERATION_AND_ROTATION);
        YetiUIIDList.put(getBLEUUID(Types.BLEUUID.IMU_MAGNETOMETER),Defines.ID_IMU_MAGNETOMETER);
        YetiUIIDList.put(getBLEUUID(Types.BLEUUID.IMU_DISTOCOM_TRANSMIT),Defines.ID_IMU_DISTOCOM_TRANSMIT);
        YetiUIIDList.put(getBLEUUID(Types.BLEUUID.IMU_DISTOCOM_EVENT),Defines.ID_IMU_DISTOCOM_EVENT);

    }

    /**
     * Same as setYetiUUIDList for the DS, DI, BT and TH characteristics. It must run after
     * setBLEUUID has filled those types, or the unset ones collapse onto one null key.
     */
    public static void setBLEUUIDList()
    {
        ///DISTO Service
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DS_MODEL_NAME),Defines.ID_DS_MODEL_NAME);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DS_DISTANCE),Defines.ID_DS_DISTANCE);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DS_DISTANCE_UNIT),Defines.ID_DS_DISTANCE_UNIT);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DS_INCLINATION),Defines.ID_DS_INCLINATION);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DS_INCLINATION_UNIT),Defines.ID_DS_INCLINATION_UNIT);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DS_DIRECTION),Defines.ID_DS_DIRECTION);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DS_DIRECTION_UNIT),Defines.ID_DS_DIRECTION_UNIT);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DS_HORIZONTAL_INCLINE),Defines.ID_DS_HORIZONTAL_INCLINE);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DS_VERTICAL_INCLINE),Defines.ID_DS_VERTICAL_INCLINE);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DS_RESPONSE),Defines.ID_DS_RESPONSE);
        ///Device Information Service
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DI_MODEL_NUMBER),Defines.ID_DI_MODEL_NUMBER);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DI_FIRMWARE_REVISION),Defines.ID_DI_FIRMWARE_REVISION);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DI_HARDWARE_REVISION),Defines.ID_DI_HARDWARE_REVISION);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DI_PNP_ID),Defines.ID_DI_PNP_ID);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DI_SERIAL_NUMBER),Defines.ID_DI_SERIAL_NUMBER);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.DI_MANUFACTURER_NAME_STRING),Defines.ID_DI_MANUFACTURER_NAME_STRING);
        ///Battery Service UUID
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.BT_BATTERY_LEVEL),Defines.ID_BT_BATTERY_LEVEL);
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.BT_BATTERY_POWER_STATE),Defines.ID_BT_BATTERY_POWER_STATE);
        //Temperature Service
        BLEUIIDList.put(getBLEUUID(Types.BLEUUID.TH_TEMPERATUREMEASUREMENT),Defines.ID_TH_TEMPERATUREMEASUREMENT);

    }


    /**
     * Overridden to register the broadcast
     *
     * @param context
     */
    @Override
    public void setContext(Context context) {
        super.setContext(context);
        // setBroadcastReceivers only builds the receiver objects, and registerReceivers attaches
        // them to a context. It runs after super.setContext because it does nothing while mContext
        // is null.
        setBroadcastReceivers();
    }


    /**
     * Builds the scan callback and caches the adapter, the command UUIDs and the command timer. If
     * either argument is null, it only logs, leaving all of these unset.
     */
    public BleConnectionManager(BluetoothManager bluetoothManager, Context context) {
        super(Types.ConnectionType.ble, context);
        final String METHODTAG = CLASSTAG + ".Constructor";
        if (bluetoothManager != null && context != null) {
            Logs.log(Types.LogTypes.debug, METHODTAG, "called");
            setState(ConnectionState.disconnected, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CALLBACK_scan = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        final String TAG = CLASSTAG + ".CALLBACK_scan.onScanResult";
                        Logs.log(Types.LogTypes.debug, TAG, "called");
                        // Marks that the LE scanner has delivered at least one result. After the
                        // 4000 ms window, actionFoundReceiver uses this to drop short-named
                        // classic discovery results.
                        scanCallbackSuccessful = true;
                        if (result != null) {
                            boolean hasDistoService = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (result.getScanRecord() != null
                                        && result.getScanRecord().getServiceUuids() != null) {
                                    for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {
                                        Logs.log(Types.LogTypes.debug, TAG, "service uuid: " + uuid);
                                        // Matches when the advertised UUID text equals the fixed
                                        // service string, ignoring case, or when either string
                                        // contains the other. The two contains checks are
                                        // case-sensitive.
                                        if ("3ab10100-f831-4395-b29d-570977d5bf94".equalsIgnoreCase("" + uuid)
                                                || "3ab10100-f831-4395-b29d-570977d5bf94".contains("" + uuid)
                                                || ("" + uuid).contains("3ab10100-f831-4395-b29d-570977d5bf94")) {
                                            Logs.log(Types.LogTypes.debug, TAG, "disto service found: " + uuid);
                                            hasDistoService = true;
                                        }
                                    }
                                }
                                // A result without a scan record is dropped here, after the
                                // service loop has already skipped it safely.
                                if (result.getScanRecord() == null) {
                                    return;
                                }
                                String deviceName = result.getScanRecord().getDeviceName();
                                // Names of 10 characters or fewer get a space and the serial
                                // number from the scan record appended. Example: "ABCDEF" plus
                                // serial "123" gives "ABCDEF 123", still 10 characters, so it is
                                // dropped. Serial "12345" gives 12 characters and it goes on.
                                // Longer names pass unchanged.
                                if (deviceName != null
                                        && deviceName.length() <= 10) {
                                    deviceName += " " + SerialNumberHelper.getDeviceSerialNumber(result.getScanRecord()); //And your DISTO name with Serial
                                    Logs.log(Types.LogTypes.debug, TAG, "DeviceName: " + deviceName);
                                    if (deviceName.length() <= 10) {
                                        Logs.log(Types.LogTypes.debug, TAG, "Still no Serial");
                                        return;
                                    }
                                }
                                Logs.log(Types.LogTypes.debug, TAG, "deviceName: " + deviceName +
                                        ", deviceAdress: " + result.getDevice().getAddress() + ", bondState: " + result.getDevice().getBondState());
                                // A null name skips the serial step above and is dropped here.
                                if (deviceName != null
                                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    BluetoothDevice newDevice = result.getDevice();
                                    // Only names accepted by validDeviceName reach the base class,
                                    // along with whether the fixed service UUID was advertised.
                                    if (LeicaSdk.validDeviceName(deviceName)) {
                                        Logs.log(Types.LogTypes.debug, TAG, " matches if inside called for: " + deviceName);
                                        foundAvailableBluetoothDevice(deviceName, newDevice, hasDistoService);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        // Batched results are only logged and never reported as found devices.
                        for (ScanResult sr : results) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                Logs.log(Types.LogTypes.informative, METHODTAG, "ScanResult - Results" + sr.toString());
                        }
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        final String TAG = CLASSTAG + ".CALLBACK_scan.onScanFailed";
                        // A failed scan is only logged. The scanning flag stays true until
                        // stopScan runs.
                        Logs.log(Types.LogTypes.debug, TAG, "Scan Failed, Error Code: " + errorCode);
                    }
                };
            } else {
                CALLBACK_scan = null;
            }
            this.bluetoothManager = bluetoothManager;
            // All later adapter use in this instance (scanner lookup, discovery start and cancel)
            // goes through this cached adapter.
            bluetoothAdapter = bluetoothManager.getAdapter();
            DISTO_CHARACTERISTIC_COMMAND = getBLEUUID(Types.BLEUUID.DS_COMMAND);
            IMU_DISTO_CHARACTERISTIC_COMMAND = getBLEUUID(Types.BLEUUID.IMU_DISTOCOM_RECEIVE);
            DISTO_SERVICE = getBLEUUID(Types.BLEUUID.DISTO_SERVICE);
            skipCommand = false;
            // One timer serves every command from this instance. Its thread clears skipCommand
            // after each delay.
            commandStaller = new Timer();
        } else {
            Logs.log(Types.LogTypes.codeerror, METHODTAG, "Unable to create the BleConnectionManager");
        }
    }

    @Override
    protected void connectToDevice() {
        final String METHODTAG = CLASSTAG + ".connectToDevice";
        Logs.log(Types.LogTypes.debug, METHODTAG, "connecting to device");
        setState(ConnectionState.connecting, true);
        final BluetoothDevice bluetoothDevice = getBluetoothDevice();
        // With pairing on Lollipop and later, an unbonded device is bonded, and a bonded one is
        // unbonded and bonded again. unpair blocks for 1 s and pair for 3 s on the calling thread.
        // Below Lollipop, pair would return false, so only the bond is removed and a 4 s wait
        // follows.
        if (!noPairingNeeded) {
            Logs.log(Types.LogTypes.debug, METHODTAG, "pairing needed!");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    pair(bluetoothDevice);
                } else {
                    unpair(bluetoothDevice);
                    pair(bluetoothDevice);
                }
            } else {
                unpair(bluetoothDevice);
                new WaitAmoment().waitAmoment(4000);
            }
        } else {
            Logs.log(Types.LogTypes.debug, METHODTAG, "no pairing needed!");
        }

        // connectGatt runs on the main looper. The null check stops a second GATT client from
        // being opened while one exists; killConnection and a dropped link clear currentBluetoothGatt.
        if (currentBluetoothGatt == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    currentBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, CALLBACK_gatt);
                }
            });
        }

    }

    @Override
    public void findAvailableDevices() {
        final String METHODTAG = CLASSTAG + ".findAvailableDevices";
        // A running scan is stopped first. When no GATT link is open, that also reports the state
        // as disconnected.
        if (scanning) {
            Logs.log(Types.LogTypes.debug, METHODTAG, "is already shouldScan ");
            stopScan();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The scanner is fetched again on each call. When the adapter gives none, scanLeDevice
            // skips the LE scan and only starts classic discovery.
            bluetoothLEScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        scanLeDevice(true);
    }

    @Override
    public void stopDiscovery() {
        stopScan();
    }

    /**
     * Scans for the available devices
     *
     * @param enable enable or disable scanning
     */
    private void scanLeDevice(final boolean enable) {
        final String METHODTAG = CLASSTAG + ".scanLeDevice";
        try {
            // Enabling starts both the LE scan and classic discovery. Disabling delegates to
            // stopScan only while a scan is marked active. An exception from either path is logged
            // and not rethrown.
            if (enable) {
                Logs.log(Types.LogTypes.debug, METHODTAG, "Bluetooth, Scanning Started");
                scanning = true;
                if (bluetoothLEScanner != null
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothLEScanner.startScan(CALLBACK_scan);
                    // The 4000 ms window in actionFoundReceiver is measured from here.
                    checkScanCallbackSuccessfulStartTime = System.currentTimeMillis();
                }
                if (bluetoothAdapter != null) {
                    // When classic discovery ends, discoveryChangedReceiver calls
                    // scanLeDevice(true) again while scanning is still true, so both kinds of scan
                    // keep repeating until stopScan.
                    bluetoothAdapter.startDiscovery();
                }
            } else {
                Logs.log(Types.LogTypes.debug, METHODTAG, "Bluetooth, Scanning Stopped");
                if (scanning) {
                    stopScan();
                }
            }
        } catch (Exception e) {
            Logs.log(Types.LogTypes.exception, METHODTAG, "probably bluetooth adapter turned off by user", e);
        }
    }

    @Override
    public void connect() {
        connectToDevice();
    }

    /**
     * Stops the scan.
     */
    @Override
    synchronized public void stopScan() {
        final String METHODTAG = CLASSTAG + ".CALLBACK_gatt.stopScan";
        Logs.log(Types.LogTypes.debug, METHODTAG, "called, scanning is: " + scanning);
        // Stopping a scan reports the state as disconnected while no GATT link is open, even when
        // the adapter is off and the method returns early.
        if (currentBluetoothGatt == null) {
            setState(ConnectionState.disconnected, true);
        }
        // Cleared before the adapter check, so discoveryChangedReceiver stops restarting the scan
        // even when the adapter is off and the method returns early.
        scanning = false;
        try {
            // This call also sets the state to disconnected when the adapter is off.
            if (checkConnectionMethodsAvailable() == false) {
                Logs.log(Types.LogTypes.debug, METHODTAG, "bluetooth adapter is OFF ?!" + scanning);
                return;
            }
            Logs.log(Types.LogTypes.debug, METHODTAG, "Bluetooth, Scanning Stopped - pu");
            if (bluetoothLEScanner != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The same callback object given to startScan must be passed here for the scan to
                // be matched and stopped.
                bluetoothLEScanner.stopScan(CALLBACK_scan);
            }
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }
        } catch (Exception e) {
            Logs.log(Types.LogTypes.exception, METHODTAG, "Exception stopping BLE Scanner", e);
        }
    }


    /**
     * This will kill the active data connection. It will also disconnect and uregister the receivers.
     */
    @Override
    public void killConnection() {
        Logs.log(Types.LogTypes.debug, ".killConnection", "called");



        try {
            //DISABLE Notification -Subscription for command
            if (currentBluetoothGatt != null) {
                // The command characteristic is disabled even when it is not in
                // notificationsForCharacteristics. enableNotification(false) then still clears the
                // local registration and writes the disable value.
                BluetoothGattService bgs = currentBluetoothGatt.getService(DISTO_SERVICE);
                if (bgs != null) {
                    BluetoothGattCharacteristic commandCharacteristic = bgs.getCharacteristic(DISTO_CHARACTERISTIC_COMMAND);
                    if (commandCharacteristic != null) {
                        enableNotification(commandCharacteristic, false);
                    }
                }
            }

            //disable notification
            List<BluetoothGattCharacteristic> notifyingCharacteristics = new ArrayList<>();
            // The map's values are copied into a list first. enableNotification(false) removes
            // entries from the map, and removing them while walking the entry set would throw
            // ConcurrentModificationException.
            for (Map.Entry<UUID, BluetoothGattCharacteristic> entry : notificationsForCharacteristics.entrySet()) {
                notifyingCharacteristics.add(entry.getValue());
            }
            for (BluetoothGattCharacteristic characteristic : notifyingCharacteristics) {
                enableNotification(characteristic, false);
            }

            // close() releases the GATT client. Setting the field to null lets connectToDevice
            // open a new one later.
            if (currentBluetoothGatt != null) {
                Logs.log(Types.LogTypes.debug, ".killConnection", "disconnect currentBluetoothGatt");
                currentBluetoothGatt.close();
                currentBluetoothGatt = null;
                // a setup cut short leaves writes counted that no callback will answer
                waitForWriteDescriptorsCounter = -1;
            }
        } catch (Exception e) {
            Logs.log(Types.LogTypes.debug, ".killConnection", "Error killing the connection. NF");
        }
        try {
            // Each receiver is unregistered and set to null, so a later setContext can build a
            // fresh set. If one unregister throws, for example for a receiver never registered,
            // the rest are skipped and keep their references.
            if (bondStateChangedReceiver != null) {
                mContext.unregisterReceiver(bondStateChangedReceiver);
                bondStateChangedReceiver = null;
            }
            if (actionFoundReceiver != null) {
                mContext.unregisterReceiver(actionFoundReceiver);
                actionFoundReceiver = null;
            }
            if (discoveryChangedReceiver != null) {
                mContext.unregisterReceiver(discoveryChangedReceiver);
                discoveryChangedReceiver = null;
            }

        } catch (Exception e) {
            Logs.log(Types.LogTypes.debug, ".killConnection", "Recievers not registered. NF");
        }
        Logs.log(Types.LogTypes.debug, ".killConnection", "unregister receivers");
    }

    @Override
    public boolean checkConnectionMethodsAvailable() {
        final String METHODTAG = CLASSTAG + ".checkConnectionMethodsAvailable";
        // True only when the adapter exists, is enabled and is not in STATE_OFF. stopScan relies
        // on this to skip scanner calls when Bluetooth is off.
        if (bluetoothManager.getAdapter() != null
                && bluetoothManager.getAdapter().isEnabled()
                && bluetoothManager.getAdapter().getState() != BluetoothAdapter.STATE_OFF) {
            // an open GATT link keeps its state
            if (currentBluetoothGatt == null) {
                setState(ConnectionState.disconnected, true);
            }
            Logs.log(Types.LogTypes.informative, METHODTAG, "Connection State changed: " + getState().toString());
            return true;
        } else {
            setState(ConnectionState.disconnected, true);
            Logs.log(Types.LogTypes.informative, METHODTAG, "Connection State changed: " + getState().toString());
            return false;
        }
    }

    /**
     * Handles the GATT callbacks of the connected device.
     */
    private final BluetoothGattCallback CALLBACK_gatt = new BluetoothGattCallback() {

        /**
         * Changes in the connection states of the connected device will be followed by this callback
         * @param gatt   this is the interface to the Bluetooth device
         * @param status possible Bluetooth GATT statuses
         * @param state Profile connection state
         */
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int state) {
            final String TAG = CLASSTAG + ".BluetoothGattCallback.onConnectionStateChange";
            Logs.log(Types.LogTypes.debug, TAG, "status: " + status + ", state:  " + state);
            // Only the new state selects the branch. status is logged and nothing more, so a
            // disconnect that carries an error status takes the same path as a normal one.
            switch (state) {
                case BluetoothProfile.STATE_CONNECTED:
                    Logs.log(Types.LogTypes.debug, TAG, "CONNECTED");
                    // This is only the link-level state. The listener hears onConnected later,
                    // from tellListenerIfSetupIsFinished, once every subscription has been
                    // written.
                    setState(ConnectionState.connected, false);
                    // Discovery is delayed 300 ms and posted to the main looper. The runnable
                    // checks currentBluetoothGatt again, because a disconnect in the meantime
                    // clears it.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //discover services only ONCE
                            if (!discoverServicesIsRunning && currentBluetoothGatt != null) {
                                try {
                                    // The flag is set before the call, so a second CONNECTED
                                    // callback arriving before onServicesDiscovered cannot start
                                    // another discovery.
                                    discoverServicesIsRunning = true;
                                    currentBluetoothGatt.discoverServices();
                                } catch (Exception ex) {
                                    Logs.log(Types.LogTypes.exception, TAG, "current gatt is null", ex);
                                }
                            }
                        }
                    }, 300);
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    Logs.log(Types.LogTypes.debug, TAG, "CONNECTING");
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    Logs.log(Types.LogTypes.debug, TAG, "DISCONNECTED");
                    setState(ConnectionState.disconnected, true);
                    // The dropped GATT is closed and forgotten, so the next connect() opens a new
                    // one and subscribes again from a clean count.
                    gatt.close();
                    if (currentBluetoothGatt == gatt) {
                        currentBluetoothGatt = null;
                    }
                    // The map is cleared so that enableNotification on the next connection does
                    // not refuse these UUIDs as already subscribed.
                    notificationsForCharacteristics.clear();
                    waitForWriteDescriptorsCounter = -1;
                    if (connectionListener != null) {
                        connectionListener.onDisconnected(BleConnectionManager.this);
                    }
                    break;
                default:
                    Logs.log(Types.LogTypes.informative, TAG, "UNKNOWN_STATE");
                    break;
            }
        }

        /**
         * the GATT services have bees found. The characteristics/services we need will be applied to the notification. The notifications are stacked to be processed
         *
         * @param gatt the interface to the Bluetooth device
         * @param status the status of the discovery
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            final String TAG = CLASSTAG + ".BluetoothGattCallback.onServicesDiscovered";
            Logs.log(Types.LogTypes.debug, TAG, "status: " + String.valueOf(status));
            // Blocks the GATT callback thread for one second before the services are read.
            new WaitAmoment().waitAmoment(1000);
            try {
                // A fresh stack means characteristics left over from an earlier, unfinished setup
                // are not subscribed again.
                notificationStack = new Stack<>();
                // Services are taken from currentBluetoothGatt, not the gatt argument. If the
                // field is null, the exception is caught below.
                for (BluetoothGattService gattService : currentBluetoothGatt.getServices()) {

                    // Every characteristic of every service is recorded before the null-UUID check
                    // below. A service whose UUID is null still adds its characteristics to the
                    // list.
                    for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                        BLECharacteristic availableCharacteristic = new BLECharacteristic(
                                gattService.getUuid(), characteristic.getUuid()
                        );
                        availableBLECharacteristics.add(availableCharacteristic);
                        Logs.log(Types.LogTypes.debug, TAG, "ALL Service: " + gattService.getUuid()
                                + " All Characteristic: " + characteristic.getUuid());
                    }
                    if( gattService.getUuid()== null){
                        Logs.log(Types.LogTypes.debug, TAG, "found service UUID is null");
                        continue;
                    }
                    // Only characteristics of DISTO_SERVICE are queued. A unit characteristic is
                    // queued only when its base value exists. Stack order reverses this list, so
                    // IMU_MODEL_NAME, pushed last, is subscribed first and DS_DISTANCE last.
                    if (gattService.getUuid().equals(getBLEUUID(Types.BLEUUID.DISTO_SERVICE))) {
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_DISTANCE)) != null) {
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_DISTANCE)));
                            if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_DISTANCE_UNIT)) != null) {
                                notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_DISTANCE_UNIT)));
                            }
                        }
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_INCLINATION)) != null) {
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_INCLINATION)));
                            if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_INCLINATION_UNIT)) != null) {
                                notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_INCLINATION_UNIT)));
                            }
                        }
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_DIRECTION)) != null) {
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_DIRECTION)));
                            if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_DIRECTION_UNIT)) != null) {
                                notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_DIRECTION_UNIT)));
                            }
                        }
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_HORIZONTAL_INCLINE)) != null) {
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_HORIZONTAL_INCLINE)));
                        }
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_VERTICAL_INCLINE)) != null) {
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_VERTICAL_INCLINE)));
                        }
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_RESPONSE)) != null) {
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.DS_RESPONSE)));
                        }
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_BASIC_MEASUREMENTS)) != null) {
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_BASIC_MEASUREMENTS)));
                        }
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_ACELERATION_AND_ROTATION)) != null) {
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_ACELERATION_AND_ROTATION)));
                        }
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_P2P)) != null) {
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_P2P)));
                        }
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_MAGNETOMETER)) != null) {
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_MAGNETOMETER)));
                        }
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_QUATERNION)) != null) {
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_QUATERNION)));
                        }
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_DISTOCOM_EVENT)) != null) {
                            hasNewBleService = true;
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_DISTOCOM_EVENT)));
                        }
                        // IMU_DISTOCOM_RECEIVE only sets the flag and is not subscribed.
                        // sendCommand(Command, boolean) writes commands to it.
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_DISTOCOM_RECEIVE)) != null) {
                            hasNewBleService = true;
                        }

                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_DISTOCOM_TRANSMIT)) != null) {
                            hasNewBleService = true;
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_DISTOCOM_TRANSMIT)));
                        }
                        if (gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_MODEL_NAME)) != null) {
                            notificationStack.push(gattService.getCharacteristic(getBLEUUID(Types.BLEUUID.IMU_MODEL_NAME)));
                        }
                    }
                }

                // Starts the subscription chain that onDescriptorWrite continues. With nothing
                // queued, pop throws EmptyStackException, which the catch below logs.
                enableNotification(notificationStack.pop(), true);
            } catch (Exception ex) {
                Logs.log(Types.LogTypes.exception, TAG, "exception: " + ex.getMessage(), ex);
            }
            // Cleared on every path, so the next STATE_CONNECTED can start discovery again.
            discoverServicesIsRunning = false;
        }

        /** Read all the characteristics that have been availalble after the service discovery.
         *  This will also handle the data from the disto after reading the characteristic
         *
         * @param gatt the interface to the Bluetooth device
         * @param characteristic BluetoothGattCharacetristic object
         * @param status BluetoothGatt Down or Up also to check if the data is read properly
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            final String TAG = CLASSTAG + ".BluetoothGattCallback.onCharacteristicRead";
            Logs.log(Types.LogTypes.informative, TAG, "called");
            // A failed read returns before readStack is popped, so any reads still queued are not
            // started.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logs.log(Types.LogTypes.informative, TAG, "GATT NOT SUCCESS");
                return;
            }

            Logs.log(Types.LogTypes.debug, "BLEConnectionManager.onCharacteristicRead", "uuid: " + characteristic.getUuid());
            // Read values go through the same UUID-to-identifier parsing as notifications.
            receiveCommandResponse(characteristic);
            // The next read is issued only after this one completes, keeping one read in flight at
            // a time.
            if (!readStack.isEmpty()) {
                currentBluetoothGatt.readCharacteristic(readStack.pop());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final String TAG = CLASSTAG + ".BluetoothGattCallback.onCharacteristicChanged";
            Logs.log(Types.LogTypes.debug, TAG, "Characteristic changed: " + characteristic.getUuid()
                    + " this: " + this
                    + "characteristic_toString" + characteristic.toString());
            // Notifications and indications are parsed as reads are, but do not advance readStack:
            // a queued read may still be pending, and a second one would be refused and lost.
            receiveCommandResponse(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final String TAG = CLASSTAG + ".BluetoothGattCallback.onCharacteristicWrite";
            byte[] value = characteristic.getValue();
            Logs.log(Types.LogTypes.debug, TAG, "written bytes: " + value.length);
            // One GATT write carries at most 20 bytes (BLEPACKAGESIZE). The bytes beyond 20 are
            // sent as a new write on the same characteristic. The callback for that write sends
            // the next remainder, so a 45-byte command goes out as 20 + 20 + 5.
            if (value.length > BLEPACKAGESIZE) {
                characteristic.setValue(Arrays.copyOfRange(value, BLEPACKAGESIZE, value.length));
                currentBluetoothGatt.writeCharacteristic(characteristic);
            }
        }

        /**
         * This is the last state which is called in the data communication layer. After turning on the notifications (characterstics disovery) this is the final state where all the notifications are on and working.
         *
         * @param gatt the interface to the Bluetooth device
         * @param descriptor Identifies the notification interface
         * @param status Status of the Descriptor if its written properly
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            final String TAG = CLASSTAG + ".BluetoothGattCallback.onDescriptorWrite";
            // Decrements on every callback, whatever its status, balancing the increment made when
            // the write was issued.
            waitForWriteDescriptorsCounter--;
            Logs.log(Types.LogTypes.debug, TAG, "status: " + status);
            // Either subscribe the next queued characteristic or, when the queue is empty, check
            // whether setup has finished.
            if (!notificationStack.empty()) {
                enableNotification(notificationStack.pop(), true);
            } else {
                tellListenerIfSetupIsFinished();
            }
        }
    };

    /**
     *  If the connection is done successfully, this method will be called to ensure that the connection and service discovery has successfully done.
     */
    void tellListenerIfSetupIsFinished() {
        // Runs on its own thread so the one-second wait does not block the GATT callback thread.
        new Thread(new Runnable() {
            public void run() {
                final String METHODTAG = CLASSTAG + ".tellListenerIfSetupIsFinished";
                Logs.log(Types.LogTypes.debug, METHODTAG, "called");
                if (connectionListener == null) {
                    Logs.log(Types.LogTypes.debug, METHODTAG, "connectionListener is null");
                    return;
                }
                // A non-zero count means another subscription write is still pending, so the last
                // onDescriptorWrite will call this again.
                if (waitForWriteDescriptorsCounter != 0) {
                    Logs.log(Types.LogTypes.debug, METHODTAG, "1st check. waitForWriteDescriptorsCounter is not zero. still waiting for: " + waitForWriteDescriptorsCounter);
                    return;
                }
                //wait another second before checking the counter again
                final CountDownLatch wait = new CountDownLatch(1);

                //we use following thread to wait another second.
                Thread waitThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logs.log(Types.LogTypes.debug, METHODTAG, "waiting before second check in thread");
                            Thread.sleep(1000);
                            Logs.log(Types.LogTypes.debug, METHODTAG, "finished waiting before second check in thread");
                            wait.countDown();
                        } catch (InterruptedException ex) {
                            Logs.log(Types.LogTypes.exception, METHODTAG, "Error in thread Sleep.", ex);
                        }
                    }
                });
                //now start waiting
                waitThread.start();
                //await the wait-thread
                try {
                    // The latch is released by waitThread after a one-second sleep. This thread
                    // stays blocked until then.
                    Logs.log(Types.LogTypes.debug, METHODTAG, "waiting before second check");
                    wait.await();
                } catch (InterruptedException ex) {
                    Logs.log(Types.LogTypes.exception, METHODTAG, "Error in Wait thread.", ex);
                }
                Logs.log(Types.LogTypes.debug, METHODTAG, "finished waiting before second check");
                // The second check catches any subscription started during the pause. onConnected
                // goes out only if the count is still zero one second after the first check.
                if (waitForWriteDescriptorsCounter != 0) {
                    Logs.log(Types.LogTypes.debug, METHODTAG, "2nd check. waitForWriteDescriptorsCounter is not zero. still waiting for: " + waitForWriteDescriptorsCounter);
                    return;
                }
                Logs.log(Types.LogTypes.debug, METHODTAG, "seems like we are connected!");
                // The listener is checked again because it may have been cleared during the wait.
                if (connectionListener != null) {
                    connectionListener.onConnected(BleConnectionManager.this);
                }
            }
        }).start();
    }



    @Override
    public void sendCommand(Command command) {
        final String TAG = CLASSTAG + ".sendCommand";
        Logs.log(Types.LogTypes.debug, "-sending- " +TAG, "called with type: " + command.getCommandValue());
        // Commands arriving within 200 milliseconds of the previous one are skipped.
        if(skipCommand) {
            Logs.log(Types.LogTypes.debug, TAG, "due to command delay of 200 milliseconds, wait a bit");
            new WaitAmoment().waitAmoment(100);
            return;
        }
        try {
            // The text payload becomes bytes through String.getBytes(), which uses the platform
            // default charset.
            String payload = command.getPayload();
            Logs.log(Types.LogTypes.debug, "-sending-"+ TAG, "getPayload is: " + payload);
            if (currentBluetoothGatt != null) {
                BluetoothGattService service = currentBluetoothGatt.getService(DISTO_SERVICE);
                // A missing DISTO_SERVICE gives a null service here, and the resulting exception
                // is caught and logged below. With no GATT open, the method returns without a
                // write or an error callback.
                BluetoothGattCharacteristic gattCMDCharacteristic = service.getCharacteristic(DISTO_CHARACTERISTIC_COMMAND);
                if(gattCMDCharacteristic != null) {
                    // The block starts before the write is issued, so a second command arriving
                    // during the write is dropped too.
                    skipCommand = true;
                    commandStaller.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            skipCommand = false;
                        }
                    }, Defines.COMMAND_DELAY);
                    // A payload over BLEPACKAGESIZE bytes is written in full here, and
                    // onCharacteristicWrite sends the rest in later writes.
                    gattCMDCharacteristic.setValue(payload.getBytes());
                    Logs.log(Types.LogTypes.debug, TAG, "gattCMDCharacteristic: " + gattCMDCharacteristic);
                    Logs.log(Types.LogTypes.debug, "-sending- "+ TAG , "now write characteristics ");
                    currentBluetoothGatt.writeCharacteristic(gattCMDCharacteristic);
                } else {
                    Logs.log(Types.LogTypes.codeerror, "-sending- "+ TAG, "No corresponding Characteristic found.");
                    // Error code 100 reaches the error listener only when the service exists but
                    // lacks the command characteristic.
                    if(errorListener != null){
                        errorListener.onError(new ErrorObject(100, "Send Command."
                                + " No corresponding Characteristic found. "+ ". command: " + command.getCommandValue()));}
                }
            }
        } catch (Exception e) {
            Logs.log(Types.LogTypes.codeerror, "-sending- "+ TAG, "Error in GATT characteristics. exceptionmessage: " + e.getMessage());
        }

    }


    @Override
    public void sendCommand(Command command, boolean useBytes) {
        // Bytes go to IMU_DISTOCOM_RECEIVE rather than DISTO_CHARACTERISTIC_COMMAND. A null
        // command, or that UUID not yet set, ends the call without logging.
        UUID distocomReceiveUuid = getBLEUUID(Types.BLEUUID.IMU_DISTOCOM_RECEIVE);
        if (command != null && distocomReceiveUuid != null) {
            final String TAG = CLASSTAG + ".sendCommand";
            Logs.log(Types.LogTypes.debug, TAG+"-sending - ", "called with type: " + command);
            // Commands arriving within 200 milliseconds of the previous one are skipped.
            if(skipCommand) {
                Logs.log(Types.LogTypes.debug, TAG, "due to command delay of 200 milliseconds, wait a bit");
                new WaitAmoment().waitAmoment(100);
                return;
            }
            try {
                byte[] payload = command.getBytePayload();
                Logs.log(Types.LogTypes.debug, TAG + "-sending - ", "getPayload is: " + payload.toString());
                if (currentBluetoothGatt != null) {
                    BluetoothGattService service = currentBluetoothGatt.getService(DISTO_SERVICE);
                    BluetoothGattCharacteristic gattCMDCharacteristic = service.getCharacteristic(distocomReceiveUuid);
                    if(gattCMDCharacteristic != null) {
                        skipCommand = true;
                        commandStaller.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                skipCommand = false;
                            }
                        }, Defines.COMMAND_DELAY);
                        gattCMDCharacteristic.setValue(payload);
                        Logs.log(Types.LogTypes.debug, TAG, "gattCMDCharacteristic: " + gattCMDCharacteristic);
                        Logs.log(Types.LogTypes.debug, TAG + " - sending - " , "now write characteristics ");
                        currentBluetoothGatt.writeCharacteristic(gattCMDCharacteristic);
                    } else {
                        Logs.log(Types.LogTypes.codeerror, TAG + " - sending - ", "No corresponding Characteristic found.");
                        if(errorListener != null){
                            errorListener.onError(new ErrorObject(100, "Send Command."
                                    + " No corresponding Characteristic found. "+ ". command: " + command));}
                    }
                }
            } catch (Exception e) {
                Logs.log(Types.LogTypes.codeerror, TAG + " - sending - ", "Error in GATT characteristics. exceptionmessage: " + e.getMessage());
            }
        }

    }



    @Override
    public boolean verifyConnection(String connectionCheckParameters) {
        return true;
    }

    @Override
    public void enableFunctionality() {
        // Uses the process default adapter, not the one from the BluetoothManager passed to the
        // constructor. enable() only asks for the adapter to turn on and returns before it has.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
    }

    public void disableFunctionality() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            adapter.disable();
        }
    }


    /**
     * Synchronized, so setup chaining and killConnection cannot change
     * notificationsForCharacteristics or the counter at the same time. The characteristic is
     * registered locally, then the chosen value is written to its first descriptor.
     */
    private synchronized void enableNotification(BluetoothGattCharacteristic gattCharacteristic, boolean enable) {
        final String TAG = CLASSTAG + ".enableNotification";
        boolean success = true;
        if (currentBluetoothGatt != null && gattCharacteristic != null) {
            if (enable) {
                // A repeated enable writes nothing and leaves the counter unchanged. No
                // onDescriptorWrite follows, so that call does not continue the chain.
                if (!notificationsForCharacteristics.containsKey(gattCharacteristic.getUuid())) {
                    notificationsForCharacteristics.put(gattCharacteristic.getUuid(), gattCharacteristic);
                } else {
                    success = false;
                }
            } else {
                // Disabling a UUID not in the map still goes on to clear the local registration
                // and write the disable value.
                if (notificationsForCharacteristics.containsKey(gattCharacteristic.getUuid())) {
                    notificationsForCharacteristics.remove(gattCharacteristic.getUuid());
                }
            }
            if (success) {
                //Enable local notification for the characteristic
                Logs.log(Types.LogTypes.debug, TAG, "call gatt.setCharacteristicNotification() now with: " + enable);
                // This only registers for callbacks on the phone side. The descriptor write below
                // is what turns updates on at the device.
                if (!currentBluetoothGatt.setCharacteristicNotification(gattCharacteristic, enable)) {
                    success = false;
                    Logs.log(Types.LogTypes.codeerror, TAG, "gatt.setCharacteristicNotification() returned false, UUID: " + gattCharacteristic.getUuid());
                } else {
                    Logs.log(Types.LogTypes.debug, TAG, "gatt.setCharacteristicNotification() returned true, UUID: " + gattCharacteristic.getUuid());
                }

                //Enable the notification on the device side
                if (success) {
                    List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                    if (descriptors.size() > 0) {
                        // The first descriptor is the one written, and its UUID is not checked.
                        BluetoothGattDescriptor gattDescriptor = descriptors.get(0);
                        //notification for the DistoCom transmit and event characteristics, indication for all others
                        if (!enable) {
                            gattDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        } else if (gattCharacteristic.getUuid().equals(getBLEUUID(Types.BLEUUID.IMU_DISTOCOM_TRANSMIT)) ||
                                gattCharacteristic.getUuid().equals(getBLEUUID(Types.BLEUUID.IMU_DISTOCOM_EVENT))) {
                            gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else {
                            gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        }

                        // A negative counter means no write is pending yet, so counting restarts
                        // at 1. Otherwise one more outstanding write is added. Disabling (on
                        // killConnection) is not part of a setup and is not counted.
                        if (!enable) {
                            Logs.log(Types.LogTypes.debug, TAG, "disable notification");
                        } else if(waitForWriteDescriptorsCounter < 0){
                            waitForWriteDescriptorsCounter = 1;
                        }else{
                            waitForWriteDescriptorsCounter++;
                        }
                        Logs.log(Types.LogTypes.debug, TAG, "call gatt.writeDescriptor() now for gattDescriptor: " + gattDescriptor.getUuid() + ", gattCharacteristics: " + gattCharacteristic.getUuid());
                        // When writeDescriptor returns false, only a log is written. The counter
                        // was already raised for this write.
                        if (!currentBluetoothGatt.writeDescriptor(gattDescriptor)) {
                            Logs.log(Types.LogTypes.codeerror, TAG, "UUID: " + gattCharacteristic.getUuid() + " gatt.writeDescriptor() returned false");
                        } else {
                            Logs.log(Types.LogTypes.debug, TAG, "gatt.writeDescriptor() returned true");
                        }
                    } else {
                        // A characteristic without descriptors writes nothing, so no callback
                        // would come. The next entry is popped right here to keep the chain going.
                        if (!notificationStack.isEmpty()) {
                            enableNotification(notificationStack.pop(), true);
                        }
                    }
                }
            }
        } else {
            Logs.log(Types.LogTypes.codeerror, TAG, "code error");
        }

    }

    /**
     * Deocde the value from the characteristics
     * @param responseCharacteristic the read value will be sent here
     */
    private void receiveCommandResponse(BluetoothGattCharacteristic responseCharacteristic) {
        final String TAG = CLASSTAG + ".receiveCommandResponse";
        Logs.log(Types.LogTypes.debug, TAG, "responseCharacteristic: " + responseCharacteristic.getUuid());

        // Stays -1 when neither map knows the UUID. Nothing is then parsed and the listener is not
        // called.
        int identifier = -1;

        ErrorObject errorobj = null;
        receivedData = new ReceivedData();

        // YetiUIIDList is checked first, and its parser takes the identifier before the value. The
        // BLE parser takes them in the opposite order.
        if(YetiUIIDList.containsKey(responseCharacteristic.getUuid()))
        {
            identifier =  YetiUIIDList.get(responseCharacteristic.getUuid());
            Logs.log(Types.LogTypes.debug, TAG, "YetiUUID: " + identifier);
            errorobj = receivedData.parseYetiReceivedData(identifier,responseCharacteristic.getValue());


        }else
        {
            if(BLEUIIDList.containsKey(responseCharacteristic.getUuid()))
            {
                identifier =  BLEUIIDList.get(responseCharacteristic.getUuid());
                Logs.log(Types.LogTypes.debug, TAG, "BLEUIIDList: " + identifier);
                errorobj = receivedData.parseBleReceivedData(responseCharacteristic.getValue(), identifier);
            }
        }

        // The listener gets the parsed data together with whatever error object the parser
        // returned.
        if (identifier != -1) {

            //send received data to app
            if (bleReceivedDataListener != null) {
                bleReceivedDataListener.onBleDataReceived(receivedData,errorobj);
            } else {
                Logs.log(Types.LogTypes.debug, TAG, "no receivedData listener is set: ");
            }

        } else {
            Logs.log(Types.LogTypes.debug, TAG, "Information received from an un-mapped characteristic. - NOT Processed ");
        }


    }


    @Override
    public void readAllCharacteristics() {
        /**
         * To ensure we are reading the important characteristics that are needed
         * we are defining the UUID and Service UUID here and passing it though the readCharacetristics function
         */
        readCharacteristic(getBLEUUID(Types.BLEUUID.DS_HORIZONTAL_INCLINE), getBLEUUID(Types.BLEUUID.DISTO_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DS_VERTICAL_INCLINE), getBLEUUID(Types.BLEUUID.DISTO_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DI_PNP_ID), getBLEUUID(Types.BLEUUID.DEVICE_INFORMATION_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DI_HARDWARE_REVISION), getBLEUUID(Types.BLEUUID.DEVICE_INFORMATION_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.BT_BATTERY_POWER_STATE), getBLEUUID(Types.BLEUUID.BATTERY_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.BT_BATTERY_LEVEL), getBLEUUID(Types.BLEUUID.BATTERY_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DI_SERIAL_NUMBER), getBLEUUID(Types.BLEUUID.DEVICE_INFORMATION_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DI_MODEL_NUMBER), getBLEUUID(Types.BLEUUID.DEVICE_INFORMATION_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DS_MODEL_NAME), getBLEUUID(Types.BLEUUID.DISTO_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DS_RESPONSE), getBLEUUID(Types.BLEUUID.DISTO_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DS_DIRECTION_UNIT), getBLEUUID(Types.BLEUUID.DISTO_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DS_DIRECTION), getBLEUUID(Types.BLEUUID.DISTO_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DS_INCLINATION_UNIT), getBLEUUID(Types.BLEUUID.DISTO_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DS_INCLINATION), getBLEUUID(Types.BLEUUID.DISTO_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DS_DISTANCE_UNIT), getBLEUUID(Types.BLEUUID.DISTO_SERVICE), 0);
        readCharacteristic(getBLEUUID(Types.BLEUUID.DS_DISTANCE), getBLEUUID(Types.BLEUUID.DISTO_SERVICE), 1); //last one to read, but first to process
    }

    /**
     * This function will read the characteristics based on the service UUID and the Characteristics UUID
     *
     * @param uuid uuid of the characteristics
     * @param serviceUuid Service UUID to which it belongs to
     * @param readNow 1 to read the characteristic immediately
     * @return True if the characteristic was found, false otherwise
     */
    public boolean readCharacteristic(UUID uuid,UUID serviceUuid,int readNow) {
        final String TAG = CLASSTAG+".readCharacteristic";
        Logs.log(Types.LogTypes.debug, TAG, "read characteristics called");
        boolean success = true;
        // Returns false without queuing when there is no GATT link or the characteristic cannot be
        // found.
        if (currentBluetoothGatt != null && getCharacteristic(uuid,serviceUuid) != null) {
            // readNow 1 starts a read at once and still queues the characteristic. Any other value
            // only queues it.
            if(readNow == 1) {
                Logs.log(Types.LogTypes.debug, TAG, "read characteristics now");
                currentBluetoothGatt.readCharacteristic(getCharacteristic(uuid,serviceUuid));
            }
            readStack.push(getCharacteristic(uuid,serviceUuid));
        } else {
            success = false;
        }
        return success;
    }



    @Override
    public boolean readModelCharacteristic() {
        boolean success = false;

        // If the DISTO_SERVICE model name exists, it is read now and the method returns true.
        // Otherwise the DI model number is queued and the DI serial number is read now, and the
        // result reflects only whether the model number was found.
        success = readCharacteristic(getBLEUUID(Types.BLEUUID.DS_MODEL_NAME), getBLEUUID(Types.BLEUUID.DISTO_SERVICE), 1);
        Logs.log(Types.LogTypes.data, ".readModelCharacteristic", "Model read from DISTO Service: " + success);
        if (!success) {
            success = readCharacteristic(getBLEUUID(Types.BLEUUID.DI_MODEL_NUMBER), getBLEUUID(Types.BLEUUID.DEVICE_INFORMATION_SERVICE), 0);
            readCharacteristic(getBLEUUID(Types.BLEUUID.DI_SERIAL_NUMBER), getBLEUUID(Types.BLEUUID.DEVICE_INFORMATION_SERVICE), 1);
            Logs.log(Types.LogTypes.data, ".readModelCharacteristic", "model Read from DEVICE_INFORMATION_SERVICE: " + success);
        }
        return success;
    }
    private BluetoothGattCharacteristic getCharacteristic(UUID uuid,UUID serviceUuid){
        final String TAG = CLASSTAG+".getCharacteristic";
        Logs.log(Types.LogTypes.debug, TAG, "get characteristics called");
        if (currentBluetoothGatt != null) {
            Logs.log(Types.LogTypes.debug, TAG, "get characteristics - gatt is not null");
            // Returns null when there is no GATT link, the service is missing or the
            // characteristic is missing. It logs at each step.
            BluetoothGattService bgs = currentBluetoothGatt.getService(serviceUuid);
            if (bgs != null) {
                Logs.log(Types.LogTypes.debug, TAG, "get characteristics - bgs is not null");
                BluetoothGattCharacteristic requestedCharacteristic = bgs.getCharacteristic(uuid);
                if (requestedCharacteristic == null) {
                    Logs.log(Types.LogTypes.debug, TAG, "get characteristics - requestedCharacteristic is null");
                }
                return requestedCharacteristic;
            }
        }
        return null;
    }


    @Override
    public void registerReceivers(Context context) {
        final String TAG = CLASSTAG + ".registerReceivers";
        // All three registrations share one try, so a failure in one skips the rest. The first
        // uses the context argument and the other two use mContext.
        try {
            super.registerReceivers(context);
            IntentFilter dcf = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(this.discoveryChangedReceiver, dcf);
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            mContext.registerReceiver(actionFoundReceiver, filter);
            IntentFilter inffilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mContext.registerReceiver(bondStateChangedReceiver, inffilter);
        } catch (Exception e) {
            Logs.log(Types.LogTypes.debug, TAG, "Error registering receivers. NF");
        }
    }

    @Override
    public void unregisterReceivers() {
        try {

            // One try covers all three. The first failure skips the rest, and unlike
            // killConnection the references are kept.
            mContext.unregisterReceiver(this.discoveryChangedReceiver);
            mContext.unregisterReceiver(actionFoundReceiver);
            mContext.unregisterReceiver(bondStateChangedReceiver);

        } catch (Exception e) {
            Logs.log(Types.LogTypes.debug, ".unregisterReceivers", "Error UnRegistering Receivers. NF");
        }
    }

    /**
     * Built by setBroadcastReceivers, registered by registerReceivers, and unregistered and set to
     * null by killConnection.
     */
    BroadcastReceiver bondStateChangedReceiver;
    BroadcastReceiver actionFoundReceiver;
    BroadcastReceiver discoveryChangedReceiver;

    void setBroadcastReceivers() {
        final String TAG = CLASSTAG + ".setBroadcastReceivers";
        // If any receiver already exists, nothing is rebuilt. A full rebuild happens only after
        // killConnection has cleared all three.
        if (this.bondStateChangedReceiver != null) {
            Logs.log(Types.LogTypes.debug, TAG, "bondStatChangedReceivers already existing");
            return;
        }
        if (this.actionFoundReceiver != null) {
            Logs.log(Types.LogTypes.debug, TAG, "actionFoundReceiver already existing");
            return;
        }
        if (this.discoveryChangedReceiver != null) {
            Logs.log(Types.LogTypes.debug, TAG, "discoeryChangedReceiver already existing");
            return;
        }
        if (this.mContext == null) {
            Logs.log(Types.LogTypes.debug, TAG, "mContext is null");
            return;
        }
        bondStateChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String TAG = CLASSTAG + ".setBroadcastReceivers.BluetoothBroadcast ACTION_BOND_STATE_CHANGED";
                BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                Logs.log(Types.LogTypes.debug, TAG, "deviceName: " + newDevice.getName() +
                        ", bondState: " + bondState);
                // Only below Lollipop does a new bond send the local "DEVICE_BONDED" broadcast
                // with the device name and address. On later versions the event is only logged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        // Bonded...
                        Intent bondedIntent = new Intent("DEVICE_BONDED");
                        bondedIntent.putExtra("deviceName", newDevice.getName());
                        bondedIntent.putExtra("deviceAddress", newDevice.getAddress());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(bondedIntent);
                        Logs.log(Types.LogTypes.debug, TAG, "broadcast intent sent");
                    } else {
                        // the device is not bonded
                        Logs.log(Types.LogTypes.debug, TAG, "broadcast intent NOT sent");
                    }
                }
            }
        };
        actionFoundReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Classic discovery results are handled only below Lollipop. On later versions,
                // devices are reported only through CALLBACK_scan.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    final String TAG = CLASSTAG + ".setBroadcastReceivers.BluetoothBroadcast ACTION_FOUND";
                    Logs.log(Types.LogTypes.debug, TAG, "called");
                    String action = intent.getAction();
                    Logs.log(Types.LogTypes.debug, TAG, "action is: " + action);

                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // Discovery has found a device. Get the BluetoothDevice
                        // object and its info from the Intent.
                        BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        String deviceName = newDevice.getName();
                        String deviceAdress = newDevice.getAddress(); // MAC address
                        Logs.log(Types.LogTypes.debug, TAG, "deviceName: " + deviceName +
                                ", deviceAdress: " + deviceAdress + ", bondState: " + newDevice.getBondState());
                        // A device without a name is dropped before the name check.
                        if (deviceName == null) {
                            Logs.log(Types.LogTypes.debug, TAG, "deviceName is null");
                            return;
                        }
                        if (deviceName.length() <= 10) {
                            Logs.log(Types.LogTypes.debug, TAG, "deviceName is too short");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Logs.log(Types.LogTypes.debug, TAG, "sdk version: " + Build.VERSION.SDK_INT);
                                if (System.currentTimeMillis() - checkScanCallbackSuccessfulStartTime < 4000) {
                                    Logs.log(Types.LogTypes.debug, TAG, "too early");
                                    return;
                                } else {
                                    Logs.log(Types.LogTypes.debug, TAG, "scan callback successful? - " + scanCallbackSuccessful);
                                    if (scanCallbackSuccessful) {
                                        return;
                                    }
                                }
                            }
                        }
                        if (LeicaSdk.validDeviceName(deviceName)) {
                            Logs.log(Types.LogTypes.debug, TAG, "matches if inside called for device: " + deviceName);
                            // The service flag is false because classic discovery gives no
                            // advertised service list to check.
                            foundAvailableBluetoothDevice(deviceName, newDevice, false);
                        } else {
                            Logs.log(Types.LogTypes.debug, TAG, "found NO-DISTO-DEVICE: " + deviceName);
                        }
                    }
                }
            }
        };
        // Restarts the scan when a discovery finishes while scanning is active
        discoveryChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Reacts only to ACTION_DISCOVERY_FINISHED, the action it is registered for. After
                // stopScan it returns without restarting.
                final String action = intent.getAction();

                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    if (!scanning) {
                        return;
                    }
                    scanLeDevice(true);
                }
            }
        };
        Logs.log(Types.LogTypes.debug, TAG, "receivers set");
    }

    /**
     * Remove the bond for the specific device
     *
     * @param device
     */
    public void unpair(BluetoothDevice device) {
        final String TAG = CLASSTAG + ".unpair";
        Logs.log(Types.LogTypes.debug, TAG, "remove bond for: " + device.getName());
        try {
            // removeBond is looked up by reflection because it is not public API. The call then
            // waits one second, and any failure is logged and not rethrown.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            Object result = m.invoke(device, (Object[]) null);
            new WaitAmoment().waitAmoment(1000);
            Logs.log(Types.LogTypes.debug, TAG, "remove bond result: " + result);
        } catch (Exception e) {
            Logs.log(Types.LogTypes.exception, TAG, "fail", e);
        }
    }

    /**
     * Create the bond for the specific device
     *
     * @param device
     */
    public boolean pair(BluetoothDevice device) {
        final String TAG = CLASSTAG + ".pair";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // createBond only starts bonding, so the 3 s wait gives it time before connectGatt.
            // Below Lollipop nothing is attempted and false is returned.
            boolean result = device.createBond();
            new WaitAmoment().waitAmoment(3000);
            Logs.log(Types.LogTypes.debug, TAG, "create bond result: " + result);
            return result;
        }
        return false;
    }

    @Override
    public void pauseBluetoothConnection() {
        enableBTConnection(false);
    }

    @Override
    public void startBluetoothConnection() {
        enableBTConnection(true);
    }
    /**
     * Pause or resume the notifications of the DISTO service
     */
    public void enableBTConnection(boolean enable) {
        final String TAG = CLASSTAG + ".enableBTConnection";
        // Does nothing without a GATT link. notificationsForCharacteristics and the descriptor
        // counter are not changed here.
        if (currentBluetoothGatt == null) return;
        List<BluetoothGattService> services = currentBluetoothGatt.getServices();
        if (services != null && services.size() > 0) {
            for (BluetoothGattService service : services) {
                // Services are matched by comparing UUID strings. On enable, every characteristic
                // of the service gets the indication value, including the ones enableNotification
                // sets to notification.
                if (service.getUuid().toString().equals(DISTO_SERVICE.toString())) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    if (characteristics != null && characteristics.size() > 0) {
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            if(enable) {
                                currentBluetoothGatt.setCharacteristicNotification(characteristic, true);
                            } else {
                                currentBluetoothGatt.setCharacteristicNotification(characteristic, false);
                            }
                            Logs.log(Types.LogTypes.debug, TAG, "On Pause Connection: " + characteristic.getUuid().toString());
                            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                            if (descriptors != null && descriptors.size() > 0) {
                                if(enable) {
                                    descriptors.get(0).setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                }else {
                                    descriptors.get(0).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    Logs.log(Types.LogTypes.exception, TAG, "Error in thread Sleep.", e);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void setNoPairingNeeded(boolean noPairingNeeded) {
        this.noPairingNeeded = noPairingNeeded;
    }

    public boolean hasNewBleService() {
        return hasNewBleService;
    }

    public static void setBLEUUID(Types.BLEUUID type, String uuid) throws IllegalArgumentCheckedException {
        final String TAG = CLASSTAG + ".setBLEUUID";

        // Null type or UUID string is rejected before parsing. A malformed string makes
        // UUID.fromString throw, which is logged and wrapped in the checked exception. A valid one
        // replaces any earlier entry for the type.
        if (type == null || uuid == null) {
            throw new IllegalArgumentCheckedException(TAG + ErrorDefinitions.causedbyErrorStr + " " + ErrorDefinitions.wrongParametersStr + ErrorDefinitions.nullKeyorValueStr);
        }

        try {
            bleUUID.put(type, UUID.fromString(uuid));
        }catch (Exception e){
            Logs.log(Types.LogTypes.codeerror, TAG, ErrorDefinitions.causedbyErrorStr + type + ErrorDefinitions.wrongformatStr + ErrorDefinitions.noTypeErrorStr + " - " + ErrorDefinitions.validateJSONErrorStr);
            throw new IllegalArgumentCheckedException(TAG + " " + ErrorDefinitions.causedbyErrorStr + type + ErrorDefinitions.wrongformatStr + ErrorDefinitions.noTypeErrorStr, e);
        }
    }

    public static UUID getBLEUUID(Types.BLEUUID type) {
        final String TAG = CLASSTAG + ".getBLEUUID";
        // A null type is logged and gives null. A type never stored by setBLEUUID also gives null,
        // which HashMap lookups elsewhere in this class then carry as a null key.
        if (type != null) {
            if (type == null) return null;
            return bleUUID.get(type);
        } else {
            Logs.log(Types.LogTypes.codeerror, TAG, ErrorDefinitions.causedbyErrorStr + " " + ErrorDefinitions.wrongParametersStr + "tB is null");
            return null;
        }
    }

}
