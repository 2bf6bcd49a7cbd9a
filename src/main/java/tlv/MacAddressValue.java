package tlv;

/** Type 33: a MAC address as its raw bytes. */
public class MacAddressValue extends TlvValue {
    private final byte[] bytes;

    public MacAddressValue(byte[] bytes) {
        super(33);
        // The array is kept as given, not copied, so later changes to it change getBytes and
        // toBytes.
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /** Hex bytes joined by colons, for example 00:D0:24:01:02:03. */
    public String formatAddress() {
        // An empty array gives an empty string.
        final StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            if (text.length() > 0)
                text.append(':');
            // The mask passes the byte on as 0..255, so 0xD0 prints as D0.
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    @Override
    protected byte[] valueBytes() {
        return bytes;
    }
}
