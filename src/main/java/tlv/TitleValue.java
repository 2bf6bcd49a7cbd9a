package tlv;

/** Type 34: the device name. */
public class TitleValue extends StringValue {

    public TitleValue(String text) {
        // Type 34 must match the case in TlvValue.readFrom.
        super(34, text);
    }
}
