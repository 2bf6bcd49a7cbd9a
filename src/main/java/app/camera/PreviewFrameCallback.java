/*
 * Delivers legacy-camera preview frames to a Handler as Messages carrying what, width, height and
 * the frame bytes. In one path the object itself is a one-shot callback that clears its handler
 * after each delivered frame. In the other, createCallback's buffer callback sends every frame and
 * requeues one of two buffers from configureBuffers each time. Both paths feed a static fps
 * counter, and setHandler chooses where messages go.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

final class PreviewFrameCallback implements Camera.PreviewCallback {
    private final CameraConfigurator configurator;
    /**
     * When true, onPreviewFrame leaves the camera's callback registration in place.
     */
    private final boolean continuous;

    public Handler handler;
    public int what;

    /**
     * Index of the next buffer to queue; it alternates between 0 and 1.
     */
    public int bufferIndex = 0;
    public boolean callbackSet = false;
    public byte[][] buffers;

    public static long lastFpsTime;
    public static int frameCount;

    PreviewFrameCallback(CameraConfigurator configurator, boolean bufferCallback) {
        this.configurator = configurator;
        this.continuous = bufferCallback;
    }

    public static void countFrame() {
        long nTime = System.currentTimeMillis();

        // The first frame only sets the baseline.
        if (lastFpsTime == 0) {
            lastFpsTime = nTime;
            frameCount = 0;
            CameraPreview.fps = 0;
        } else {
            long nTimeDiff = nTime - lastFpsTime;
            // Every 2 s or more, fps is frames*10000/ms, then divided by 10: 61 frames in 2050 ms
            // gives 297, so 29.7. The reset to 0 plus the increment below counts this frame in the
            // next window.
            if (nTimeDiff > 2000) {
                lastFpsTime = System.currentTimeMillis();
                CameraPreview.fps = frameCount * 10000 / nTimeDiff;
                CameraPreview.fps /= 10.0f;
                frameCount = 0;
            }
        }
        frameCount++;
    }

    public int configureBuffers(
            Camera camera,
            Camera.PreviewCallback callback,
            int previewWidth,
            int previewHeight) {

        if (callback != null) {
            if (buffers == null) {
                // Allocate two buffers
                int size = (previewWidth * previewHeight * 2) * 110 / 100;
                buffers = new byte[2][size];
                bufferIndex = 0;
            }

            // Registers only once, until a null callback clears the flag.
            if (!callbackSet) {
                camera.setPreviewCallbackWithBuffer(callback);
                callbackSet = true;
            }

            // Feed buffer to camera
            camera.addCallbackBuffer(buffers[bufferIndex]);
            // Each call queues one buffer and flips the index, so the array sent with one frame
            // goes back to the camera when the next frame arrives.
            bufferIndex = 1 - bufferIndex;
        } else {
            // Stop buffer mode
            camera.setPreviewCallbackWithBuffer(callback);
            callbackSet = false;
        }

        // Dropping the callback discards the buffers, so the next request allocates them again at
        // the current size; System.gc is only a request.
        if (callback == null) {
            buffers = null;
            System.gc();
        }

        // Always returns 0.
        return 0;
    }

    public Camera.PreviewCallback createCallback() {
        return new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                countFrame();

                final Point cameraResolution = configurator.getPreviewSize();

                // The next buffer is requeued before the message is sent, so the camera can keep
                // filling frames.
                if (Camera1Preview.useBufferCallback) {
                    configureBuffers(camera, this, cameraResolution.x, cameraResolution.y);
                }

                final Handler thePreviewHandler = handler;
                if (thePreviewHandler != null) {
                    Message message = thePreviewHandler.obtainMessage(
                        what,
                        cameraResolution.x,
                        cameraResolution.y,
                        data
                    );
                    message.sendToTarget();

                    // Without buffer mode, each handler receives one message per request.
                    if (!Camera1Preview.useBufferCallback) {
                        handler = null;
                    }
                }
            }
        };
    }

    void setHandler(Handler previewHandler, int previewMessage) {
        handler = previewHandler;
        what = previewMessage;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        countFrame();

        final Point cameraResolution = configurator.getPreviewSize();

        // Camera1Preview passes true, so this branch is skipped there.
        if (!continuous) {
            camera.setPreviewCallback(null);
        }

        final Handler thePreviewHandler = handler;
        if (thePreviewHandler != null) {
            Message message = thePreviewHandler.obtainMessage(
                what,
                cameraResolution.x,
                cameraResolution.y, data
            );

            message.sendToTarget();
            // One message per setHandler; later frames are dropped until a handler is set again.
            handler = null;
        }
    }
}
