package tlv;

/** Type 40: a text. */
public class TextValue extends StringValue {

    public TextValue(String text) {
        // Type 40 must match the case in TlvValue.readFrom.
        super(40, text);
    }
}
