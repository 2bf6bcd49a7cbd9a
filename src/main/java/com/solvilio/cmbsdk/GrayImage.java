package com.solvilio.cmbsdk;

/**
 * An 8-bit luminance image; getData returns the pixel array itself, so callers fill it in place.
 */
class GrayImage {
    private final int width;
    private final int height;
    private final byte[] data;

    GrayImage(int width, int height) {
        this.width = width;
        this.height = height;
        // Exactly width * height bytes, so a 640x480 image holds 307200.
        this.data = new byte[width * height];
    }

    byte[] getData() {
        return data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
