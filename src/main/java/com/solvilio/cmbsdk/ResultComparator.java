package com.solvilio.cmbsdk;

import android.graphics.PointF;
import android.view.Surface;

import com.manateeworks.BarcodeScanner;

import java.util.Comparator;

/**
 * Orders the codes of one frame in reading order (top to bottom, then left to right) as they
 * appear on a display at the given Surface rotation. Frames are in landscape sensor orientation.
 */
class ResultComparator implements Comparator<BarcodeScanner.MWResult> {
    private final int surfaceRotation;

    ResultComparator(int surfaceRotation) {
        this.surfaceRotation = surfaceRotation;
    }

    @Override
    public int compare(BarcodeScanner.MWResult a, BarcodeScanner.MWResult b) {
        PointF ca = upright(a);
        PointF cb = upright(b);
        // Rows come first: a smaller upright y sorts first. x only breaks ties when the two
        // centers have exactly equal y.
        int byRow = Float.compare(ca.y, cb.y);
        return byRow != 0 ? byRow : Float.compare(ca.x, cb.x);
    }

    /**
     * Maps the center of the four corners from sensor frame to display coordinates. Example at
     * ROTATION_0 with a 1280x720 frame: center (1000, 100) becomes (620, 1000).
     */
    private PointF upright(BarcodeScanner.MWResult r) {
        BarcodeScanner.MWLocation l = r.locationPoints;
        float x = (l.p1.x + l.p2.x + l.p3.x + l.p4.x) / 4f;
        float y = (l.p1.y + l.p2.y + l.p3.y + l.p4.y) / 4f;
        switch (surfaceRotation) {
            case Surface.ROTATION_0:
                return new PointF(r.imageHeight - y, x);
            case Surface.ROTATION_180:
                return new PointF(y, r.imageWidth - x);
            case Surface.ROTATION_270:
                return new PointF(r.imageWidth - x, r.imageHeight - y);
            // ROTATION_90 and any other value keep frame coordinates as they are.
            default:
                return new PointF(x, y);
        }
    }
}
