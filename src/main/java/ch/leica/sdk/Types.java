/*
 * Groups the shared enumerations: device kinds, connection kinds, command names, log categories
 * and BLE identifiers. The outer class has no fields, only nested enums, and Java serializes enum
 * constants by name, so a stored constant survives reordering but not renaming. The enums carry no
 * values of their own; numeric IDs for the BLE items sit as separate constants in Defines, linked
 * only by similar names.
 */
package ch.leica.sdk;

import java.io.Serializable;

/**
 * Implementing Serializable adds nothing for the nested enums, which the language already makes
 * serializable.
 */
public class Types implements Serializable {

    public enum DeviceType {
        Disto,
        Disto3DDevice,
        Yeti,
    }

    public enum ConnectionType {
        wifiHotspot,
        wifiAP,
        ble
    }

    /**
     * Mostly a general command followed by its specific variants, such as Laser, then LaserOn,
     * LaserOff and LaserPoint; inserting a constant shifts the ordinal of every later one, so
     * anything relying on ordinals changes with it.
     */
    public enum Commands {
        /**
         * Declared first, so its ordinal is 0.
         */
        Terminator,
        Custom,
        Error,
        Ping,
        Discover,
        /**
         * Clear and the lowercase clear further down are distinct constants, and valueOf is
         * case-sensitive, so each string maps to only one of them.
         */
        Clear,
        Off,
        Get,
        GetSoftwareVersion,
        GetSerialNumber,
        GetIPAdress,
        GetSoftwareName,
        GetMacAddress,
        GetWifiModuleVersion,
        GetWifiChannelNumber,
        GetWifiFrequency,
        GetWlanESSID,
        GetUsrVind,
        GetUsr_CamLasX,
        GetUsr_CamLasY,
        GetSensitivityMode,
        Set,
        Reset,
        ResetCalibrationAll,
        ResetCalibrationCoordinates,
        ResetCalibrationLevel,
        ResetCalibrationMonitor,
        ResetCalibrationCamera,
        ResetCalibrationCMD,
        Save,
        SaveCalibrationAll,
        SaveCalibrationCoordinates,
        SaveCalibrationLevel,
        SaveCalibrationMonitor,
        SaveCalibrationCamera,
        SaveCalibrationCMD,
        PIN,
        SetPIN,
        CheckPIN,
        PUK,
        CheckPUK,
        LaserBlink,
        Laser,
        LaserOn,
        LaserOff,
        LaserPoint,
        MeasureIncline,
        LevelMode,
        LevelModeEnable,
        LevelModeDisable,
        LevelModeLock,
        LevelModeUnlock,
        LevelModeImmediate,
        LevelModeCalibrate,
        MeasureAngle,
        MeasurePolar,
        GetTemperature,
        GetTemperatureHZ,
        GetTemperatureV,
        GetTemperatureEDM,
        GetBattery,
        PositionVelocity,
        PositionVelocityHorizontal,
        PositionVelocityVertical,
        PositionVelocityBoth,
        PositionDirection,
        PositionDirectionHorizontalPositive,
        PositionDirectionVerticalPositive,
        PositionDirectionHorizontalNegative,
        PositionDirectionVerticalNegative,
        PositionGo,
        PositionGoHorizontal,
        PositionGoVertical,
        PositionGoBoth,
        PositionStop,
        PositionStopHorizontal,
        PositionStopVertical,
        PositionStopBoth,
        PositionAbsolute,
        PositionRelative,
        MotorStatus,
        MotorStatusHorizontal,
        MotorStatusVertical,
        MotorStatusBoth,
        ImageMode,
        ImageModeStop,
        ImageModeRun,
        LiveImage,

        ImageZoom,
        ImageZoomWide,
        ImageZoomNormal,
        ImageZoomTele,
        ImageZoomSuper,
        ImageBrightness,
        ImageBrightnessHigh,
        ImageBrightnessMiddle,
        ImageBrightnessNormal,
        ImageBrightnessLow,
        ImageBrightnessDark,
        ImageSnapshotMega,
        ImageSnapshotHigh,
        ImageSnapshotNormal,
        ImageSnapshotLow,
        ImageSnapshotViewfinder,

        Distance,
        Face,

        StartTracking,
        StopTracking,
        clear,

        UpdateActivate,
        UpdateAPP,
        UpdateExtFlash,
        UpdateEDM,
        UpdateWrite,
        UpdateChecksum,
        InSoftwareDownloadMode,
        SendData,
        GetSoftwareNameDC,
        GetSoftwareVersionDC,
        GetBatteryVoltageDC,
        UpdateSetFlag,
        Restart,

        InUpdateMode,
    }

    /**
     * Comparing these by ordinal gives declaration order only; nothing here ranks them by
     * severity.
     */
    public enum LogTypes {
        debug,
        informative,
        exception,
        data,
        dataAll,
        warn,
        wtf,
        codeerror,
    }

    /**
     * Service entries precede their characteristics, as BATTERY_SERVICE before its two BT_
     * entries; most characteristics match an ID_ constant in Defines, such as DS_DISTANCE with
     * 1000, but the service entries, DS_COMMAND, IMU_MODEL_NAME and IMU_DISTOCOM_RECEIVE have
     * none.
     */
    public enum BLEUUID {
        DISTO_SERVICE,
        DS_COMMAND,
        DS_DISTANCE,
        DS_DISTANCE_UNIT,
        DS_INCLINATION,
        DS_INCLINATION_UNIT,
        DS_DIRECTION,
        DS_DIRECTION_UNIT,

        DS_HORIZONTAL_INCLINE,
        DS_VERTICAL_INCLINE,
        DS_RESPONSE,
        DS_MODEL_NAME,

        /**
         * IMU entries follow the DS_ ones with no IMU service entry of their own.
         */
        IMU_MODEL_NAME,
        IMU_BASIC_MEASUREMENTS,
        IMU_P2P,
        IMU_QUATERNION,
        IMU_ACELERATION_AND_ROTATION,
        IMU_MAGNETOMETER,
        IMU_DISTOCOM_RECEIVE,
        IMU_DISTOCOM_TRANSMIT,
        IMU_DISTOCOM_EVENT,

        BATTERY_SERVICE,
        BT_BATTERY_LEVEL,
        BT_BATTERY_POWER_STATE,

        DEVICE_INFORMATION_SERVICE,
        DI_MODEL_NUMBER,
        DI_SERIAL_NUMBER,
        DI_FIRMWARE_REVISION,
        DI_HARDWARE_REVISION,
        /**
         * Listed before DI_PNP_ID, although its ID in Defines, 2076, is above PNP's 2075.
         */
        DI_MANUFACTURER_NAME_STRING,
        DI_PNP_ID,

        THERMOMETER_SERVICE,
        TH_TEMPERATUREMEASUREMENT
    }
}
