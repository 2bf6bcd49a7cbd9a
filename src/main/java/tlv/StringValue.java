/*
 * Stores one string for the typed text values; the wire bytes are its UTF-8 encoding, so a
 * multi-byte character adds more than one to the length.
 */
package tlv;

import java.nio.charset.StandardCharsets;

/** A value whose bytes are one UTF-8 string. */
public abstract class StringValue extends TlvValue {
    private final String text;

    protected StringValue(int type, String text) {
        super(type);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    protected byte[] valueBytes() {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
