package tlv;

/** Type 38: a message. */
public class MessageValue extends StringValue {

    public MessageValue(String text) {
        // Type 38 must match the case in TlvValue.readFrom.
        super(38, text);
    }
}
