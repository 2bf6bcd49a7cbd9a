package ch.leica.sdk.commands;

import android.text.TextUtils;

import ch.leica.sdk.Types;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A command for a device. Its text is the command's name, or for {@link Types.Commands#Custom}
 * the text given as its first parameter, then each parameter, separated by
 * {@link #FIELD_SEPARATOR} and ended by {@link #TERMINATOR}.
 */
public class Command {
    /** Ends the text of a command and of a device's answer. */
    public static final String TERMINATOR = "\r\n";
    /** Separates the parts of a command and the items of an answer. */
    public static final String FIELD_SEPARATOR = ";";

    private final Types.Commands commandValue;
    private final List<String> parameters;
    private final byte[] data;
    private final boolean hasTerminator;

    public Command(Types.Commands commandValue) {
        this(commandValue, null);
    }

    /**
     * The text ends with TERMINATOR, and no raw bytes replace it.
     */
    public Command(Types.Commands commandValue, List<String> parameters) {
        this(commandValue, parameters, null, true);
    }

    /**
     * @param data          bytes sent as they are instead of the text, or null
     * @param hasTerminator whether the text ends with {@link #TERMINATOR}
     */
    public Command(Types.Commands commandValue, List<String> parameters, byte[] data, boolean hasTerminator) {
        this.commandValue = commandValue;
        this.parameters = parameters;
        this.data = data;
        this.hasTerminator = hasTerminator;
    }

    public Types.Commands getCommandValue() {
        return commandValue;
    }

    public String getPayload() {
        List<String> parts = new ArrayList<>();
        // Custom sends no name, so its whole text must come as the first parameter.
        if (commandValue != Types.Commands.Custom) {
            parts.add(commandValue.name());
        }
        if (parameters != null) {
            parts.addAll(parameters);
        }
        // A command named A with parameters "1" and "2" gives "A;1;2\r\n". With null or no
        // parameters it is the name and the terminator only. Custom with null parameters sends
        // just the terminator.
        return TextUtils.join(FIELD_SEPARATOR, parts) + (hasTerminator ? TERMINATOR : "");
    }

    /** The data bytes of the command, or else its text. */
    public byte[] getBytePayload() {
        // Data, when given, wins over the text; the text is sent as UTF-8.
        return data != null ? data : getPayload().getBytes(StandardCharsets.UTF_8);
    }
}
