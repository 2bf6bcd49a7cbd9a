package ch.leica.sdk.commands;

/**
 * One frame of the live image channel.
 */
public class LiveImage extends Image {
    public LiveImage() {
    }

    /**
     * Built by ReceivedData.parseLiveImageData from one datagram.
     */
    LiveImage(int xCoordinateCrosshair, int yCoordinateCrosshair, byte[] imageBytes) {
        super(xCoordinateCrosshair, yCoordinateCrosshair, imageBytes);
    }
}
