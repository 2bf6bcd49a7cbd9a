package ch.leica.sdk.commands;

import android.util.Base64;

import ch.leica.sdk.Defines;
import ch.leica.sdk.ErrorHandling.ErrorObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The packets of one piece of data received from a device. The parse methods read the wire
 * formats:
 * <ul>
 * <li>BLE characteristics: numbers little endian, floats as IEEE 754, units as 16-bit codes
 * (see {@link MeasurementConverter}), texts as UTF-8.</li>
 * <li>Text (DistoCom answers and the Wi-Fi channel): items "id:value" separated by
 * {@link Command#FIELD_SEPARATOR}, ended by {@link Command#TERMINATOR}; an image value is
 * "x,y,base64 bytes".</li>
 * <li>Live image datagrams: crosshair x and y as 16-bit values, then the image bytes.</li>
 * </ul>
 */
public class ReceivedData {
    /** Error code of data that does not match its wire format. */
    public static final int WRONG_FORMAT_ERROR = 1102;

    /**
     * Each parse call appends and nothing here clears the list, so one instance gathers the
     * packets of all its calls.
     */
    public List<ReceivedDataPacket> dataPackets = new ArrayList<>();

    /**
     * Field ids of the Yeti measurement characteristics: the characteristic's id, then its fields
     * in the order they are sent.
     */
    private static final int[][] YETI_LAYOUTS = {
            {2010, 2011, 2012, 2013, 2021, 2022, 2023, 2014},
            {2030, 2031, 2032, 2034, 2033},
            {2040, 2041, 2042, 2043, 2044, 2045},
            {2050, 2051, 2052, 2053, 2054, 2055, 2056, 2057, 2058, 2059},
            {2060, 2061, 2062, 2063, 2064}};

    /**
     * Parses the value of a characteristic of the DISTO, device information, battery or
     * thermometer service.
     */
    public ErrorObject parseBleReceivedData(byte[] value, int id) {
        // A null value gives a format error and adds no packet.
        if (value == null) {
            return wrongFormat(id);
        }
        try {
            // Every multi-byte read below is little endian. A value too short for its type throws,
            // and that is caught below as a format error.
            ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            switch (id) {
                case Defines.ID_DS_DISTANCE:
                case Defines.ID_DS_INCLINATION:
                case Defines.ID_DS_DIRECTION:
                case Defines.ID_DS_HORIZONTAL_INCLINE:
                case Defines.ID_DS_VERTICAL_INCLINE:
                    // Only the first 4 bytes are read; any extra bytes are ignored.
                    dataPackets.add(new ReceivedDataPacket(id, buffer.getFloat()));
                    break;
                case Defines.ID_DS_DISTANCE_UNIT:
                case Defines.ID_DS_INCLINATION_UNIT:
                case Defines.ID_DS_DIRECTION_UNIT:
                    dataPackets.add(new ReceivedDataPacket(id, buffer.getShort()));
                    break;
                case Defines.ID_BT_BATTERY_LEVEL:
                case Defines.ID_BT_BATTERY_POWER_STATE:
                    // The mask reads the byte unsigned, so 0xFF becomes 255, not -1.
                    dataPackets.add(new ReceivedDataPacket(id, (int) buffer.get() & 0xff));
                    break;
                case Defines.ID_DI_PNP_ID:
                    // The PnP ID is kept as the raw bytes.
                    dataPackets.add(new ReceivedDataPacket(id, value));
                    break;
                case Defines.ID_TH_TEMPERATUREMEASUREMENT: {
                    // flags byte, then an IEEE 11073 float: 24-bit mantissa, 8-bit exponent
                    int raw = buffer.getInt(1);
                    // The shifts sign-extend the low 24 bits as the mantissa, and the top byte is
                    // the signed exponent. Bytes 6E 0E 00 FF after the flags give mantissa 3694
                    // and exponent -1, so 369.4. The value needs at least 5 bytes.
                    dataPackets.add(new ReceivedDataPacket(id, (float) ((raw << 8 >> 8) * Math.pow(10, raw >> 24))));
                    break;
                }
                default:
                    // Any other id is kept as UTF-8 text, so an unknown id never fails here.
                    dataPackets.add(new ReceivedDataPacket(id, new String(value, StandardCharsets.UTF_8)));
            }
        } catch (RuntimeException e) {
            // A value too short for its type ends here, without a packet.
            return wrongFormat(id);
        }
        return null;
    }

    /**
     * Parses the value of a characteristic of the Yeti (IMU) measurements or of its DistoCom
     * channel.
     */
    public ErrorObject parseYetiReceivedData(int id, byte[] value) {
        if (value == null) {
            return wrongFormat(id);
        }
        // The DistoCom ids carry text, which is kept whole in a ReceivedYetiDataPacket instead of
        // being split into values.
        if (id == Defines.ID_IMU_DISTOCOM_TRANSMIT || id == Defines.ID_IMU_DISTOCOM_EVENT) {
            dataPackets.add(new ReceivedYetiDataPacket(id, new String(value, StandardCharsets.UTF_8)));
            return null;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            // Finds the layout whose first entry is id. An id with no layout falls through to the
            // error below.
            for (int[] layout : YETI_LAYOUTS) {
                if (layout[0] != id) {
                    continue;
                }
                for (int i = 1; i < layout.length; i++) {
                    int field = layout[i];
                    // The last field of every layout is a 4-byte int timestamp.
                    if (i == layout.length - 1) {
                        dataPackets.add(new ReceivedDataPacket(field, buffer.getInt())); // timestamp
                    } else if ((field >= Defines.ID_IMU_DISTANCE_UNIT && field <= Defines.ID_IMU_DIRECTION_UNIT) || field == Defines.ID_IMU_INCLINATIONSTATUS) {
                        dataPackets.add(new ReceivedDataPacket(field, buffer.getShort()));
                    } else {
                        dataPackets.add(new ReceivedDataPacket(field, buffer.getFloat()));
                    }
                }
                // When the value runs out partway through a layout, the fields read so far stay in
                // dataPackets and the error below is still returned.
                return null;
            }
        } catch (RuntimeException e) {
            // falls through to the error below
        }
        return wrongFormat(id);
    }

    /**
     * Parses a text of "id:value" items, a DistoCom answer or what the Wi-Fi channel delivers.
     */
    public ErrorObject parseTextData(String text) {
        if (text == null) {
            // A null text is reported with id -1.
            return wrongFormat(-1);
        }
        // Terminators are removed wherever they occur, not only at the end. Empty items, such as
        // one after a trailing separator, are skipped.
        for (String item : text.replace(Command.TERMINATOR, "").split(Command.FIELD_SEPARATOR)) {
            if (item.isEmpty()) {
                continue;
            }
            try {
                // An item without a colon makes substring throw, and it is reported as a format
                // error naming the item.
                int colon = item.indexOf(':');
                int id = Integer.parseInt(item.substring(0, colon).trim());
                String value = item.substring(colon + 1);
                switch (id) {
                    // These ids hold integers; the value is trimmed first because Integer.parseInt
                    // rejects spaces.
                    case 13: case 40: case 41: case 56: case 60: case 61: case 102: case 103:
                    case 2100: case 3006:
                        dataPackets.add(new ReceivedDataPacket(id, Integer.parseInt(value.trim())));
                        break;
                    case 8: case 21: case 22: case 23: case 24: case 31: case 51: case 52: case 53:
                    case 54: case 55: case 70: case 71: case 72: case 1033: case 3012: case 3013:
                        // Float.parseFloat ignores surrounding whitespace by itself.
                        dataPackets.add(new ReceivedDataPacket(id, Float.parseFloat(value)));
                        break;
                    case 75:
                        dataPackets.add(new ReceivedDataPacket(id, Short.parseShort(value.trim())));
                        break;
                    case 200: case 201: case 202: case 203: case 204: case 205: {
                        // The limit of 3 keeps the base64 part whole. "12,34,AAEC" gives crosshair
                        // 12, 34 and the bytes 0, 1, 2. Fewer than three parts or bad base64
                        // throws and becomes a format error.
                        String[] parts = value.split(",", 3);
                        dataPackets.add(new ReceivedDataPacket(id, new Image(Integer.parseInt(parts[0]),
                                Integer.parseInt(parts[1]), Base64.decode(parts[2], Base64.DEFAULT))));
                        break;
                    }
                    default:
                        // Unknown ids keep the value as untrimmed text.
                        dataPackets.add(new ReceivedDataPacket(id, value));
                }
            } catch (RuntimeException e) {
                // The first bad item stops the parse. Items before it stay in dataPackets, and
                // items after it are never read.
                return wrongFormat(item);
            }
        }
        return null;
    }

    /**
     * Parses one datagram of the live image channel into a {@link LiveImage} packet under id.
     */
    public ErrorObject parseLiveImageData(int id, byte[] datagram, int length) {
        // Under 4 bytes there is no room for both coordinates.
        if (datagram == null || length < 4) {
            return wrongFormat(id);
        }
        // Bytes past length are ignored, so only this datagram's part of the buffer is read.
        ByteBuffer buffer = ByteBuffer.wrap(datagram, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        // The masks read the coordinates unsigned, from 0 to 65535.
        int x = buffer.getShort() & 0xffff;
        int y = buffer.getShort() & 0xffff;
        // Copies the rest; with length 4 the image is empty.
        byte[] image = new byte[buffer.remaining()];
        buffer.get(image);
        dataPackets.add(new ReceivedDataPacket(id, new LiveImage(x, y, image)));
        return null;
    }

    /**
     * what is the id or the offending item, appended to the message.
     */
    private static ErrorObject wrongFormat(Object what) {
        return new ErrorObject(WRONG_FORMAT_ERROR, "Received data has a wrong format: " + what);
    }
}
