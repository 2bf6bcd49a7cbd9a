package tlv;

/** Type 39: a label. */
public class LabelValue extends StringValue {

    public LabelValue(String text) {
        // Type 39 must match the case in TlvValue.readFrom.
        super(39, text);
    }
}
