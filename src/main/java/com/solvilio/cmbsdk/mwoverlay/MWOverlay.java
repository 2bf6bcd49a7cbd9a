/*
 * Draws scanner feedback on a transparent layer over the camera preview: a viewport frame placed
 * in percent of the view, a red line that blinks while scanning is not paused, and code outlines
 * that stay for LOCATION_MS after showLocations. The overlay is added just above a TextureView in
 * the same parent, and a separate child view can carry the viewport into a scanner layout. Redraws
 * are driven only by postInvalidate calls, and the static fields are shared settings read at every
 * draw.
 */
package com.solvilio.cmbsdk.mwoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A transparent view laid over the camera preview. It draws the viewport, a blinking line while
 * not paused, and the outlines of found codes for a moment. In OM_CMB mode the viewport is drawn
 * as a viewfinder inside the scanner layout instead.
 */
public class MWOverlay extends View {
    public enum OverlayMode {
        OM_CMB,
        OM_LEGACY
    }

    public static OverlayMode overlayMode = OverlayMode.OM_CMB;
    /**
     * Static, so every overlay shares these settings; a change shows at that overlay's next
     * redraw.
     */
    public static int viewportLineColor = Color.WHITE;
    public static float viewportLineWidth = 1F;
    public static float viewportLineAlpha = 1F;
    public static boolean isViewportVisible = true;
    public static float blinkingLineWidth = 1F;
    public static float blinkingLineAlpha = 1F;
    public static boolean isBlinkingLineVisible = true;
    public static int locationLineColor = Color.GREEN;
    public static int targetRectLineColor = Color.RED;

    /** Part of the view, in percent, framed by the viewport. */
    private static final RectF VIEWPORT = new RectF(10, 20, 90, 80);
    private static final int BLINKING_LINE_COLOR = Color.RED;
    private static final long BLINK_MS = 500;
    private static final long LOCATION_MS = 800;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final View viewFinder;
    /**
     * Starts paused, so the blinking line stays hidden until setPaused(false).
     */
    private boolean paused = true;
    private PointF[] locations;
    private int imageWidth;
    private int imageHeight;
    private long locationTime;

    public MWOverlay(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        // Draws only the viewport, scaled to its own size, so the frame fits whatever layout it is
        // added to.
        viewFinder = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawViewport(canvas, this);
            }
        };
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // postInvalidate may be called from any thread, not only the UI thread.
        postInvalidate();
    }

    public boolean isAttached() {
        return getParent() != null;
    }

    public void removeOverlay() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** Lays the overlay over the texture view, in the same parent and at the same size. */
    public void addOverlay(DisplayMetrics metrics, TextureView textureView) {
        // Returns early when there is nothing to attach to or the overlay is already attached, so
        // it is never added twice.
        if (textureView == null || !(textureView.getParent() instanceof ViewGroup) || isAttached()) {
            return;
        }
        ViewGroup parent = (ViewGroup) textureView.getParent();
        ViewGroup.LayoutParams size = textureView.getLayoutParams();
        // Index plus one draws the overlay just above the texture view; without layout params it
        // fills the parent.
        parent.addView(this, parent.indexOfChild(textureView) + 1, new ViewGroup.LayoutParams(
                size != null ? size.width : ViewGroup.LayoutParams.MATCH_PARENT,
                size != null ? size.height : ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void addViewFinderToView(RelativeLayout scannerLayout, boolean fullScreen) {
        if (viewFinder.getParent() == scannerLayout) {
            return;
        }
        // A view may have only one parent, so it is detached from any other before it is added
        // here.
        if (viewFinder.getParent() != null) {
            ((ViewGroup) viewFinder.getParent()).removeView(viewFinder);
        }
        // Index 0 puts the viewfinder beneath the layout's other children.
        scannerLayout.addView(viewFinder, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Points come four per code in frame coordinates of an imageWidth x imageHeight landscape
     * frame; a portrait view shows the frame turned a quarter.
     */
    public void showLocations(PointF[] points, int imageWidth, int imageHeight) {
        this.locations = points;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.locationTime = System.currentTimeMillis();
        postInvalidate();
        // The delayed redraw comes once the outlines have expired, so onDraw then skips them and
        // they vanish.
        postInvalidateDelayed(LOCATION_MS);
    }

    private void drawViewport(Canvas canvas, View view) {
        paint.setColor(viewportLineColor);
        paint.setAlpha(Math.round(viewportLineAlpha * 255));
        paint.setStrokeWidth(viewportLineWidth);
        // One percent of the view; for a 1000 px wide view the frame runs from x = 100 to x = 900.
        float w = view.getWidth() / 100f;
        float h = view.getHeight() / 100f;
        canvas.drawRect(VIEWPORT.left * w, VIEWPORT.top * h, VIEWPORT.right * w, VIEWPORT.bottom * h, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isViewportVisible) {
            drawViewport(canvas, this);
        }
        long now = System.currentTimeMillis();
        if (isBlinkingLineVisible && !paused) {
            // The line shows in even 500 ms slices: at now = 1200 the slice is 2 and it is drawn,
            // at 1700 the slice is 3 and it is not.
            if ((now / BLINK_MS) % 2 == 0) {
                paint.setColor(BLINKING_LINE_COLOR);
                paint.setAlpha(Math.round(blinkingLineAlpha * 255));
                paint.setStrokeWidth(blinkingLineWidth);
                float y = getHeight() / 2f;
                canvas.drawLine(VIEWPORT.left * getWidth() / 100f, y, VIEWPORT.right * getWidth() / 100f, y, paint);
            }
            // Each draw while not paused schedules the next, keeping the blink going; pausing
            // stops the chain.
            postInvalidateDelayed(BLINK_MS);
        }
        // Zero frame sizes would make the scaling below divide by zero.
        if (locations != null && now - locationTime < LOCATION_MS && imageWidth > 0 && imageHeight > 0) {
            paint.setColor(locationLineColor);
            paint.setAlpha(255);
            paint.setStrokeWidth(3F);
            boolean portrait = getHeight() > getWidth();
            float[] xy = new float[locations.length * 2];
            for (int i = 0; i < locations.length; i++) {
                PointF p = locations[i];
                // In portrait the frame is turned a quarter: for a 1280 x 720 frame on a 720 x
                // 1280 view, point (640, 180) lands at x = (720 - 180) / 720 * 720 = 540 and y =
                // 640 / 1280 * 1280 = 640.
                xy[i * 2] = portrait ? (imageHeight - p.y) / imageHeight * getWidth() : p.x / imageWidth * getWidth();
                xy[i * 2 + 1] = portrait ? p.x / imageWidth * getHeight() : p.y / imageHeight * getHeight();
            }
            // Points are taken four at a time; a trailing group of fewer than four is not drawn,
            // and (j + 1) % 4 closes each outline back to its first point.
            for (int i = 0; i + 3 < locations.length; i += 4) {
                for (int j = 0; j < 4; j++) {
                    int a = (i + j) * 2;
                    int b = (i + (j + 1) % 4) * 2;
                    canvas.drawLine(xy[a], xy[a + 1], xy[b], xy[b + 1], paint);
                }
            }
        }
    }
}
