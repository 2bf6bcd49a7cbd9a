package tlv;

/** Type 32: the device number, an unsigned 16-bit little-endian value. */
public class ShortValue extends TlvValue {
    private final int value;

    public ShortValue(int value) {
        super(32);
        this.value = value;
    }

    public int getInt() {
        return value;
    }

    @Override
    protected byte[] valueBytes() {
        // Writes the low byte first and keeps only 16 bits: 65000 (0xFDE8) becomes E8 FD.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }
}
