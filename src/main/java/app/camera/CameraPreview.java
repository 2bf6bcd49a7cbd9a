/*
 * Base class for camera back ends, holding preview state, the listener, the requested resolution,
 * pending exposure compensation and the autofocus Timer. Subclasses implement camera control,
 * while this class posts onOpened and onError to the main thread, converts grayscale bytes to a
 * Bitmap and cancels the focus timer. autoFocusDelay, focusTimerRunning, useFrontCamera and fps
 * are static, so every instance shares them.
 */
package app.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.WindowManager;

import com.solvilio.cmbsdk.enums.CameraPreviewResolution;

import java.util.Timer;

public abstract class CameraPreview {
    public boolean previewing;

    /**
     * Milliseconds between autofocus runs; zero or less makes Camera1Preview try continuous focus
     * instead.
     */
    public static int autoFocusDelay = 3000;
    /**
     * Shared guard that keeps a second focus timer from starting while one runs; scheduleAutoFocus
     * sets it and cancelFocusTimer clears it.
     */
    public static boolean focusTimerRunning = false;

    public Timer focusTimer;

    public WindowManager windowManager;
    Listener listener;

    public static boolean useFrontCamera;

    /**
     * Frames per second to one decimal place, written by PreviewFrameCallback.countFrame.
     */
    public static float fps = 0.0f;

    protected CameraPreviewResolution previewResolution = CameraPreviewResolution.HD;

    public boolean opened = false;

    /**
     * NaN means no compensation is pending.
     */
    float exposureCompensation = Float.NaN;

    public interface Listener {
        void onOpened();
        void onError(RuntimeException e);
    }

    public CameraPreview(WindowManager windowManager, Resources resources) {
        this.windowManager = windowManager;
    }

    /**
     * Reads width*height bytes, one luminance byte per pixel in row order; any further bytes are
     * ignored, and a shorter array throws.
     */
    public Bitmap toBitmap(byte[] grayscales, int width, int height) {
        int[] colors = new int[width * height];
        int index = 0;

        for (int y = 0; y < height; y++)  {
            int grey;

            for (int x = 0; x < width; x++) {
                // The mask undoes sign extension, so byte 0xFF gives 255 rather than -1.
                grey = grayscales[index] & 0xff;

                // Multiplying by 0x010101 copies the grey level into red, green and blue, so 0x80
                // becomes opaque 0xFF808080.
                colors[index] = 0xFF000000 | (grey * 0x00010101);
                index++;
            }
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Set pixels
        bmp.setPixels(colors, 0, width, 0, 0, width, height);

        return bmp;
    }

    public abstract void release();

    public abstract void setExposureCompensation(float value);

    public abstract void setZoom(int factor, boolean immediately);


    public abstract void requestPreviewFrame(Handler handler, int message);

    public void start(TextureView view, Listener listener) {
        this.listener = listener;
    }

    public void setPreviewResolution(CameraPreviewResolution resolution) {
        previewResolution = resolution;
    }

    void notifyError(final RuntimeException error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the task runs, so if release cleared it in between,
                // the error is dropped.
                Listener listener = CameraPreview.this.listener;
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    public abstract void setTorch(boolean on);

    public abstract Point getPreviewSize();

    public abstract float[] getExposureCompensationRange();

    public abstract int getMaxZoom();

    public abstract boolean isTorchSupported();

    void notifyOpened() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread; a listener cleared by release before the task runs
                // means no callback.
                Listener listener = CameraPreview.this.listener;
                if (listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    public abstract void updateDisplayOrientation();

    public abstract void resumePreview();

    public void cancelFocusTimer() {
        // Without a running timer nothing happens, so repeated calls are harmless.
        if (!CameraPreview.focusTimerRunning) {
            return;
        }
        if (focusTimer != null) {
            focusTimer.cancel();
            // purge removes the cancelled tasks from the timer's queue.
            focusTimer.purge();
        }

        CameraPreview.focusTimerRunning = false;
    }

    public abstract void pausePreview();
}
