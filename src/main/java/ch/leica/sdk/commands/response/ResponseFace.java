package ch.leica.sdk.commands.response;

import ch.leica.sdk.Defines;
import ch.leica.sdk.Types;

/**
 * The face (telescope side) a 3D unit reports; -9999 means not reported.
 */
public final class ResponseFace extends Response {
    private int face = Defines.defaultIntValue;

    public ResponseFace(Types.Commands command) {
        super(command);
    }

    public int getFace() {
        return face;
    }

    @Override
    public void setFace(int face) {
        // Any int is kept; the default stays only when no answer set a face.
        this.face = face;
    }

}
