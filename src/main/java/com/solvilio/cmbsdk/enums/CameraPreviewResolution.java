package com.solvilio.cmbsdk.enums;

import android.graphics.Point;

/**
 * Preview resolutions in landscape sensor orientation (width above height).
 */
public enum CameraPreviewResolution {
    /**
     * All three are 16:9, with width as the long side.
     */
    QHD(960, 540),
    HD(1280, 720),
    FHD(1920, 1080);

    private final int width;
    private final int height;

    CameraPreviewResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Point toPoint() {
        return new Point(width, height);
    }

    /**
     * The portrait form: width and height swapped.
     */
    public Point toRotatedPoint() {
        // For a portrait preview: HD gives (720, 1280).
        return new Point(height, width);
    }
}
