package ch.leica.sdk.commands;

/**
 * A packet of the DistoCom characteristics: it carries DistoCom text, not a parsed value.
 */
public class ReceivedYetiDataPacket extends ReceivedDataPacket {
    private final DistocomMessage distocom;

    public ReceivedYetiDataPacket(int dataID, String distocomMessage) {
        super();
        dataId = dataID;
        distocom = new DistocomMessage(distocomMessage);
        setPrintValue(distocomMessage);
    }

    public DistocomMessage getDistocom() {
        return distocom;
    }
}
