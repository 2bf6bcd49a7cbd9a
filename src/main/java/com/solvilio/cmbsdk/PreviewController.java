/*
 * Controls a barcode-scanning camera preview inside a host ViewGroup. start() builds a view tree
 * of root, scroll view, preview layout and texture view. When the texture's surface becomes
 * available, startCamera opens the camera and sends each preview frame to resultHandler. scanFrame
 * decodes frames with BarcodeScanner on worker threads, limited by pendingScans, and sends results
 * back to resultHandler. The region of interest is kept in percent in connector.roiRect and in
 * pixels in connector.reusableRect. updateTargetRect maps it onto the visible part of the cropped
 * preview. connector.currentState is shared with the worker threads, which discard results once it
 * becomes STOPPED. stop() pauses the preview and hides or tears down the views.
 */
package com.solvilio.cmbsdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import app.camera.CameraPreview;
import com.solvilio.cmbsdk.enums.CameraPreviewResolution;
import com.solvilio.cmbsdk.mwoverlay.MWOverlay;
import com.manateeworks.BarcodeScanner;
import util.FrameScaler;
import ui.UiDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles all camera preview activities.
 */
@SuppressWarnings("deprecation")
class PreviewController implements TextureView.SurfaceTextureListener {

    /**
     * A frame whose width or height is at or above these QHD sizes is halved before decoding in
     * scanFrame.
     */
    private final int downscaleThresholdWidth = CameraPreviewResolution.QHD.getWidth();
    private final int downscaleThresholdHeight = CameraPreviewResolution.QHD.getHeight();
    ViewGroup container;
    TextureView textureView;
    RelativeLayout previewLayout;
    ScrollView scrollView;
    /**
     * rootLayout is null whenever the views are not built, and many methods check it before
     * touching any view. The indicator view comes from setIndicatorView and is re-parented into
     * the preview layout by buildViews.
     */
    RelativeLayout scannerLayout, indicatorView,
            rootLayout;
    /*
     * UI elements
     */
    private ProgressBar loadingBar;
    public ImageButton closeButton;
    ImageButton zoomButton;
    ImageButton flashButton;
    private ProgressBar progressBar;
    /**
     * The torch state the controller believes is on. applyFlash mirrors it to connector.torchOn.
     */
    private boolean flashOn = false;
    private Handler progressHandler;
    private ProgressTicker progressTicker;

    // Frame rate management
    private final AtomicInteger pendingScans = new AtomicInteger();
    /**
     * lastFrame is the most recent frame seen, and lastScanFrame is the frame that produced a
     * result. getLastFrameBitmap and getLastScanBitmap convert them.
     */
    private byte[] lastFrame = null;
    public int lastFrameRotation = Surface.ROTATION_0;
    private int lastFrameWidth = 0, lastFrameHeight = 0;
    private byte[] lastScanFrame = null;
    public int lastScanRotation = Surface.ROTATION_0;
    private int lastScanWidth = 0, lastScanHeight = 0;
    /**
     * handleFrameMessage records a frame only while this is false, and sets it to true the first
     * time.
     */
    private boolean frameBusy = false;
    /**
     * Grows by 250 on each ProgressTicker tick, which comes every 250 ms. The progress bar shows
     * max minus this value, so it drains towards zero.
     */
    private int progressValue = 0;
    /**
     * Created in startCamera and given to requestPreviewFrame. It receives frames with what = 1
     * and results with what = 3. stopScanning sets it to null, so the next startCamera creates a
     * fresh one.
     */
    private Handler resultHandler;
    final CameraConnector connector;
    private Toast toast;
    /**
     * Each code is passed in turn to MWBsetScanningRect. These are the same seventeen values that
     * configureScanner sets.
     */
    private final int[] barcodeTypes = {32, 256, 8, 512, 128, 2, 16, 64, 1, 4, 1024, 2048, 4096, 8192, 16384,
            32768, 65536};
    // The rectangle that finds the barcodes
    private Rect scanRect = new Rect();
    /**
     * Set once a rectangle has been applied in pixels. From then on getScanRegion(false) returns
     * the stored pixels instead of converting from percent.
     */
    private boolean hasCustomRect = false;
    final DisplayMetrics displayMetrics;
    private final WindowManager windowManager;
    /**
     * Registered on the container by buildViews and removed by stopScanning. It reacts only when
     * the container's bounds actually change.
     */
    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                if (connector.cameraPreview.opened) {
                    connector.cameraPreview.updateDisplayOrientation();
                }

                if (container != null) {
                    Display display = container.getDisplay();
                    if (display != null) {
                        connector.updateRotation(display);
                        postLayoutUpdate();
                        connector.scanBounds = getScanBounds();
                        if (!connector.scanRectInPercent) {
                            // When activated is false, applyCustomRect does not read the array and
                            // only calls updateTargetRect, so a pixel region is re-mapped onto the
                            // new layout.
                            applyCustomRect(new int[4], connector.scanRectInPercent, false);
                        }
                    }
                }
            }
        }
    };

    public PreviewController(ViewGroup parent,
                      WindowManager windowManager,
                      DisplayMetrics displayMetrics,
                      CameraConnector connector) {
        this.windowManager = windowManager;
        this.displayMetrics = displayMetrics;
        this.connector = connector;
        // Without a configured size, HD is used in sensor order for ROTATION_90 and ROTATION_270,
        // and rotated otherwise. The size must be set before getScanBounds below, because
        // computeScanRect reads it.
        if (connector.previewSize == null) {
            int rotation = getDisplayRotation();
            connector.previewSize = rotation != Surface.ROTATION_0 && Surface.ROTATION_180 != rotation
                    ? CameraPreviewResolution.HD.toPoint()
                    : CameraPreviewResolution.HD.toRotatedPoint();
        }

        setContainer(parent);

        // Both values are derived from the container size and the preview size, so they are set
        // only after setContainer.
        connector.scanBounds = getScanBounds();
        connector.scanRegion = getScanRegion(false);

        // The native scanner is configured and the next state is set to STOPPED before any frame
        // can arrive.
        configureScanner();
        connector.nextState = CameraConnector.State.STOPPED;
    }

    /**
     * Maps a region in percent (position, then extents) to the frame's axes according to the
     * display rotation. ROTATION_90 falls through to the default and is returned unchanged. With
     * rotation 0, the values (10, 20, 30, 40) become RectF(20, 100 - 40 = 60, 40, 30). The third
     * and fourth values are extents, not edges, as in connector.roiRect.
     */
    private RectF rotateRect(float x1, float y1, float x2, float y2) {
        RectF result;
        int orientation = getDisplayRotation();
        switch (orientation) {
            case 0:
                result = new RectF(y1, 100 - (x1 + x2), y2, x2);
                break;
            case 2:
                result = new RectF(100 - (y1 + y2), x1, y2, x2);
                break;
            case 3:
                result = new RectF(100 - (x1 + x2), 100 - (y1 + y2), x2, y2);
                break;
            default:
                result = new RectF(x1, y1, x2, y2);
                break;
        }

        return result;
    }

    /**
     * Returns null if the buffer length differs from limit, if the bounds cannot be read, or if
     * decoding fails. Otherwise it returns one luma byte per pixel, with the image no larger than
     * 3000 px on either side.
     */
    private GrayImage decodeGrayImage(byte[] buffer, int limit) {

        if (!(buffer.length == limit)) {
            return null;
        }

        int sampleSize = 1;
        BitmapFactory.Options opt = new BitmapFactory.Options();

        // figure out how much we are scaling down
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buffer, 0, limit, opt);

        int yHeight = opt.outHeight;
        int xWidth = opt.outWidth;

        if (yHeight <= 0 || xWidth <= 0) {
            return null;
        }

        // anything better than 3k by 3k is excessive.
        while (yHeight > 3000 || xWidth > 3000) {
            xWidth /= 2;
            yHeight /= 2;
            sampleSize *= 2;
        }

        opt.inJustDecodeBounds = false;
        opt.inSampleSize = sampleSize;
        Bitmap loadedBmp = BitmapFactory.decodeByteArray(buffer, 0, limit, opt);

        if (loadedBmp == null) {
            return null;
        }

        // draw into a bitmap of the reduced size, then convert to grayscale.
        Bitmap resizedBitmap = Bitmap.createBitmap(xWidth, yHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resizedBitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(loadedBmp, 0, 0, paint);

        int[] intArray = new int[xWidth * yHeight];
        resizedBitmap.getPixels(intArray, 0, xWidth, 0, 0, xWidth, yHeight);

        GrayImage gray = new GrayImage(xWidth, yHeight);
        int r, g, b, y;

        for (int i = 0; i < intArray.length; i++) {
            r = (intArray[i] >> 16) & 0xff;
            g = (intArray[i] >> 8) & 0xff;
            b = intArray[i] & 0xff;
            // Uses the weights 0.299, 0.587 and 0.114 for red, green and blue, so pure red (255,
            // 0, 0) gives 76. The value is clamped to 0..255 before it is narrowed to a byte.
            y = (int) (0.299 * r + 0.587 * g + 0.114 * b);

            if (y < 0) {
                y = 0;
            }
            if (y > 255) {
                y = 255;
            }
            gray.getData()[i] = (byte) y;
        }

        // Both bitmaps are recycled only after the pixel data has been copied into the GrayImage.
        resizedBitmap.recycle();
        loadedBmp.recycle();

        return gray;
    }

    /**
     * Runs from CameraPreview's onOpened callback, after the camera is open. The torch and
     * connector settings are applied only after startPreview has resumed the frames.
     */
    private void updateLayout() {
        if (container != null) {
            Display display = container.getDisplay();
            if (display != null) {
                connector.updateRotation(display);
                postLayoutUpdate();
                connector.scanBounds = getScanBounds();
                startPreview();
                // A scan started without a trigger gets its start torch once the camera is open.
                if (!connector.triggerButtonEnabled) {
                    connector.setTorchDelayed(connector.shouldTorchStart());
                }
                if (!connector.settingsApplied) {
                    connector.applySettings();
                }
            }
        }
    }

    /**
     * Stores the frame only while frameBusy is false. It is called for every message before the
     * switch in startCamera.
     */
    private void handleFrameMessage(Message inputMessage, int rate) {
        if (frameBusy) {
            return;
        }

        frameBusy = true;

        if (inputMessage.obj != null) {
            lastFrame = (byte[]) inputMessage.obj;
            lastFrameWidth = inputMessage.arg1;
            lastFrameHeight = inputMessage.arg2;
            if (container != null) {
                Display display = container.getDisplay();
                if (display != null) {
                    lastFrameRotation = display.getRotation();
                }
            }
        }
    }

    /**
     * The previous toast is cancelled so only the latest message is shown. Every error reported
     * this way also ends the session 100 ms later: the connector is closed, the views are cleared
     * and the camera is released.
     */
    private void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(connector.context, message, Toast.LENGTH_LONG);
        toast.show();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                connector.close();
                clearViews();
                connector.cameraPreview.release();
            }
        }, 100);
    }

    /**
     * Records the frame as the latest one, then starts a decode thread only if one is free and
     * scanning is not stopped. A frame that arrives when all threads are busy is not queued, it is
     * simply skipped.
     */
    private void scanFrame(final byte[] data, final int width, final int height) {

        // connector.scanThreads is clamped in place, so a larger configured value is permanently
        // reduced to ScanLimits.maxScanThreads.
        if (connector.scanThreads > ScanLimits.maxScanThreads) {
            connector.scanThreads = ScanLimits.maxScanThreads;
        }

        if (data != null) {
            lastFrame = data;
            lastFrameWidth = width;
            lastFrameHeight = height;
            if (container != null) {
                Display display = container.getDisplay();
                if (display != null) {
                    lastFrameRotation = display.getRotation();
                }
            }
        }

        // pendingScans is raised here, before the thread starts, so the next frame already counts it.
        if (pendingScans.get() < connector.scanThreads && connector.currentState != CameraConnector.State.STOPPED) {
            pendingScans.incrementAndGet();
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {

                    if (data != null) {
                        byte[] tempData;
                        byte[] result;
                        long startTime;
                        // The decode works on a copy, and that copy is what is kept as
                        // lastScanFrame when a result is found.
                        tempData = data.clone();
                        // Frames under the threshold in both dimensions are scanned at full size.
                        // Any others are downscaled and passed with halved dimensions, and integer
                        // division rounds odd sizes down, so 1281 becomes 640. The timing starts
                        // after the downscale, so scanTime covers only the decode.
                        if (width < downscaleThresholdWidth && height < downscaleThresholdHeight) {
                            startTime = System.currentTimeMillis();
                            result = BarcodeScanner.MWBscanGrayscaleImage(tempData, width, height);
                        } else {
                            byte[] scaledData = FrameScaler.downscale(tempData, width, height);
                            startTime = System.currentTimeMillis();
                            result = BarcodeScanner.MWBscanGrayscaleImage(scaledData, width / 2, height / 2);
                        }
                        int scanTime = (int) (System.currentTimeMillis() - startTime);

                        // Scanning may have stopped during the decode, for example through
                        // stopScanning or another thread that found a result first. In that case
                        // the result is dropped.
                        if (connector.currentState != CameraConnector.State.STOPPED) {

                            ArrayList<BarcodeScanner.MWResult> resultsList = new ArrayList<>();

                            // A result is unpacked only when the native result type is 2, which is
                            // the type configureScanner sets.
                            if (result != null && BarcodeScanner.MWBgetResultType() == 2) {
                                BarcodeScanner.MWResults mwResults = new BarcodeScanner.MWResults(result);
                                for (int i = 0; i < mwResults.count; i++) {
                                    BarcodeScanner.MWResult mwResult = mwResults.getResult(i);
                                    resultsList.add(mwResult);
                                }
                            }

                            if (resultsList.size() > 0) {

                                // The state is set to STOPPED before the message is sent, so other
                                // threads that are still decoding discard their results.
                                connector.currentState = CameraConnector.State.STOPPED;

                                lastScanFrame = tempData;
                                lastScanWidth = width;
                                lastScanHeight = height;
                                if (container != null) {
                                    Display display = container.getDisplay();
                                    if (display != null) {
                                        lastScanRotation = display.getRotation();
                                    }
                                }

                                for (BarcodeScanner.MWResult mwResult : resultsList) {
                                    BarcodeScanner.MWBsetDuplicate(mwResult.bytes, mwResult.bytesLength);
                                }

                                // Message 3 carries the result list, with the decode time in arg1,
                                // and is handled by case 3 in startCamera's callback.
                                Message m = Message.obtain(resultHandler, 3, resultsList);
                                if (m != null) {
                                    m.arg1 = scanTime;
                                    if (m.getTarget() != null) {
                                        m.sendToTarget();
                                    }
                                }
                            } else {
                                // Obtain a Message object from the Handler
                                if (resultHandler != null) {
                                    // Message 4 reports a frame without a result. Its what value
                                    // has no case in startCamera's switch, so it falls to the
                                    // default branch there.
                                    Message m = Message.obtain(resultHandler, 4);
                                    if (m != null && m.getTarget() != null) {
                                        m.sendToTarget();
                                    }
                                }
                            }


                        }
                    }

                    // Frees the slot counted before the thread started.
                    pendingScans.decrementAndGet();
                }
            });

            th.start();

        }
    }

    private void startCamera(boolean firstTime) {
        if (resultHandler == null) {
            // Handler(Callback) binds to the looper of the calling thread. startCamera is called
            // from UI-thread runnables, so messages are handled on that thread.
            resultHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message inputMessage) {

                    // Any message means frames are arriving. The preview hidden by buildViews is
                    // shown again and the loading spinner is removed.
                    UiDispatcher.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (previewLayout != null && previewLayout.getVisibility() == RelativeLayout.INVISIBLE) {
                                previewLayout.setVisibility(RelativeLayout.VISIBLE);
                            }

                            if (loadingBar != null && loadingBar.getVisibility() == ProgressBar.VISIBLE) {
                                loadingBar.setVisibility(ProgressBar.GONE);
                            }
                        }
                    });

                    handleFrameMessage(inputMessage, 1);

                    switch (inputMessage.what) {
                        case 1:
                            scanFrame((byte[]) inputMessage.obj, inputMessage.arg1, inputMessage.arg2);
                            break;

                        case 3:

                            connector.currentState = CameraConnector.State.STOPPED;
                            connector.handleResults((ArrayList<BarcodeScanner.MWResult>) inputMessage.obj, inputMessage.arg1);
                            break;

                        default:
                            break;
                    }

                    // Returning false lets the Handler go on to its own handleMessage as well.
                    return false;
                }
            });
        }

        // Only the first start opens the camera. A later call with firstTime false just resumes
        // frames through startPreview.
        if (firstTime) {
            try {
                // lowResolution takes precedence over highResolution, and HD is used when neither
                // is set.
                if (connector.lowResolution) {
                    connector.cameraPreview.setPreviewResolution(CameraPreviewResolution.QHD);
                } else if (connector.highResolution) {
                    connector.cameraPreview.setPreviewResolution(CameraPreviewResolution.FHD);
                } else {
                    connector.cameraPreview.setPreviewResolution(CameraPreviewResolution.HD);
                }
                // onOpened calls updateLayout, which starts the preview. Errors on opening the
                // camera go through showToast, which ends the session.
                connector.cameraPreview.start(textureView, new CameraPreview.Listener() {
                    @Override
                    public void onOpened() {
                        updateLayout();
                    }
                    @Override
                    public void onError(RuntimeException e) {
                        showToast(e.getMessage());
                    }
                });

                // The value -1 means the maximum zoom has not been read yet, and is replaced with
                // the camera's reported maximum.
                if (connector.maxZoom == -1)
                    connector.maxZoom = connector.cameraPreview.getMaxZoom();

                // Zoom values are percentages with 100 meaning no zoom, so a maximum of 100 or
                // less hides the zoom button.
                if (connector.maxZoom <= 100) {
                    if (zoomButton != null) {
                        zoomButton.setVisibility(ImageButton.GONE);
                    }
                } else {
                    if (connector.zoomAllowed && zoomButton != null) {
                        zoomButton.setVisibility(ImageButton.VISIBLE);
                    }
                }

                // detect camera rotation
                Camera.CameraInfo info = new Camera.CameraInfo();
                connector.flipped180 = false;
                Camera.getCameraInfo(CameraPreview.useFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT
                        : Camera.CameraInfo.CAMERA_FACING_BACK, info);
                // The selected camera's mounting orientation decides which flag value is passed to
                // the scanner and whether flipped180 is set.
                if (info.orientation == 270) {
                    BarcodeScanner.MWBenableFlag(0, 24);
                    connector.flipped180 = true;
                } else {
                    BarcodeScanner.MWBenableFlag(0, 16);
                }
            } catch (RuntimeException e) {
                showToast(e.getMessage());
            }
        } else {
            startPreview();
        }
    }

    /**
     * rect is {left, right, top, bottom}. With inPercent set, the values are taken as percent.
     * Otherwise they are pixels and are changed to percent of the scan bounds, with right and
     * bottom stored as width and height. With activated false, only the scanning rectangles are
     * reapplied.
     */
    public void applyCustomRect(int[] rect, boolean inPercent, boolean activated) {
        // With activated true, rect is stored raw in connector.reusableRect. For pixel input,
        // bounds [0, 1280, 0, 720] and rect {128, 640, 72, 360} give left = 10, right = 50 - 10 =
        // 40, top = 10 and bottom = 50 - 10 = 40, which are stored in roiRect.
        if (activated) {
            Rect curRect = scanRect;
            curRect.left = connector.reusableRect.left = rect[0];
            curRect.right = connector.reusableRect.right = rect[1];
            curRect.top = connector.reusableRect.top = rect[2];
            curRect.bottom = connector.reusableRect.bottom = rect[3];

            hasCustomRect = !inPercent;

            if (!inPercent) {
                int[] bounds = getScanBounds();
                connector.scanBounds = bounds;
                float areaW = bounds[1] - bounds[0];
                float areaH = bounds[3] - bounds[2];

                curRect.left = Math.round((connector.reusableRect.left - bounds[0]) / areaW * 100);
                curRect.right = Math.round((connector.reusableRect.right - bounds[0]) / areaW * 100) - curRect.left;
                curRect.top = Math.round((connector.reusableRect.top - bounds[2]) / areaH * 100);
                curRect.bottom = Math.round((connector.reusableRect.bottom - bounds[2]) / areaH * 100) - curRect.top;
            }

            // roiRect gets its own copy, because scanRect is replaced later by updateTargetRect.
            connector.roiRect = new Rect(curRect);
            connector.scanRegion = getScanRegion(false);
        }
        updateTargetRect();
    }

    /**
     * Returns {left, right, top, bottom}. With inPercent it returns roiRect. For a pixel rectangle
     * it returns it unchanged, and otherwise it converts from percent against the current scan
     * bounds.
     */
    public int[] getScanRegion(boolean inPercent) {
        int[] result;

        if (inPercent) {
            result = new int[4];
            result[0] = connector.roiRect.left;
            result[1] = connector.roiRect.right;
            result[2] = connector.roiRect.top;
            result[3] = connector.roiRect.bottom;
        } else if (hasCustomRect) {
            result = new int[4];
            result[0] = connector.reusableRect.left;
            result[1] = connector.reusableRect.right;
            result[2] = connector.reusableRect.top;
            result[3] = connector.reusableRect.bottom;

        } else {
            int[] bounds = getScanBounds();
            connector.scanBounds = bounds;

            RectF pixelRect = new RectF();
            float areaW = bounds[1] - bounds[0];
            float areaH = bounds[3] - bounds[2];

            // This reverses the conversion in applyCustomRect. With bounds [0, 1280, 0, 720] and
            // roiRect {10, 40, 10, 40}, left = 128, right = 128 + 512 = 640, top = 72 and bottom =
            // 72 + 288 = 360.
            pixelRect.left = bounds[0] + areaW * (connector.roiRect.left / 100f);
            pixelRect.right = pixelRect.left + areaW * (connector.roiRect.right / 100f);

            pixelRect.top = bounds[2] + areaH * (connector.roiRect.top / 100f);
            pixelRect.bottom = pixelRect.top + areaH * (connector.roiRect.bottom / 100f);

            result = new int[]{Math.round(pixelRect.left), Math.round(pixelRect.right),
                    Math.round(pixelRect.top), Math.round(pixelRect.bottom)};
        }

        return result;
    }

    public void stop() {
        stopScanning();
    }

    /**
     * Scans a still image instead of a live frame. handleBatchResults is called exactly once, with
     * an empty list on any failure and a scanTime of 0 when the image could not be decoded.
     */
    public void scanImage(byte[] buffer, int limit) {


        int res;

        GrayImage gray = decodeGrayImage(buffer, limit);

        long startTime;
        int scanTime = 0;
        ArrayList<BarcodeScanner.MWResult> resultsList;

        if (gray != null) {

            if (gray.getData() != null) {
                lastFrame = gray.getData();
                lastFrameWidth = gray.getWidth();
                lastFrameHeight = gray.getHeight();
                // Still images always record ROTATION_90, whatever the display rotation is.
                lastFrameRotation = Surface.ROTATION_90;
            }

            byte[] result = null;
            for (int codeType : barcodeTypes) {
                // The scanning rectangle is widened to the whole image for every type, and set
                // back for live scanning once the image is scanned.
                BarcodeScanner.MWBsetScanningRect(codeType, 0f, 0f, 100f, 100f);
            }
            // Modes 0 and 1 try levels 1 to 5 in order and stop at the first result. Other modes
            // make a single attempt at level 4. scanTime is the time of the last attempt only.
            if (connector.imageScanMode <= 1) {
                for (int level = 1; level < 6; level++) {
                    BarcodeScanner.MWBsetLevel(level);
                    startTime = System.currentTimeMillis();
                    result = BarcodeScanner.MWBscanGrayscaleImage(gray.getData(), gray.getWidth(), gray.getHeight());
                    scanTime = (int) (System.currentTimeMillis() - startTime);
                    if (result != null) {
                        break;
                    }
                }
            } else {
                BarcodeScanner.MWBsetLevel(4);
                startTime = System.currentTimeMillis();
                result = BarcodeScanner.MWBscanGrayscaleImage(gray.getData(), gray.getWidth(), gray.getHeight());
                scanTime = (int) (System.currentTimeMillis() - startTime);
            }

            // Restores the level and the scanning rectangles used for live scanning.
            BarcodeScanner.MWBsetLevel(connector.scanLevel);
            updateTargetRect();


            if (result != null) {
                BarcodeScanner.MWResults mwResults = new BarcodeScanner.MWResults(result);

                if (mwResults.count > 0) {

                    if (gray.getData() != null) {
                        lastScanFrame = gray.getData();
                        lastScanWidth = gray.getWidth();
                        lastScanHeight = gray.getHeight();
                        lastScanRotation = Surface.ROTATION_90;
                    }

                    resultsList = new ArrayList<>();
                    for (res = 0; res < mwResults.count; res++) {
                        BarcodeScanner.MWResult mwResult = mwResults.getResult(res);
                        resultsList.add(mwResult);
                    }

                    connector.handleBatchResults(resultsList, scanTime);
                } else {
                    connector.handleBatchResults(new ArrayList<BarcodeScanner.MWResult>(), scanTime);
                }
            } else {
                connector.handleBatchResults(new ArrayList<BarcodeScanner.MWResult>(), scanTime);
            }
        } else {
            connector.handleBatchResults(new ArrayList<BarcodeScanner.MWResult>(), 0);
        }


    }

    /**
     * Does nothing before the views exist. Deactivating stops the state, pauses the overlay and
     * detaches it if attached. Activating sets PREVIEW, unpauses the overlay and attaches it if it
     * is not attached yet.
     */
    public void setPreviewActive(boolean activated) {
        if (rootLayout != null) {
            if (!activated) {
                connector.currentState = CameraConnector.State.STOPPED;
                connector.overlay.setPaused(true);

                if (connector.overlay.isAttached() && connector.currentState == CameraConnector.State.STOPPED) {
                    connector.overlay.removeOverlay();
                }

            } else {
                connector.currentState = CameraConnector.State.PREVIEW;

                connector.overlay.setPaused(false);
                if (!connector.overlay.isAttached() && connector.currentState != CameraConnector.State.STOPPED) {
                    connector.overlay.addOverlay(connector.context.getResources().getDisplayMetrics(), this.textureView);
                }

                if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && scannerLayout != null) {
                    connector.overlay.addViewFinderToView(scannerLayout, connector.useDialog);
                }
            }
        }
    }

    /**
     * The array order is {left, right, top, bottom}, not Rect order, and matches getScanRegion.
     */
    public int[] getScanBounds() {
        Rect scanningRect = computeScanRect();
        return new int[]{scanningRect.left, scanningRect.right, scanningRect.top, scanningRect.bottom};
    }

    /**
     * Falls back to the latest frame when no frame has produced a result yet. A failed conversion
     * returns null instead of throwing.
     */
    public Bitmap getLastScanBitmap() {
        if (lastScanFrame != null) {
            try {
                return connector.cameraPreview.toBitmap(lastScanFrame, lastScanWidth, lastScanHeight);
            } catch (Exception e) {
                return null;
            }
        } else {
            return getLastFrameBitmap();
        }
    }

    /**
     * Toggles only when the requested state differs, so repeated calls with the same value have no
     * effect.
     */
    public void setFlash(boolean activated) {
        if (flashOn != activated) {
            toggleFlash();
        }
    }

    public Bitmap getLastFrameBitmap() {
        if (lastFrame != null) {
            try {
                return connector.cameraPreview.toBitmap(lastFrame, lastFrameWidth, lastFrameHeight);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Zoom limits are refreshed before the level is applied. Level 0 always sets 100. Levels 1 and
     * 2 change the camera zoom only for values of 100 or more, but their icon is updated either
     * way.
     */
    public void updateZoomButton(boolean immediately) {
        connector.updateZoomLimits();


        switch (connector.zoomLevel) {
            case 0:
                connector.cameraPreview.setZoom(100, immediately);
                if (zoomButton != null) {
                    zoomButton.setImageResource(R.drawable.zoom);
                }
                break;
            case 1:
                if (connector.zoomLevel1Percent >= 100) {
                    connector.cameraPreview.setZoom(connector.zoomLevel1Percent, immediately);
                }
                if (zoomButton != null) {
                    zoomButton.setImageResource(R.drawable.zoom);
                }
                break;
            case 2:
                if (connector.zoomLevel2Percent >= 100) {
                    connector.cameraPreview.setZoom(connector.zoomLevel2Percent, immediately);
                }
                if (zoomButton != null) {
                    // Level 2 shows the zoom-out icon because cycleZoom wraps from 2 back to 0.
                    zoomButton.setImageResource(R.drawable.zoom_out);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the same 2, 2, 96, 96 rectangle for each code listed in barcodeTypes, and
     * updateTargetRect later replaces these rectangles. It also disables location tracking and
     * selects result type 2, which scanFrame checks for.
     */
    public void configureScanner() {

        BarcodeScanner.MWBsetDirection(3);

        Rect fullRect = new Rect(2, 2, 96, 96);

        BarcodeScanner.MWBsetScanningRect(256, fullRect);
        BarcodeScanner.MWBsetScanningRect(8, fullRect);
        BarcodeScanner.MWBsetScanningRect(512, fullRect);
        BarcodeScanner.MWBsetScanningRect(32, fullRect);
        BarcodeScanner.MWBsetScanningRect(128, fullRect);

        BarcodeScanner.MWBsetScanningRect(2, fullRect);
        BarcodeScanner.MWBsetScanningRect(16, fullRect);
        BarcodeScanner.MWBsetScanningRect(64, fullRect);
        BarcodeScanner.MWBsetScanningRect(1, fullRect);
        BarcodeScanner.MWBsetScanningRect(4, fullRect);

        BarcodeScanner.MWBsetScanningRect(1024, fullRect);
        BarcodeScanner.MWBsetScanningRect(2048, fullRect);
        BarcodeScanner.MWBsetScanningRect(4096, fullRect);
        BarcodeScanner.MWBsetScanningRect(8192, fullRect);
        BarcodeScanner.MWBsetScanningRect(16384, fullRect);
        BarcodeScanner.MWBsetScanningRect(32768, fullRect);
        BarcodeScanner.MWBsetScanningRect(65536, fullRect);

        connector.locationTracker.setEnabled(false);

        BarcodeScanner.MWBsetParam(4, 16, 0);

        BarcodeScanner.MWBsetResultType(2);
    }

    /**
     * Detaches the children, drops every view reference and removes the root from its parent.
     * rootLayout ending up null is what makes buildViews create the view tree again.
     */
    public void clearViews() {

        if (previewLayout != null) {
            previewLayout.removeAllViews();
        }
        if (scrollView != null) {
            scrollView.removeView(previewLayout);
        }
        if (rootLayout != null) {
            rootLayout.removeAllViews();
        }
        flashButton = null;
        zoomButton = null;
        closeButton = null;
        scannerLayout = null;
        indicatorView = null;
        textureView = null;
        previewLayout = null;
        scrollView = null;
        loadingBar = null;

        if (rootLayout != null && rootLayout.getParent() != null) {
            ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
        }
        rootLayout = null;
    }

    /**
     * Maps the percent region of interest onto the full preview frame, taking into account the
     * part of the texture cropped by the scroll view. It does nothing without views.
     */
    public void updateTargetRect() {
        if (rootLayout != null) {

            // These are the fraction hidden on each side and the fraction visible. A 1316 x 2340
            // texture in a 1080 x 2340 scroll view gives a horizontal padding of 118 / 1316 ≈
            // 0.0897, a horizontal ratio of ≈ 0.8207, and a vertical padding of 0 with a vertical
            // ratio of 1.
            float horizontalPaddingRatio = (float) (textureView.getWidth() - scrollView.getWidth()) / 2f / textureView.getWidth();
            float verticalPaddingRatio = (float) (textureView.getHeight() - scrollView.getHeight()) / 2f / textureView.getHeight();

            float horizontalRatio = scrollView.getWidth() / (float) textureView.getWidth();

            float verticalRatio = scrollView.getHeight() / (float) textureView.getHeight();

            // For a portrait texture the two axes are swapped, matching the axes rotateRect
            // produces. The example above then gives a vertical padding of 0.0897 and a vertical
            // ratio of 0.8207.
            if (textureView.getWidth() < textureView.getHeight()) {
                float tmpPadding = horizontalPaddingRatio;
                horizontalPaddingRatio = verticalPaddingRatio;
                verticalPaddingRatio = tmpPadding;

                float tmpRatio = horizontalRatio;
                horizontalRatio = verticalRatio;
                verticalRatio = tmpRatio;
            }

            RectF internalScanRect = rotateRect(connector.roiRect.left, connector.roiRect.top, connector.roiRect.right, connector.roiRect.bottom);

            scanRect = new Rect(Math.round(internalScanRect.left), Math.round(internalScanRect.top), Math.round(internalScanRect.right), Math.round(internalScanRect.bottom));

            for (int i = 0; i < barcodeTypes.length; i++) {
                // The expression width * ratio / width reduces to the ratio itself. Each start is
                // the percent times the visible fraction plus the hidden margin, so a top of 10
                // maps to (0.10 * 0.8207 + 0.0897) * 100 ≈ 17.2. Extents are scaled by the ratio
                // only.
                BarcodeScanner.MWBsetScanningRect(barcodeTypes[i], (scanRect.left / 100f * (textureView.getWidth() * horizontalRatio / textureView.getWidth()) + horizontalPaddingRatio) * 100f,
                        (scanRect.top / 100f * (textureView.getHeight() * verticalRatio / textureView.getHeight()) + verticalPaddingRatio) * 100f,
                        (scanRect.right / 100f) * (textureView.getWidth() * horizontalRatio / textureView.getWidth()) * 100f,
                        (scanRect.bottom / 100f) * (textureView.getWidth() * verticalRatio / textureView.getWidth()) * 100f);
            }

            // The target is skipped when it is disabled, or when style H is set with an all-zero
            // center and size. Without style H a 1 x 1 target at the center (50, 50) is used.
            if (connector.targetLocationEnabled
                    && !(connector.targetCenterX == 0 && connector.targetCenterY == 0 && connector.targetWidth == 0 && connector.targetHeight == 0 && connector.targetLocationStyleH)) {
                float tX = 50f, tY = 50f, tW = 1f, tH = 1f;

                if (connector.targetLocationStyleH) {
                    tX = connector.targetCenterX;
                    tY = connector.targetCenterY;
                    tW = connector.targetWidth;
                    tH = connector.targetHeight;
                }

                // Converts the center to a top-left corner and clips to 0..100. A center of 50
                // with width 20 gives 40. A center of 5 with width 20 gives -5, so the width
                // shrinks to 15 and the start is passed as 0.
                tX -= tW / 2f;
                tY -= tH / 2f;
                if (tX >= 0) {
                    if (tX + tW > 100f) tW = 100f - tX;
                } else {
                    tW += tX;
                }
                if (tY >= 0) {
                    if (tY + tH > 100f) tH = 100f - tY;
                } else {
                    tH += tY;
                }

                RectF targetRect = rotateRect(tX >= 0 ? tX : 0f, tY >= 0 ? tY : 0f, tW, tH);

                BarcodeScanner.MWBsetTargetRect((horizontalPaddingRatio + targetRect.left / 100f * (textureView.getWidth() * horizontalRatio / textureView.getWidth())) * 100f,
                        (verticalPaddingRatio + targetRect.top / 100f * (textureView.getHeight() * verticalRatio / textureView.getHeight())) * 100f,
                        targetRect.right / 100f * (textureView.getWidth() * horizontalRatio / textureView.getWidth()) * 100f,
                        targetRect.bottom / 100f * (textureView.getWidth() * verticalRatio / textureView.getWidth()) * 100f);
            } else {
                BarcodeScanner.MWBsetTargetRect(0, 0, 0, 0);
            }
        }
    }

    /**
     * Returns the part of the preview frame, in frame pixels, that stays visible when the frame
     * covers the container. The display size is used when no container is set.
     */
    private Rect computeScanRect() {
        int w;
        int h;
        if (container == null) {
            Point size = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
            w = size.x;
            h = size.y;
        } else {
            w = container.getWidth();
            h = container.getHeight();
        }
        float containerRatio = (float) w / (float) h;
        float frameWidth = connector.previewSize.x;
        float frameHeight = connector.previewSize.y;
        float desiredRatio = frameWidth / frameHeight;

        Rect desiredRect = new Rect(0, 0, (int) frameWidth, (int) frameHeight);

        // Equal ratios keep the whole frame. For a 720 x 1280 frame in a 1080 x 2340 container,
        // the frame is scaled to 1316.25 px wide and 17.9% is hidden. That gives left =
        // round(0.0897 * 720) = 65 and right = round(65 + 590.8) = 656, with top 0 and bottom
        // 1280.
        if (containerRatio != desiredRatio) {
            if (containerRatio > desiredRatio) {
                float scaledHeight = w / frameWidth * frameHeight;
                float diff = (scaledHeight - h) / scaledHeight;
                float padding = diff / 2f;
                desiredRect.left = 0;
                desiredRect.top = Math.round(padding * frameHeight);

                desiredRect.right = (int) frameWidth;
                desiredRect.bottom = Math.round(desiredRect.top + frameHeight * (1 - diff));
            } else if (containerRatio < desiredRatio) {
                float scaledWidth = h / frameHeight * frameWidth;
                float diff = (scaledWidth - w) / scaledWidth;
                float padding = diff / 2f;
                desiredRect.left = Math.round(padding * frameWidth);
                desiredRect.top = 0;

                desiredRect.right = Math.round(desiredRect.left + frameWidth * (1 - diff));
                desiredRect.bottom = (int) frameHeight;
            }
        }

        return desiredRect;
    }

    /**
     * Called once per tick, and the bar shows the remaining time as max minus the elapsed value.
     */
    private void incrementProgress() {
        progressValue += 250;
        if (progressBar != null) {
            progressBar.setProgress(progressBar.getMax() - progressValue);
        }
    }

    private void postLayoutUpdate() {
        UiDispatcher.runOnUiThread(new LayoutUpdater(this));
    }

    /**
     * Resumes frames and arms decoding when the scan was started without a trigger. The preview
     * is shown when the first frame message comes in.
     */
    private void startPreview() {
        try {
            connector.cameraPreview.resumePreview();
            connector.currentState = connector.nextState;
            connector.cameraPreview.requestPreviewFrame(resultHandler, 1);
            setPreviewActive(connector.nextState != CameraConnector.State.STOPPED);
        } catch (RuntimeException e) {
            showToast(e.getMessage());
        }
    }

    /**
     * The first tick runs immediately on the calling thread. Later ticks are posted every 250 ms
     * on a Handler bound to that thread's looper.
     */
    private void startProgressTicker() {
        progressHandler = new Handler();
        progressTicker = new ProgressTicker(this);
        progressTicker.run();
    }

    /**
     * Without the camera permission nothing is built or started. Otherwise all work happens on the
     * UI thread, and the texture's surface callback then starts the camera.
     */
    private void buildViews() {
        int cameraAllowed = connector.context.getPackageManager().checkPermission(Manifest.permission.CAMERA,
                connector.context.getPackageName());

        if (cameraAllowed == PackageManager.PERMISSION_GRANTED) {
            connector.overlay.setPaused(false);
            UiDispatcher.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first run builds the view tree. Later runs reuse it, resize it and
                    // restart the preview.
                    if (rootLayout == null) {
                        rootLayout = new RelativeLayout(connector.context);

                        container.addView(rootLayout);

                        if (previewLayout == null) {
                            previewLayout = new RelativeLayout(connector.context);
                        }
                        if (scrollView == null) {
                            scrollView = new ScrollView(connector.context);
                            scrollView.setClipToPadding(true);
                            scrollView.setFillViewport(true);
                            scrollView.setVerticalScrollBarEnabled(false);

                            // The scroll view consumes every touch, so the user cannot scroll the
                            // oversized preview. OverlayRefresher sets its position with scrollTo.
                            scrollView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });

                            scrollView.addView(previewLayout);

                            rootLayout.addView(scrollView);
                        }

                        if (textureView == null) {
                            textureView = new TextureView(connector.context);
                            // The controller listens for its own texture, so the surface becoming
                            // available is what calls startCamera(true).
                            textureView.setSurfaceTextureListener(PreviewController.this);

                            previewLayout.addView(textureView);
                        }

                        if (loadingBar == null) {
                            loadingBar = new ProgressBar(connector.context);
                            RelativeLayout.LayoutParams layoutParamsPP = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutParamsPP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            loadingBar.setLayoutParams(layoutParamsPP);
                            // The loading spinner stays visible until the first message reaches
                            // resultHandler.
                            loadingBar.setVisibility(ProgressBar.VISIBLE);
                            rootLayout.addView(loadingBar);
                            rootLayout.bringChildToFront(loadingBar);
                        }

                        // Legacy mode builds 50 dp buttons in code, aligned to the oversized
                        // preview's edges. LayoutUpdater then moves them with margins into the
                        // visible area.
                        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {

                            if (connector.flashAllowed) {
                                int buttonSize = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);

                                flashButton = new ImageButton(connector.context);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        buttonSize, buttonSize);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                                flashButton.setImageResource(R.drawable.flashbuttonoff);
                                flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                flashButton.setBackgroundColor(Color.TRANSPARENT);

                                if (flashButton != null) {
                                    flashButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            toggleFlash();
                                        }
                                    });
                                }

                                previewLayout.addView(flashButton, layoutParams);
                                previewLayout.bringChildToFront(flashButton);
                            }

                            if (connector.zoomAllowed) {
                                int buttonSize = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);

                                zoomButton = new ImageButton(connector.context);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        buttonSize, buttonSize);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                                zoomButton.setImageResource(R.drawable.zoom);
                                zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                zoomButton.setBackgroundColor(Color.TRANSPARENT);

                                if (zoomButton != null) {
                                    zoomButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            cycleZoom();
                                        }
                                    });
                                }

                                previewLayout.addView(zoomButton, layoutParams);
                                previewLayout.bringChildToFront(zoomButton);

                            }

                            if (connector.closeButtonEnabled || connector.useDialog) {
                                int buttonSize = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);

                                closeButton = new ImageButton(connector.context);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        buttonSize, buttonSize);
                                // This is the same top-right corner as the flash button.
                                // LayoutUpdater moves the close button to the bottom of the
                                // visible area.
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                closeButton.setImageResource(R.drawable.close_scanner);
                                closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                closeButton.setBackgroundColor(Color.TRANSPARENT);
                                previewLayout.addView(closeButton, layoutParams);
                                previewLayout.bringChildToFront(closeButton);
                            }

                        } else {

                            if (scannerLayout != null && scannerLayout.getParent() != null) {
                                ((ViewGroup) scannerLayout.getParent()).removeView(scannerLayout);
                            }
                            LayoutInflater li = LayoutInflater.from(connector.context);
                            // The dialog and non-dialog modes use different layouts. Controls are
                            // looked up by tag, and the ones the connector disallows are hidden.
                            scannerLayout = (RelativeLayout) li.inflate(connector.useDialog ?
                                    R.layout.cmb_scanner_view : R.layout.cmb_scanner_partial_view, null);
                            previewLayout.addView(scannerLayout);
                            previewLayout.bringChildToFront(scannerLayout);

                            zoomButton = (ImageButton) scannerLayout.findViewWithTag("1110");
                            flashButton = (ImageButton) scannerLayout.findViewWithTag("1111");
                            closeButton = (ImageButton) scannerLayout.findViewWithTag("1112");
                            progressBar = (ProgressBar) scannerLayout.findViewWithTag("1116");

                            if (zoomButton != null) {
                                if (!connector.zoomAllowed) {
                                    zoomButton.setVisibility(ImageButton.GONE);
                                } else {
                                    zoomButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            cycleZoom();
                                        }
                                    });
                                }
                            }

                            if (flashButton != null) {
                                if (!connector.flashAllowed) {
                                    flashButton.setVisibility(ImageButton.GONE);
                                } else {
                                    flashButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            toggleFlash();
                                        }
                                    });
                                }
                            }

                            if (closeButton != null) {
                                if (!connector.closeButtonEnabled && !connector.useDialog) {
                                    closeButton.setVisibility(ImageButton.GONE);
                                }
                            }

                        }

                        // The indicator is removed from any previous parent first, because a view
                        // can have only one parent. It is then added as a 70 dp square at the top
                        // center, and LayoutUpdater sets its margin.
                        if (indicatorView != null) {
                            if (indicatorView.getParent() != null) {
                                ((RelativeLayout) indicatorView.getParent()).removeView(indicatorView);
                            }
                            int indicatorSize = (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 70, displayMetrics);

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    indicatorSize, indicatorSize);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            previewLayout.addView(indicatorView, layoutParams);
                            previewLayout.bringChildToFront(indicatorView);
                        }

                        postLayoutUpdate();

                        rootLayout.setVisibility(RelativeLayout.VISIBLE);
                    } else {
                        // When the tree already exists, the preview is hidden behind the spinner
                        // until frames arrive again. The root stays hidden for orientation 1
                        // unless keepVisible is set, and the camera is resumed without reopening.
                        postLayoutUpdate();

                        loadingBar.setVisibility(ProgressBar.VISIBLE);
                        previewLayout.setVisibility(RelativeLayout.INVISIBLE);

                        if (connector.orientation == 1
                                && !connector.keepVisible) {
                            rootLayout.setVisibility(RelativeLayout.GONE);
                        } else {
                            rootLayout.setVisibility(RelativeLayout.VISIBLE);
                        }

                        startCamera(false);
                    }

                    // The listener is registered on each build and removed in stopScanning.
                    container.addOnLayoutChangeListener(layoutListener);
                }
            });
        }
    }

    /**
     * Cancels any pending tick and drops both references. showProgress relies on this before
     * starting a new ticker, and any exception is ignored.
     */
    private void stopProgressTicker() {
        try {
            if (progressHandler != null && progressTicker != null) {
                progressHandler.removeCallbacks(progressTicker);
            }
            progressHandler = null;
            progressTicker = null;
        } catch (Exception ignored) {

        }
    }

    /**
     * Runs on the UI thread. The state becomes STOPPED first, so decode threads already running
     * discard their results.
     */
    private void stopScanning() {
        UiDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connector.currentState = CameraConnector.State.STOPPED;
                connector.zoomLevel = 0;
                setFlash(false);
                // Frames are sent to a new Handler with no callback, whose default handleMessage
                // does nothing, so they no longer reach resultHandler.
                connector.cameraPreview.requestPreviewFrame(new Handler(), 1);
                if (container != null) {
                    container.removeOnLayoutChangeListener(layoutListener);
                }
                if (rootLayout != null) {
                    connector.overlay.removeOverlay();
                    // zoomLevel was reset to 0 above, so this applies 100% zoom immediately.
                    updateZoomButton(true);
                    connector.cameraPreview.pausePreview();
                    // Dialog mode tears the views down completely. Otherwise the root is only
                    // hidden so buildViews can reuse it.
                    if (connector.useDialog) {
                        clearViews();
                    } else {
                        rootLayout.setVisibility(RelativeLayout.GONE);
                    }
                    // Setting this to null makes the next startCamera create a new handler.
                    // showProgress(0) then hides the bar and stops the ticker.
                    resultHandler = null;
                    showProgress(0);
                }
            }
        });
    }

    private int getDisplayRotation() {
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Toggle flash mode
     */
    private void toggleFlash() {
        flashOn = !flashOn;
        applyFlash();
    }

    /**
     * Cycle current zoom level
     */
    private void cycleZoom() {
        // Cycles 0, 1, 2 and back to 0.
        connector.zoomLevel++;
        if (connector.zoomLevel > 2) connector.zoomLevel = 0;

        updateZoomButton(true);
    }

    /**
     * Without torch support the flash button is hidden and connector.torchOn is forced to false,
     * whatever flashOn holds.
     */
    private void applyFlash() {
        if (connector.cameraPreview.isTorchSupported()) {
            if (flashButton != null) {
                flashButton.setImageResource(flashOn ? R.drawable.flashbuttonon : R.drawable.flashbuttonoff);
                flashButton.postInvalidate();
            }
            connector.cameraPreview.setTorch(flashOn);
            connector.torchOn = flashOn;
        } else {
            if (flashButton != null) {
                flashButton.setVisibility(ImageButton.GONE);
            }
            connector.torchOn = false;
        }
    }

    /**
     * max uses the same units as progressValue, which grows by 250 every 250 ms, so it reads as
     * milliseconds. A max of 0 hides the bar and starts no ticker.
     */
    public void showProgress(int max) {
        if (progressHandler != null) {
            stopProgressTicker();
        }
        if (progressBar != null) {
            if (max == 0) {
                progressBar.setVisibility(ProgressBar.GONE);
            } else {

                progressBar.setVisibility(ProgressBar.VISIBLE);
                progressValue = 0;
                progressBar.setMax(max);
                startProgressTicker();
            }
        }
    }

    public void setContainer(ViewGroup container) {
        this.container = container;

    }

    /**
     * The view is assigned on the UI thread. It is placed only by the next buildViews and
     * positioned by LayoutUpdater.
     */
    public void setIndicatorView(final RelativeLayout indicatorView) {
        UiDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PreviewController.this.indicatorView = indicatorView;
            }
        });
    }

    /**
     * Only builds the views. The camera starts later, when the texture's surface becomes
     * available.
     */
    public void start() {
        buildViews();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        UiDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // In orientation 1 the root stays hidden unless keepVisible is set, before the
                // camera is opened.
                if (connector.orientation == 1
                        && !connector.keepVisible) {
                    rootLayout.setVisibility(RelativeLayout.GONE);
                }
                startCamera(true);
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        // Returning false means the TextureView does not release the SurfaceTexture itself. It is
        // released here 200 ms later, on a Handler bound to the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (surface != null) {
                    surface.release();
                }
            }
        }, 200L);
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        UiDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PreviewController.this.connector.cameraPreview.updateDisplayOrientation();
            }
        });
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Holds the controller weakly, so a pending tick does not keep it alive. With a max of 3000,
     * ticks at 0, 250, …, 2750 ms raise the value to 3000, the bar reaches 0 and no further tick
     * is posted.
     */
    private static class ProgressTicker implements Runnable {
        final WeakReference<PreviewController> controller;

        public ProgressTicker(PreviewController controller) {
            this.controller = new WeakReference<>(controller);
        }

        @Override
        public void run() {
            PreviewController controller = this.controller.get();
            if (controller != null) {
                controller.incrementProgress();
                if (controller.progressValue < controller.progressBar.getMax()) {
                    // stopProgressTicker sets progressHandler to null, which ends the chain at its
                    // next tick.
                    if (controller.progressHandler != null) {
                        controller.progressHandler.postDelayed(controller.progressTicker, 250);
                    }
                }
            }
        }
    }
}
