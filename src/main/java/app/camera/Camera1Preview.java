/*
 * Drives the legacy android.hardware.Camera API behind the CameraPreview interface. start opens
 * the chosen camera, binds it to a TextureView's surface texture, and has CameraConfigurator pick
 * and apply the preview size, focus and fps, then posts onOpened. requestPreviewFrame routes
 * frames through PreviewFrameCallback to a Handler, either through a rotating pair of callback
 * buffers or a one-shot callback. Exposure, zoom and torch each read and write Camera.Parameters
 * and mostly return quietly on RuntimeException. Autofocus runs either from a repeating Timer
 * guarded by a flag that is static on CameraPreview, or from continuous-picture focus mode; the
 * expected order is start, resumePreview, requestPreviewFrame, then pausePreview and release.
 */
package app.camera;

import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.solvilio.cmbsdk.enums.CameraPreviewResolution;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public final class Camera1Preview extends CameraPreview {
    /**
     * Static, so one setting governs every instance; requestPreviewFrame, pausePreview and
     * PreviewFrameCallback all read it to choose between buffer mode and one-shot delivery.
     */
    public static boolean useBufferCallback = true;

    public Camera camera;

    /**
     * Guards initPreviewSize so it runs only on this instance's first open; release does not clear
     * it.
     */
    private boolean sizeInitialized;

    private final PreviewFrameCallback frameCallback;
    private final CameraConfigurator configurator;
    private Camera.PreviewCallback previewCallback;

    private boolean smoothZoom = false;

    public Camera1Preview(WindowManager windowManager, Resources resources) {
        super(windowManager, resources);

        this.configurator = new CameraConfigurator(windowManager);
        // Passing true means the object's own one-shot path never clears the camera's preview
        // callback registration.
        this.frameCallback= new PreviewFrameCallback(this.configurator, true);
    }

    @Override
    public void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // With opened false and camera null, the next start opens and configures a new camera
        // instead of only rebinding.
        opened = false;
        listener = null;
        // NaN means no compensation was requested, so a later start will not reapply one.
        exposureCompensation = Float.NaN;
    }

    @Override
    public void setExposureCompensation(float value) {
        // Stored before the null check so a value set before opening is applied in start.
        exposureCompensation = value;

        if (null == camera) {
            return;
        }

        try {
            Camera.Parameters params = camera.getParameters();
            float minEV = params.getMinExposureCompensation();
            float maxEV = params.getMaxExposureCompensation();

            // Clamps to the camera's index range; for example, with min -12 and max 12, a request
            // of 20 becomes 12.
            if (value > maxEV) {
                value = maxEV;
            }

            if (value < minEV) {
                value = minEV;
            }

            // The value is used as a step index, not as EV, and the cast truncates toward zero, so
            // 1.7 becomes 1 and -1.7 becomes -1.
            params.setExposureCompensation((int) value);

            camera.setParameters(params);
        } catch (RuntimeException re) {
            // Fail silently
        }
    }

    @Override
    public void setZoom(int factor, boolean immediately) {
        if (null == camera) {
            return;
        }

        Camera.Parameters params;

        try {
            params = camera.getParameters();

            int currentZoom = -1;
            int diff = 100000;

            // A factor of -1 means one step out: the ratio at the index below the current one
            // becomes the target. At index 0 the factor stays -1, and the nearest-ratio search
            // then picks index 0.
            if (factor == -1) {
                currentZoom = params.getZoom();
                currentZoom--;
                if (currentZoom >= 0) {
                    List<Integer> zoomRatios = params.getZoomRatios();
                    factor = zoomRatios.get(currentZoom);
                }
            }

            List<Integer> zoomRatios = params.getZoomRatios();

            if (zoomRatios == null){
                return;
            }

            // Picks the index whose ratio is nearest to factor, with ratios in hundredths (100 is
            // 1x). For example, ratios 100, 150, 200 and factor 160 give index 1. Because the
            // comparison is strict, a tie keeps the earlier index.
            currentZoom = 0;
            for (int i = 0; i < zoomRatios.size(); i++){
                int thisDiff = zoomRatios.get(i);

                thisDiff -= factor;
                if (Math.abs(thisDiff) < diff) {
                    diff = Math.abs(thisDiff);
                    currentZoom = i;
                }
            }

            final int targetZoom = currentZoom;

            // Jumps straight to the target when smooth zoom is off or the target index is 10 or
            // lower. The focus timer is stopped around the parameter write and scheduled again
            // afterwards.
            if ((!smoothZoom) || (currentZoom <= 10)) {
                this.cancelFocusTimer();
                params.setZoom(currentZoom);
                camera.setParameters(params);
                this.scheduleAutoFocus();
                return;
            }

            // Smooth path: stops five indices short, runs one autofocus, and 200 ms later cancels
            // it, sets the final index and resumes focus scheduling.
            this.cancelFocusTimer();
            params.setZoom(currentZoom - 5);
            camera.setParameters(params);

            try {
                camera.autoFocus(null);
            } catch (Exception ex) {
            }

            // new Handler() binds to the calling thread's Looper, so this path needs a thread that
            // has one.
            new Handler().
              postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The camera may have been released during the 200 ms delay.
                    if (camera != null) {
                        try {
                            camera.cancelAutoFocus();
                        } catch (Exception ex) {
                        }
                        params.setZoom(targetZoom);
                        camera.setParameters(params);
                    }
                    scheduleAutoFocus();
                }
              },
            200);
        } catch (RuntimeException re) {
            return;
        }
    }

    @Override
    public void requestPreviewFrame(Handler handler, int message) {
        // Outside an open, previewing camera the request is dropped and the handler stays
        // unchanged.
        if ((camera != null) && previewing) {
            frameCallback.setHandler(handler, message);
            if (useBufferCallback) {
                // A fresh callback object is built on each request, but configureBuffers registers
                // a callback only while none is set. Either way it queues one buffer sized from
                // the configurator's chosen preview size.
                previewCallback = frameCallback.createCallback();

                frameCallback.configureBuffers(
                    camera,
                    previewCallback,
                    configurator.previewSize.x,
                    configurator.previewSize.y
                );
            } else {
                // The camera calls frameCallback once; it sends one message and clears its
                // handler.
                camera.setOneShotPreviewCallback(frameCallback);
            }
        }
    }

    @Override
    public void start(TextureView textureView, Listener listener) {
        // The base stores the listener first, so notifyOpened below can reach it.
        super.start(textureView, listener);

        if (null == camera) {
            // IDs 1 and 0 serve as the front and back cameras; a null result from the front open
            // falls back to camera 0.
            camera = (useFrontCamera) ? Camera.open(1) : Camera.open(0);

            if (null == camera) {
                camera = Camera.open(0);
                if (null == camera) {
                    throw new RuntimeException("Camera open failed");
                }
            }

            opened = true;
            getExposureCompensationRange();
            updateDisplayOrientation();

            // Without a ready SurfaceTexture, start throws instead of posting onOpened.
            if ((textureView != null) && (textureView.getSurfaceTexture() != null)) {
                try {
                    camera.setPreviewTexture(textureView.getSurfaceTexture());
                } catch (IOException e) {
                    throw new RuntimeException("Camera open failed", e.getCause());
                }
            } else {
                throw new RuntimeException("Texture view is not available");
            }

            // applyParameters below picks the size again and overwrites previewSize on every
            // first-branch start anyway.
            if (!sizeInitialized) {
                sizeInitialized = true;
                configurator.initPreviewSize(
                    camera,
                    previewResolution.getWidth(),
                    previewResolution.getHeight()
                );
            }

            configurator.applyParameters(camera, previewResolution.getWidth(), previewResolution.getHeight());

            // Reapplies a compensation that was set before the camera opened; NaN means none is
            // pending.
            if (!Float.isNaN(exposureCompensation)) {
                setExposureCompensation(exposureCompensation);
            }

            notifyOpened();
        } else if (opened) {
            getExposureCompensationRange();
            updateDisplayOrientation();

            if ((textureView != null) && (textureView.getSurfaceTexture() != null)) {
                try {
                    camera.setPreviewTexture(textureView.getSurfaceTexture());

                    if (!Float.isNaN(exposureCompensation)) {
                        setExposureCompensation(exposureCompensation);
                    }
                    notifyOpened();
                } catch (IOException e) {
                    throw new RuntimeException("Camera open failed", e.getCause());
                }
            } else {
                throw new RuntimeException("Texture view is not available");
            }
        }
    }

    @Override
    public void setPreviewResolution(CameraPreviewResolution resolution) {
        // QHD becomes FHD; every other value is taken as it is.
        if (resolution == CameraPreviewResolution.QHD) {
            previewResolution = CameraPreviewResolution.FHD;
        } else {
            previewResolution = resolution;
        }
    }

    @Override
    public void setTorch(boolean on) {
        if (null == camera) {
            return;
        }

        Camera.Parameters params;

        try {
            params = camera.getParameters();

            // The torch is used only when the camera lists FLASH_MODE_TORCH.
            List<String> flashModes = params.getSupportedFlashModes();
            if (null == flashModes) {
                return;
            }

            if (!flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                return;
            }
        } catch (RuntimeException re) {
            return;
        }

        try {
            // Stops any autofocus in progress before the flash mode changes.
            camera.cancelAutoFocus();
        } catch (Exception ex) {
        }

        try {
            // Switching on waits 100 ms on the calling thread's Looper and reuses the parameters
            // read above; switching off applies at once.
            if (on) {
                new Handler().
                    postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (camera != null) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(params);
                        }
                    }
                }, 100);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
            }
        } catch (RuntimeException re) {
            return;
        }
    }

    @Override
    public Point getPreviewSize() {
        // Reports the size the camera currently holds, or null when there is no camera or its
        // parameters cannot be read.
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                return new Point(params.getPreviewSize().width, params.getPreviewSize().height);
            } catch (RuntimeException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public float[] getExposureCompensationRange() {
        if (null == camera) {
            return null;
        }


        try {
            Camera.Parameters params = camera.getParameters();
            float step = params.getExposureCompensationStep();
            // Holds min index, max index and EV per step; for example, -6, 6 and 0.5 span -3 to +3
            // EV.
            return new float[] {
                    params.getMinExposureCompensation(),
                    params.getMaxExposureCompensation(),
                    step
            };
        } catch (RuntimeException re) {
            return null;
        }
    }

    @Override
    public int getMaxZoom() {
        if (null == camera) {
            return -1;
        }

        try {
            Camera.Parameters params = camera.getParameters();

            if (params == null) {
                return -1;
            }

            if (params.isZoomSupported()) {
                List<Integer> zoomRatios = params.getZoomRatios();
                // The last entry is the largest ratio in hundredths, so 400 means 4x; the method
                // gives -1 when zoom is unsupported or unreadable.
                return (zoomRatios.get((zoomRatios.size() - 1)));
            }
        } catch (RuntimeException re) {
        }
        return -1;
    }

    @Override
    public boolean isTorchSupported() {
        if (null == camera) {
            return false;
        }

        try {
            Camera.Parameters params = camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes != null){
                return (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH));
            } else {
                return false;
            }
        } catch (RuntimeException re) {
            return false;
        }
    }

    @Override
    public void updateDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();

        // Uses the same ID mapping as start, with 1 for front and 0 for back.
        Camera.getCameraInfo((useFrontCamera)?1:0, info);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
        case Surface.ROTATION_0: degrees = 0; break;
        case Surface.ROTATION_90: degrees = 90; break;
        case Surface.ROTATION_180: degrees = 180; break;
        case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        // Front example: sensor 270 with the display at 90 gives (270+90)%360 = 0, and the mirror
        // step keeps it 0. Back example: sensor 90 at rotation 0 gives 90, and at rotation 90
        // gives 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        // Needs an open camera; start calls this only after camera is set.
        camera.setDisplayOrientation(result);
    }

    @Override
    public void resumePreview() {
        // The previewing flag prevents a double start; starting the preview also starts focus
        // scheduling.
        if ((camera != null) && !previewing) {
            camera.startPreview();
            previewing = true;
            scheduleAutoFocus();
        }
    }

    @Override
    public void cancelFocusTimer() {
        try {
            // Any exception is ignored, including one from a null camera, so the shared timer is
            // still cancelled.
            camera.cancelAutoFocus();
        } catch (Exception ex) {
        }
        super.cancelFocusTimer();
    }

    @Override
    public void pausePreview() {
        if ((camera != null) && previewing) {
            // Unregisters the buffer callback and drops the buffers before the preview stops.
            if (useBufferCallback) {
                frameCallback.configureBuffers(camera, null, 0, 0);
            }

            cancelFocusTimer();
            camera.stopPreview();
            // Clearing the handler keeps a late frame from being delivered after the pause.
            frameCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    public void scheduleAutoFocus() {
        // A positive delay starts autofocus 700 ms from now and repeats it every autoFocusDelay
        // ms. The running flag is static, so while any instance's timer runs, further calls return
        // without starting another.
        if (autoFocusDelay > 0) {
            if (CameraPreview.focusTimerRunning) {
                return;
            } else {
                CameraPreview.focusTimerRunning = true;
                focusTimer = new Timer();
                focusTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            if (null != camera) {
                                try {
                                    camera.autoFocus(null);
                                } catch (Exception ex) {}
                            }
                        }
                    },
                    700,
                    autoFocusDelay
                );
            }
        } else {
            // A delay of zero or less tries continuous-picture focus. If the camera rejects that
            // mode, a timer autofocuses every 3000 ms instead.
            Camera.Parameters params;
            try {
                params = camera.getParameters();
                if (params == null) {
                    return;
                }

                if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(params.getFocusMode())) {
                    return;
                }
            } catch (RuntimeException e) {
                return;
            }

            try {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(params);
            } catch (Exception e2) {
                if (CameraPreview.focusTimerRunning) {
                    return;
                }
                CameraPreview.focusTimerRunning = true;
                focusTimer = new Timer();
                focusTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            if (null != camera) {
                                try {
                                    camera.autoFocus(null);
                                } catch (Exception ex) {}
                            }
                        }
                    },
                    700,
                    3000
                );
            }
        }
    }
}
