/*
 * Holds whatever data string is passed to setDataString and returns it unchanged from
 * getDataString; it is null until set.
 */
package ch.leica.sdk.commands.response;

import ch.leica.sdk.Types;

public final class ResponseDistoCom extends Response {
    String data;

    public ResponseDistoCom(Types.Commands command) {
        super(command);
    }

    @Override
    public void setDataString(String dataString) {
        data = dataString;
    }

    public String getDataString() {
        return data;
    }

}
