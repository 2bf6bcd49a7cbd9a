/*
 * Turns the data packets that a device sends back into fields of a Response object, with one
 * handler per transport. parseWifiResponse and parseBleResponse are the package-level entry
 * points. Each checks its inputs, attaches the raw ReceivedData to the response, then walks the
 * packets and picks a Response setter by each packet's dataId. The BLE path keeps the last
 * distance, direction and inclination values in static fields so that a later unit packet can be
 * applied to them, which means a value packet must come before its unit packet. A BLE packet
 * carrying a Distocom message is parsed by DistocomCommand and passed to the private
 * parseDistocomResponse, which handles device information, temperatures, battery and
 * firmware-update answers.
 */
package ch.leica.sdk.Devices;

import ch.leica.sdk.Defines;
import ch.leica.sdk.ErrorHandling.DeviceException;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.ErrorHandling.IllegalArgumentCheckedException;
import ch.leica.sdk.ErrorHandling.WrongDataException;
import ch.leica.sdk.Logging.Logs;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.DistocomCommand;
import ch.leica.sdk.commands.Image;
import ch.leica.sdk.commands.MeasurementConverter;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedDataPacket;
import ch.leica.sdk.commands.ReceivedYetiDataPacket;
import ch.leica.sdk.commands.response.Response;

/**
 * Holds only static members and is package-private, so code in this package calls it without an
 * instance; the three BLE fields below make every call share the same state across all responses.
 */
class ResponseHelper {

    /**
     * Prefix for each method's log tag, e.g. parseWifiResponse logs under
     * "ResponseHelper.parseWifiResponse".
     */
    private static final String CLASSTAG = "ResponseHelper";

    /**
     * Last inclination value read from a BLE packet, held until an inclination-unit packet
     * arrives; it is null until the first such packet, and nothing in this class clears it, so it
     * carries over between calls and between responses.
     */
    static Float inclinationValueBLE;
    /**
     * Last direction value read from a BLE packet; it is applied first with the default direction
     * unit and again once the direction-unit packet supplies the received unit.
     */
    static Float directionValueBLE;
    /**
     * Last distance value read from a BLE packet; a distance is written to a response only when
     * the distance-unit packet is parsed.
     */
    static Float distanceValueBLE;

    /**
     * Parses wifi response
     *
     * @param receivedData Received data from the connected device
     * @param response     Response object to set
     */
    static void parseWifiResponse(ReceivedData receivedData, Response response) {
        // Fills response from the packets of a Wi-Fi answer; only setters whose identifier appears
        // among the packets are called, so what the response holds afterwards depends on which
        // packets the device sent.
        final String METHODTAG = CLASSTAG + ".parseWifiResponse";

        // The checks run in this order, and each one logs and returns quietly, so a null response,
        // null data or null packet list leaves nothing recorded and raises no error to the caller.
        if (response == null) {
            Logs.log(Types.LogTypes.informative, METHODTAG, "response is null");
            return;
        }
        if (receivedData == null) {
            Logs.log(Types.LogTypes.informative, METHODTAG, "receivedData is null");
            return;
        }
        if (receivedData.dataPackets == null) {
            Logs.log(Types.LogTypes.informative, METHODTAG, "receivedData.dataPackets is null");
            return;
        }

        // The raw data is attached before any packet is parsed, so it stays on the response even
        // when every packet later fails to convert.
        response.addReceivedData(receivedData);

        // Each packet is handled inside its own try, so a packet that throws one of the two caught
        // exceptions is logged and skipped while the remaining packets are still applied.
        for (ReceivedDataPacket recdData : receivedData.dataPackets) {
            try {
                int id = recdData.dataId;

                Logs.log(Types.LogTypes.data, METHODTAG, "ID: " + id);

                switch (id) {
                    // Each branch reads the packet with the getter that matches its value type,
                    // and a getter failure lands in the catch that follows the switch.
                    case Defines.ID_IP_ADDRESS:
                        String value = recdData.getStringValue();
                        response.setIP(value);
                        Logs.log(Types.LogTypes.data, METHODTAG, "IP_ADDRESS: id: " + id + " value:" + value);
                        break;
                    case Defines.ID_SERIALNUMBER:
                        String serialNumber = recdData.getStringValue();
                        response.setSerialNumber(serialNumber);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + serialNumber);
                        break;
                    case Defines.ID_DEVICETYPE:
                        int deviceTyp = recdData.getIntValue();
                        response.setDeviceTyp(deviceTyp);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + deviceTyp);
                        break;
                    case Defines.ID_SW_NAME:
                        String swName = recdData.getStringValue();
                        response.setSoftwareName(swName);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + swName);
                        break;
                    case Defines.ID_SW_VERS:
                        String swVersion = recdData.getStringValue();
                        response.setSoftwareVersion(swVersion);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + swVersion);
                        break;
                    case Defines.ID_EQUIPMENT:
                        String equipmentNumber = recdData.getStringValue();
                        response.setEquipmentNumber(equipmentNumber);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + equipmentNumber);
                        break;
                    // A NaN distance is not stored; Defines.defaultFloatValue is stored instead.
                    // For example, a packet that decodes to NaN sets the distance to that default,
                    // while a packet that decodes to 12.5 stores 12.5.
                    case Defines.ID_DIST:
                        Float measuredDistance = recdData.getFloatValue();
                        if (!Float.isNaN(measuredDistance.floatValue())) {
                            response.setDistance(measuredDistance.floatValue());
                        } else {
                            response.setDistance(Defines.defaultFloatValue);
                        }
                        // The log shows the raw value, so a NaN still appears here even though the
                        // default was stored.
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + measuredDistance);
                        break;
                    case Defines.ID_FACE:
                        int face = recdData.getIntValue();
                        response.setFace(face);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + face);
                        break;
                    // The integer is stored only as text in the data string, e.g. 42 becomes "42";
                    // no typed setter is called for this identifier.
                    case Defines.ID_MOT_WHILE:
                        int distance = recdData.getIntValue();
                        response.setDataString(String.valueOf(distance));
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + distance);
                        break;
                    // String.valueOf on the boxed Float gives its decimal text, e.g. 3.5 becomes
                    // "3.5", and that text is passed as the data string.
                    case Defines.ID_HTIME:
                        Float hTime = recdData.getFloatValue();
                        response.setDataString(String.valueOf(hTime));
                        Logs.log(Types.LogTypes.data, METHODTAG, "ID_HTIME: id: " + id + " value:" + hTime);
                        break;
                    // The LED error and warning codes are passed on as plain ints, with no
                    // decoding in this method.
                    case Defines.ID_LED_SE:
                        int laserStatusError = recdData.getIntValue();
                        response.setLEDSystemError(laserStatusError);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + laserStatusError);

                        break;
                    case Defines.ID_LED_W:
                        int laserStatusWarnings = recdData.getIntValue();
                        response.setLEDWarnings(laserStatusWarnings);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + laserStatusWarnings);
                        break;
                    case Defines.ID_MAC_ADRESS:
                        String macAddress = recdData.getStringValue();
                        response.setMacAddress(macAddress);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + macAddress);
                        break;
                    case Defines.ID_WLAN_FREQ:
                        int wirelessFrequency = recdData.getIntValue();
                        response.setWifiFrequency(wirelessFrequency);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + wirelessFrequency);
                        break;
                    case Defines.ID_WLAN_CH:
                        int wiFiChannelNumber = recdData.getIntValue();
                        response.setWifiChannelNumber(wiFiChannelNumber);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + wiFiChannelNumber);
                        break;
                    case Defines.ID_WLAN_MODULE_VERSION:
                        String wiFiModuleVersion = recdData.getStringValue();
                        response.setWifiModuleVersion(wiFiModuleVersion);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + wiFiModuleVersion);
                        break;
                    case Defines.ID_WLAN_ESSID:
                        String wiFiESSID = recdData.getStringValue();
                        response.setWifiESSID(wiFiESSID);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + wiFiESSID);
                        break;
                    // getIntValue returns an int that is widened to float here, so a device value
                    // of 2 is passed on as 2.0.
                    case Defines.ID_ISENSITIVE_MODE:
                        float sensitiveMode = recdData.getIntValue();
                        response.setSensitiveMode(sensitiveMode);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + sensitiveMode);
                        break;
                    // Besides the typed temperature setter, this identifier also fills the data
                    // string with the same value as text.
                    case Defines.ID_HZ_TEMP:
                        float horizontalAngleSensor = recdData.getFloatValue();
                        response.setTemperatureHorizontalAngleSensor(horizontalAngleSensor);
                        response.setDataString(String.valueOf(horizontalAngleSensor));
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + horizontalAngleSensor);
                        break;
                    case Defines.ID_V_TEMP:
                        float verticalAngleSensor = recdData.getFloatValue();
                        response.setTemperatureVerticalAngleSensor(verticalAngleSensor);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + verticalAngleSensor);
                        break;
                    case Defines.ID_EDM_TEMP:
                        float distanceMeasurementSensor = recdData.getFloatValue();
                        response.setTemperatureDistanceMeasurementSensor(distanceMeasurementSensor);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + distanceMeasurementSensor);
                        break;
                    case Defines.ID_BLE_TEMP:
                        float bleSensor = recdData.getFloatValue();
                        response.setTemperatureBLESensor(bleSensor);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + bleSensor);
                        break;
                    // Battery voltage and status, like the temperatures above, are stored without
                    // any range or NaN check.
                    case Defines.ID_BAT_V:
                        float batteryVoltage = recdData.getFloatValue();
                        response.setBatteryVoltage(batteryVoltage);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + batteryVoltage);
                        break;
                    case Defines.ID_BAT_S:
                        int batteryStatus = recdData.getIntValue();
                        response.setBatteryStatus(batteryStatus);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + batteryStatus);
                        break;

                    // Unlike the distance case, a NaN tilt-corrected angle is not replaced: the
                    // setter is skipped, so the response keeps whatever angle it held before this
                    // packet.
                    case Defines.ID_HZ:
                        float horizontalAngleWithTilt_Hz = recdData.getFloatValue();
                        if (!Float.isNaN(horizontalAngleWithTilt_Hz)) {
                            response.setHorizontalAngleWithTilt_HZ(horizontalAngleWithTilt_Hz);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + horizontalAngleWithTilt_Hz);
                        break;
                    case Defines.ID_V:
                        float verticalAngleWithTilt_V = recdData.getFloatValue();
                        if (!Float.isNaN(verticalAngleWithTilt_V)) {
                            response.setVerticalAngleWithTilt_V(verticalAngleWithTilt_V);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + verticalAngleWithTilt_V);
                        break;
                    // For the angles without tilt, a NaN is replaced by Defines.defaultFloatValue,
                    // which matches the distance case rather than the tilt-corrected angles above.
                    case Defines.ID_NI_HZ:
                        float horizontalAngleWithoutTilt_Hz = recdData.getFloatValue();
                        if (!Float.isNaN(horizontalAngleWithoutTilt_Hz)) {
                            response.setHorizontalAngleWithouthTilt_NI_HZ(horizontalAngleWithoutTilt_Hz);
                        } else {
                            response.setHorizontalAngleWithouthTilt_NI_HZ(Defines.defaultFloatValue);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + horizontalAngleWithoutTilt_Hz);
                        break;
                    case Defines.ID_NI_V:
                        float verticalAngleWithoutTilt_V = recdData.getFloatValue();
                        if (!Float.isNaN(verticalAngleWithoutTilt_V)) {
                            response.setVerticalAngleWithouthTilt_NI_V(verticalAngleWithoutTilt_V);
                        } else {
                            response.setVerticalAngleWithouthTilt_NI_V(Defines.defaultFloatValue);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + verticalAngleWithoutTilt_V);
                        break;
                    // These values go straight to their setters with no NaN check, so a NaN
                    // reaches the response unchanged.
                    case Defines.ID_IHZ:
                        float iHz = recdData.getFloatValue();
                        response.setIhz(iHz);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + iHz);
                        break;
                    case Defines.ID_ILEN:
                        float iLen = recdData.getFloatValue();
                        response.setILen(iLen);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + iLen);
                        break;
                    case Defines.ID_ICROSS:
                        float iCross = recdData.getFloatValue();
                        response.setICross(iCross);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + iCross);
                        break;
                    case Defines.ID_ISTATE:
                        // This value is read as a short through getShortValue, unlike the float
                        // readings around it.
                        short iState = recdData.getShortValue();
                        response.setiState(iState);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + iState);
                        break;
                    case Defines.ID_USER_CAMLASX:
                        float userCamLasX = recdData.getFloatValue();
                        response.setUserCamLasX(userCamLasX);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + userCamLasX);
                        break;
                    case Defines.ID_USER_CAMLASY:
                        float userCamLasY = recdData.getFloatValue();
                        response.setUserCamLasY(userCamLasY);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + userCamLasY);
                        break;
                    case Defines.ID_USR_VIND:
                        float userVindValue = recdData.getFloatValue();
                        response.setUserVind(userVindValue);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + userVindValue);
                        break;
                    /* Images */
                    case Defines.ID_IMGLOW:
                    case Defines.ID_IMGNORM:
                    case Defines.ID_IMGHIGH:
                    case Defines.ID_IMGMEGA:
                    case Defines.ID_IMGSVGA:
                    case Defines.ID_IMGUXGA:
                        // Every image identifier in this group reaches this line; the Image
                        // decoded from the packet supplies the crosshair coordinates and the image
                        // bytes, and which image identifier was received shows only in the logged
                        // id.
                        Image image = recdData.getImage();
                        Logs.log(Types.LogTypes.data, METHODTAG, "Set data in image response object");

                        response.setxCoordinateCrosshair(image.getxCoordinateCrosshair());
                        response.setyCoordinateCrosshair(image.getyCoordinateCrosshair());
                        response.setImageBytes(image.getImageBytes());

                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id);
                        break;

                    // Identifiers without a branch are only logged, so such a packet leaves no
                    // trace on the response apart from the raw data attached above.
                    default:
                        Logs.log(Types.LogTypes.data, METHODTAG, "ReceivedData not yet implemented, id: " + id);
                }
            }
            //Catch appropriate possible exception thrown from ReceivedDataPacket object
            catch (IllegalArgumentCheckedException e) {
                // Only these two checked exceptions from the packet getters are caught here;
                // logging them lets the loop go on with the next packet.
                Logs.log(Types.LogTypes.exception, METHODTAG, "Error caused by: ", e);
            } catch (WrongDataException e) {
                Logs.log(Types.LogTypes.exception, METHODTAG, "Invalid Received Data. Error caused by: ", e);
            }
        }
    }

    /**
     * Parse the ble response
     *
     * @param receivedData receivedData from the BLE response
     * @param response     Response object to be set
     */
    static void parseBleResponse(ReceivedData receivedData, Response response) {
        // Fills response from BLE packets. The value and the unit of a distance, direction or
        // inclination arrive in separate packets and are joined through the static fields, so a
        // measurement needs its value packet and then, after it, its unit packet.
        final String METHODTAG = CLASSTAG + ".parseBleResponse";

        if (response == null) {
            Logs.log(Types.LogTypes.informative, METHODTAG, "response is null");
            return;
        }
        if (receivedData == null) {
            Logs.log(Types.LogTypes.informative, METHODTAG, "receivedData is null");
            return;
        }
        if (receivedData.dataPackets == null) {
            Logs.log(Types.LogTypes.informative, METHODTAG, "receivedData.dataPackets is null");
            return;
        }

        // As in the Wi-Fi path, the raw data is attached before the packets are read.
        response.addReceivedData(receivedData);

        // Unlike the Wi-Fi loop, this catch takes every Exception, so any failure in one packet is
        // logged and the next packet is still processed.
        for (ReceivedDataPacket recdData : receivedData.dataPackets) {
            try {
                int id = recdData.dataId;

                switch (id) {

                    // The direction is written at once with the default unit from
                    // MeasurementConverter, so the response has a direction even if no
                    // direction-unit packet follows; a later unit packet sets it again with the
                    // received unit.
                    case Defines.ID_DS_DIRECTION: {
                        Float angleValue = recdData.getFloatValue();

                        /* The value is kept here because the direction unit arrives in a later packet
                        and is applied to this value. */

                        directionValueBLE = angleValue;
                        response.setAngleDirection(directionValueBLE, MeasurementConverter.getDefaultDirectionAngleUnit());

                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + angleValue);
                    }
                    break;
                    // Inclination is only stored, not written; the response gets it when
                    // ID_DS_INCLINATION_UNIT is parsed.
                    case Defines.ID_DS_INCLINATION: {
                        Float inclinationValue = recdData.getFloatValue();

                        inclinationValueBLE = inclinationValue;

                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + inclinationValue);

                    }
                    break;
                    // The distance is likewise only stored until its unit packet arrives.
                    case Defines.ID_DS_DISTANCE: {
                        Float distanceValue = recdData.getFloatValue();
                        distanceValueBLE = distanceValue;

                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + distanceValue);
                    }
                    break;
                    case Defines.ID_DS_DISTANCE_UNIT: {
                        // The unit short is passed together with the stored distance to
                        // setDistance; e.g. a distance packet of 2.0 followed by a unit packet
                        // results in setDistance(2.0, unit).
                        short distanceUnit = recdData.getShortValue();

                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + distanceUnit);

                        // The check reads the static field, so a distance stored by an earlier
                        // call still counts; the response gets error 1101 instead only when no
                        // distance has been stored at all.
                        if (distanceValueBLE != null) {
                            //Parse unit value
                            response.setDistance(distanceValueBLE, distanceUnit);
                        } else {
                            Logs.log(Types.LogTypes.data, METHODTAG, "An error ocurred there is no distance value to be converted");
                            response.setError(new ErrorObject(1101, "The Unit was received before the command"));
                        }
                    }
                    break;

                    case Defines.ID_DS_DIRECTION_UNIT: {
                        // Direction was already set with the default unit when its value arrived;
                        // this call sets it again using the received unit.
                        short directionUnit = recdData.getShortValue();

                        if (directionValueBLE != null) {
                            //We already set the value we just need to set the unit
                            response.setAngleDirection(directionValueBLE, directionUnit);
                        } else {
                            Logs.log(Types.LogTypes.data, METHODTAG, "An error ocurred there is no inclination angle value to be converted");
                            response.setError(new ErrorObject(1101, "The Unit was received before the command"));
                        }
                    }
                    break;

                    case Defines.ID_DS_INCLINATION_UNIT: {
                        // Same pairing as for distance: with no stored inclination, the response
                        // gets the error object instead of an angle.
                        short inclinationUnit = recdData.getShortValue();

                        if (inclinationValueBLE != null) {
                            response.setAngleInclination(inclinationValueBLE, inclinationUnit);
                        } else {
                            Logs.log(Types.LogTypes.data, METHODTAG, "An error ocurred there is no inclination angle value to be converted");
                            response.setError(new ErrorObject(1101, "The Unit was received before the command"));
                        }
                    }
                    break;

                    // Each device-information identifier here writes its string through
                    // setDataString, so the response does not record which identifier supplied the
                    // text.
                    case Defines.ID_DS_MODEL_NAME:
                        response.setDataString(recdData.getStringValue());
                        break;
                    case Defines.ID_DI_MANUFACTURER_NAME_STRING:
                        response.setDataString(recdData.getStringValue());
                        break;


                    case Defines.ID_DI_MODEL_NUMBER:
                        response.setDataString(recdData.getStringValue());
                        break;

                    case Defines.ID_DI_SERIAL_NUMBER:
                        response.setDataString(recdData.getStringValue());
                        break;

                    case Defines.ID_DI_FIRMWARE_REVISION:
                        response.setDataString(recdData.getStringValue());
                        break;

                    case Defines.ID_DI_HARDWARE_REVISION:
                        response.setDataString(recdData.getStringValue());
                        break;

                    case Defines.ID_IMU_DISTOCOM_TRANSMIT:
                        // The packet is cast to ReceivedYetiDataPacket to reach its Distocom
                        // message, which is then parsed as a complete Distocom answer.
                        String distocomStringMessage = ((ReceivedYetiDataPacket) recdData).getDistocom().getDistocomMessage();
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + distocomStringMessage);

                        if (distocomStringMessage != null) {
                            try {
                                // A DistocomCommand built with an empty command string is used
                                // here only to parse; its received data goes to
                                // parseDistocomResponse, which attaches it to the same response,
                                // so the response ends up holding both the outer and the inner
                                // received data.
                                DistocomCommand distocomCommand = new DistocomCommand("", true);
                                distocomCommand.parseDistocomResponse(distocomStringMessage);

                                parseDistocomResponse(distocomCommand.getReceivedData(), response);
                            } catch (DeviceException e) {
                                // A DeviceException from parsing is logged here, so the outer loop
                                // still goes on to the next BLE packet.
                                Logs.log(Types.LogTypes.exception, METHODTAG, "Exception: ", e);
                            }
                        } else {
                            Logs.log(Types.LogTypes.data, METHODTAG, "An error ocurred there is no inclination angle value to be converted");
                            response.setError(new ErrorObject(1101, "The Unit was received before the command"));
                        }
                        break;


                    // Unknown BLE identifiers are ignored without logging, unlike in the other two
                    // parsers.
                    default:
                        //Nothing to do here
                        break;
                }
            } catch (Exception e) {
                Logs.log(Types.LogTypes.exception, METHODTAG, "An error ocurred creating the response", e);
            }
        }
    }

    /**
     * Parses Distocom response
     *
     * @param receivedData Received data form the connected device
     * @param response     Response object to be set
     */
    private static void parseDistocomResponse(ReceivedData receivedData, Response response) {
        // Reached only from parseBleResponse, with data produced by DistocomCommand. It repeats
        // the Wi-Fi handling for device information, temperatures and battery, and adds the
        // firmware-update answers.
        final String METHODTAG = CLASSTAG + ".parseDistocomResponse";

        if (response == null) {
            Logs.log(Types.LogTypes.informative, METHODTAG, "response is null");
            return;
        }
        if (receivedData == null) {
            Logs.log(Types.LogTypes.informative, METHODTAG, "receivedData is null");
            return;
        }
        if (receivedData.dataPackets == null) {
            Logs.log(Types.LogTypes.informative, METHODTAG, "receivedData.dataPackets is null");
            return;
        }

        // This attaches the inner data in addition to the outer BLE data that the caller already
        // attached.
        response.addReceivedData(receivedData);

        for (ReceivedDataPacket recdData : receivedData.dataPackets) {
            try {
                int id = recdData.dataId;
                Logs.log(Types.LogTypes.data, METHODTAG, "ID: " + id);
                switch (id) {
                    case Defines.ID_IP_ADDRESS:
                        String value = recdData.getStringValue();
                        response.setIP(value);
                        Logs.log(Types.LogTypes.data, METHODTAG, "IP_ADDRESS: id: " + id + " value:" + value);
                        break;
                    case Defines.ID_SERIALNUMBER:
                        String serialNumber = recdData.getStringValue();
                        response.setSerialNumber(serialNumber);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + serialNumber);
                        break;
                    case Defines.ID_DEVICETYPE:
                        int deviceTyp = recdData.getIntValue();
                        response.setDeviceTyp(deviceTyp);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + deviceTyp);
                        break;
                    case Defines.ID_SW_NAME:
                        String swName = recdData.getStringValue();
                        response.setSoftwareName(swName);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + swName);
                        break;
                    case Defines.ID_SW_VERS:
                        String swVersion = recdData.getStringValue();
                        response.setSoftwareVersion(swVersion);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + swVersion);
                        break;
                    case Defines.ID_HTIME:
                        // As in the Wi-Fi path, this value is stored only as its text form in the
                        // data string.
                        Float hTime = recdData.getFloatValue();
                        response.setDataString(String.valueOf(hTime));
                        Logs.log(Types.LogTypes.data, METHODTAG, "ID_HTIME: id: " + id + " value:" + hTime);
                        break;

                    case Defines.ID_EQUIPMENT:
                        String equipmentNumber = recdData.getStringValue();
                        response.setEquipmentNumber(equipmentNumber);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + equipmentNumber);
                        break;
                    case Defines.ID_HZ_TEMP:
                        float horizontalAngleSensor = recdData.getFloatValue();
                        response.setTemperatureHorizontalAngleSensor(horizontalAngleSensor);
                        response.setDataString(String.valueOf(horizontalAngleSensor));
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + horizontalAngleSensor);
                        break;
                    case Defines.ID_V_TEMP:
                        float verticalAngleSensor = recdData.getFloatValue();
                        response.setTemperatureVerticalAngleSensor(verticalAngleSensor);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + verticalAngleSensor);
                        break;
                    case Defines.ID_EDM_TEMP:
                        float distanceMeasurementSensor = recdData.getFloatValue();
                        response.setTemperatureDistanceMeasurementSensor(distanceMeasurementSensor);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + distanceMeasurementSensor);
                        break;
                    case Defines.ID_BLE_TEMP:
                        float bleSensor = recdData.getFloatValue();
                        response.setTemperatureBLESensor(bleSensor);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + bleSensor);
                        break;
                    case Defines.ID_BAT_V:
                        float batteryVoltage = recdData.getFloatValue();
                        response.setBatteryVoltage(batteryVoltage);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + batteryVoltage);
                        break;
                    case Defines.ID_BAT_S:
                        int batteryStatus = recdData.getIntValue();
                        response.setBatteryStatus(batteryStatus);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + batteryStatus);
                        break;


                    /*
                     * Update answers
                     */

                    case Defines.ID_UPDATE_SET_FLAG_SUCCESSFUL:
                        // Update answers are compared with the exact string "!": only that value
                        // sets the flag true, and any other text sets it false. A null string
                        // would throw on equals and end in the catch below, leaving the flag
                        // unset.
                        String updateFlagValue = recdData.getStringValue();

                        if (updateFlagValue.equals("!")) {
                            response.setUpdateFlagSuccessful(true);
                        } else {
                            response.setUpdateFlagSuccessful(false);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateFlagValue);
                        break;
                    case Defines.ID_UPDATE_BLOCKSIZE:
                        // The block size is kept as the raw string; no numeric parsing happens
                        // here, so a non-numeric value is stored as it is.
                        String updateBlockSizeValue = recdData.getStringValue();

                        response.setUpdateBlocksize(updateBlockSizeValue);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateBlockSizeValue);
                        break;

                    case Defines.ID_UPDATE_WRITE_SUCCESSFUL:
                        String updateWriteValue = recdData.getStringValue();

                        if (updateWriteValue.equals("!")) {
                            response.setUpdateWriteSuccessful(true);
                        } else {
                            response.setUpdateWriteSuccessful(false);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateWriteValue);
                        break;
                    case Defines.ID_UPDATE_CHECKSUM_SUCCESSFUL:
                        String updateCRCCheckValue = recdData.getStringValue();

                        if (updateCRCCheckValue.equals("!")) {
                            response.setUpdateCRCCheckSuccessful(true);
                        } else {
                            response.setUpdateCRCCheckSuccessful(false);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateCRCCheckValue);
                        break;

                    case Defines.ID_UPDATE_ACTIVATE_SUCCESSFUL:
                        // Because of the fall-through, an activate answer reads the same string
                        // twice, sets the activate flag and the reset flag to the same result, and
                        // writes two log lines; a reset answer on its own sets only the reset
                        // flag.
                        String updateActivateValue = recdData.getStringValue();

                        if (updateActivateValue.equals("!")) {
                            response.setUpdateActivateSuccessful(true);
                        } else {
                            response.setUpdateActivateSuccessful(false);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateActivateValue);
                        // falls through: the activate answer also sets the reset flag
                    case Defines.ID_UPDATE_RESET_SUCCESSFUL:
                        String updateResetValue = recdData.getStringValue();

                        if (updateResetValue.equals("!")) {
                            response.setUpdateResetSuccessful(true);
                        } else {
                            response.setUpdateResetSuccessful(false);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateResetValue);
                        break;

                    case Defines.ID_IS_UPDATE_MODE:
                        // The update-mode status is passed on as an int without interpretation.
                        int updateStatusValue = recdData.getIntValue();

                        response.setIsUpdateMode(updateStatusValue);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateStatusValue);
                        break;


                    // Identifiers outside this list, including measurements such as distance and
                    // angles that the Wi-Fi parser handles, are only logged.
                    default:
                        Logs.log(Types.LogTypes.data, METHODTAG, "ReceivedData not yet implemented, id: " + id);
                }
            } catch (Exception e) {
                // Any exception from one packet is logged and the loop continues, so no exception
                // from this method reaches the catch in parseBleResponse.
                Logs.log(Types.LogTypes.exception, METHODTAG, "Error caused by: ", e);

            }
        }
    }
}
