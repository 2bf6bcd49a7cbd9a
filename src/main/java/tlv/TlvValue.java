package tlv;

import discovery.WireCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * One child value of a block. On the wire: type and length as varints, then the value's own bytes.
 */
public abstract class TlvValue extends WireCodec {
    private final int type;

    protected TlvValue(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The value's own bytes, without type and length. */
    protected abstract byte[] valueBytes();

    public byte[] toBytes() {
        final byte[] value = valueBytes();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.writeBytes(encodeLength(type));
        // The length is the byte count of the value, not its character count.
        output.writeBytes(encodeLength(value.length));
        output.writeBytes(value);
        return output.toByteArray();
    }

    /**
     * Reads one value. Returns null for an unknown type (its bytes are skipped) and for a value cut
     * short by the end of the stream.
     */
    public static TlvValue readFrom(InputStream inputStream) throws IOException {
        final int type = (int) readVarint(inputStream);
        final int length = (int) readVarint(inputStream);
        // The length is read before the type is checked, so an unknown type's bytes are consumed
        // and the stream stays aligned on the next value.
        final byte[] value = inputStream.readNBytes(length);
        // readNBytes returns fewer bytes only at the end of the stream. The partial bytes are
        // consumed, and nothing further can follow them.
        if (value.length < length)
            return null;

        // Map reads stop at available() reaching 0, which this separate stream bounds to this
        // value's bytes.
        final InputStream data = new ByteArrayInputStream(value);
        switch (type) {
            case 32: return new ShortValue((int) readUShort(data));
            case 33: return new MacAddressValue(value);
            // The string takes the whole value: length bytes.
            case 34: return new TitleValue(readString(data, length));
            case 35: return new IpAddressValue(InetAddress.getByAddress(value));
            case 36: return new NestedValue(MapValue.readMap(data));
            case 37: return new CounterMapValue(MapValue.readMap(data));
            case 38: return new MessageValue(readString(data, length));
            case 39: return new LabelValue(readString(data, length));
            case 40: return new TextValue(readString(data, length));
            case 43: return new PortMapValue(MapValue.readMap(data));
            default: return null;
        }
    }
}
