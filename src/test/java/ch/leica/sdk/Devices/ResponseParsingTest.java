/*
 * Checks how received device data becomes typed responses. Raw BLE values, Wi-Fi text answers and
 * a text answer with a numeric id are each parsed into a ReceivedData first. ResponseHelper then
 * copies that data into a Response subclass, whose getters are asserted. ResponseHelper holds the
 * last BLE distance, inclination and direction values in static fields until the matching unit
 * arrives, so every test clears them first. Other tests cover the typed getters of one
 * ReceivedDataPacket and the timeout of Response.waitForData.
 */
package ch.leica.sdk.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.leica.sdk.ErrorHandling.WrongDataException;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedDataPacket;
import ch.leica.sdk.commands.response.Response;
import ch.leica.sdk.commands.response.ResponseBLEMeasurements;
import ch.leica.sdk.commands.response.ResponseDeviceInfo;
import ch.leica.sdk.commands.response.ResponsePlain;
import ch.leica.sdk.commands.response.ResponseUpdate;
import ch.leica.sdk.commands.response.ResponseWifiMeasurements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {

    private static ReceivedData ble(int id, byte[] value) {
        ReceivedData data = new ReceivedData();
        assertNull(data.parseBleReceivedData(value, id));
        return data;
    }

    /**
     * Encodes the float as the 4 little-endian bytes a BLE value carries, e.g. 12.5f for the
     * inclination packet.
     */
    private static byte[] le(float value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    /**
     * Encodes the short as 2 little-endian bytes, the form the unit packets use.
     */
    private static byte[] le(short value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    /**
     * The three ResponseHelper fields are static and outlive a test. A value left from an earlier
     * test would pair with a later unit and hide the 1101 error.
     */
    @Before
    public void forgetEarlierValues() {
        ResponseHelper.distanceValueBLE = null;
        ResponseHelper.inclinationValueBLE = null;
        ResponseHelper.directionValueBLE = null;
    }

    @Test
    public void bleValuesWithTheirUnitsGiveMeasurements() {
        ResponseBLEMeasurements response = (ResponseBLEMeasurements) SendCommandHelper.getResponseForCommand(
                new ch.leica.sdk.commands.Command(Types.Commands.Distance));
        // Each value packet comes before its unit packet, and the pair is complete only when the
        // unit arrives.
        ResponseHelper.parseBleResponse(ble(1010, le(12.5f)), response);
        ResponseHelper.parseBleResponse(ble(1011, le((short) 2)), response);
        ResponseHelper.parseBleResponse(ble(1020, le(271.25f)), response);
        // A direction value without its unit has not set the unit yet, so the default 0 is still
        // reported.
        assertEquals(0, response.getAngleDirectionUnit());
        ResponseHelper.parseBleResponse(ble(1021, le((short) 1)), response);
        ResponseHelper.parseBleResponse(ble(1000, le(3.456f)), response);
        ResponseHelper.parseBleResponse(ble(1001, le((short) 0)), response);

        assertNull(response.getError());
        assertEquals(3.456f, response.getDistance(), 0f);
        // With unit 0 the distance is formatted with a space and "m": 3.456 becomes "3.456 m".
        assertEquals("3.456 m", response.getDistanceWithUnit());
        assertEquals(12.5f, response.getAngleInclination(), 0f);
        assertEquals(2, response.getAngleInclinationUnit());
        assertEquals(271.25f, response.getAngleDirection(), 0f);
        assertEquals(1, response.getAngleDirectionUnit());
    }

    @Test
    public void unitWithoutValueGivesError1101() {
        ResponseBLEMeasurements response = new ResponseBLEMeasurements(Types.Commands.Distance);
        // A unit packet with no stored distance fails with error 1101. The distance keeps -9999,
        // the value the getters report when nothing was set.
        ResponseHelper.parseBleResponse(ble(1001, le((short) 0)), response);
        assertEquals(1101, response.getError().getErrorCode());
        assertEquals(-9999f, response.getDistance(), 0f);
    }

    @Test
    public void wifiAnswersGiveMeasurementsAndDeviceInfo() {
        ReceivedData measured = new ReceivedData();
        // Wi-Fi answers are key:value pairs separated by semicolons and ended by CRLF. A NaN value
        // leaves its getter at -9999, as the two NaN angles show.
        assertNull(measured.parseTextData("21:10.5;22:NaN;23:NaN;31:4.25;60:0;75:3\r\n"));
        ResponseWifiMeasurements measurements = new ResponseWifiMeasurements(Types.Commands.MeasurePolar);
        ResponseHelper.parseWifiResponse(measured, measurements);
        assertEquals(10.5f, measurements.getHorizontalAngleWithTilt_HZ(), 0f);
        assertEquals(-9999f, measurements.getVerticalAngleWithTilt_V(), 0f);
        assertEquals(-9999f, measurements.getHorizontalAngleWithouthTilt_NI_HZ(), 0f);
        assertEquals(4.25f, measurements.getDistance(), 0f);
        assertEquals(3, measurements.getIState());

        ReceivedData info = new ReceivedData();
        assertNull(info.parseTextData("12:1234567;16:DISTO 3D;17:1.2.3;13:4;103:2412\r\n"));
        ResponseDeviceInfo deviceInfo = new ResponseDeviceInfo(Types.Commands.Get);
        ResponseHelper.parseWifiResponse(info, deviceInfo);
        assertEquals("1234567", deviceInfo.getSerialNumber());
        assertEquals("DISTO 3D", deviceInfo.getSoftwareName());
        assertEquals("1.2.3", deviceInfo.getSoftwareVersion());
        assertEquals(4, deviceInfo.getDeviceTyp());
        assertEquals(2412, deviceInfo.getWifiFrequency());

        // A non-numeric value for a numeric key already fails in parseTextData, with
        // WRONG_FORMAT_ERROR, before any response is filled.
        assertEquals(ReceivedData.WRONG_FORMAT_ERROR, new ReceivedData().parseTextData("31:far\r\n").getErrorCode());
    }

    @Test
    public void distocomAnswerGivesUpdateFields() {
        ReceivedData data = new ReceivedData();
        // The assertions read "!" as a successful write and "?" as a failed CRC check. Of the four
        // pairs, the received-data list ends up holding two entries.
        assertNull(data.parseYetiReceivedData(2001, "3001:400;3002:!;3003:?;3006:1\r\n".getBytes()));
        ResponseUpdate response = new ResponseUpdate(Types.Commands.UpdateAPP);
        ResponseHelper.parseBleResponse(data, response);
        assertEquals("400", response.getUpdateBlocksize());
        assertTrue(response.getWriteSuccessful());
        assertFalse(response.getCRCCheckSuccessful());
        assertEquals(1, response.getIsUpdateMode());
        assertEquals(2, response.getReceivedDataList().size());
    }

    @Test
    public void packetRefusesValueNeverReceived() throws WrongDataException {
        // The packet was built from a float, so only the float getter and the print form work. The
        // short and string getters throw WrongDataException because those values were never
        // received.
        ReceivedDataPacket packet = ble(1000, le(1.5f)).dataPackets.get(0);
        assertEquals(1.5f, packet.getFloatValue(), 0f);
        assertEquals("1.5", packet.getPrintValue());
        try {
            packet.getShortValue();
            fail();
        } catch (WrongDataException expected) {
        }
        try {
            packet.getStringValue();
            fail();
        } catch (WrongDataException expected) {
        }
    }

    @Test
    public void waitForDataEndsWithErrorWithoutAnswer() {
        Response response = new ResponsePlain(Types.Commands.Ping);
        // No data ever arrives, so waitForData returns once the timeout of 50 passes and leaves
        // TIMEOUT_ERROR on the response.
        response.setTimeout(50);
        response.waitForData();
        assertNotNull(response.getError());
        assertEquals(Response.TIMEOUT_ERROR, response.getError().getErrorCode());
    }
}
