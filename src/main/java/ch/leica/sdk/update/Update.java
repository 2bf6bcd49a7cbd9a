/*
 * Runs a firmware update on a connected device by exchanging synchronous protocol commands and
 * returns the last reply. A call made while the device state is normal only sets the update flag
 * and restarts the device. Any other state runs the transfer: the start command sends the file
 * length and gets back a block size, UpdateFirmwareHelper cuts the file into blocks with a CRC
 * each, every block goes out as a write header plus its bytes, and a whole-file checksum and an
 * activate command follow. Any exception is turned into error 1200, the device is restarted and
 * that restart reply is returned.
 */
package ch.leica.sdk.update;

import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.ErrorHandling.DeviceException;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.Logging.Logs;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.response.ResponseBatteryStatus;
import ch.leica.sdk.commands.response.ResponseDeviceInfo;
import ch.leica.sdk.commands.response.ResponseUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Methods for updating a Disto
 */
public final class Update {
    private static String CLASSTAG = "Update";
    /**
     * Holds the latest reply across all calls; the method is synchronized, so two updates never
     * take turns writing it.
     */
    private static ResponseUpdate responseUpdate;

    /**
     * Update the DISTO via the DISTOCOM Protocol
     *
     * @param updateFileBytes
     * @param updateType
     * @param mUpdateDeviceListener
     * @param device
     * @return
     * @throws DeviceException
     */
    public static synchronized ResponseUpdate updateDevice(final byte[] updateFileBytes, final Types.Commands updateType, Device.UpdateDeviceListener mUpdateDeviceListener, Device device) throws DeviceException {
        final String TAG = CLASSTAG + ".updateDevice";
        // An empty file is refused here, before any command reaches the device.
        if (updateFileBytes == null || updateFileBytes.length < 1) {
            throw new DeviceException("updateFileBytes cannot be null or empty");
        }
        // Only these three commands start a transfer, and the same value is later sent as the
        // start command, which chooses the update target.
        if (updateType != Types.Commands.UpdateAPP && updateType != Types.Commands.UpdateExtFlash && updateType != Types.Commands.UpdateEDM) {
            throw new DeviceException("wrong command");
        }
        // Checked before the try block, so these failures throw straight to the caller without the
        // restart done in the catch block.
        if (device.getConnectionState() != Device.ConnectionState.connected) {
            throw new DeviceException("Device is not connected.");
        }
        try {
            // The helper starts at offset 0 with block size -1, so it returns no blocks until
            // setBlockSize runs below.
            final UpdateFirmwareHelper updateFirmwareHelper = new UpdateFirmwareHelper(updateFileBytes);

            device.isInUpdateMode();

            if (device.getCurrentState() == Device.DeviceState.normal) {
                responseUpdate = (ResponseUpdate) device.sendDistoComCommandSync(Types.Commands.UpdateSetFlag, device.getTIMEOUT_NORMAL());
                responseUpdate.waitForData();
                if (responseUpdate.getError() != null || !responseUpdate.getUpdateFlagSuccessful()) {
                    throw new Exception("start update failed, Get UpdateSetFlag failed.");
                }

                // restart the device
                responseUpdate = (ResponseUpdate) device.sendDistoComCommandSync(Types.Commands.Restart, device.getTIMEOUT_NORMAL());
                responseUpdate.waitForData();
                if (responseUpdate.getError() != null || !responseUpdate.getRestartSuccessful()) {
                    throw new Exception("start update failed, Get Restart failed.");
                }
                // This call sends no firmware; blocks are sent only by a call made while the
                // device state is not normal.
                responseUpdate.setIsUpdateFinished(false);
            } else {
                // The battery and software-name replies are only logged and do not change the
                // flow.
                ResponseBatteryStatus returnBatteryStatus = (ResponseBatteryStatus) device.sendDistoComCommandSync(Types.Commands.GetBatteryVoltageDC, device.getTIMEOUT_NORMAL());
                returnBatteryStatus.waitForData();
                Logs.log(Types.LogTypes.debug, TAG, "get 55 " + returnBatteryStatus.getBatteryVoltage());

                ResponseDeviceInfo returnSoftwareName = (ResponseDeviceInfo) device.sendDistoComCommandSync(Types.Commands.GetSoftwareNameDC, device.getTIMEOUT_NORMAL());
                returnSoftwareName.waitForData();
                Logs.log(Types.LogTypes.debug, TAG, "get 16 " + returnSoftwareName.getSoftwareName());

                // Start SW Update Firmware
                final String dataLengthInHexString = Integer.toHexString(updateFileBytes.length);
                // The length goes as lowercase hex, so a 1000-byte file is sent as "3e8".
                List<String> paramUPInfoList = new ArrayList<>();
                paramUPInfoList.add(dataLengthInHexString);

                responseUpdate = (ResponseUpdate) device.sendDistoComCommandSync(updateType, device.getTIMEOUT_NORMAL(), paramUPInfoList);
                responseUpdate.waitForData();

                Logs.log(Types.LogTypes.debug, TAG, "start: " + responseUpdate.getError() + " Blocksize: " + responseUpdate.getUpdateBlocksize());

                // An empty block size is rejected here, because parsing it would fail without
                // naming the cause.
                if (responseUpdate.getError() != null || responseUpdate.getUpdateBlocksize().equals("")) {
                    throw new Exception("start update failed");
                }

                int blockSizeInt;

                try {
                    // Parsed as base 16, so "100" gives 256; text that is not hex becomes a start
                    // failure through the catch below.
                    blockSizeInt = Integer.parseInt(responseUpdate.getUpdateBlocksize(), 16);
                    Logs.log(Types.LogTypes.debug, TAG, "Blocksize Integer: " + blockSizeInt);

                } catch (final NumberFormatException e) {
                    throw new Exception("start update failed: Unable to get the blockSize value");
                }

                updateFirmwareHelper.setBlockSize(blockSizeInt);

                //Get next datablock
                UpdateFirmwareHelper.UpdateData nextUpdateData = updateFirmwareHelper.getNextData();
                // With block size 256 and a 1000-byte file, blocks start at offsets 0, 256, 512
                // and 768, and the last one holds 232 bytes (hex "e8").
                long sendDataCount = 0;
                long dataSize = updateFileBytes.length;

                //Send all datablocks
                while (nextUpdateData != null) {
                    // Offset, CRC and length all travel as lowercase hex strings; the 32-bit CRC
                    // has at most 8 hex digits, also when it is negative as an int.
                    final String offsetHEXString = Integer.toHexString(nextUpdateData.getOffset());
                    final String CRCHEXString = Integer.toHexString(nextUpdateData.getCrc());
                    final String dataLenghtHEXString = Integer.toHexString(nextUpdateData.getDataLength());

                    Logs.log(Types.LogTypes.debug, TAG, "offsetHEX: " + offsetHEXString + " CRCHex: " + CRCHEXString + " dataLenghtHex: " + dataLenghtHEXString);

                    List<String> paramList = new ArrayList<>();
                    paramList.add(offsetHEXString);
                    paramList.add(CRCHEXString);
                    paramList.add(dataLenghtHEXString);

                    // Write a block
                    responseUpdate = (ResponseUpdate) device.sendDistoComCommandSync(Types.Commands.UpdateWrite, device.getTIMEOUT_NORMAL(), paramList);
                    responseUpdate.waitForData();
                    // A failed write header is only logged; the loop goes on to send the block
                    // bytes.
                    if (responseUpdate.getError() != null || !responseUpdate.getWriteSuccessful()) {
                        Logs.log(Types.LogTypes.debug, TAG, "Error: " + responseUpdate.getError() + " WRITE: :" + responseUpdate.getWriteSuccessful());
                    }

                    // send the block data
                    responseUpdate = (ResponseUpdate) device.sendDistoComCommandSync(Types.Commands.SendData, device.getTIMEOUT_LONG(), nextUpdateData.getBlock());
                    responseUpdate.waitForData();
                    // A failed data send ends the loop through the catch block, which restarts the
                    // device.
                    if (responseUpdate.getError() != null || !responseUpdate.getWriteSuccessful()) {
                        Logs.log(Types.LogTypes.debug, TAG, "Error: " + responseUpdate.getError() + " WRITE: :" + responseUpdate.getWriteSuccessful());
                        throw new Exception("send block and crc failed");
                    }

                    Logs.log(Types.LogTypes.debug, TAG, "packet send successfully, offset: " + nextUpdateData.getOffset());

                    // Counts the bytes actually copied, so after the last block the count equals
                    // dataSize and progress reaches 1000 of 1000 in the example above.
                    sendDataCount += nextUpdateData.getBlock().length;

                    // The listener is optional; progress is reported once per block, after its
                    // data send succeeds.
                    if (mUpdateDeviceListener != null) {
                        mUpdateDeviceListener.onProgress(sendDataCount, dataSize);
                    }
                    // Get next datablock
                    nextUpdateData = updateFirmwareHelper.getNextData();
                }

                // send crc for whole file data
                long wholeFileCRC = updateFirmwareHelper.getCrcWholeFileData();
                Logs.log(Types.LogTypes.debug, TAG, "whole CRC: " + wholeFileCRC);
                Logs.log(Types.LogTypes.debug, TAG, "whole CRC Str: " + String.valueOf(wholeFileCRC));

                List<String> checksumParam = new ArrayList<>();
                // Unlike the per-block values, this CRC is sent as signed decimal text, so a CRC
                // with its top bit set appears as a negative number.
                checksumParam.add(String.valueOf(wholeFileCRC));

                responseUpdate = (ResponseUpdate) device.sendDistoComCommandSync(Types.Commands.UpdateChecksum, device.getTIMEOUT_NORMAL(), checksumParam);
                responseUpdate.waitForData();

                if (responseUpdate.getError() != null || !responseUpdate.getCRCCheckSuccessful()) {
                    Logs.log(Types.LogTypes.debug, TAG, "Error: " + responseUpdate.getError() + " WRITE: :" + responseUpdate.getCRCCheckSuccessful());
                    throw new Exception("send crc for whole file data");
                }

                // Activate update data
                responseUpdate = (ResponseUpdate) device.sendDistoComCommandSync(Types.Commands.UpdateActivate, device.getTIMEOUT_NORMAL());
                responseUpdate.waitForData();

                if (responseUpdate.getError() != null || !responseUpdate.getActivateSuccessful()) {
                    Logs.log(Types.LogTypes.debug, TAG, "Error: " + responseUpdate.getError() + " WRITE: :" + responseUpdate.getActivateSuccessful());
                    throw new Exception("activate failed");
                }

                // After activation the device is marked normal, so a later call would take the
                // flag-and-restart path again.
                device.setCurrentState(Device.DeviceState.normal);

                Logs.log(Types.LogTypes.debug, TAG, "Update was Successful!");
                responseUpdate.setIsUpdateFinished(true);
            }
        } catch (Exception e) {
            Logs.log(Types.LogTypes.exception, TAG, "Caused by: ", e);
            // Null only when no reply has been stored in any call so far; otherwise the error is
            // set on the stale reply, which the restart below replaces.
            if (responseUpdate == null) {
                responseUpdate = new ResponseUpdate(updateType);
            }
            // Error 1200 carries the message of whichever step failed, such as "activate failed".
            final ErrorObject updateError = new ErrorObject(1200, e.getMessage());
            responseUpdate.setError(updateError);

            // The device is set to update state before the restart is sent, whatever state the
            // failure left it in.
            device.setCurrentState(Device.DeviceState.update);
            // The restart reply replaces responseUpdate; the 1200 error is set on it again below,
            // so the returned object carries it.
            responseUpdate = (ResponseUpdate) device.sendDistoComCommandSync(Types.Commands.Restart, device.getTIMEOUT_NORMAL());
            responseUpdate.waitForData();
            // If the restart also fails, a DeviceException with the original exception as its
            // cause is thrown instead of returning a reply.
            if (responseUpdate.getError() != null || !responseUpdate.getRestartSuccessful()) {
                throw new DeviceException("start update failed, Get Restart failed.", e);
            }
            responseUpdate.setError(updateError);
            responseUpdate.setIsUpdateFinished(false);
        }
        // On success this is the activate reply marked finished; after the flag-and-restart path
        // it is the restart reply marked unfinished.
        return responseUpdate;
    }


}
