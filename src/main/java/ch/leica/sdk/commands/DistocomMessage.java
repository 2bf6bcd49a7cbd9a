package ch.leica.sdk.commands;

/**
 * The DistoCom text a device sent on its DistoCom characteristic.
 */
public class DistocomMessage {
    /**
     * Kept exactly as given, with no parsing or trimming.
     */
    private final String distocomMessage;

    public DistocomMessage(String distocomMessage) {
        this.distocomMessage = distocomMessage;
    }

    public String getDistocomMessage() {
        return distocomMessage;
    }
}
