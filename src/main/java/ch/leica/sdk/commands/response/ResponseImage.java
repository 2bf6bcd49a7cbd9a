/*
 * Keeps a snapshot image and the crosshair position that come with it. The parser sets them
 * through the setters that Response leaves empty. The coordinates start at zero, not at a "not
 * reported" default, so zero cannot be told apart from a missing value.
 */
package ch.leica.sdk.commands.response;

import ch.leica.sdk.Types;
import ch.leica.sdk.ErrorHandling.IllegalArgumentCheckedException;

/**
 * A snapshot image with the crosshair position in pixels.
 */
public final class ResponseImage extends Response {
    private int xCoordinateCrosshair;
    private int yCoordinateCrosshair;
    private byte[] imageBytes;

    public ResponseImage(Types.Commands command) {
        super(command);
    }

    public int getxCoordinateCrosshair() {
        return xCoordinateCrosshair;
    }

    @Override
    public void setxCoordinateCrosshair(int xCoordinateCrosshair) {
        this.xCoordinateCrosshair = xCoordinateCrosshair;
    }

    public int getyCoordinateCrosshair() {
        return yCoordinateCrosshair;
    }

    @Override
    public void setyCoordinateCrosshair(int yCoordinateCrosshair) {
        this.yCoordinateCrosshair = yCoordinateCrosshair;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    @Override
    public void setImageBytes(byte[] imageBytes) throws IllegalArgumentCheckedException {
        // A null image is refused with the checked exception, so the bytes set before, or null if
        // none were set, stay in place.
        if (imageBytes == null) {
            throw new IllegalArgumentCheckedException("The image has no bytes");
        }
        this.imageBytes = imageBytes;
    }

}
