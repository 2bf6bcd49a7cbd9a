package ch.leica.sdk.Devices;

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
 * Static helpers that copy the data packets of a device answer into a Response object. The BLE
 * parser keeps state between calls in the static fields below, so calls that run at the same time
 * share those values.
 */
class ResponseHelper {

    private static final String CLASSTAG = "ResponseHelper";

    /**
     * The last measurement value seen for each BLE value packet id. It stays here until the
     * matching unit packet arrives, which may come in a later call. Nothing in this class clears
     * these fields, so a unit packet is always paired with the most recent value from any earlier
     * call.
     */
    static Float inclinationValueBLE;
    static Float directionValueBLE;
    static Float distanceValueBLE;

    /**
     * Parses wifi response
     *
     * @param receivedData Received data from the connected device
     * @param response     Response object to set
     */
    static void parseWifiResponse(ReceivedData receivedData, Response response) {
        // Each null check returns before anything is changed, so the response is left untouched.
        final String METHODTAG = CLASSTAG + ".parseWifiResponse";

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

        // The whole received data is attached before any packet is parsed. So the response keeps
        // it even when every packet fails to parse.
        response.addReceivedData(receivedData);

        for (ReceivedDataPacket recdData : receivedData.dataPackets) {
            try {
                int id = recdData.dataId;

                Logs.log(Types.LogTypes.data, METHODTAG, "ID: " + id);

                switch (id) {
                    case 1:
                        String value = recdData.getStringValue();
                        response.setIP(value);
                        Logs.log(Types.LogTypes.data, METHODTAG, "IP_ADDRESS: id: " + id + " value:" + value);
                        break;
                    case 12:
                        String serialNumber = recdData.getStringValue();
                        response.setSerialNumber(serialNumber);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + serialNumber);
                        break;
                    case 13:
                        int deviceTyp = recdData.getIntValue();
                        response.setDeviceTyp(deviceTyp);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + deviceTyp);
                        break;
                    case 16:
                        String swName = recdData.getStringValue();
                        response.setSoftwareName(swName);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + swName);
                        break;
                    case 17:
                        String swVersion = recdData.getStringValue();
                        response.setSoftwareVersion(swVersion);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + swVersion);
                        break;
                    case 19:
                        String equipmentNumber = recdData.getStringValue();
                        response.setEquipmentNumber(equipmentNumber);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + equipmentNumber);
                        break;
                    case 31:
                        Float measuredDistance = recdData.getFloatValue();
                        // A NaN distance is stored as -9999.0F rather than NaN, so readers of the
                        // response test for that marker value. For example, a NaN reading gives
                        // getDistance of -9999.0.
                        if (!Float.isNaN(measuredDistance.floatValue())) {
                            response.setDistance(measuredDistance.floatValue());
                        } else {
                            response.setDistance(-9999.0F);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + measuredDistance);
                        break;
                    case 40:
                        int face = recdData.getIntValue();
                        response.setFace(face);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + face);
                        break;
                    case 41:
                        int distance = recdData.getIntValue();
                        // Ids 8, 41 and 51 all write the data string, so when a response has
                        // several of them, the packet that comes last wins.
                        response.setDataString(String.valueOf(distance));
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + distance);
                        break;
                    case 8:
                        Float hTime = recdData.getFloatValue();
                        response.setDataString(String.valueOf(hTime));
                        Logs.log(Types.LogTypes.data, METHODTAG, "ID_HTIME: id: " + id + " value:" + hTime);
                        break;
                    case 60:
                        int laserStatusError = recdData.getIntValue();
                        response.setLEDSystemError(laserStatusError);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + laserStatusError);

                        break;
                    case 61:
                        int laserStatusWarnings = recdData.getIntValue();
                        response.setLEDWarnings(laserStatusWarnings);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + laserStatusWarnings);
                        break;
                    case 99:
                        String macAddress = recdData.getStringValue();
                        response.setMacAddress(macAddress);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + macAddress);
                        break;
                    case 103:
                        int wirelessFrequency = recdData.getIntValue();
                        response.setWifiFrequency(wirelessFrequency);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + wirelessFrequency);
                        break;
                    case 102:
                        int wiFiChannelNumber = recdData.getIntValue();
                        response.setWifiChannelNumber(wiFiChannelNumber);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + wiFiChannelNumber);
                        break;
                    case 100:
                        String wiFiModuleVersion = recdData.getStringValue();
                        response.setWifiModuleVersion(wiFiModuleVersion);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + wiFiModuleVersion);
                        break;
                    case 105:
                        String wiFiESSID = recdData.getStringValue();
                        response.setWifiESSID(wiFiESSID);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + wiFiESSID);
                        break;
                    case 2100:
                        // The int value is widened to float because the setter takes a float. For
                        // example, 1 becomes 1.0.
                        float sensitiveMode = recdData.getIntValue();
                        response.setSensitiveMode(sensitiveMode);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + sensitiveMode);
                        break;
                    case 51:
                        float horizontalAngleSensor = recdData.getFloatValue();
                        response.setTemperatureHorizontalAngleSensor(horizontalAngleSensor);
                        response.setDataString(String.valueOf(horizontalAngleSensor));
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + horizontalAngleSensor);
                        break;
                    case 52:
                        float verticalAngleSensor = recdData.getFloatValue();
                        response.setTemperatureVerticalAngleSensor(verticalAngleSensor);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + verticalAngleSensor);
                        break;
                    case 53:
                        float distanceMeasurementSensor = recdData.getFloatValue();
                        response.setTemperatureDistanceMeasurementSensor(distanceMeasurementSensor);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + distanceMeasurementSensor);
                        break;
                    case 54:
                        float bleSensor = recdData.getFloatValue();
                        response.setTemperatureBLESensor(bleSensor);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + bleSensor);
                        break;
                    case 55:
                        float batteryVoltage = recdData.getFloatValue();
                        response.setBatteryVoltage(batteryVoltage);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + batteryVoltage);
                        break;
                    case 56:
                        int batteryStatus = recdData.getIntValue();
                        response.setBatteryStatus(batteryStatus);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + batteryStatus);
                        break;

                    case 21:
                        float horizontalAngleWithTilt_Hz = recdData.getFloatValue();
                        // Unlike ids 23 and 24, a NaN here leaves any earlier value in the
                        // response unchanged instead of writing -9999.0F.
                        if (!Float.isNaN(horizontalAngleWithTilt_Hz)) {
                            response.setHorizontalAngleWithTilt_HZ(horizontalAngleWithTilt_Hz);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + horizontalAngleWithTilt_Hz);
                        break;
                    case 22:
                        float verticalAngleWithTilt_V = recdData.getFloatValue();
                        if (!Float.isNaN(verticalAngleWithTilt_V)) {
                            response.setVerticalAngleWithTilt_V(verticalAngleWithTilt_V);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + verticalAngleWithTilt_V);
                        break;
                    case 23:
                        float horizontalAngleWithoutTilt_Hz = recdData.getFloatValue();
                        // A NaN angle becomes the marker -9999.0F, the same marker used for a NaN
                        // distance under id 31.
                        if (!Float.isNaN(horizontalAngleWithoutTilt_Hz)) {
                            response.setHorizontalAngleWithouthTilt_NI_HZ(horizontalAngleWithoutTilt_Hz);
                        } else {
                            response.setHorizontalAngleWithouthTilt_NI_HZ(-9999.0F);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + horizontalAngleWithoutTilt_Hz);
                        break;
                    case 24:
                        float verticalAngleWithoutTilt_V = recdData.getFloatValue();
                        if (!Float.isNaN(verticalAngleWithoutTilt_V)) {
                            response.setVerticalAngleWithouthTilt_NI_V(verticalAngleWithoutTilt_V);
                        } else {
                            response.setVerticalAngleWithouthTilt_NI_V(-9999.0F);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + verticalAngleWithoutTilt_V);
                        break;
                    case 70:
                        float iHz = recdData.getFloatValue();
                        response.setIhz(iHz);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + iHz);
                        break;
                    case 71:
                        float iLen = recdData.getFloatValue();
                        response.setILen(iLen);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + iLen);
                        break;
                    case 72:
                        float iCross = recdData.getFloatValue();
                        response.setICross(iCross);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + iCross);
                        break;
                    case 75:
                        // This id is read as a short, unlike the other status values, which are
                        // read as int.
                        short iState = recdData.getShortValue();
                        response.setiState(iState);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + iState);
                        break;
                    case 3012:
                        float userCamLasX = recdData.getFloatValue();
                        response.setUserCamLasX(userCamLasX);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + userCamLasX);
                        break;
                    case 3013:
                        float userCamLasY = recdData.getFloatValue();
                        response.setUserCamLasY(userCamLasY);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + userCamLasY);
                        break;
                    case 1033:
                        float userVindValue = recdData.getFloatValue();
                        response.setUserVind(userVindValue);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + userVindValue);
                        break;
                    /* Images */
                    case 200:
                    case 201:
                    case 202:
                    case 203:
                    case 204:
                    case 205:
                        Image image = recdData.getImage();
                        Logs.log(Types.LogTypes.data, METHODTAG, "Set data in image response object");

                        response.setxCoordinateCrosshair(image.getxCoordinateCrosshair());
                        response.setyCoordinateCrosshair(image.getyCoordinateCrosshair());
                        response.setImageBytes(image.getImageBytes());

                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id);
                        break;

                    // Unknown ids are only logged and the loop goes on, so new ids can be added as
                    // further cases without touching the others.
                    default:
                        Logs.log(Types.LogTypes.data, METHODTAG, "ReceivedData not yet implemented, id: " + id);
                }
            }
            //Catch appropriate possible exception thrown from ReceivedDataPacket object
            catch (IllegalArgumentCheckedException e) {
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

        // The raw data is attached before parsing, the same as in the wifi parser.
        response.addReceivedData(receivedData);

        for (ReceivedDataPacket recdData : receivedData.dataPackets) {
            try {
                int id = recdData.dataId;

                switch (id) {

                    // The direction value is stored with the default unit straight away, so a
                    // response still has a direction if no unit packet ever follows. If packet
                    // 1021 arrives later, it sets the value again with the unit it carries.
                    case 1020: {
                        Float angleValue = recdData.getFloatValue();

                        /* The value is kept here because the direction unit arrives in a later packet
                        and is applied to this value. */

                        directionValueBLE = angleValue;
                        response.setAngleDirection(directionValueBLE, MeasurementConverter.getDefaultDirectionAngleUnit());

                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + angleValue);
                    }
                    break;
                    // The inclination value is only stored here and nothing is set on the
                    // response. It reaches the response only when unit packet 1011 pairs with it.
                    case 1010: {
                        Float inclinationValue = recdData.getFloatValue();

                        inclinationValueBLE = inclinationValue;

                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + inclinationValue);

                    }
                    break;
                    // Like the inclination value, the distance is only stored here. Unit packet
                    // 1001 converts it and sets it on the response.
                    case 1000: {
                        Float distanceValue = recdData.getFloatValue();
                        distanceValueBLE = distanceValue;

                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + distanceValue);
                    }
                    break;
                    case 1001: {
                        short distanceUnit = recdData.getShortValue();

                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + distanceUnit);

                        // A unit packet needs a value packet seen before it, in this call or an
                        // earlier one. If none exists, the response carries error 1101 instead of
                        // a distance.
                        if (distanceValueBLE != null) {
                            //Parse unit value
                            response.setDistance(distanceValueBLE, distanceUnit);
                        } else {
                            Logs.log(Types.LogTypes.data, METHODTAG, "An error ocurred there is no distance value to be converted");
                            response.setError(new ErrorObject(1101, "The Unit was received before the command"));
                        }
                    }
                    break;

                    case 1021: {
                        short directionUnit = recdData.getShortValue();

                        // This replaces the default-unit direction set by packet 1020 with the
                        // same value tagged with the received unit.
                        if (directionValueBLE != null) {
                            //We already set the value we just need to set the unit
                            response.setAngleDirection(directionValueBLE, directionUnit);
                        } else {
                            Logs.log(Types.LogTypes.data, METHODTAG, "An error ocurred there is no inclination angle value to be converted");
                            response.setError(new ErrorObject(1101, "The Unit was received before the command"));
                        }
                    }
                    break;

                    case 1011: {
                        short inclinationUnit = recdData.getShortValue();

                        // This works like the distance unit: if no inclination value has been
                        // received yet, the response gets error 1101.
                        if (inclinationValueBLE != null) {
                            response.setAngleInclination(inclinationValueBLE, inclinationUnit);
                        } else {
                            Logs.log(Types.LogTypes.data, METHODTAG, "An error ocurred there is no inclination angle value to be converted");
                            response.setError(new ErrorObject(1101, "The Unit was received before the command"));
                        }
                    }
                    break;

                    // Ids 1070 and 2071 to 2076 only pass the string through to the data string.
                    // As with the other packets, a later packet overwrites an earlier one.
                    case 1070:
                        response.setDataString(recdData.getStringValue());
                        break;
                    case 2076:
                        response.setDataString(recdData.getStringValue());
                        break;


                    case 2071:
                        response.setDataString(recdData.getStringValue());
                        break;

                    case 2072:
                        response.setDataString(recdData.getStringValue());
                        break;

                    case 2073:
                        response.setDataString(recdData.getStringValue());
                        break;

                    case 2074:
                        response.setDataString(recdData.getStringValue());
                        break;

                    case 2001:
                        // This cast assumes that packets with id 2001 are always
                        // ReceivedYetiDataPacket instances. Any other packet type throws here and
                        // is caught by the outer catch, so only this packet is skipped.
                        String distocomStringMessage = ((ReceivedYetiDataPacket) recdData).getDistocom().getDistocomMessage();
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + distocomStringMessage);

                        if (distocomStringMessage != null) {
                            try {
                                // The Distocom text is decoded by a fresh command object and then
                                // parsed with the Distocom id table. Its packets are added to the
                                // same response, and parseDistocomResponse also appends that
                                // received data to the response.
                                DistocomCommand distocomCommand = new DistocomCommand("", true);
                                distocomCommand.parseDistocomResponse(distocomStringMessage);

                                parseDistocomResponse(distocomCommand.getReceivedData(), response);
                            } catch (DeviceException e) {
                                Logs.log(Types.LogTypes.exception, METHODTAG, "Exception: ", e);
                            }
                        } else {
                            // A packet without a Distocom message sets error 1101, the same error
                            // object used for a unit that arrives without its value.
                            Logs.log(Types.LogTypes.data, METHODTAG, "An error ocurred there is no inclination angle value to be converted");
                            response.setError(new ErrorObject(1101, "The Unit was received before the command"));
                        }
                        break;


                    // Ids not listed are ignored without a log entry, unlike the wifi and Distocom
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

        // When a Distocom message arrives inside BLE data, this is the second received data
        // attached to the same response.
        response.addReceivedData(receivedData);

        for (ReceivedDataPacket recdData : receivedData.dataPackets) {
            try {
                int id = recdData.dataId;
                Logs.log(Types.LogTypes.data, METHODTAG, "ID: " + id);
                switch (id) {
                    case 1:
                        String value = recdData.getStringValue();
                        response.setIP(value);
                        Logs.log(Types.LogTypes.data, METHODTAG, "IP_ADDRESS: id: " + id + " value:" + value);
                        break;
                    case 12:
                        String serialNumber = recdData.getStringValue();
                        response.setSerialNumber(serialNumber);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + serialNumber);
                        break;
                    case 13:
                        int deviceTyp = recdData.getIntValue();
                        response.setDeviceTyp(deviceTyp);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + deviceTyp);
                        break;
                    case 16:
                        String swName = recdData.getStringValue();
                        response.setSoftwareName(swName);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + swName);
                        break;
                    case 17:
                        String swVersion = recdData.getStringValue();
                        response.setSoftwareVersion(swVersion);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + swVersion);
                        break;
                    case 8:
                        Float hTime = recdData.getFloatValue();
                        response.setDataString(String.valueOf(hTime));
                        Logs.log(Types.LogTypes.data, METHODTAG, "ID_HTIME: id: " + id + " value:" + hTime);
                        break;

                    case 19:
                        String equipmentNumber = recdData.getStringValue();
                        response.setEquipmentNumber(equipmentNumber);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + equipmentNumber);
                        break;
                    case 51:
                        float horizontalAngleSensor = recdData.getFloatValue();
                        response.setTemperatureHorizontalAngleSensor(horizontalAngleSensor);
                        response.setDataString(String.valueOf(horizontalAngleSensor));
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + horizontalAngleSensor);
                        break;
                    case 52:
                        float verticalAngleSensor = recdData.getFloatValue();
                        response.setTemperatureVerticalAngleSensor(verticalAngleSensor);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + verticalAngleSensor);
                        break;
                    case 53:
                        float distanceMeasurementSensor = recdData.getFloatValue();
                        response.setTemperatureDistanceMeasurementSensor(distanceMeasurementSensor);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + distanceMeasurementSensor);
                        break;
                    case 54:
                        float bleSensor = recdData.getFloatValue();
                        response.setTemperatureBLESensor(bleSensor);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + bleSensor);
                        break;
                    case 55:
                        float batteryVoltage = recdData.getFloatValue();
                        response.setBatteryVoltage(batteryVoltage);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + batteryVoltage);
                        break;
                    case 56:
                        int batteryStatus = recdData.getIntValue();
                        response.setBatteryStatus(batteryStatus);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + batteryStatus);
                        break;


                    /*
                     * Update answers
                     */

                    case 3000:
                        // The update answers count as successful only when the value is exactly
                        // "!". Any other string sets the flag to false. A null value throws inside
                        // equals and is caught below, which leaves the flag unset.
                        String updateFlagValue = recdData.getStringValue();

                        if (updateFlagValue.equals("!")) {
                            response.setUpdateFlagSuccessful(true);
                        } else {
                            response.setUpdateFlagSuccessful(false);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateFlagValue);
                        break;
                    case 3001:
                        String updateBlockSizeValue = recdData.getStringValue();

                        response.setUpdateBlocksize(updateBlockSizeValue);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateBlockSizeValue);
                        break;

                    case 3002:
                        String updateWriteValue = recdData.getStringValue();

                        if (updateWriteValue.equals("!")) {
                            response.setUpdateWriteSuccessful(true);
                        } else {
                            response.setUpdateWriteSuccessful(false);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateWriteValue);
                        break;
                    case 3003:
                        String updateCRCCheckValue = recdData.getStringValue();

                        if (updateCRCCheckValue.equals("!")) {
                            response.setUpdateCRCCheckSuccessful(true);
                        } else {
                            response.setUpdateCRCCheckSuccessful(false);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateCRCCheckValue);
                        break;

                    case 3004:
                        String updateActivateValue = recdData.getStringValue();

                        if (updateActivateValue.equals("!")) {
                            response.setUpdateActivateSuccessful(true);
                        } else {
                            response.setUpdateActivateSuccessful(false);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateActivateValue);
                        // falls through: the activate answer also sets the reset flag
                    case 3005:
                        // The value is read again from the same packet, so when the code falls
                        // through from 3004, the reset flag is set from the activate answer.
                        String updateResetValue = recdData.getStringValue();

                        if (updateResetValue.equals("!")) {
                            response.setUpdateResetSuccessful(true);
                        } else {
                            response.setUpdateResetSuccessful(false);
                        }
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateResetValue);
                        break;

                    case 3006:
                        int updateStatusValue = recdData.getIntValue();

                        // The int status is passed on as it is, and the setter decides what counts
                        // as update mode.
                        response.setIsUpdateMode(updateStatusValue);
                        Logs.log(Types.LogTypes.data, METHODTAG, "called with id: " + id + ", value: " + updateStatusValue);
                        break;


                    // Ids from the wifi table that are not listed here, such as 31 or the image
                    // ids, end up in this branch and are only logged.
                    default:
                        Logs.log(Types.LogTypes.data, METHODTAG, "ReceivedData not yet implemented, id: " + id);
                }
            } catch (Exception e) {
                Logs.log(Types.LogTypes.exception, METHODTAG, "Error caused by: ", e);

            }
        }
    }
}
