package blocks;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import discovery.WireCodec;
import tlv.TlvValue;

/**
 * Root class of the TLV block hierarchy.
 *
 * A block begins with the marker {@code CGNM} and a format byte {@code 4},
 * followed by version, type and flags, a length field and zero or more children.
 *
 * Extends {@link discovery.WireCodec} so the binary encode/decode helpers
 * are inherited directly.
 *
 * Concrete subclasses: {@link CompactMessage}, {@link ExtendedMessage}, {@link DataBlock},
 * {@link TypeZeroBlock}, {@link TypeTwoBlock}, {@link TypeFourBlock},
 * {@link TypeFiveBlock}, {@link TypeSixBlock}, {@link TypeEightBlock},
 * {@link TypeNineBlock}, {@link TypeTenBlock}, {@link TypeElevenBlock}.
 */
public class Block extends WireCodec {

    /**
     * Type id as read by parse; serialize writes only its low byte.
     */
    protected int type;
    /**
     * Child values in wire order. getChildren returns this same list, so callers' changes affect
     * serialize.
     */
    ArrayList<TlvValue> children = new ArrayList<TlvValue>();

    public int getType() {
        return type;
    }

    public ArrayList<TlvValue> getChildren() {
        return children;
    }

    /**
     * Written as a single byte by serialize, so only the low 8 bits survive.
     */
    protected int version = 0;
    protected int flags = 0;

    /**
     * Package-private: blocks are created through parse or the subclasses.
     */
    Block() {
    }

    /**
     * Parses a block from the first {@code length} bytes of {@code data}.
     * Returns {@code null} if the header does not match or reading fails.
     */
    public static Block parse(byte[] data, int length) {
        // The stream is bounded by length, so bytes past it are never read as children.
        ByteArrayInputStream input = new ByteArrayInputStream(data, 0, length);
        try {
            // The marker is read as one 32-bit value. Any mismatch rejects the whole buffer rather
            // than resyncing.
            if (WireCodec.readUInt32(input) != 0x4D4E4743L) return null; // "CGNM"
            // The format byte must be exactly 4. Other formats are rejected, not parsed loosely.
            if (WireCodec.readUByte(input) != 0x04) return null;
            int ver = (int) WireCodec.readUByte(input);
            int type = (int) WireCodec.readVarint(input);

            Block b;
            // Types 0 to 11 map to their subclass. The subclass constructor sets type, so only the
            // default branch assigns it here.
            switch (type) {
                case 0:
                    b = new TypeZeroBlock();
                    break;
                case 1:
                    b = new CompactMessage();
                    break;
                case 2:
                    b = new TypeTwoBlock();
                    break;
                case 3:
                    b = new ExtendedMessage();
                    break;
                case 4:
                    b = new TypeFourBlock();
                    break;
                case 5:
                    b = new TypeFiveBlock();
                    break;
                case 6:
                    b = new TypeSixBlock();
                    break;
                case 7:
                    b = new DataBlock();
                    break;
                case 8:
                    b = new TypeEightBlock();
                    break;
                case 9:
                    b = new TypeNineBlock();
                    break;
                case 10:
                    b = new TypeTenBlock();
                    break;
                case 11:
                    b = new TypeElevenBlock();
                    break;
                default:
                    // Unknown types still parse as a plain Block, keeping the raw type and
                    // children.
                    b = new Block();
                    b.type = type;
                    break;
            }

            // Version and flags are set after construction, overriding the subclass defaults.
            b.version = ver;
            b.flags = (int) WireCodec.readVarint(input);
            // Length field; the children are read until the stream ends instead
            WireCodec.readVarint(input);

            // Read children until the stream is exhausted
            while (input.available() > 0) {
                TlvValue child = TlvValue.readFrom(input);
                // Null children are dropped, so the child count may be lower than what was on the
                // wire.
                if (child != null) {
                    b.children.add(child);
                }
            }

            return b;
        } catch (Exception ex) {
            return null;
        }
    }

    public byte[] serialize() {
        // The fixed 8-byte header: marker, format 4, then version, type and flags, each cut to one
        // byte.
        byte[] header = new byte[]{
                (byte) 'C', (byte) 'G', (byte) 'N', (byte) 'M',
                (byte) 4, (byte) version, (byte) type, (byte) flags
        };

        // Starts at 512 bytes and grows when the children need more.
        byte[] childBuf = new byte[512];
        int childLen = 0;
        for (TlvValue child : children) {
            byte[] cb = child.toBytes();
            if (childLen + cb.length > childBuf.length) {
                childBuf = Arrays.copyOf(childBuf, 2 * (childLen + cb.length));
            }
            System.arraycopy(cb, 0, childBuf, childLen, cb.length);
            childLen += cb.length;
        }

        // The length counts child bytes only, not the header or the length field itself.
        byte[] lenField = WireCodec.encodeLength(childLen);

        // Example: 10 child bytes with a 1-byte length field give 8 + 1 + 10 = 19 bytes.
        byte[] result = new byte[8 + lenField.length + childLen];
        System.arraycopy(header, 0, result, 0, 8);
        System.arraycopy(lenField, 0, result, 8, lenField.length);
        System.arraycopy(childBuf, 0, result, 8 + lenField.length, childLen);

        return result;
    }
}
