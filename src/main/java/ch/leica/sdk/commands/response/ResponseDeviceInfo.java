/*
 * Collects what a device reports about itself: network addresses, serial and equipment numbers,
 * software, Wi-Fi settings and a few user values. Each field is filled only through the matching
 * Response setter it overrides, so a parser can call the same setters on any response. A text
 * value stays null until it is set. A number stays at its Defines default, so a caller can tell a
 * missing number from a reported one. The raw answer text is kept as dataString.
 */
package ch.leica.sdk.commands.response;

import ch.leica.sdk.Defines;
import ch.leica.sdk.Types;

/**
 * The identity and settings a device reports: addresses, serial, software, Wi-Fi and user values; -9999 or null means not reported.
 */
public final class ResponseDeviceInfo extends Response {
    /**
     * Like the other String fields, null means the device did not report it.
     */
    private String ip;
    private String serialNumber;
    /**
     * A numeric device type code. It starts at the int default, so a reported 0 is kept apart from
     * "not reported".
     */
    private int deviceTyp = Defines.defaultIntValue;
    private String softwareName;
    private String softwareVersion;
    private String equipmentNumber;
    private String macAddress;
    /**
     * The Wi-Fi frequency and channel number both start at the int default until set.
     */
    private int wifiFrequency = Defines.defaultIntValue;
    private int wifiChannelNumber = Defines.defaultIntValue;
    private String wifiModuleVersion;
    private String wifiESSID;
    /**
     * Like userVind and the camera-laser values below, it is a float that starts at the float
     * default.
     */
    private float sensitiveMode = Defines.defaultFloatValue;
    private float userVind = Defines.defaultFloatValue;
    private float userCamLasX = Defines.defaultFloatValue;
    private float userCamLasY = Defines.defaultFloatValue;
    private String dataString;

    public ResponseDeviceInfo(Types.Commands command) {
        super(command);
    }

    public String getIp() {
        return ip;
    }

    /**
     * Without this override the value would go to Response's empty setIP and be lost. The same
     * holds for each override in this class.
     */
    @Override
    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getDeviceTyp() {
        return deviceTyp;
    }

    @Override
    public void setDeviceTyp(int deviceTyp) {
        this.deviceTyp = deviceTyp;
    }

    public String getSoftwareName() {
        return softwareName;
    }

    @Override
    public void setSoftwareName(String softwareName) {
        this.softwareName = softwareName;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    @Override
    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getEquipmentNumber() {
        return equipmentNumber;
    }

    @Override
    public void setEquipmentNumber(String equipmentNumber) {
        this.equipmentNumber = equipmentNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getWifiFrequency() {
        return wifiFrequency;
    }

    @Override
    public void setWifiFrequency(int wifiFrequency) {
        this.wifiFrequency = wifiFrequency;
    }

    public int getWifiChannelNumber() {
        return wifiChannelNumber;
    }

    @Override
    public void setWifiChannelNumber(int wifiChannelNumber) {
        this.wifiChannelNumber = wifiChannelNumber;
    }

    public String getWifiModuleVersion() {
        return wifiModuleVersion;
    }

    @Override
    public void setWifiModuleVersion(String wifiModuleVersion) {
        this.wifiModuleVersion = wifiModuleVersion;
    }

    public String getWifiESSID() {
        return wifiESSID;
    }

    @Override
    public void setWifiESSID(String wifiESSID) {
        this.wifiESSID = wifiESSID;
    }

    public float getSensitiveMode() {
        return sensitiveMode;
    }

    @Override
    public void setSensitiveMode(float sensitiveMode) {
        this.sensitiveMode = sensitiveMode;
    }

    public float getUserVind() {
        return userVind;
    }

    @Override
    public void setUserVind(float userVind) {
        this.userVind = userVind;
    }

    public float getUserCamLasX() {
        return userCamLasX;
    }

    @Override
    public void setUserCamLasX(float userCamLasX) {
        this.userCamLasX = userCamLasX;
    }

    public float getUserCamLasY() {
        return userCamLasY;
    }

    @Override
    public void setUserCamLasY(float userCamLasY) {
        this.userCamLasY = userCamLasY;
    }

    public String getDataString() {
        return dataString;
    }

    /**
     * Stores the raw text the parser gives, without checking it.
     */
    @Override
    public void setDataString(String dataString) {
        this.dataString = dataString;
    }

}
