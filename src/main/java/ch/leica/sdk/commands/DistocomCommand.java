package ch.leica.sdk.commands;

import ch.leica.sdk.ErrorHandling.DeviceException;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.Types;

import java.util.Collections;
import java.util.List;

/**
 * A DistoCom command, and the parser of the answer to it.
 */
public class DistocomCommand extends Command {
    /**
     * One ReceivedData per command, so every parse appends to the same packet list.
     */
    private final ReceivedData receivedData = new ReceivedData();

    /** A command of DistoCom text as it is. */
    public DistocomCommand(String text, boolean hasTerminator) {
        // Custom makes getPayload send the text alone, without a command name.
        super(Types.Commands.Custom, Collections.singletonList(text), null, hasTerminator);
    }

    public DistocomCommand(Types.Commands commandValue, List<String> parameters, byte[] data, boolean hasTerminator) {
        super(commandValue, parameters, data, hasTerminator);
    }

    /**
     * Parses a DistoCom answer into the packets of {@link #getReceivedData()}.
     */
    public void parseDistocomResponse(String answer) throws DeviceException {
        // Packets parsed before a bad item stay in getReceivedData even when this throws.
        ErrorObject error = receivedData.parseTextData(answer);
        if (error != null) {
            throw new DeviceException(error.toString());
        }
    }

    public ReceivedData getReceivedData() {
        return receivedData;
    }
}
