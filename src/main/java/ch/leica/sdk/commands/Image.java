/*
 * Holds one image a device sent, with its crosshair position in pixels. The public constructor
 * leaves both coordinates at zero and the bytes null.
 */
package ch.leica.sdk.commands;

/**
 * An image received from a device, with the crosshair position in pixels.
 */
public class Image {
    int xCoordinateCrosshair;
    int yCoordinateCrosshair;
    byte[] imageBytes;

    public Image() {
    }

    /**
     * Package-private, so only the parsers in this package, such as ReceivedData, build a filled
     * image.
     */
    Image(int xCoordinateCrosshair, int yCoordinateCrosshair, byte[] imageBytes) {
        this.xCoordinateCrosshair = xCoordinateCrosshair;
        this.yCoordinateCrosshair = yCoordinateCrosshair;
        this.imageBytes = imageBytes;
    }

    public int getxCoordinateCrosshair() {
        return xCoordinateCrosshair;
    }

    public int getyCoordinateCrosshair() {
        return yCoordinateCrosshair;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }
}
