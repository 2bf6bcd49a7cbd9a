package tlv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value whose bytes are entries up to its end: the key as a string, a kind byte, then a number
 * (kind 0, a varint read as Long) or a string (kind 1).
 */
public abstract class MapValue extends TlvValue {
    protected final Map<String, Object> map;

    protected MapValue(int type, Map<String, Object> map) {
        super(type);
        this.map = map;
    }

    static Map<String, Object> readMap(InputStream inputStream) throws IOException {
        // LinkedHashMap keeps the wire order, so writing the map again gives back the same bytes.
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        // The stream holds exactly one value's bytes, so available() reaching 0 marks the last
        // entry.
        while (inputStream.available() > 0) {
            final String key = readString(inputStream, (int) readVarint(inputStream));
            // Kind 0 reads a number, returned as Long. Any other kind byte, not just 1, is read as
            // a string.
            if (readUByte(inputStream) == 0)
                map.put(key, readVarint(inputStream));
            else
                map.put(key, readString(inputStream, (int) readVarint(inputStream)));
        }
        return map;
    }

    @Override
    protected byte[] valueBytes() {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            output.writeBytes(encodeString(entry.getKey()));
            // Anything that is not a Number is written as its string, so the value is read back as
            // a String. For example, "80" stays "80".
            if (entry.getValue() instanceof Number) {
                output.write(0);
                output.writeBytes(encodeLength(((Number) entry.getValue()).intValue()));
            } else {
                output.write(1);
                output.writeBytes(encodeString(String.valueOf(entry.getValue())));
            }
        }
        return output.toByteArray();
    }
}
