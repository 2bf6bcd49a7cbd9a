/*
 * Picks the response object that will parse the reply to a given command, and classifies command
 * values for the sending code. Every method is a static lookup over the command enum, and they
 * share no state, so they can be called in any order. For a null command or a null command value,
 * the two response lookups return null and the three checks return false. The BLE and DistoCom
 * paths each have their own response lookup, and the DistoCom lookup falls back to a different
 * default.
 */
package ch.leica.sdk.Devices;

import ch.leica.sdk.Types;
import ch.leica.sdk.commands.BLECommand;
import ch.leica.sdk.commands.Command;
import ch.leica.sdk.commands.response.Response;
import ch.leica.sdk.commands.response.ResponseBLEMeasurements;
import ch.leica.sdk.commands.response.ResponseBatteryStatus;
import ch.leica.sdk.commands.response.ResponseDeviceInfo;
import ch.leica.sdk.commands.response.ResponseDistoCom;
import ch.leica.sdk.commands.response.ResponseFace;
import ch.leica.sdk.commands.response.ResponseImage;
import ch.leica.sdk.commands.response.ResponseMotorStatus;
import ch.leica.sdk.commands.response.ResponsePlain;
import ch.leica.sdk.commands.response.ResponseTemperature;
import ch.leica.sdk.commands.response.ResponseUpdate;
import ch.leica.sdk.commands.response.ResponseWifiMeasurements;

/**
 * Holds no fields; the constructor is never needed because every member is static.
 */
class SendCommandHelper {

    /**
     *
     * @param command the command whose response is expected
     * @return Response which provides the special parser for
     * the given command
     */
    static Response getResponseForCommand(Command command) {
        // Callers get null instead of a parser here, so they must check the result before handing
        // it a reply.
        if (command == null) {
            return null;
        }

        if (command.getCommandValue() == null) {
            return null;
        }

        // Every branch passes the same command value into the new response, so one response class
        // can serve several related commands; for example, GetTemperatureHZ yields a
        // ResponseTemperature built with GetTemperatureHZ.
        switch (command.getCommandValue()) {
            case Get:
            case GetSoftwareVersion:
            case GetSerialNumber:
            case GetIPAdress:
            case GetSoftwareName:
            case GetMacAddress:
            case GetWifiModuleVersion:
            case GetWifiChannelNumber:
            case GetWifiFrequency:
            case GetWlanESSID:
            case GetUsrVind:
            case GetUsr_CamLasX:
            case GetUsr_CamLasY:
            case GetSensitivityMode:
            case Discover:
                return new ResponseDeviceInfo(command.getCommandValue());
            case GetTemperature:
            case GetTemperatureEDM:
            case GetTemperatureV:
            case GetTemperatureHZ:
                return new ResponseTemperature(command.getCommandValue());
            // Distance alone gets the BLE measurement parser, while the angle, incline and polar
            // measurements below get the Wifi measurement parser.
            case Distance:
                return new ResponseBLEMeasurements(command.getCommandValue());
            case MeasureAngle:
            case MeasureIncline:
            case MeasurePolar:
                return new ResponseWifiMeasurements(command.getCommandValue());
            // These cases return the same ResponsePlain as the default branch, so dropping a value
            // from this list would not change the result.
            case PositionVelocity:
            case PositionVelocityHorizontal:
            case PositionVelocityVertical:
            case PositionVelocityBoth:
            case PositionDirection:
            case PositionDirectionHorizontalPositive:
            case PositionDirectionVerticalPositive:
            case PositionDirectionHorizontalNegative:
            case PositionDirectionVerticalNegative:
            case PositionGo:
            case PositionGoHorizontal:
            case PositionGoVertical:
            case PositionGoBoth:
            case PositionStop:
            case PositionStopHorizontal:
            case PositionStopVertical:
            case PositionStopBoth:
            case PositionAbsolute:
            case PositionRelative:
            case ImageMode:
            case ImageModeStop:
            case ImageModeRun:
            case ImageZoom:
            case ImageZoomWide:
            case ImageZoomNormal:
            case ImageZoomTele:
            case ImageZoomSuper:
            case ImageBrightness:
            case ImageBrightnessHigh:
            case ImageBrightnessMiddle:
            case ImageBrightnessNormal:
            case ImageBrightnessLow:
            case ImageBrightnessDark:
            case Ping:
            case Clear:
            case Off:
            case Save:
            case SaveCalibrationAll:
            case SaveCalibrationCoordinates:
            case SaveCalibrationLevel:
            case SaveCalibrationMonitor:
            case SaveCalibrationCamera:
            case SaveCalibrationCMD:
            case Set:
            case Reset:
            case ResetCalibrationAll:
            case ResetCalibrationCoordinates:
            case ResetCalibrationLevel:
            case ResetCalibrationMonitor:
            case ResetCalibrationCamera:
            case ResetCalibrationCMD:
            case PIN:
            case SetPIN:
            case CheckPIN:
            case PUK:
            case CheckPUK:
            case LevelMode:
            case LevelModeEnable:
            case LevelModeDisable:
            case LevelModeLock:
            case LevelModeUnlock:
            case LevelModeImmediate:
            case LevelModeCalibrate:
            case Laser:
            case LaserBlink:
            case LaserOn:
            case LaserOff:
            case LaserPoint:
                return new ResponsePlain(command.getCommandValue());
            case GetBattery:
                return new ResponseBatteryStatus(command.getCommandValue());
            case MotorStatus:
            case MotorStatusHorizontal:
            case MotorStatusVertical:
            case MotorStatusBoth:
                return new ResponseMotorStatus(command.getCommandValue());
            case ImageSnapshotMega:
            case ImageSnapshotHigh:
            case ImageSnapshotNormal:
            case ImageSnapshotLow:
            case ImageSnapshotViewfinder:
                return new ResponseImage(command.getCommandValue());
            case Face:
                return new ResponseFace(command.getCommandValue());
            // Any value not named above lands here, including DistoCom-only values such as
            // UpdateAPP, which therefore get a plain parser if sent through this method.
            default:
                return new ResponsePlain(command.getCommandValue());
        }
    }

    /**
     * Same null rules as getResponseForCommand, but for DistoCom values; anything unmatched gets a
     * ResponseDistoCom instead of a ResponsePlain.
     */
    static Response getResponseForDistocomCommand(Command command) {
        if (command == null) {
            return null;
        }

        if (command.getCommandValue() == null) {
            return null;
        }

        // GetBatteryVoltageDC shares the battery parser that GetBattery uses in the BLE lookup.
        switch (command.getCommandValue()) {
            case GetSoftwareVersionDC:
            case GetSoftwareNameDC:
                return new ResponseDeviceInfo(command.getCommandValue());
            case GetBatteryVoltageDC:
                return new ResponseBatteryStatus(command.getCommandValue());
            // SendData and the update and restart values all share the update parser.
            case UpdateActivate:
            case UpdateChecksum:
            case UpdateAPP:
            case UpdateEDM:
            case UpdateExtFlash:
            case UpdateWrite:
            case SendData:
            case UpdateSetFlag:
            case InUpdateMode:
            case Restart:
                return new ResponseUpdate(command.getCommandValue());
            default:
                return new ResponseDistoCom(command.getCommandValue());
        }
    }

    /**
     * Returns a boxed Boolean that is never null; it is false for a null command, a null value and
     * every ordinal except 104.
     */
    static Boolean hasCommandResponse(BLECommand command) {
        Boolean result = false;

        if (command == null) {
            return result;
        }

        if (command.getCommandValue() == null) {
            return result;
        }

        // commands are matched by their position in the command enum
        switch (command.getCommandValue().ordinal()) {
            // Ordinals 43 and 44 break with result still false, which is the same answer the
            // default branch gives.
            case 43:
            case 44:
                break;
            // Ordinal 104 is the only case that sets true; inserting or reordering enum constants
            // ahead of it changes which command receives true.
            case 104:
                result = true;
                break;
            // These fall through into default, and both assign false.
            case 106:
            case 107:
            case 108:
                result = false;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Takes the enum value directly rather than a command, and returns true for exactly twelve
     * values: the DistoCom software-version, software-name and battery-voltage queries plus the
     * update and restart values.
     */
    public static boolean commandHasTerminator(Types.Commands commandValue) {
        boolean hasTerminator = false;
        if (commandValue == null) {
            return hasTerminator;
        }

        // SendData is absent here although isUpdateCommand lists it, so for SendData this returns
        // false while isUpdateCommand returns true.
        switch (commandValue) {
            case GetSoftwareVersionDC:
            case GetSoftwareNameDC:
            case GetBatteryVoltageDC:
            case UpdateActivate:
            case UpdateChecksum:
            case UpdateAPP:
            case UpdateEDM:
            case UpdateExtFlash:
            case UpdateWrite:
            case UpdateSetFlag:
            case InUpdateMode:
            case Restart:
                hasTerminator = true;
                break;
            default:
                break;
        }
        return hasTerminator;
    }

    /**
     * Returns true for the thirteen values that getResponseForDistocomCommand maps to device-info,
     * battery or update parsers; every other value returns false.
     */
    public static boolean isUpdateCommand(Command command) {
        boolean isUpdateCommand = false;
        if (command == null) {
            return isUpdateCommand;
        }

        if (command.getCommandValue() == null) {
            return isUpdateCommand;
        }

        // For example, Restart or SendData returns true, while Ping or GetBattery falls to default
        // and returns false.
        switch (command.getCommandValue()) {
            case GetSoftwareVersionDC:
            case GetSoftwareNameDC:
            case GetBatteryVoltageDC:
            case UpdateActivate:
            case UpdateChecksum:
            case UpdateAPP:
            case UpdateEDM:
            case UpdateExtFlash:
            case UpdateWrite:
            case SendData:
            case UpdateSetFlag:
            case InUpdateMode:
            case Restart:
                isUpdateCommand = true;
                break;
            default:
                break;

        }
        return isUpdateCommand;
    }


}
