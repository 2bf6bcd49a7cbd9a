/*
 * Runs a byte-stream reader connection on the device camera. Text commands written through doWrite
 * are parsed by handleCommand, then either answered here or passed to CameraSettings. Every reply,
 * scan result, XML report and image is appended to a shared ByteArrayOutputStream, which readBytes
 * drains, waiting and being woken through bufferLock. waitForConnect must run first: it checks the
 * camera permission, registers the BarcodeScanner license, builds the PreviewController and loads
 * saved settings. closeConnection tears the views down and marks the stream closed, so blocked
 * readers return -1. Scans are started and ended by commands, the soft trigger, the volume keys or
 * the auto-stop timer; decoded codes return through handleResults or handleBatchResults, which
 * filter them, count reads and emit output according to the outputEnabled switches and the
 * resultFormat framing.
 */
package com.solvilio.cmbsdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.camera.CameraPreview;
import app.camera.CameraPreviewFactory;
import com.solvilio.cmbsdk.enums.CameraPreviewResolution;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.mwoverlay.MWOverlay;
import com.manateeworks.BarcodeScanner;
import ui.UiDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reader-facing byte stream is produced in this process from camera and decoder events, not
 * received from a device. Package-private fields are left open to the classes of this package that
 * are given this instance, CameraSettings and PreviewController among them, so the defaults below
 * are only starting values.
 */
class CameraConnector extends AbstractSystemConnector {
    /**
     * Codes gathered for the batch in progress. Each DecodeResult keeps the resultSeq that was
     * current when its frame was handled; resetBatch clears the list after every report.
     */
    private ArrayList<DecodeResult> decodeResults;
    /**
     * One ImageResult per handled frame while image or SVG output is on, sent after the batch's
     * text and XML and cleared together with decodeResults.
     */
    private ArrayList<ImageResult> imageResults;
    private ImageResult imageResult;
    private ImageButton triggerButton;
    private View.OnKeyListener keyListener;
    int pendingCount;
    private Dialog dialog;
    /**
     * Set once startScanning has opened a preview session and cleared by stopScanning; a start
     * while it is set only re-arms the trigger.
     */
    boolean started = false;
    /**
     * True while a decode attempt is armed; the volume key listener reads it to choose between
     * starting a scan and finishing it.
     */
    private boolean scanActive = false;
    /**
     * Host view for the preview. When useDialog is set, startScanning creates a fresh
     * RelativeLayout inside a full-screen Dialog, and the dismiss listener sets this back to null.
     */
    private ViewGroup container = null;
    PreviewController previewController = null;
    CameraSettings cameraSettings = null;
    /**
     * imageSize, imageRequestId and imageStatus carry an IMAGE.LOAD request over to the next raw
     * write, which doWrite treats as the image bytes; -1 means no load is pending.
     */
    private int imageSize = -1;
    private int imageRequestId = -1;
    private DmccResponseStatus imageStatus = DmccResponseStatus.NO_ERROR;
    /**
     * A license given through setLicense takes precedence over the manifest meta-data; a non-null
     * licenseCustomKey switches registration to the custom-key call.
     */
    private String license = null;
    private String licenseCustomKey = null;
    int scanLimit = ScanLimits.DEFAULT_SCAN_LIMIT;
    /**
     * Reply stream returned by readBytes. Writers append to it and readers consume it from
     * readPosition; its own monitor guards the buffer and readPosition together.
     */
    private ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
    /**
     * Holds no data. Readers wait on it and writers notify it after appending, so a blocked
     * readBytes wakes as soon as bytes arrive instead of sleeping out its timeout.
     */
    private final Object bufferLock = new Object();
    /**
     * Serialises the worker threads started by captureImage when they store their encoded image.
     */
    private final Object decodeLock = new Object();
    /**
     * Ids for results and images in replies. It rises by the number of codes per handled frame, by
     * one per bad read, and by one more when a group of several codes is flushed.
     */
    private int resultSeq = 0;
    /**
     * Counters reported in the statistics XML. goodReads counts handled frames that had codes, not
     * single codes, and triggersMissed counts every trigger switched off.
     */
    private int badReads = 0;
    private int goodReads = 0;
    private int triggersMissed = 0;
    boolean autoFocusEnabled = true;
    boolean autoFocusAllowed = true;
    boolean zoomAllowed = true;
    boolean flashAllowed = true;
    boolean keyListenerEnabled = true;
    boolean triggerButtonEnabled = true;
    boolean scanRegionEnabled = false;
    boolean overlayEnabled = false;
    boolean torchOnStart = false;
    boolean continuousScan = false;
    boolean extraOptionEnabled = false;
    /**
     * Auto-stop delay in milliseconds. Every place that posts autoStopRunnable skips the post when
     * this is zero or less.
     */
    int scanTimeoutMs = 60000;
    int retryCount = 2;
    private int featureFlags = 0;
    int cameraType = 0;
    /**
     * Framing used by sendPayload: 0 sends data with no header, 2 adds a length-of-length field,
     * and any other value uses the plain header.
     */
    int resultFormat = 0;
    /**
     * A value above zero puts the message id into result headers as "::id".
     */
    int idPrefixMode = 1;
    int sendMode = 1;
    /**
     * Output switches by index as used in this class: 0 or 7 the read string, 1 the result XML, 2
     * the statistics XML, 3 the captured image and 4 the SVG graphics. The other slots are not
     * read here.
     */
    boolean[] outputEnabled = new boolean[]{true, false, false, false, false, false, false, false, false, false, false};
    /**
     * -1 means the camera's zoom maximum is not yet known. updateZoomLimits fetches it once and
     * clamps the two zoom level percentages to it.
     */
    int maxZoom = -1;
    int zoomLevel = 0;
    int zoomLevel1Percent = 150;
    int zoomLevel2Percent = 300;
    int beepCount = 1;
    int beepMode = 1;
    boolean vibrateEnabled = true;
    boolean pendingRefresh = false;
    /**
     * Preview size in display orientation; updateRotation swaps width and height in portrait.
     */
    Point previewSize = null;
    /**
     * Scan region in preview pixels, laid out as left, right, top, bottom, which is how cropToRoi
     * and buildSvg read it. It stays null until a preview controller reports one.
     */
    int[] scanRegion = null;
    boolean roiEnabled = false;
    boolean roiVisible = true;
    Rect reusableRect = new Rect();
    /**
     * Region of interest in percent of the SVG size, drawn as the ROI polygon by buildSvg outside
     * overlay mode.
     */
    Rect roiRect = new Rect(2, 2, 96, 96);
    boolean showTarget = false;
    /**
     * Target marker centre and size in percent. They are drawn into the SVG only when showTarget
     * and targetLocationEnabled are both set.
     */
    int targetCenterX = 50;
    int targetCenterY = 50;
    int targetWidth = 10;
    int targetHeight = 10;
    boolean targetLocationEnabled = false;
    boolean targetLocationStyleH = true;
    /**
     * 5 is the only value handleResults tests. It suppresses vibration and, after a full batch,
     * restarts the timeout instead of stopping the preview.
     */
    int triggerMode = 2;
    int pollInterval = 1000;
    int imageFormat = 1;
    int imageQuality = 50;
    int imageScaleFactor = 1;
    private ToneGenerator toneGenerator = null;
    /**
     * Created by the constructor, so it is bound to the looper of the constructing thread; it runs
     * the auto-stop timer.
     */
    final Handler handler = new Handler();
    /**
     * Fires scanTimeoutMs after a trigger. With no soft trigger and no continuous scan it ends the
     * whole session through finishScan, which reports a bad read unless a batch is pending.
     * Otherwise only the trigger is released, and the preview stays open for the next press.
     */
    final Runnable autoStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (!CameraConnector.this.triggerButtonEnabled && !CameraConnector.this.continuousScan) {
                CameraConnector.this.finishScan();
            } else {
                CameraConnector.this.setTriggerState(false);
            }
        }
    };
    /**
     * When set, rotateBitmap subtracts 180 degrees from every rotation it applies.
     */
    boolean flipped180 = false;
    /**
     * The result handlers set currentState back to PREVIEW when decoding should go on;
     * startScanning and stopScanning write nextState.
     */
    State currentState = State.STOPPED;
    State nextState = State.STOPPED;
    private RelativeLayout triggerLayout = null;
    /**
     * Number of codes that completes one read. Values above 1 also enable the per-symbology limits
     * and the duplicate filter.
     */
    int resultsPerBatch = 1;
    boolean batchMode = false;
    /**
     * How many recent results back a repeat of the same text in the same symbology family is still
     * refused; zero turns the check off.
     */
    int duplicateWindow = 0;
    int dataMatrixLimit = 1;
    int qrLimit = 1;
    int oneDLimit = 1;
    int dotCodeLimit = 1;
    /**
     * Counts for the batch in progress; resetBatch zeroes them together.
     */
    private int batchCount = 0;
    private int oneDCount = 0;
    private int dataMatrixCount = 0;
    private int qrCount = 0;
    private int dotCodeCount = 0;
    private boolean keyListenerAttached = false;
    private ViewGroup rootView = null;
    /**
     * Index of the first unread byte in outputBuffer; -1 marks the stream closed, so readBytes
     * returns end of stream.
     */
    private int readPosition = 0;
    Context context;
    MWOverlay overlay;
    CameraPreview cameraPreview;
    boolean useDialog;
    boolean torchOn = false;
    int scanLevel = 2;
    int scanThreads = 1;
    int imageScanMode = 0;
    int rereadTime = 0;
    boolean lowResolution = false;
    boolean highResolution = false;
    boolean closeButtonEnabled = false;
    int orientation = 0;
    boolean keepVisible = false;
    boolean scanRectInPercent = true;
    int[] scanBounds = null;
    boolean roiAlignmentRequired = true;
    boolean settingsApplied = false;
    final LocationTracker locationTracker = new LocationTracker();

    /**
     * States exchanged with the preview controller through currentState and nextState; this class
     * only assigns them.
     */
    public enum State {
        STOPPED,
        PREVIEW,
        DECODING
    }

    /**
     * Creates the overlay and the camera preview at once but builds no views. A cameraType of 2
     * selects the front camera. useDialog starts as true, so scans open their own full-screen
     * dialog until setContainer supplies a host view.
     */
    CameraConnector(Context context, int cameraType, int featureFlags) {
        this.context = context;
        this.overlay = new MWOverlay(context);
        this.cameraPreview = CameraPreviewFactory.create(this.context);
        // The overlay settings are static fields, so the style chosen here applies to every
        // MWOverlay in the process, not only to this connector's.
        if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
            MWOverlay.viewportLineColor = Color.WHITE;
            MWOverlay.blinkingLineWidth = 1F;
            MWOverlay.viewportLineWidth = 1F;
            MWOverlay.viewportLineAlpha = 1F;
        } else {
            MWOverlay.viewportLineColor = Color.rgb(253, 236, 80);
            MWOverlay.isViewportVisible = false;
            MWOverlay.isBlinkingLineVisible = false;
            MWOverlay.viewportLineWidth = 3F;
            MWOverlay.blinkingLineAlpha = 0F;
        }

        this.featureFlags = featureFlags;
        this.cameraType = cameraType;
        // The front camera switch is a static field of CameraPreview as well, shared by every
        // preview.
        CameraPreview.useFrontCamera = cameraType == 2;
        this.cameraSettings = new CameraSettings(this);
        this.useDialog = true;
    }

    /**
     * Prepares the connector and returns the milliseconds it took; nothing remote is awaited. The
     * steps run in a fixed order: permission check, buffer reset, preview controller, license
     * registration, feature flags, trigger button and key listener, then saved settings.
     */
    @Override
    protected int waitForConnect(int timeoutMs) throws CameraPermissionException {
        long startTime = System.currentTimeMillis();
        // The runtime permission check applies only to apps that target Android 6.0 or later. A
        // denied permission ends the connect with CameraPermissionException before any state
        // changes.
        if (this.context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            if (this.context.getPackageManager().checkPermission(Manifest.permission.CAMERA, this.context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                throw new CameraPermissionException("You need to allow access to the Camera");
            }
        }

        // Unread replies from an earlier connection are dropped, so the new session starts from an
        // empty stream.
        synchronized (this.outputBuffer) {
            this.readPosition = 0;
            this.outputBuffer.reset();
        }

        // The controller is created once per connection. closeConnection sets it to null, so a
        // reconnect builds a new one around the current container.
        if (this.previewController == null) {
            // In dialog mode the container is still null here; the dialog's show listener hands
            // the real container to the controller later.
            this.previewController = new PreviewController(this.container, (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE), this.context.getResources().getDisplayMetrics(), this);
            // Lifecycle callbacks let onActivityPaused release the camera. They are registered
            // only for an Activity context and removed again in closeConnection.
            if (this.context instanceof Activity) {
                ((Activity) this.context).getApplication().registerActivityLifecycleCallbacks(this);
            }
        }

        boolean registered = false;
        // Without a license from setLicense the key is read from the application meta-data. A
        // failed lookup is logged and leaves registered false.
        if (this.license == null) {
            try {
                ApplicationInfo appInfo = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null && appInfo.metaData.containsKey("MX_MOBILE_LICENSE")) {
                    this.license = appInfo.metaData.getString("MX_MOBILE_LICENSE");
                    registered = true;
                }
            } catch (Exception e) {
                Log.e("REG_ERROR", "MX-Mobile - There is no meta-data element named MX_MOBILE_LICENSE for your license key in your AndroidManifest.xml file");
                e.printStackTrace();
            }
        } else {
            registered = true;
        }

        if (registered) {
            // The library version is stored in the default shared preferences under cmbVer before
            // registration.
            PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext()).edit().putString("cmbVer", DataManSystem.getVersion()).apply();

            int errorCode;
            // The registration result is only logged through errorMessage; a rejected key does not
            // stop the connect from completing.
            if (this.licenseCustomKey == null) {
                errorCode = BarcodeScanner.MWBregisterSDK(this.license, this.context.getApplicationContext());
            } else {
                errorCode = BarcodeScanner.MWBregisterSDKCustom(this.license, this.licenseCustomKey, this.context.getApplicationContext());
            }
            Log.i("REG_INFO", "MX-Mobile - SDK registration status: " + errorMessage(errorCode));

        } else {
            Log.e("REG_ERROR", "MX-Mobile - Please add your license key in your AndroidManifest.xml file under MX_MOBILE_LICENSE");
        }

        // Must come before the trigger and key listener steps, because readFeatureFlags sets
        // triggerButtonEnabled, continuousScan and keyListenerEnabled, which those steps test.
        readFeatureFlags();

        boolean showTrigger = this.triggerButtonEnabled;
        // Continuous scan also needs the trigger layout; there the button is hidden when
        // triggerButtonEnabled is false.
        if (showTrigger || this.continuousScan) {
            showTriggerButton(showTrigger);
        }

        if (this.keyListenerEnabled) {
            installKeyListener();
        }

        // The saved settings are in effect once the connection completes, before any SET it carries.
        applySettings();

        // Bytes queued during setup are discarded, so the caller's first read sees only replies to
        // commands it sends from now on.
        synchronized (this.outputBuffer) {
            this.outputBuffer.reset();
        }
        return (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Stops scanning, releases the camera and views, and marks the stream closed. The view
     * teardown is posted to the UI thread and may finish after this method returns, while the
     * flags and the stream change at once.
     */
    @Override
    protected void closeConnection() {
        synchronized (this.outputBuffer) {
            this.readPosition = 0;
            this.outputBuffer.reset();
        }

        // A waiting reader wakes, finds the emptied buffer and waits again; the end-of-stream
        // marker set at the end of this method is what finally releases it.
        synchronized (this.bufferLock) {
            this.bufferLock.notify();
        }

        if (this.previewController != null) {
            UiDispatcher.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraConnector.this.stopScanning();
                    // Checked again inside the runnable, because the controller may have been
                    // cleared between posting and running.
                    if (CameraConnector.this.previewController != null) {
                        CameraConnector.this.previewController.clearViews();
                    }

                    if (CameraConnector.this.context instanceof Activity) {
                        ((Activity) CameraConnector.this.context).getApplication().unregisterActivityLifecycleCallbacks(CameraConnector.this);
                    }
                    CameraConnector.this.cameraPreview.release();
                    // Setting the controller to null makes the next waitForConnect build a new
                    // one.
                    CameraConnector.this.previewController = null;
                }
            });
        }

        if (this.keyListenerEnabled) {
            removeKeyListener();
        }
        setTorchDelayed(false);
        try {
            this.handler.removeCallbacks(this.autoStopRunnable);
        } catch (Exception ignored) {
        }
        try {
            if (this.triggerButton != null) {
                UiDispatcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraConnector.this.triggerButton.setSelected(false);
                    }
                });
            }
        } catch (Exception ignored) {
        }
        scanActive = false;
        started = false;
        // The tone generator is released here and created again lazily on the next beep or result.
        if (this.toneGenerator != null) {
            this.toneGenerator.release();
            this.toneGenerator = null;
        }
        // The marker is set last, so any read after this point returns end of stream, even if the
        // teardown queued more bytes.
        synchronized (this.outputBuffer) {
            this.readPosition = -1; // Special value to indicate EOF
        }
        synchronized (this.bufferLock) {
            this.bufferLock.notify(); // In case there's a thread inside a read blocked on the buffer
        }
    }

    @Override
    protected boolean login(String user, String pass, int timeoutMs) {
        return true; // There is no authentication for this connection type.
    }

    /**
     * Blocks until at least one byte can be copied, then returns the number copied, at most
     * byteCount. It returns -1 once the stream is closed or if a wait is interrupted. The timeout
     * bounds each single wait on bufferLock, not the whole call: with a 10 ms timeout and data
     * arriving after 35 ms, the loop checks about four times and returns on the check after the
     * data arrived.
     */
    @Override
    protected int readBytes(byte[] out, int offset, int byteCount, int timeoutMs) {
        if (byteCount == 0) {
            return 0;
        }
        // A timeout of zero or less would wait without limit; using 10 ms keeps re-checking the
        // buffer, so a notify that arrives between two checks still gets picked up.
        if (timeoutMs <= 0) {
            timeoutMs = 10; // Recheck buffer every 10ms, even if timeout is infinite
        }

        try {
            while (true) { // Loop until we have data to return
                // Buffer and position are examined under the outputBuffer monitor, which
                // readFromBuffer relies on because it may reset both.
                synchronized (this.outputBuffer) {
                    if (this.readPosition == -1) {
                        return -1; // Return EOS
                    }
                    int readLen = readFromBuffer(out, offset, byteCount);
                    if (readLen > 0) {
                        log("MXConnectServiceConnector.readImpl", "ReadLen " + readLen);
                        return readLen;
                    }
                }
                // The wait runs outside the buffer monitor, so writers are not blocked while a
                // reader sleeps.
                synchronized (this.bufferLock) {
                    this.bufferLock.wait(timeoutMs);
                }
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Handles everything the client writes. Text that starts with || is one or more commands;
     * anything else is taken as the image bytes announced by a preceding IMAGE.LOAD. The bytes are
     * decoded as US-ASCII, and if that decoding fails cmd stays empty and the write counts as
     * image data.
     */
    @Override
    protected void doWrite(byte[] buffer, int offset, int byteCount) {
        String cmd = "";
        try {
            cmd = new String(buffer, offset, byteCount, "US-ASCII");
        } catch (UnsupportedEncodingException ignored) {
        }

        if (cmd.startsWith("||")) {
            // Each command gets its CRLF back, because the pattern in handleCommand only matches
            // lines that end with it; "||>TRIGGER ON" with or without a trailing CRLF is handled
            // the same way.
            if (!cmd.contains("\r\n")) {
                handleCommand(cmd + "\r\n");
            } else {
                // Several commands in one write are answered one after another in the order they
                // were written.
                String[] commands = cmd.split("\r\n");
                for (String command : commands) {
                    handleCommand(command + "\r\n");
                }
            }
        } else {
            // Data following an IMAGE.LOAD command
            byte[] outData = buildResponseBytes(imageRequestId, imageStatus, "");
            // The default reply carries the status IMAGE.LOAD left behind, so a load with bad
            // parameters is answered with that error once its data arrives.
            if (imageStatus == DmccResponseStatus.NO_ERROR) {
                // The announced size is compared with the length of the whole written array, not
                // with byteCount. Only an exact match sends the image to the preview for decoding.
                if (imageSize != -1 && imageSize == buffer.length) {
                    outData = buildResponseBytes(imageRequestId, DmccResponseStatus.NO_ERROR, "");
                    feedPreview(buffer);
                } else {
                    outData = buildResponseBytes(imageRequestId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                }
            }
            // The load state is cleared after every raw write, so each image needs its own
            // IMAGE.LOAD. A raw write with no load pending finds imageSize -1 and gets
            // INVALID_PARAM_OR_MISSING_FEATURE, and the id is left out of the header because it is
            // -1.
            imageSize = -1;
            imageRequestId = -1;
            imageStatus = DmccResponseStatus.NO_ERROR;
            writeResponse(outData);
        }
    }

    /**
     * Releases the camera on the UI thread when the host activity pauses. Unlike closeConnection
     * it keeps the controller and leaves the connection open.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (this.previewController != null) {
            UiDispatcher.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraConnector.this.stopScanning();
                    if (CameraConnector.this.previewController != null) {
                        CameraConnector.this.previewController.clearViews();
                    }
                    CameraConnector.this.cameraPreview.release();
                }
            });
        }
    }

    /**
     * Works out the preview size in display orientation and refreshes the scan region. A null
     * display counts as landscape. Without a reported preview size the HD resolution is used; in
     * portrait a reported 1920x1080 becomes 1080x1920.
     */
    void updateRotation(Display display) {
        this.previewSize = this.cameraPreview.getPreviewSize();
        boolean portrait = display != null && (display.getRotation() == Surface.ROTATION_0 || Surface.ROTATION_180 == display.getRotation());
        if (this.previewSize == null) {
            this.previewSize = portrait ? CameraPreviewResolution.HD.toRotatedPoint() : CameraPreviewResolution.HD.toPoint();
        } else if (portrait) {
            this.previewSize = new Point(this.previewSize.y, this.previewSize.x);
        }
        if (this.previewController != null) {
            this.scanRegion = this.previewController.getScanRegion(false);
        }
    }

    /**
     * A non-null container embeds the preview; null goes back to dialog mode. Any running scan is
     * stopped and the old views are cleared before the controller is pointed at the new container.
     */
    void setContainer(ViewGroup container) {
        this.container = container;
        this.useDialog = container == null;
        stopScanning();
        if (this.previewController != null) {
            this.previewController.clearViews();
        }
        if (this.previewController != null && this.container != null) {
            this.previewController.setContainer(this.container);
        }
    }

    /**
     * Called at the end of waitForConnect, after the feature flags have been applied.
     */
    void applySettings() {
        this.cameraSettings.load(this.context);
    }

    /**
     * Posted to the UI thread because it touches views. The controller is looked up when the
     * runnable runs, since it may be gone by then.
     */
    void refreshZoomButton() {
        UiDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CameraConnector.this.previewController != null) {
                    CameraConnector.this.previewController.updateZoomButton(CameraConnector.this.started);
                }
            }
        });
    }

    /**
     * Posts the torch change to the main looper with a 1 ms delay. It can be called from any
     * thread, and it runs only after the work already queued on that looper.
     */
    void setTorchDelayed(final boolean on) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CameraConnector.this.previewController != null) {
                    CameraConnector.this.previewController.setFlash(on);
                }
            }
        }, 1L);
    }

    /**
     * Ends the session and reports what it collected; nothing happens unless a session is running.
     * stopScanning clears both flags before it dismisses the dialog, so when the dismiss listener
     * calls back into this method, the second call does nothing.
     */
    void finishScan() {
        if (this.started || this.scanActive) {
            stopScanning();

            // A pending batch is flushed only in batch mode with more than one code per read.
            // Every other case is reported as a bad read, even when handleResults has already sent
            // single results.
            if (this.resultsPerBatch > 1 && this.batchMode && this.decodeResults != null && this.decodeResults.size() > 0) {
                // A group of several codes takes one id past the last code's id, matching the
                // nested ids that sendResultXml derives from it.
                if (this.decodeResults.size() > 1) {
                    this.resultSeq++;
                }

                if (this.outputEnabled[1]) {
                    sendResultXml(this.decodeResults, this.resultSeq);
                }

                if (this.outputEnabled[2]) {
                    sendStatisticsXml(this.resultSeq);
                }

                if (this.outputEnabled[0] || this.outputEnabled[7]) {
                    // Texts are joined with CRLF and no trailing separator, so codes A, B and C
                    // become A CRLF B CRLF C.
                    String totalResults = "";
                    for (int i = 0; i < this.decodeResults.size(); ++i) {
                        totalResults += this.decodeResults.get(i).getResult().text + (i < this.decodeResults.size() - 1 ? "\r\n" : "");
                    }

                    sendPayload(DmccResponseStatus.READ_STRING, totalResults, null, this.resultSeq);
                }

                if (this.imageResults != null && (this.outputEnabled[3] || this.outputEnabled[4])) {
                    // Each stored image keeps the id of the frame it came from, not the group id.
                    for (ImageResult ir : this.imageResults) {
                        if (this.outputEnabled[3]) {
                            sendPayload(DmccResponseStatus.IMAGE, "", ir.getImage(), ir.getId());
                        }
                        if (this.outputEnabled[4]) {
                            try {
                                sendPayload(DmccResponseStatus.IMAGE_GRAPHICS, ir.getSvg(), ir.getSvg().getBytes("US-ASCII"), ir.getId());
                            } catch (UnsupportedEncodingException ignored) {
                            }
                        }
                    }
                }
            } else {
                // A bad read still takes a fresh id. With image output on, it sends the current
                // frame and an SVG that holds only the ROI and the target.
                ++this.badReads;
                ++this.resultSeq;
                int idForResult = this.resultSeq;
                if (this.outputEnabled[1]) {
                    sendResultXml(null, idForResult);
                }

                if (this.outputEnabled[2]) {
                    sendStatisticsXml(this.resultSeq);
                }

                if ((this.outputEnabled[0] || this.outputEnabled[7])) {
                    sendPayload(DmccResponseStatus.READ_STRING, "", null, this.resultSeq);
                }

                if (this.outputEnabled[3]) {
                    sendPayload(DmccResponseStatus.IMAGE, "", captureImage(null, false), this.resultSeq);
                }

                if (this.outputEnabled[4]) {
                    String svg = buildSvg(null, this.resultSeq, false);
                    try {
                        sendPayload(DmccResponseStatus.IMAGE_GRAPHICS, svg, svg.getBytes("US-ASCII"), this.resultSeq);
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
            }

            // Counters and lists are cleared on both paths, so the next session starts an empty
            // batch.
            this.resetBatch();
        }
    }

    /**
     * Zeroes all per-type counts and clears both lists, creating them on first use; afterwards
     * callers can rely on both lists being non-null.
     */
    private void resetBatch() {
        this.batchCount = 0;
        this.oneDCount = 0;
        this.dataMatrixCount = 0;
        this.qrCount = 0;
        this.dotCodeCount = 0;
        if (this.decodeResults == null) decodeResults = new ArrayList<>();
        else this.decodeResults.clear();
        if (this.imageResults == null) imageResults = new ArrayList<>();
        else this.imageResults.clear();
    }

    /**
     * cameraType 1 always asks for the torch at start; other types follow torchOnStart.
     */
    boolean shouldTorchStart() {
        if (this.cameraType == 1) {
            return true;
        } else {
            return this.torchOnStart;
        }
    }

    /**
     * Parses one CRLF-terminated command and appends one reply. The exceptions are IMAGE.LOAD,
     * which is answered later from doWrite, and a valid LIVEIMG.SEND, which is answered from
     * captureAndSend. GET and SET go to CameraSettings first; names it answers with 501, and
     * commands without GET or SET, are handled in this method.
     */
    private void handleCommand(String command) {
        byte[] outData = new byte[1];
        if (command.startsWith("||")) {
            // Groups: 1 is the id after a colon, 2 the number after a semicolon, 3 GET or SET, 4
            // the name and 5 the rest. For "||3:12>GET FOO.BAR 1 2" plus CRLF that gives 12, none,
            // GET, FOO.BAR and "1 2". Matching ignores case, and the digits straight after || are
            // not captured.
            Pattern pattern = Pattern.compile("(?i)\\|\\|\\d*(?::(\\d+)?)?(?:;(\\d+))?>(?:((?:GET)|(?:SET))\\s+)?(\\S+)\\s*(.*)\\r\\n");
            Matcher matcher = pattern.matcher(command);
            if (matcher.matches()) {
                // A missing or unparseable id stays -1, which also leaves the id out of the reply
                // header.
                int messageId = -1;
                try {
                    messageId = Integer.parseInt(matcher.group(1));
                } catch (Exception ignored) {
                }
                String commandGroup = matcher.group(2);
                if (commandGroup != null) {
                    commandGroup.toUpperCase();
                }
                String commandType = matcher.group(3);
                commandType = commandType != null ? commandType.toUpperCase() : commandType;
                String name = matcher.group(4);
                name = name != null ? name.toUpperCase() : name;
                String params = matcher.group(5);
                String[] paramsAr = null;
                // A parameter wrapped in double quotes is kept as one item, quotes included.
                // Otherwise it is split on runs of spaces and tabs, so "1  2" gives two items.
                if (params != null && !"".equals(params.trim())) {
                    params = params.trim();
                    if (params.startsWith("\"") && params.endsWith("\"")) {
                        paramsAr = new String[]{params};
                    } else {
                        paramsAr = params.split("[ \\t]+");
                    }
                }

                String paramResult;
                // CameraSettings answers with a status code or the value itself. 101, 102 and, for
                // SET only, 104 map to error replies; 501 leaves the name to this method; anything
                // else is sent back as the reply text.
                if ("SET".equals(commandType)) {
                    paramResult = this.cameraSettings.execute(commandType, name != null ? name : "", paramsAr);
                    if ("501".equals(paramResult)) {
                        // LIVEIMG.MODE 0 stops the preview. Any other single value starts it with
                        // disablePreview set, which keeps the trigger released and posts no
                        // auto-stop.
                        if ("LIVEIMG.MODE".equals(name)) {
                            if (paramsAr != null && paramsAr.length == 1) {
                                if ("0".equals(paramsAr[0])) {
                                    UiDispatcher.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CameraConnector.this.stopScanning();
                                        }
                                    });
                                } else {
                                    UiDispatcher.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CameraConnector.this.startScanning(true);
                                        }
                                    });
                                }
                                outData = buildResponseBytes(messageId, DmccResponseStatus.NO_ERROR, "");
                            } else {
                                outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else {
                            outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_COMMAND, "");
                        }
                    } else {
                        switch (paramResult) {
                            case "101":
                                outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_COMMAND, "");
                                break;
                            case "102":
                                outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            case "104":
                                outData = buildResponseBytes(messageId, DmccResponseStatus.PARAMETER_REJECTED, "");
                                break;
                            default:
                                outData = buildResponseBytes(messageId, DmccResponseStatus.NO_ERROR, paramResult);
                        }
                    }
                } else if ("GET".equals(commandType)) {
                    paramResult = this.cameraSettings.execute(commandType, name != null ? name : "", paramsAr);
                    if ("501".equals(paramResult)) {
                        if ("BATTERY.CHARGE".equals(name)) {
                            // The charge comes from the sticky battery broadcast: level 45 with
                            // scale 100 gives 45.0, sent as 45. The fraction is truncated, so 45.9
                            // also reports 45.
                            if (paramsAr == null) {
                                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                                Intent batteryStatus = this.context.registerReceiver(null, ifilter);
                                int level = batteryStatus.getIntExtra("level", -1);
                                int scale = batteryStatus.getIntExtra("scale", -1);
                                float batteryPct = (float) ((float) level / scale * 100.0D);
                                outData = buildResponseBytes(messageId, DmccResponseStatus.NO_ERROR, String.valueOf((int) batteryPct));
                            } else {
                                outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                            }
                        } else {
                            outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_COMMAND, "");
                        }
                    } else {
                        switch (paramResult) {
                            case "101":
                                outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_COMMAND, "");
                                break;
                            case "102":
                                outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                                break;
                            default:
                                outData = buildResponseBytes(messageId, DmccResponseStatus.NO_ERROR, paramResult);
                        }
                    }
                } else if ("CONFIG.DEFAULT".equals(name) || "DEVICE.DEFAULT".equals(name)) {
                    // CONFIG.DEFAULT and DEVICE.DEFAULT accept no parameters. Both restore the
                    // defaults and store them; they differ only in the flag passed to
                    // CameraSettings.
                    if (paramsAr != null) {
                        outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else {
                        boolean deviceDefault = "DEVICE.DEFAULT".equals(name);
                        this.cameraSettings.restoreDefaults(deviceDefault);
                        this.cameraSettings.persist(this.context, deviceDefault);
                        outData = buildResponseBytes(messageId, DmccResponseStatus.NO_ERROR, "");
                    }
                } else if ("CONFIG.SAVE".equals(name)) {
                    // CONFIG.SAVE stores the current settings and rejects any parameter.
                    if (paramsAr != null) {
                        outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    } else {
                        this.cameraSettings.save(this.context);
                        outData = buildResponseBytes(messageId, DmccResponseStatus.NO_ERROR, "");
                    }
                } else if (!"BEEP".equals(name)) {
                    String group;
                    String subName = name;
                    // The name is split at its dots, and the first two parts become group and
                    // subName, so A.B.C gives group A and subName B. A name without a dot has an
                    // empty group, and there only TRIGGER is accepted.
                    if (name != null && name.contains(".")) {
                        String[] nameWords = name.split("\\.");
                        group = nameWords.length > 0 ? nameWords[0] : "";
                        subName = nameWords.length > 1 ? nameWords[1] : "";
                    } else {
                        group = "";
                    }

                    if (group.equals("")) {
                        if (!"TRIGGER".equals(subName)) {
                            outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_COMMAND, "");
                        } else if (paramsAr != null && paramsAr.length == 1 && ("ON".equalsIgnoreCase(paramsAr[0]) || "OFF".equalsIgnoreCase(paramsAr[0]))) {
                            // TRIGGER ON and OFF build their reply at once and leave the scan work
                            // to the UI thread. ON starts a scan with disablePreview false; OFF
                            // runs finishScan, so whatever was collected is reported.
                            if ("ON".equalsIgnoreCase(paramsAr[0])) {
                                outData = buildResponseBytes(messageId, DmccResponseStatus.NO_ERROR, "");
                                UiDispatcher.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CameraConnector.this.startScanning(false);
                                    }
                                });
                            } else {
                                outData = buildResponseBytes(messageId, DmccResponseStatus.NO_ERROR, "");
                                UiDispatcher.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CameraConnector.this.finishScan();
                                    }
                                });
                            }
                        } else {
                            outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                        }
                    } else if (group.equals("IMAGE")) {
                        if ("LOAD".equals(subName)) {
                            // The id is stored even when the parameters are bad, so the later
                            // error reply can carry it. Returning here writes nothing; the answer
                            // comes when the image bytes arrive.
                            this.imageRequestId = messageId;
                            if (paramsAr != null && paramsAr.length == 1) {
                                try {
                                    this.imageSize = Integer.parseInt(paramsAr[0]);
                                    this.imageStatus = DmccResponseStatus.NO_ERROR;
                                    return;
                                } catch (Exception ignored) {
                                }
                            }

                            this.imageStatus = DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE;
                            return;
                        }
                    } else if (group.equals("LIVEIMG") && "SEND".equals(subName)) {
                        // Needs a scale factor from 0 to 3, a format of 0 or 1 and a quality from
                        // 0 to 100, each written as one to three digits. On success captureAndSend
                        // writes the reply, so nothing is written here.
                        if (paramsAr != null && paramsAr.length == 3 && paramsAr[0].matches("\\d{1,3}")
                                && paramsAr[1].matches("\\d{1,3}") && paramsAr[2].matches("\\d{1,3}")) {
                            int scaleFactor = Integer.parseInt(paramsAr[0]);
                            int formatType = Integer.parseInt(paramsAr[1]);
                            int quality = Integer.parseInt(paramsAr[2]);
                            if (scaleFactor >= 0 && scaleFactor <= 3 && formatType >= 0 && formatType <= 1 && quality >= 0 && quality <= 100) {
                                captureAndSend(messageId, scaleFactor, formatType, quality);
                                return;
                            }
                        }

                        outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                } else if (paramsAr != null && paramsAr.length == 2 && paramsAr[0].matches("\\d{1,3}") && paramsAr[1].matches("\\d{1,3}")) {
                    // BEEP takes a count from 0 to 3 and a tone from 0 to 2. A count of 0 is
                    // accepted and answered without playing anything.
                    int beeps = Integer.valueOf(paramsAr[0]);
                    int tone = Integer.valueOf(paramsAr[1]);
                    if (beeps >= 0 && beeps <= 3 && tone >= 0 && tone <= 2) {
                        outData = buildResponseBytes(messageId, DmccResponseStatus.NO_ERROR, "");
                        if (this.toneGenerator == null) {
                            this.toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                        }

                        for (int i = 0; i < beeps; ++i) {
                            switch (tone) {
                                case 0:
                                    this.toneGenerator.startTone(94, 90);
                                    break;
                                case 1:
                                    this.toneGenerator.startTone(15, 90);
                                    break;
                                case 2:
                                    this.toneGenerator.startTone(57, 90);
                            }
                        }
                    } else {
                        outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                    }
                } else {
                    outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, "");
                }

                // No response was produced for the command
                if (outData.length == 1) {
                    // The one-byte array set at the start marks that no reply was built.
                    // LIVEIMG.VIEW, for instance, matches no branch and gets INVALID_COMMAND here.
                    outData = buildResponseBytes(messageId, DmccResponseStatus.INVALID_COMMAND, "");
                }
            } else {
                // Text that starts with || but does not match the pattern is answered without an
                // id.
                outData = buildResponseBytes(-1, DmccResponseStatus.INVALID_COMMAND, "");
            }
        }

        this.writeResponse(outData);
    }

    /**
     * Opens the preview, or re-arms the trigger when a session is already open. With no soft
     * trigger and disablePreview false, decoding is armed at once and the auto-stop timer is
     * posted; otherwise the preview waits in STOPPED for a trigger. It builds and shows views, so
     * it has to run on the UI thread, which every caller in this class arranges.
     */
    private void startScanning(boolean disablePreview) {
        if (!this.triggerButtonEnabled && !disablePreview) {
            this.nextState = State.PREVIEW;
            this.scanActive = true;
            if (this.scanTimeoutMs > 0) {
                this.handler.postDelayed(this.autoStopRunnable, (long) this.scanTimeoutMs);
            }
        } else {
            this.nextState = State.STOPPED;
        }

        if (!this.started) {
            // In dialog mode each session builds a new full-screen dialog and container and drops
            // them when the dialog is dismissed.
            if (this.useDialog) {
                this.container = new RelativeLayout(this.context);
                this.container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                this.dialog = new Dialog(this.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(this.dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                this.dialog.addContentView(this.container, this.container.getLayoutParams());
                this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The container received the key listener only when one was attached to
                        // the root view, so it is removed on the same condition.
                        if (CameraConnector.this.rootView != null) {
                            CameraConnector.this.container.setOnKeyListener(null);
                            CameraConnector.this.container.setFocusableInTouchMode(false);
                        }
                        // Dismissing the dialog, by the back key or through stopScanning, reports
                        // the session through finishScan before the references are cleared.
                        CameraConnector.this.finishScan();
                        CameraConnector.this.container = null;
                        CameraConnector.this.dialog = null;
                    }
                });
                this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // Views are attached only once the dialog is showing, so the container has
                        // a display by the time updateRotation reads it.
                        if (previewController != null) {
                            previewController.setContainer(container);
                        }

                        if (previewController != null && (triggerButtonEnabled || continuousScan)) {
                            previewController.setIndicatorView(triggerLayout);
                            if (triggerButton != null) {
                                triggerButton.setVisibility(triggerButtonEnabled ? View.VISIBLE : View.GONE);
                            }
                        }
                        updateRotation(container.getDisplay());
                        if (previewController != null) {
                            previewController.start();
                        }

                        // Key events go to the focused dialog window, so the volume key listener
                        // is also set on the container, and the container takes focus.
                        if (rootView != null) {
                            container.setOnKeyListener(keyListener);
                            container.setFocusableInTouchMode(true);
                            container.requestFocus();
                        }

                        // With no soft trigger the controller's progress indicator is given the
                        // scan timeout.
                        if (!triggerButtonEnabled) {
                            if (previewController != null) {
                                previewController.showProgress(scanTimeoutMs);
                            }
                        }

                        if (previewController != null) {
                            if (previewController.closeButton != null) {
                                previewController.closeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finishScan();
                                    }
                                });
                            }
                        }
                    }
                });
                this.dialog.getWindow().setAttributes(lp);
                this.dialog.show();
            } else {
                // In embedded mode the container given to setContainer must not be null here,
                // because its display is read at once.
                if (this.triggerButton != null) {
                    this.triggerButton.setVisibility(triggerButtonEnabled ? View.VISIBLE : View.GONE);
                }
                updateRotation(container.getDisplay());
                if (previewController != null) {
                    previewController.start();
                }
                if (previewController != null) {
                    if (!triggerButtonEnabled) {
                        previewController.showProgress(scanTimeoutMs);
                    }
                }

                // The torch and the scan region are set here only when the camera is already open.
                if (this.cameraPreview.opened) {
                    if (!triggerButtonEnabled) {
                        setTorchDelayed(this.shouldTorchStart());
                    }
                    if (previewController != null) {
                        this.scanRegion = previewController.getScanRegion(false);
                    }
                }
                if (previewController != null) {
                    if (previewController.closeButton != null) {
                        previewController.closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finishScan();
                            }
                        });
                    }
                }
            }
        } else {
            // A start while a session is open acts like a press of the trigger.
            this.setTriggerState(true);
        }

        this.started = true;
    }

    /**
     * Turns the constructor's bit mask into switches: 1 disables zoom, 2 disables flash, 4 enables
     * the volume key listener for Activity contexts, 8 the soft trigger, 16 autofocus, 32 the scan
     * region, 128 the overlay, 256 continuous scan and 512 the extra option. For example 264,
     * which is 8 plus 256, gives a soft trigger with continuous scan, zoom and flash allowed and
     * autofocus off. A mask of 0 sets fixed defaults instead of reading bits.
     */
    private void readFeatureFlags() {
        if (this.featureFlags != 0) {
            this.zoomAllowed = !hasFlag(1);
            this.flashAllowed = !hasFlag(2);
            this.keyListenerEnabled = hasFlag(4) && this.context instanceof Activity;
            this.triggerButtonEnabled = hasFlag(8);
            this.autoFocusAllowed = this.autoFocusEnabled = hasFlag(16);
            this.scanRegionEnabled = hasFlag(32);
            hasFlag(64);
            this.overlayEnabled = hasFlag(128);
            this.continuousScan = hasFlag(256);
            this.extraOptionEnabled = hasFlag(512);
        } else {
            this.autoFocusEnabled = true;
            this.autoFocusAllowed = false;
            this.zoomAllowed = true;
            this.flashAllowed = true;
            this.keyListenerEnabled = false;
            this.triggerButtonEnabled = false;
            this.torchOnStart = false;
            this.scanRegionEnabled = false;
            this.overlayEnabled = false;
            this.continuousScan = false;
            this.extraOptionEnabled = false;
        }

        // cameraType 1 never allows flash, whatever the flags say.
        if (this.cameraType == 1) {
            this.flashAllowed = false;
        }

    }

    /**
     * Builds one reply line. messageId 7 with status value v and text 42 gives "||0:7[v]42" plus
     * CRLF. The string is encoded with the platform default charset.
     */
    private byte[] buildResponseBytes(int messageId, DmccResponseStatus status, String resultStr) {
        // The messageId is only included when it is not negative
        resultStr = resultStr + "\r\n";
        String result = "||0" + (messageId >= 0 ? ":" + messageId : "") + "[" + status.getValue() + "]" + resultStr;
        return result.getBytes();
    }

    /**
     * Appends a whole reply under the buffer monitor. An exception from the write is ignored, and
     * then no reply is queued.
     */
    private void writeResponse(byte[] data) {
        try {
            new String(data, "US-ASCII");
        } catch (UnsupportedEncodingException ignored) {
        }

        synchronized (this.outputBuffer) {
            try {
                this.outputBuffer.write(data);
            } catch (Exception ignored) {
            }
        }

        // The reader is woken once the data is appended, so it finds the bytes at once.
        synchronized (this.bufferLock) {
            this.bufferLock.notify();
        }
    }

    /**
     * Arms or releases decoding for the open preview. The torch follows the trigger only when
     * torchOnStart is set. Any pending auto-stop is cancelled first, so this method leaves at most
     * one timer queued; switching on posts it again for scanTimeoutMs, and each switch-off adds
     * one to triggersMissed.
     */
    private void setTriggerState(boolean on) {
        setTorchDelayed(on && this.torchOnStart);
        try {
            this.handler.removeCallbacks(this.autoStopRunnable);
        } catch (Exception ignored) {
        }

        if (on) {
            this.scanActive = true;
            if (this.scanTimeoutMs > 0) {
                this.handler.postDelayed(this.autoStopRunnable, (long) this.scanTimeoutMs);
            }

            if (previewController != null) {
                previewController.showProgress(this.scanTimeoutMs);
            }
        } else {
            this.scanActive = false;
            ++this.triggersMissed;
            if (previewController != null) {
                previewController.showProgress(0);
            }
        }

        if (this.triggerButton != null) {
            this.triggerButton.setSelected(on);
            this.triggerButton.setVisibility(View.VISIBLE);
        }
        if (previewController != null) {
            previewController.setPreviewActive(on);
        }
    }

    /**
     * Copies up to count bytes from readPosition and advances it; the caller must hold the
     * outputBuffer monitor. With 10 bytes queued, readPosition 4 and count 8, it copies 6, reaches
     * the end and resets both buffer and position to 0. An empty buffer gives 0, which makes
     * readBytes wait.
     */
    private int readFromBuffer(byte[] out, int offset, int count) {
        // toByteArray copies the whole buffer on every call, including bytes already read, until
        // the buffer is drained and reset.
        byte[] outBuff = outputBuffer.toByteArray();
        int readLen = count;
        if (this.readPosition + count > outBuff.length) {
            readLen = outBuff.length - this.readPosition;
        }

        System.arraycopy(outBuff, this.readPosition, out, offset, readLen);
        if ((this.readPosition += readLen) >= outBuff.length) {
            outputBuffer.reset(); // Reset the stream to save memory if it's been read completely
            this.readPosition = 0;
        }
        return readLen;
    }

    /**
     * Inflates the trigger layout once and keeps it for later sessions. A click toggles the
     * trigger from the button's selected state, which setTriggerState keeps in step.
     */
    private void showTriggerButton(boolean show) {
        if (this.triggerLayout == null) {
            final LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            this.triggerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.btn_soft_trigger, null);
            this.triggerButton = (ImageButton) this.triggerLayout.findViewById(R.id.btnTrigger);
            this.triggerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CameraConnector.this.setTriggerState(!triggerButton.isSelected());
                }
            });
        }
        triggerButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (previewController != null) {
            previewController.setIndicatorView(triggerLayout);
        }
    }

    /**
     * Read by waitForConnect; when set, the manifest meta-data is not consulted.
     */
    void setLicense(String license) {
        this.license = license;
    }

    /**
     * A non-null key makes waitForConnect register through the custom-key call.
     */
    void setLicenseKey(String licenseKey) {
        this.licenseCustomKey = licenseKey;
    }

    /**
     * The camera maximum is fetched once and cached. With maxZoom 200, zoomLevel2Percent 300
     * becomes 200 and zoomLevel1Percent 150 is kept; while the camera still reports -1, nothing is
     * clamped.
     */
    void updateZoomLimits() {
        if (this.maxZoom == -1) {
            this.maxZoom = this.cameraPreview.getMaxZoom();
        }
        if (this.maxZoom != -1) {
            // Both zoom level percentages are clamped so they never exceed maxZoom.
            if (this.maxZoom < this.zoomLevel2Percent) this.zoomLevel2Percent = this.maxZoom;
            if (this.maxZoom < this.zoomLevel1Percent) this.zoomLevel1Percent = this.maxZoom;
        }
    }

    /**
     * Closes the preview session and can be called with no session open, since each step checks
     * what it touches. The flags are cleared before the dialog is dismissed, which is what keeps
     * finishScan from reporting twice.
     */
    void stopScanning() {
        this.scanActive = false;
        this.started = false;
        this.setTorchDelayed(false);

        try {
            this.handler.removeCallbacks(this.autoStopRunnable);
        } catch (Exception ignored) {
        }

        try {
            if (this.triggerButton != null) {
                // The button is updated on the UI thread because callers may be on other threads.
                UiDispatcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraConnector.this.triggerButton.setSelected(false);
                    }
                });
            }
        } catch (Exception ignored) {
        }
        // The dialog is dismissed only while a controller exists; nextState is set to STOPPED
        // before the controller is stopped.
        if (this.previewController != null) {
            this.nextState = State.STOPPED;
            this.previewController.stop();
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        }
    }

    /**
     * Takes the codes decoded from one live frame and adds them to the current batch; the list
     * passed in is modified. Codes beyond the batch size are cut, and per-symbology limits and
     * duplicates are filtered when a batch holds more than one code. Feedback is given, and a full
     * batch is reported and reset. currentState goes back to PREVIEW whenever decoding should
     * continue.
     */
    void handleResults(ArrayList<BarcodeScanner.MWResult> results, int decodeTime) {
        if (this.decodeResults == null) {
            this.decodeResults = new ArrayList<>();
        }
        if (this.imageResults == null) {
            this.imageResults = new ArrayList<>();
        }

        // Keep only as many results as still fit into the batch
        while (this.batchCount + results.size() > this.resultsPerBatch) {
            // With batchCount 2, resultsPerBatch 3 and four new codes, three are dropped from the
            // end and one is kept.
            results.remove(results.size() - 1);
        }

        if (this.resultsPerBatch > 1) {
            // Walks from the end so a removal does not shift the entries still to visit. continue
            // keeps a code; falling through to the removal drops it, because its type's limit is
            // reached or it is a duplicate.
            for (int resultIndex = results.size() - 1; resultIndex >= 0; --resultIndex) {
                if (this.toBarcodeType(results.get(resultIndex).type) == ScanLimits.BarcodeType.DATA_MATRIX) {
                    if (this.dataMatrixCount < this.dataMatrixLimit) {
                        boolean duplicate = false;
                        // A repeat is searched newest first among codes already in the batch, and
                        // only the closest match counts. With five stored codes and the same text
                        // at index 3, the distance is 2, so a window of 2 rejects it and a window
                        // of 1 lets it through.
                        if (this.duplicateWindow > 0) {
                            for (int i = this.decodeResults.size() - 1; i >= 0; --i) {
                                if (this.decodeResults.get(i).getBarcodeType() == ScanLimits.BarcodeType.DATA_MATRIX
                                        && this.decodeResults.get(i).getResult().text.equals(results.get(resultIndex).text)) {
                                    duplicate = this.decodeResults.size() - i <= this.duplicateWindow;
                                    break;
                                }
                            }
                        }
                        if (!duplicate) {
                            ++this.dataMatrixCount;
                            continue;
                        }
                    }
                } else if (this.toBarcodeType(results.get(resultIndex).type) == ScanLimits.BarcodeType.DOT_CODE) {
                    if (this.dotCodeCount < this.dotCodeLimit) {
                        boolean duplicate = false;
                        if (this.duplicateWindow > 0) {
                            for (int i = this.decodeResults.size() - 1; i >= 0; --i) {
                                if (this.decodeResults.get(i).getBarcodeType() == ScanLimits.BarcodeType.DOT_CODE
                                        && this.decodeResults.get(i).getResult().text.equals(results.get(resultIndex).text)) {
                                    duplicate = this.decodeResults.size() - i <= this.duplicateWindow;
                                    break;
                                }
                            }
                        }
                        if (!duplicate) {
                            ++this.dotCodeCount;
                            continue;
                        }
                    }
                } else if (this.toBarcodeType(results.get(resultIndex).type) == ScanLimits.BarcodeType.QR_MAXI_AZTEC_CODE) {
                    if (this.qrCount < this.qrLimit) {
                        boolean duplicate = false;
                        if (this.duplicateWindow > 0) {
                            for (int i = this.decodeResults.size() - 1; i >= 0; --i) {
                                if (this.decodeResults.get(i).getBarcodeType() == ScanLimits.BarcodeType.QR_MAXI_AZTEC_CODE
                                        && this.decodeResults.get(i).getResult().text.equals(results.get(resultIndex).text)) {
                                    duplicate = this.decodeResults.size() - i <= this.duplicateWindow;
                                    break;
                                }
                            }
                        }
                        if (!duplicate) {
                            ++this.qrCount;
                            continue;
                        }
                    }
                } else if (this.oneDCount < this.oneDLimit) {
                    boolean duplicate = false;
                    if (this.duplicateWindow > 0) {
                        for (int i = this.decodeResults.size() - 1; i >= 0; --i) {
                            if (this.decodeResults.get(i).getBarcodeType() == ScanLimits.BarcodeType.ONED_STACKED_POSTAL
                                    && this.decodeResults.get(i).getResult().text.equals(results.get(resultIndex).text)) {
                                duplicate = this.decodeResults.size() - i <= this.duplicateWindow;
                                break;
                            }
                        }
                    }
                    if (!duplicate) {
                        ++this.oneDCount;
                        continue;
                    }
                }
                results.remove(resultIndex);
            }
        }

        // When nothing survives, decoding goes on with no beep, no counter change and no output.
        if (results.size() == 0) {
            this.currentState = State.PREVIEW;
            return;
        }

        // Several codes are ordered by the controller's last scan rotation before they are shown
        // and stored; without a controller they keep decoder order.
        if (results.size() > 1) {
            if (this.previewController != null) {
                Collections.sort(results, new ResultComparator(this.previewController.lastScanRotation));
            }
        }

        // Four corner points per code, flattened in order, so the second code's corners sit at
        // indexes 4 to 7.
        PointF[] locationPoints = new PointF[results.size() * 4];
        for (int i = 0; i < results.size(); i++) {
            locationPoints[i * 4] = results.get(i).locationPoints.p1;
            locationPoints[i * 4 + 1] = results.get(i).locationPoints.p2;
            locationPoints[i * 4 + 2] = results.get(i).locationPoints.p3;
            locationPoints[i * 4 + 3] = results.get(i).locationPoints.p4;
        }
        // Outlines are drawn only when the camera reports a preview size and a controller exists;
        // all of them are scaled by the first code's image size.
        if (results.size() > 0 && this.cameraPreview.getPreviewSize() != null && this.previewController != null) {
            this.overlay.showLocations(locationPoints, results.get(0).imageWidth, results.get(0).imageHeight);
        }

        // A failing tone generator does not stop the codes from being stored and sent.
        try {
            if (this.toneGenerator == null) {
                this.toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            for (int i = 0; i < this.beepCount; i++) {
                switch (this.beepMode) {
                    case 0:
                        this.toneGenerator.startTone(94, 90);
                        break;
                    case 1:
                        this.toneGenerator.startTone(15, 90);
                        break;
                    case 2:
                        this.toneGenerator.startTone(57, 90);
                        break;
                }
            }
        } catch (Exception ignored) {
        }

        // No vibration in triggerMode 5, where scanning goes on after every batch.
        if (this.vibrateEnabled && this.triggerMode != 5) {
            Vibrator vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200L);
            }
        }

        // batchCount is updated here, before the codes are stored. A full batch decides how the
        // session continues: continuous scan releases the trigger, triggerMode 5 restarts the
        // timeout, and any other mode stops the preview. The 10 ms posts let this method finish
        // its reporting first.
        if ((this.batchCount += results.size()) == this.resultsPerBatch) {
            if (this.continuousScan) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CameraConnector.this.setTriggerState(false);
                    }
                }, 10L);
            } else if (this.triggerMode == 5) {
                try {
                    this.handler.removeCallbacks(this.autoStopRunnable);
                } catch (Exception ignored) {
                }
                if (this.scanTimeoutMs > 0) {
                    this.handler.postDelayed(this.autoStopRunnable, (long) this.scanTimeoutMs);
                }
                if (this.previewController != null) {
                    this.previewController.showProgress(this.scanTimeoutMs);
                }
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CameraConnector.this.stopScanning();
                    }
                }, 10L);
            }
        }

        // goodReads counts this frame once, however many codes it carried.
        ++this.goodReads;
        // Every code from this frame gets the same id, the sequence value after adding their
        // count: starting from 10 with two codes, both are stored as 12.
        this.resultSeq += results.size();
        for (int i = 0; i < results.size(); ++i) {
            DecodeResult decodeResult = new DecodeResult(this.resultSeq, results.get(i), decodeTime);
            decodeResult.setBarcodeType(this.toBarcodeType(results.get(i).type));
            this.decodeResults.add(decodeResult);
        }

        // One image per frame, taken from the last kept code's scan, together with an SVG of every
        // code in the frame.
        if (this.outputEnabled[3] || this.outputEnabled[4]) {
            imageResult = new ImageResult();
            imageResult.setId(this.resultSeq);
            imageResult.setImage(this.outputEnabled[3] ? this.captureImage(results.get(results.size() - 1), false) : null);
            imageResult.setSvg(this.outputEnabled[4] ? this.buildSvg(results, this.resultSeq, false) : "");
            imageResults.add(imageResult);
        }

        // A full batch is reported and reset here; a partial one waits for more frames or for
        // finishScan.
        if (this.batchCount == this.resultsPerBatch) {
            if (this.decodeResults.size() > 1) {
                ++this.resultSeq;
            }

            if (this.outputEnabled[1]) {
                this.sendResultXml(this.decodeResults, this.resultSeq);
            }

            if (this.outputEnabled[2]) {
                this.sendStatisticsXml(this.resultSeq);
            }

            if (this.outputEnabled[0] || this.outputEnabled[7]) {
                String totalResults = "";
                for (int i = 0; i < this.decodeResults.size(); ++i) {
                    totalResults += this.decodeResults.get(i).getResult().text + (i < this.decodeResults.size() - 1 ? "\r\n" : "");
                }

                this.sendPayload(DmccResponseStatus.READ_STRING, totalResults, null, this.resultSeq);
            }

            if (this.outputEnabled[3] || this.outputEnabled[4]) {
                for (ImageResult ir : this.imageResults) {
                    if (this.outputEnabled[3]) {
                        this.sendPayload(DmccResponseStatus.IMAGE, "", ir.getImage(), ir.getId());
                    }
                    if (this.outputEnabled[4]) {
                        try {
                            this.sendPayload(DmccResponseStatus.IMAGE_GRAPHICS, ir.getSvg(), ir.getSvg().getBytes("US-ASCII"), ir.getId());
                        } catch (UnsupportedEncodingException ignored) {
                        }
                    }
                }
            }

            this.resetBatch();
            // Returning leaves currentState as it is. Decoding therefore resumes only in
            // triggerMode 5 outside continuous scan, or whenever the batch is not yet full.
            if (this.triggerMode != 5 || this.continuousScan) {
                return;
            }
        }
        this.currentState = State.PREVIEW;
    }

    /**
     * Handles every code from one decode in a single step. Unlike handleResults it starts from an
     * empty batch, filters only within the given list, and always reports before resetting.
     */
    void handleBatchResults(ArrayList<BarcodeScanner.MWResult> results, int decodeTime) {
        this.resetBatch();

        // First size results
        while (results.size() > this.resultsPerBatch) {
            // Extra codes are dropped from the end, so five codes with resultsPerBatch 3 leave the
            // first three.
            results.remove(results.size() - 1);
        }

        if (this.resultsPerBatch > 1) {
            // All counts are taken for the whole list first, so each removal below can lower them
            // until they fit their limit.
            for (BarcodeScanner.MWResult result : results) {
                if (this.toBarcodeType(result.type) == ScanLimits.BarcodeType.DATA_MATRIX) {
                    ++this.dataMatrixCount;
                } else if (this.toBarcodeType(result.type) == ScanLimits.BarcodeType.DOT_CODE) {
                    ++this.dotCodeCount;
                } else if (this.toBarcodeType(result.type) == ScanLimits.BarcodeType.QR_MAXI_AZTEC_CODE) {
                    ++this.qrCount;
                } else {
                    ++this.oneDCount;
                }
            }

            // The walk stops at index 1, so the first code always stays. With a Data Matrix limit
            // of 1 and three Data Matrix codes, the count starts at 3; index 2 and then index 1
            // are removed, bringing it down to 1.
            for (int resultIndex = results.size() - 1; resultIndex > 0; --resultIndex) {
                boolean remove;
                if (this.toBarcodeType(results.get(resultIndex).type) == ScanLimits.BarcodeType.DATA_MATRIX) {
                    remove = this.dataMatrixCount > this.dataMatrixLimit;
                    if (!remove && this.duplicateWindow > 0) {
                        // Duplicates are matched against earlier positions in this list, and the
                        // distance is the gap in indexes, so a window of 1 rejects only a repeat
                        // that directly follows its twin.
                        for (int i = resultIndex - 1; i >= 0; --i) {
                            if (this.toBarcodeType(results.get(i).type) == ScanLimits.BarcodeType.DATA_MATRIX
                                    && results.get(i).text.equals(results.get(resultIndex).text)) {
                                remove = resultIndex - i <= this.duplicateWindow;
                                break;
                            }
                        }
                    }
                    if (remove) {
                        results.remove(resultIndex);
                        --this.dataMatrixCount;
                    }
                } else if (this.toBarcodeType(results.get(resultIndex).type) == ScanLimits.BarcodeType.DOT_CODE) {
                    remove = this.dotCodeCount > this.dotCodeLimit;
                    if (!remove && this.duplicateWindow > 0) {
                        for (int i = resultIndex - 1; i >= 0; --i) {
                            if (this.toBarcodeType(results.get(i).type) == ScanLimits.BarcodeType.DOT_CODE
                                    && results.get(i).text.equals(results.get(resultIndex).text)) {
                                remove = resultIndex - i <= this.duplicateWindow;
                                break;
                            }
                        }
                    }
                    if (remove) {
                        results.remove(resultIndex);
                        --this.dotCodeCount;
                    }
                } else if (this.toBarcodeType(results.get(resultIndex).type) == ScanLimits.BarcodeType.QR_MAXI_AZTEC_CODE) {
                    remove = this.qrCount > this.qrLimit;
                    if (!remove && this.duplicateWindow > 0) {
                        for (int i = resultIndex - 1; i >= 0; --i) {
                            if (this.toBarcodeType(results.get(i).type) == ScanLimits.BarcodeType.QR_MAXI_AZTEC_CODE
                                    && results.get(i).text.equals(results.get(resultIndex).text)) {
                                remove = resultIndex - i <= this.duplicateWindow;
                                break;
                            }
                        }
                    }
                    if (remove) {
                        results.remove(resultIndex);
                        --this.qrCount;
                    }
                } else {
                    remove = this.oneDCount > this.oneDLimit;
                    if (!remove && this.duplicateWindow > 0) {
                        for (int i = resultIndex - 1; i >= 0; --i) {
                            if (this.toBarcodeType(results.get(i).type) == ScanLimits.BarcodeType.ONED_STACKED_POSTAL
                                    && results.get(i).text.equals(results.get(resultIndex).text)) {
                                remove = resultIndex - i <= this.duplicateWindow;
                                break;
                            }
                        }
                    }
                    if (remove) {
                        results.remove(resultIndex);
                        --this.oneDCount;
                    }
                }
            }
        }

        // A good read needs at least one code and either a full batch or batch mode. Otherwise the
        // frame counts as a bad read and none of its codes are reported.
        if (results.size() > 0 && (results.size() == this.resultsPerBatch || this.batchMode)) {
            ++this.goodReads;
            this.resultSeq += results.size();

            for (int i = 0; i < results.size(); ++i) {
                DecodeResult decodeResult = new DecodeResult(this.resultSeq, results.get(i), decodeTime);
                this.decodeResults.add(decodeResult);
            }

            if (this.outputEnabled[3] || this.outputEnabled[4]) {
                imageResult = new ImageResult();
                imageResult.setId(this.resultSeq);

                // The image comes from the first code's scan and, like the SVG, is built in
                // overlay mode, so it is neither rotated nor cropped.
                imageResult.setImage(this.outputEnabled[3] ? this.captureImage(results.get(0), true) : null);
                imageResult.setSvg(this.outputEnabled[4] ? this.buildSvg(results, this.resultSeq, true) : "");

                imageResults.add(imageResult);
            }

            // A group of several codes takes one more id for the group itself, as in
            // handleResults.
            if (this.decodeResults.size() > 1) {
                ++this.resultSeq;
            }
        } else {
            this.badReads++;
            this.resultSeq += 1;
            if (this.outputEnabled[3] || this.outputEnabled[4]) {
                imageResult = new ImageResult();
                imageResult.setId(this.resultSeq);

                // A bad read still sends the latest frame, and an SVG without outlines, when image
                // output is on.
                imageResult.setImage(this.outputEnabled[3] ? this.captureImage(null, true) : null);
                imageResult.setSvg(this.outputEnabled[4] ? this.buildSvg(null, this.resultSeq, true) : "");

                imageResults.add(imageResult);
            }
        }

        // The reports go out on every call, good or bad, so each decode passed here produces one
        // set of output.
        if (this.outputEnabled[1]) {
            this.sendResultXml(this.decodeResults, this.resultSeq);
        }

        if (this.outputEnabled[2]) {
            this.sendStatisticsXml(this.resultSeq);
        }

        if (this.outputEnabled[0] || this.outputEnabled[7]) {
            String totalResults = "";
            for (int i = 0; i < this.decodeResults.size(); ++i) {
                totalResults += this.decodeResults.get(i).getResult().text + (i < this.decodeResults.size() - 1 ? "\r\n" : "");
            }

            this.sendPayload(DmccResponseStatus.READ_STRING, totalResults, null, this.resultSeq);
        }

        if (this.outputEnabled[3] || this.outputEnabled[4]) {
            for (ImageResult ir : this.imageResults) {
                if (this.outputEnabled[3]) {
                    this.sendPayload(DmccResponseStatus.IMAGE, "", ir.getImage(), ir.getId());
                }
                if (this.outputEnabled[4]) {
                    try {
                        this.sendPayload(DmccResponseStatus.IMAGE_GRAPHICS, ir.getSvg(), ir.getSvg().getBytes("US-ASCII"), ir.getId());
                    } catch (UnsupportedEncodingException ignored) {
                    }
                }
            }
        }

        this.resetBatch();
    }

    /* Helper methods */

    private void sendStatisticsXml(int messageId) {
        // Sends the read counters as a standalone document with status XML_STATISTICS: an XML
        // declaration, a version 2 status element, and the block from buildStatisticsXml inside
        // it.
        String result = wrapTag("", "?xml version=\"1.0\"?", "\r\n");
        result = wrapTag(result, "status version = \"2\"", "\r\n");
        result = buildStatisticsXml(result);
        result = closeTag(result, "status");
        try {
            sendPayload(DmccResponseStatus.XML_STATISTICS, result, result.getBytes("US-ASCII"), messageId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the result document for one read or one group. For a group of three with messageId
     * 14, the outer result has id 14 and image_id -1, and the nested results get ids 13, 12 and 11
     * with the image ids their DecodeResults carry. A null or empty list gives BAD READ with an
     * empty full_string.
     */
    private void sendResultXml(ArrayList<DecodeResult> dr, int messageId) {
        String result = wrapTag("", "?xml version=\"1.0\"?", "\r\n");
        int imageId = messageId;  // imageId is the same as messageId except for single results within batches
        if (dr != null && dr.size() > 1) {  // If group of results (batch)
            imageId = -1; // Indicate group of results is from the same imageId
        }
        result = wrapTag(result, "result id=\"" + messageId + "\" image_id=\"" + imageId + "\" version=\"1\"", "\r\n");

        if (dr != null && dr.size() > 1) { // If group of results (batch)
            for (int i = 0; i < dr.size(); i++) {  // For each individual result in the batch
                result = wrapTag(result, "result id=\"" + (messageId - i - 1) + "\" image_id=\"" + dr.get(i).getImageId() + "\"", "\r\n");

                result = wrapTag(result, "general", "\r\n");
                result = wrapTag(result, "status", "GOOD READ");
                result = closeTag(result, "status");
                // Each nested result repeats the general block with status GOOD READ, its text
                // encoding, its raw bytes in Base64, its symbology and its decode time.
                result = wrapTag(result, "readStringEncoding", dr.get(i).getResult().textEncoding);
                result = closeTag(result, "readStringEncoding");
                result = wrapTag(result, "full_string encoding=\"base64\"", Base64.encodeToString(dr.get(i).getResult().bytes, Base64.DEFAULT));
                result = closeTag(result, "full_string");
                result = wrapTag(result, "isGS1", dr.get(i).getResult().isGS1 ? "1" : "0");
                result = closeTag(result, "isGS1");
                result = wrapTag(result, "symbology", this.symbologyName(dr.get(i).getResult().type));
                result = closeTag(result, "symbology");
                result = wrapTag(result, "symbologyExtra", dr.get(i).getResult().typeName);
                result = closeTag(result, "symbologyExtra");
                result = wrapTag(result, "decode_time", String.valueOf(dr.get(i).getDecodeTime()));
                result = closeTag(result, "decode_time");
                result = closeTag(result, "general");

                result = closeTag(result, "result");
            }
        }

        result = wrapTag(result, "general", "\r\n");

        result = wrapTag(result, "status", dr != null && dr.size() > 0 ? "GOOD READ" : "BAD READ");
        result = closeTag(result, "status");

        if (dr != null && dr.size() > 0) {
            if (dr.size() == 1) {
                result = wrapTag(result, "readStringEncoding", dr.get(0).getResult().textEncoding);
                result = closeTag(result, "readStringEncoding");
            }

            // The full string is every code's raw bytes joined by CRLF and then Base64 encoded, so
            // binary content fits into the ASCII document.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                for (int i = 0; i < dr.size(); i++) {
                    buf.write(dr.get(i).getResult().bytes);
                    if (i < dr.size() - 1) {
                        buf.write(new String("\r\n").getBytes("UTF-8"));
                    }
                }
                result = wrapTag(result, "full_string encoding=\"base64\"", buf.size() > 0 ? Base64.encodeToString(buf.toByteArray(), Base64.DEFAULT) : "");
            } catch (IOException e) {
                result = wrapTag(result, "full_string encoding=\"base64\"", "");
            } finally {
                try {
                    buf.close();
                } catch (IOException ignored) {
                }
            }
        } else {
            result = wrapTag(result, "full_string encoding=\"base64\"", "");
        }
        result = closeTag(result, "full_string");

        // Symbology and timing appear in the outer general block only for a single code; groups
        // carry them in each nested result.
        if (dr != null && dr.size() == 1) {
            result = wrapTag(result, "isGS1", dr.get(0).getResult().isGS1 ? "1" : "0");
            result = closeTag(result, "isGS1");
            result = wrapTag(result, "symbology", this.symbologyName(dr.get(0).getResult().type));
            result = closeTag(result, "symbology");
            result = wrapTag(result, "symbologyExtra", dr.get(0).getResult().typeName);
            result = closeTag(result, "symbologyExtra");
            result = wrapTag(result, "decode_time", String.valueOf(dr.get(0).getDecodeTime()));
            result = closeTag(result, "decode_time");
        }

        result = closeTag(result, "general");

        // Statistics are embedded in every result document as well as sent in the separate
        // statistics message.
        result = buildStatisticsXml(result);

        result = closeTag(result, "result");

        try {
            sendPayload(DmccResponseStatus.XML_RESULT, result, result.getBytes("US-ASCII"), messageId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Frames one output item for the stream. With bytes, a header announcing the byte count is
     * written, followed by the bytes; without bytes, the header text itself is the payload. For
     * 1234 bytes and id 7 with idPrefixMode on, format 1 gives "||::7[v]1234" plus CRLF, and
     * format 2 gives "||::7:6[v]1234" plus CRLF, 6 being the byte count of "1234" plus CRLF.
     */
    private void sendPayload(DmccResponseStatus status, String header, byte[] bytes, int messageId) {
        header += "\r\n";
        if (bytes != null) {
            int statusType = status.getValue();
            int len = bytes.length;
            String idStr = this.idPrefixMode > 0 ? "::" + String.valueOf(messageId) : "";
            String headerData;

            // Result format 0 sends the data without a header
            switch (this.resultFormat) {
                case 0:
                    headerData = null;
                    break;
                case 2:
                    // Format 2 always writes the two colons after ||; the id follows them only
                    // when idPrefixMode is on.
                    headerData = "||" + (this.idPrefixMode > 0 ? "::" + String.valueOf(messageId) : "::") + ":"
                            + (String.valueOf(len) + "\r\n").getBytes().length + "[" + statusType + "]" + len + "\r\n";
                    break;
                default:
                    headerData = "||" + idStr + "[" + statusType + "]" + len + "\r\n";
            }

            if (headerData != null) {
                byte[] outHeader = headerData.getBytes(Charset.forName("US-ASCII"));
                synchronized (this.bufferLock) {
                    this.bufferLock.notify();
                }
                synchronized (this.bufferLock) {
                    this.bufferLock.notify();
                }
                try {
                    this.outputBuffer.write(outHeader);
                } catch (Exception ignored) {
                }
            }

            synchronized (this.bufferLock) {
                this.bufferLock.notify();
            }
            synchronized (this.bufferLock) {
                this.bufferLock.notify();
            }
            try {
                this.outputBuffer.write(bytes);
            } catch (Exception ignored) {
            }
        } else {
            // A text payload is emptied when the read-string output is off, leaving only the
            // framing.
            if (!this.outputEnabled[0] && !this.outputEnabled[7]) header = "";
            String idStr = this.idPrefixMode > 0 ? "::" + String.valueOf(messageId) : "";

            int statusType = status.getValue();
            // The length counts the text together with its added CRLF: "ABC" gives 5, so format 2
            // with id 9 produces "||::9:5[v]ABC" plus CRLF.
            int len = header.getBytes().length;

            switch (this.resultFormat) {
                case 0:
                    break;
                case 2:
                    header = "||" + (this.idPrefixMode > 0 ? "::" + String.valueOf(messageId) : "::") + ":" + len + "[" + statusType + "]" + header;
                    break;
                default:
                    header = "||" + idStr + "[" + statusType + "]" + header;
            }

            byte[] data = header.getBytes(Charset.forName("US-ASCII"));
            synchronized (this.bufferLock) {
                this.bufferLock.notify();
            }
            try {
                this.outputBuffer.write(data);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sorts decoder type codes into the four families that have their own per-read limits. Codes
     * 13, 14, 28 and 29, named QR, AztecCode and MaxiCode in symbologyName, share one family, and
     * every type not listed counts as one-dimensional.
     */
    private ScanLimits.BarcodeType toBarcodeType(int type) {
        switch (type) {
            case 1:
                return ScanLimits.BarcodeType.DATA_MATRIX;
            case 13:
            case 14:
            case 28:
            case 29:
                return ScanLimits.BarcodeType.QR_MAXI_AZTEC_CODE;
            case 19:
                return ScanLimits.BarcodeType.DOT_CODE;
            default:
                return ScanLimits.BarcodeType.ONED_STACKED_POSTAL;
        }
    }

    /**
     * Passes a complete loaded image to the preview controller for decoding; with no controller
     * the bytes are not used.
     */
    private void feedPreview(byte[] data) {
        if (this.previewController != null) {
            this.previewController.scanImage(data, data.length);
        }
    }

    /**
     * Scales and encodes a bitmap for sending. Format 0 uses ImageEncoder, 1 JPEG at imageQuality
     * and 2 PNG at full quality; any other format returns null. A scale factor of 0, or a bitmap
     * only 1 pixel wide or high, skips scaling, so the 1x1 placeholders go out as they are.
     */
    private byte[] encodeBitmap(Bitmap bmp, int imageFormat, int imageQuality, int imageScaleFactor) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (imageScaleFactor > 0 && bmp.getWidth() > 1 && bmp.getHeight() > 1) {
            bmp = scaleBitmap(bmp, imageScaleFactor);
        }

        switch (imageFormat) {
            case 0:
                byte[] pixels = ImageEncoder.encode(bmp, true);
                // The encoded bitmap is recycled, so a caller must not use the bitmap it passed in
                // after this call.
                bmp.recycle();
                return pixels;
            case 1:
                bmp.compress(Bitmap.CompressFormat.JPEG, imageQuality, baos);
                break;
            case 2:
                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                break;
            default:
                return null;
        }

        bmp.recycle();
        return baos.toByteArray();
    }

    /**
     * Cuts the scan region out of a rotated frame; scanRegion must not be null. {100, 300, 50,
     * 250} gives a 200 by 200 crop starting at (100, 50). A region that reaches past the bitmap
     * yields a transparent bitmap of the region's size, and a region with no area, or one that
     * Bitmap rejects, yields a 1x1 bitmap.
     */
    private Bitmap cropToRoi(Bitmap bp) {
        int x = this.scanRegion[0];
        int y = this.scanRegion[2];
        int width = this.scanRegion[1] - x;
        int height = this.scanRegion[3] - y;
        if (width > 0 && height > 0) {
            boolean outOfBounds = (x + width > bp.getWidth());
            outOfBounds = outOfBounds || (y + height > bp.getHeight());
            try {
                if (!outOfBounds) {
                    bp = Bitmap.createBitmap(bp, x, y, width, height);
                } else {
                    bp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                return bp;
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Bitmap size was 0 or invalid
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /* Bitmap operations */

    private Bitmap scaleBitmap(Bitmap bp, int scaleFactor) {
        // Divides both sides by 2 to the power scaleFactor, without filtering: factor 2 turns
        // 640x480 into 160x120. The bitmap passed in is not recycled here.
        double scale = Math.pow(2, -scaleFactor);
        bp = Bitmap.createScaledBitmap(bp, (int) (bp.getWidth() * scale), (int) (bp.getHeight() * scale), false);
        return bp;
    }

    /**
     * Answers LIVEIMG.SEND with the latest preview frame, rotated into display orientation and
     * cropped to the scan region, and sends it through sendResponse with the request's id. It runs
     * on the UI thread. Without a frame or a controller, an unscaled 1x1 placeholder is sent, so
     * the client still gets its answer.
     */
    private void captureAndSend(final int messageId, final int imageScaleFactor, final int imageFormat, final int imageQuality) {
        UiDispatcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bp = null;
                if (CameraConnector.this.previewController != null) {
                    bp = CameraConnector.this.previewController.getLastFrameBitmap();
                }

                if (bp != null) {
                    if (CameraConnector.this.previewController != null) {
                        // The turn depends on the frame's display rotation: 0 turns the image by
                        // 90 degrees, 180 by 270 and 270 by 180. At 90 the image is kept as it is
                        // unless flipped180 is set, in which case rotateBitmap applies its -180
                        // correction.
                        switch (CameraConnector.this.previewController.lastFrameRotation) {
                            case Surface.ROTATION_90:
                                if (CameraConnector.this.flipped180) {
                                    bp = CameraConnector.this.rotateBitmap(bp, 0f);
                                }
                                break;
                            case Surface.ROTATION_180:
                                bp = CameraConnector.this.rotateBitmap(bp, 270f);
                                break;
                            case Surface.ROTATION_270:
                                bp = CameraConnector.this.rotateBitmap(bp, 180f);
                                break;
                            default:
                                bp = CameraConnector.this.rotateBitmap(bp, 90f);
                                break;
                        }

                        bp = CameraConnector.this.cropToRoi(bp);

                        CameraConnector.this.sendBitmap(messageId, bp, imageFormat, imageQuality, imageScaleFactor);
                        return;
                    }
                }

                Bitmap blank = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                CameraConnector.this.sendBitmap(messageId, blank, imageFormat, imageQuality, 0);
            }
        });
    }

    /**
     * Rotates into a new filtered bitmap and subtracts 180 degrees when flipped180 is set, so 90
     * becomes -90. A zero-sized bitmap, or one that Bitmap rejects, gives a 1x1 placeholder.
     */
    private Bitmap rotateBitmap(Bitmap bp, float rawRotation) {
        if (this.flipped180) {
            rawRotation -= 180;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rawRotation);

        int width = bp.getWidth();
        int height = bp.getHeight();
        if (width > 0 && height > 0) {
            try {
                bp = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(), matrix, true);
                return bp;
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Bitmap size was 0 or invalid
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Encodes and sends one image as a NO_ERROR reply with the given id, then recycles the bitmap.
     * LIVEIMG.SEND passes only formats 0 and 1, so the default branch is not reached from there.
     */
    private void sendBitmap(int messageId, Bitmap bp, int imageFormat, int imageQuality, int imageScaleFactor) {
        byte[] data;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (imageScaleFactor > 0) {
            bp = scaleBitmap(bp, imageScaleFactor);
        }

        switch (imageFormat) {
            case 0:
                data = ImageEncoder.encode(bp, true);
                sendResponse(messageId, DmccResponseStatus.NO_ERROR, data);
                break;
            case 1:
                bp.compress(Bitmap.CompressFormat.JPEG, imageQuality, baos);
                data = baos.toByteArray();
                sendResponse(messageId, DmccResponseStatus.NO_ERROR, data);
                break;
            case 2:
                bp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                data = baos.toByteArray();
                sendResponse(messageId, DmccResponseStatus.NO_ERROR, data);
                break;
            default:
                return;
        }
        bp.recycle();
    }

    /**
     * Writes a binary reply that carries the id: 2048 bytes for id 5 give the header
     * "||0:5[v]2048" plus CRLF, followed by the bytes. Header and data are appended in two
     * separately locked steps, with a wake-up after each, so a reader may take the header before
     * the data is in the buffer and get the rest on its next call.
     */
    private void sendResponse(int messageId, DmccResponseStatus status, byte[] data) {
        String headerData = "||0:" + messageId + "[" + status.getValue() + "]" + data.length + "\r\n";

        if (headerData != null) {
            byte[] outHeader = headerData.getBytes(Charset.forName("US-ASCII"));
            synchronized (this.outputBuffer) {
                try {
                    this.outputBuffer.write(outHeader);
                } catch (Exception ignored) {
                }
            }
            synchronized (this.bufferLock) {
                this.bufferLock.notify();
            }
        }

        synchronized (this.outputBuffer) {
            try {
                this.outputBuffer.write(data);
            } catch (Exception ignored) {
            }
        }
        synchronized (this.bufferLock) {
            this.bufferLock.notify();
        }
    }

    /* Overlay methods */

    private byte[] captureImage(BarcodeScanner.MWResult result, boolean withOverlay) {
        // The list is only a mutable holder that the worker thread and this polling loop share,
        // synchronized so each sees the other's writes. Slot 0 stays null until an encoded image
        // exists.
        final List<byte[]> images = Collections.synchronizedList(new ArrayList<byte[]>());
        // Like the two locals after it, copied into a final variable so the worker thread's
        // runnable can read it.
        final BarcodeScanner.MWResult mwResult = result;
        final boolean overlayCoordinates = withOverlay;
        images.add(null);
        // The worker takes the last scan bitmap when a code is given and the latest frame
        // otherwise. Outside overlay mode it rotates and crops that bitmap the same way
        // captureAndSend does.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bp = null;
                if (CameraConnector.this.previewController != null) {
                    if (mwResult != null) {
                        bp = CameraConnector.this.previewController.getLastScanBitmap();
                    } else {
                        bp = CameraConnector.this.previewController.getLastFrameBitmap();
                    }
                }

                if (bp != null) {
                    if (CameraConnector.this.previewController != null) {
                        if (!overlayCoordinates) {
                            int rotation; // Using preview screen rotation to get correct value when capturing previous frame
                            if (mwResult != null) {
                                rotation = previewController.lastScanRotation;
                            } else {
                                rotation = previewController.lastFrameRotation;
                            }
                            switch (rotation) {
                                case Surface.ROTATION_90:
                                    if (CameraConnector.this.flipped180) {
                                        bp = CameraConnector.this.rotateBitmap(bp, 0f);
                                    }
                                    break;
                                case Surface.ROTATION_180:
                                    bp = CameraConnector.this.rotateBitmap(bp, 270f);
                                    break;
                                case Surface.ROTATION_270:
                                    bp = CameraConnector.this.rotateBitmap(bp, 180f);
                                    break;
                                default:
                                    bp = CameraConnector.this.rotateBitmap(bp, 90f);
                                    break;
                            }

                            bp = CameraConnector.this.cropToRoi(bp);
                        }
                        synchronized (decodeLock) {
                            images.set(0, encodeBitmap(bp, imageFormat, imageQuality, imageScaleFactor));
                            return;
                        }
                    }
                }

                Bitmap blank = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                synchronized (decodeLock) {
                    images.set(0, encodeBitmap(blank, imageFormat, imageQuality, 0));
                }
            }
        }).start();

        // The caller polls every 10 ms and gives up after 5000 ms, that is after 500 polls,
        // storing a 1x1 placeholder itself. Interrupted sleeps do not add to the waited time.
        int waitedMs = 0;
        while (images.get(0) == null) {
            try {
                Thread.sleep(10);
                waitedMs += 10;
                if (waitedMs == 5 * 1000) {
                    images.set(0, encodeBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), imageFormat, imageQuality, 0));
                    break;
                }
            } catch (InterruptedException ignored) {
            }
        }

        return images.get(0);
    }

    /**
     * Draws an SVG of the scan. Outside overlay mode it draws the ROI and the target marker; then,
     * for each code, it draws its outline and two labels, the decoded text and the symbology with
     * pixels per module. In overlay mode the coordinates are mapped into the container's view,
     * otherwise into the scan region. Without a container the size comes from the first code's
     * image, and with no codes either an empty svg is returned at once.
     */
    private String buildSvg(ArrayList<BarcodeScanner.MWResult> results, int messageId, boolean withOverlay) {
        int width;
        int height;
        if (this.container == null) {
            if (results == null || results.size() <= 0) {
                return "<svg id=\"" + messageId + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">" +
                        "<g xml:space=\"preserve\" stroke=\"#00FF00\" id=\"" + messageId + "\"></g>" +
                        "</svg>";
            }
            height = results.get(0).imageHeight;
            width = results.get(0).imageWidth;
        } else {
            height = container.getMeasuredHeight();
            width = container.getMeasuredWidth();
        }

        PointF[] locationPoints = new PointF[results != null ? results.size() * 4 : 0];

        // Alpha is masked off so each colour prints as six hex digits: 0xFF00FF00 gives #00FF00.
        String locationColor = String.format("#%06X", (MWOverlay.locationLineColor & 0xFFFFFF));
        String targetColor = String.format("#%06X", (0xFFFFFF & MWOverlay.targetRectLineColor));

        if (results != null && results.size() > 0) {
            if (withOverlay) {
                // The image is mapped as a centre crop of the view. For a 1280x720 image in a
                // 1080x1920 view the height decides: the factor is 1920/720, about 2.67, and the
                // overflow of 3413 minus 1080 is split in two, shifting x left by about 1167.
                float imageRatio = (float) results.get(0).imageWidth / results.get(0).imageHeight;
                float viewWidth = width;
                float viewHeight = height;
                float resolutionRatio = viewWidth / viewHeight;
                float scalingFactor = viewWidth / results.get(0).imageWidth;
                float offsetX = 0.0f;
                float offsetY = 0.0f;

                // A view wider than the image keeps the width factor and trims top and bottom
                // instead; equal ratios need no offset.
                if (resolutionRatio > imageRatio) {
                    offsetY = (results.get(0).imageHeight * scalingFactor - viewHeight) / 2.0f;
                } else if (resolutionRatio < imageRatio) {
                    scalingFactor = viewHeight / results.get(0).imageHeight;
                    offsetX = (results.get(0).imageWidth * scalingFactor - viewWidth) / 2.0f;
                }
                for (int i = 0; i < results.size(); i++) {
                    locationPoints[i * 4] = new PointF(results.get(i).locationPoints.p1.x * scalingFactor - offsetX,
                            results.get(i).locationPoints.p1.y * scalingFactor - offsetY);
                    locationPoints[i * 4 + 1] = new PointF(results.get(i).locationPoints.p2.x * scalingFactor - offsetX,
                            results.get(i).locationPoints.p2.y * scalingFactor - offsetY);
                    locationPoints[i * 4 + 2] = new PointF(results.get(i).locationPoints.p3.x * scalingFactor - offsetX,
                            results.get(i).locationPoints.p3.y * scalingFactor - offsetY);
                    locationPoints[i * 4 + 3] = new PointF(results.get(i).locationPoints.p4.x * scalingFactor - offsetX,
                            results.get(i).locationPoints.p4.y * scalingFactor - offsetY);
                }
            } else {
                // Outside overlay mode the SVG covers only the scan region, the same region
                // cropToRoi cuts the image to.
                width = this.scanRegion[1] - this.scanRegion[0];
                height = this.scanRegion[3] - this.scanRegion[2];

                if (previewController != null) {
                    // Decoder coordinates are scaled from the image width to the longer preview
                    // side and shifted by the region's left and top edges; this needs previewSize
                    // and scanRegion to be set.
                    float scalingFactor = (float) Math.max(previewSize.x, previewSize.y) / results.get(0).imageWidth;
                    int rotation = previewController.lastScanRotation;
                    // At rotation 0 or 180 the decoder's axes are turned before scaling: x becomes
                    // image height minus y, and y becomes x.
                    if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
                        for (int i = 0; i < results.size(); i++) {
                            locationPoints[i * 4] = new PointF(results.get(i).locationPoints.p1.x * scalingFactor - this.scanRegion[0],
                                    results.get(i).locationPoints.p1.y * scalingFactor - this.scanRegion[2]);
                            locationPoints[i * 4 + 1] = new PointF(results.get(i).locationPoints.p2.x * scalingFactor - this.scanRegion[0],
                                    results.get(i).locationPoints.p2.y * scalingFactor - this.scanRegion[2]);
                            locationPoints[i * 4 + 2] = new PointF(results.get(i).locationPoints.p3.x * scalingFactor - this.scanRegion[0],
                                    results.get(i).locationPoints.p3.y * scalingFactor - this.scanRegion[2]);
                            locationPoints[i * 4 + 3] = new PointF(results.get(i).locationPoints.p4.x * scalingFactor - this.scanRegion[0],
                                    results.get(i).locationPoints.p4.y * scalingFactor - this.scanRegion[2]);
                        }
                    } else {
                        for (int i = 0; i < results.size(); i++) {
                            locationPoints[i * 4] = new PointF((results.get(i).imageHeight - results.get(i).locationPoints.p1.y) * scalingFactor - this.scanRegion[0],
                                    results.get(i).locationPoints.p1.x * scalingFactor - this.scanRegion[2]);
                            locationPoints[i * 4 + 1] = new PointF((results.get(i).imageHeight - results.get(i).locationPoints.p2.y) * scalingFactor - this.scanRegion[0],
                                    results.get(i).locationPoints.p2.x * scalingFactor - this.scanRegion[2]);
                            locationPoints[i * 4 + 2] = new PointF((results.get(i).imageHeight - results.get(i).locationPoints.p3.y) * scalingFactor - this.scanRegion[0],
                                    results.get(i).locationPoints.p3.x * scalingFactor - this.scanRegion[2]);
                            locationPoints[i * 4 + 3] = new PointF((results.get(i).imageHeight - results.get(i).locationPoints.p4.y) * scalingFactor - this.scanRegion[0],
                                    results.get(i).locationPoints.p4.x * scalingFactor - this.scanRegion[2]);
                        }
                    }
                }
            }
        }

        String svg = wrapTag("", "?xml version=\"1.0\" encoding=\"UTF-8\"?", "\r\n");

        svg = wrapTag(svg, "svg id=\"" + messageId + "\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"" +
                " width=\"" + width + "px\" height=\"" + height + "px\"" +
                " viewBox=\"0 0 " + width + " " + height + "\"" + " fill=\"none\"", "\r\n");

        if (!withOverlay) {
            // The ROI values are taken as percentages of the SVG width and height.
            float left = roiRect.left / 100.0f * width;
            float top = roiRect.top / 100.0f * height;
            float right = roiRect.right / 100.0f * width + left;
            float bottom = top + roiRect.bottom / 100.0f * height;

            svg = wrapTag(svg, "g xml:space=\"preserve\" stroke=\"#0000FF\" id=\"" + messageId + "\"", "\n");
            svg += "<polygon class=\"ROI\" fill=\"none\" points=\"" + left + "," + top + " " + right + "," + top
                    + " " + right + "," + bottom + " " + left + "," + bottom + "\" />\r\n</g>\r\n";
        }

        // The target is drawn only outside overlay mode. Without the H style it falls back to a 1
        // percent square at the centre, drawn as a cross.
        if (this.showTarget && this.targetLocationEnabled && !withOverlay) {
            float targetRectLeft = 50;
            float targetRectTop = 50;
            float targetRectWidth = 1;
            float targetRectHeight = 1;

            if (this.targetLocationStyleH) {
                targetRectLeft = this.targetCenterX;
                targetRectTop = this.targetCenterY;
                targetRectWidth = this.targetWidth;
                targetRectHeight = this.targetHeight;
            }

            float targetRectLeftLocal = targetRectLeft - targetRectWidth / 2;
            float targetRectTopLocal = targetRectTop - targetRectHeight / 2;

            // The target is clipped to 0 to 100 percent. A centre of 95 with width 20 spans 85 to
            // 105 and is cut to width 15; a centre of 5 with width 20 starts at -5, loses 5 and is
            // drawn from 0.
            if (targetRectLeftLocal >= 0) {
                if (targetRectLeftLocal + targetRectWidth > 100.0f) {
                    targetRectWidth = 100.0f - targetRectLeftLocal;
                }
            } else {
                targetRectWidth += targetRectLeftLocal;
            }
            if (targetRectTopLocal >= 0) {
                if (targetRectTopLocal + targetRectHeight > 100.0f) {
                    targetRectHeight = 100.0f - targetRectTopLocal;
                }
            } else {
                targetRectHeight += targetRectTopLocal;
            }

            // Percent values become SVG pixels: a left edge at 85 percent of a 400 px wide SVG
            // gives x = 340.
            float x = (!(targetRectLeftLocal >= 0) ? 0 : targetRectLeftLocal) / 100.0f * width;
            float y = (targetRectTopLocal >= 0 ? targetRectTopLocal : 0) / 100.0f * height;
            float targetRectWidthLocal = targetRectWidth / 100.0f * width;
            float targetRectHeightLocal = targetRectHeight / 100.0f * height;
            svg = wrapTag(svg, "g xml:space=\"preserve\" stroke=\"" + targetColor + "\" id=\"" + messageId + "\"", "\n");

            float right = x + targetRectWidthLocal;
            float bottom = y + targetRectHeightLocal;

            // The H style draws two brackets, each a third of the target wide, leaving the middle
            // third open at top and bottom.
            if (this.targetLocationStyleH) {
                float third = targetRectWidthLocal / 3.0f;
                float leftThird = x + third;
                // Left bracket: top, left and bottom lines
                svg += "<line x1=\"" + x + "\" y1=\"" + y + "\" x2=\"" + leftThird + "\" y2=\"" + y + "\" stroke-width=\"4\"/>\n";
                svg += "<line x1=\"" + x + "\" y1=\"" + y + "\" x2=\"" + x + "\" y2=\"" + bottom + "\" stroke-width=\"4\"/>\n";
                svg += "<line x1=\"" + leftThird + "\" y1=\"" + bottom + "\" x2=\"" + x + "\" y2=\"" + bottom + "\" stroke-width=\"4\"/>\n";

                float rightThird = x + third * 2.0f;
                // Right bracket: top, right and bottom lines
                svg += "<line x1=\"" + right + "\" y1=\"" + y + "\" x2=\"" + rightThird + "\" y2=\"" + y + "\" stroke-width=\"4\"/>\n";
                svg += "<line x1=\"" + right + "\" y1=\"" + y + "\" x2=\"" + right + "\" y2=\"" + bottom + "\" stroke-width=\"4\"/>\n";
                svg += "<line x1=\"" + right + "\" y1=\"" + bottom + "\" x2=\"" + rightThird + "\" y2=\"" + bottom + "\" stroke-width=\"4\"/>\r\n</g>\r\n";
            } else {
                // Horizontal line
                float centerY = targetRectHeightLocal / 2 + y;
                svg += "<line x1=\"" + x + "\" y1=\"" + centerY + "\" x2=\"" + right + "\" y2=\"" + centerY + "\" stroke-width=\"4\"/>\n";

                // Vertical line
                float centerX = x + targetRectWidthLocal / 2;
                svg += "<line x1=\"" + centerX + "\" y1=\"" + y + "\" x2=\"" + centerX + "\" y2=\"" + bottom + "\" stroke-width=\"4\"/>\r\n</g>\r\n";
            }
        }

        if (results != null && results.size() > 0) {
            for (int i = 0; i < results.size(); i++) {
                int first = i * 4;
                int second = first + 1;
                int third = first + 2;
                int fourth = first + 3;
                // The labels go 60 px below the lowest corner and start at the leftmost corner.
                int minX = (int) locationPoints[first].x;
                int maxY = (int) locationPoints[first].y;
                int minY = (int) locationPoints[first].y;

                if ((int) locationPoints[second].x < minX) {
                    minX = (int) locationPoints[second].x;
                }
                if ((int) locationPoints[third].x < minX) {
                    minX = (int) locationPoints[third].x;
                }
                if ((int) locationPoints[fourth].x < minX) {
                    minX = (int) locationPoints[fourth].x;
                }
                if ((int) locationPoints[second].y > maxY) {
                    maxY = (int) locationPoints[second].y;
                }
                if ((int) locationPoints[third].y > maxY) {
                    maxY = (int) locationPoints[third].y;
                }
                if ((int) locationPoints[fourth].y > maxY) {
                    maxY = (int) locationPoints[fourth].y;
                }

                maxY += 60;
                Point labelPosition = new Point(minX, maxY);
                // If the lower label would end past the SVG height, both labels move up to the
                // code's top edge. A top edge above 60 lifts them by 30 px, one of 30 or less
                // pushes them down by 30 px, and anything between leaves them at the top edge.
                if (labelPosition.y + 30 > height) {  // Out of bounds, place the label above the code
                    if ((int) locationPoints[second].y < minY) {
                        minY = (int) locationPoints[second].y;
                    }
                    if ((int) locationPoints[third].y < minY) {
                        minY = (int) locationPoints[third].y;
                    }
                    if ((int) locationPoints[fourth].y < minY) {
                        minY = (int) locationPoints[fourth].y;
                    }

                    int offset = minY > 60 ? 30 : minY <= 30 ? -30 : 0;
                    PointF leftPoint = (int) locationPoints[fourth].x < (int) locationPoints[first].x ? locationPoints[fourth] : locationPoints[first];
                    labelPosition = new Point((int) leftPoint.x, minY - offset);
                }

                int fontSize = 24;
                // Line breaks are flattened and long text shrinks: 15 characters use size 22, 25
                // use 20, and 35 are cut to 29 plus "..." at size 18.
                String text = results.get(i).text.replaceAll("\n", " ").replaceAll("\r", " ");
                if (text.length() > 10) fontSize = 22;
                if (text.length() > 20) fontSize = 20;
                if (text.length() > 30) {
                    text = text.substring(0, 29) + "...";
                    fontSize = 18;
                }
                String postfix;
                // Pixels per module are shown only when the decoder reported a module count and
                // size. For the 2D types the X and Y module sizes are averaged; for the others
                // only X is used.
                if (results.get(i).modulesCountX > 0.01 && results.get(i).moduleSizeX > 0.01) {
                    int type = results.get(i).type;
                    boolean averageModule = type == 13 || type == 28 || type == 14 || type == 1 || type == 19 || type == 29;
                    float ppm = averageModule ? (results.get(i).moduleSizeX + results.get(i).moduleSizeY) / 2f : results.get(i).moduleSizeX;
                    postfix = String.format(Locale.getDefault(), ", %.2f PPM", ppm);
                } else {
                    postfix = "";
                }

                String groupTag;
                // In an SVG with several codes the group ids count down from messageId, so three
                // codes under 14 use 14, 13 and 12.
                if (results.size() > 1) {
                    groupTag = "g xml:space=\"preserve\" stroke=\"" + locationColor + "\" id=\"" + (messageId - i) + "\"";
                } else {
                    groupTag = "g xml:space=\"preserve\" stroke=\"" + locationColor + "\" id=\"" + messageId + "\"";
                }

                // Each code gets its own group holding the outline polygon, with coordinates cut
                // to integers, and its two labels.
                svg = wrapTag(svg, groupTag, "\r\n") + String.format(Locale.getDefault(),
                        "<polygon class=\"result\" fill=\"none\" points=\"%d,%d %d,%d %d,%d %d,%d\" stroke-width=\"4\" />\r\n",
                        (int) locationPoints[first].x, (int) locationPoints[first].y,
                        (int) locationPoints[second].x, (int) locationPoints[second].y,
                        (int) locationPoints[third].x, (int) locationPoints[third].y,
                        (int) locationPoints[fourth].x, (int) locationPoints[fourth].y);

                // The decoded text is escaped because it may contain any characters; the symbology
                // label comes from fixed names and is written as it is.
                svg += "<text x=\"" + labelPosition.x + "\" y=\"" + (labelPosition.y - 30) + "\" font-family=\"monospace\" font-size=\"" + fontSize + "\">" + escapeXml(text) + "</text>\r\n";
                svg = closeTag(svg + "<text x=\"" + labelPosition.x + "\" y=\"" + labelPosition.y + "\" font-family=\"monospace\" font-size=\"" + fontSize + "\">"
                        + symbologyName(results.get(i).type) + postfix + "</text>\r\n", "g");
            }
        }

        svg = closeTag(svg, "svg");

        return svg;
    }

    /**
     * Undoes installKeyListener on the root view; does nothing when no listener was attached.
     */
    private void removeKeyListener() {
        if (this.keyListenerAttached) {
            this.rootView.setOnKeyListener(null);
            this.keyListener = null;
            this.rootView.setFocusableInTouchMode(false);
            this.rootView = null;
            this.keyListenerAttached = false;
        }
    }

    /**
     * Appends the statistics block to result. Only good reads, bad reads and missed triggers are
     * live values; the other counters are always written as 0.
     */
    private String buildStatisticsXml(String result) {
        result = wrapTag(result, "statistics", "\r\n");
        result = wrapTag(result, "read_stats", "\r\n");

        result = wrapTag(result, "good_reads", String.valueOf(this.goodReads));
        result = closeTag(result, "good_reads");

        result = wrapTag(result, "bad_reads", String.valueOf(this.badReads));
        result = closeTag(result, "bad_reads");

        result += "<passed_validations>0</passed_validations>\r\n";
        result += "<failed_validations>0</failed_validations>\r\n";
        result += "<triggers_missed>" + this.triggersMissed + "</triggers_missed>\r\n";
        result += "<trigger_overruns>0</trigger_overruns>\r\n";
        result += "<buffer_overflows>0</buffer_overflows>\r\n";
        result += "<item_count>0</item_count>\r\n";

        result = closeTag(result, "read_stats");
        result = closeTag(result, "statistics");

        return result;
    }

    /**
     * Maps decoder type codes to display names for the XML and the SVG. Several codes share one
     * name, such as the four UPC/EAN codes, and unlisted codes read Unknown.
     */
    private String symbologyName(int type) {
        String symbologyName;
        switch (type) {
            case 0:
                symbologyName = "None";
                break;
            case 1:
                symbologyName = "Data Matrix";
                break;
            case 2:
                symbologyName = "Code 39";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                symbologyName = "Databar";
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                symbologyName = "UPC/EAN";
                break;
            case 11:
            case 20:
                symbologyName = "Code 128";
                break;
            case 12:
                symbologyName = "PDF417";
                break;
            case 13:
            case 28:
                symbologyName = "QR";
                break;
            case 14:
                symbologyName = "AztecCode";
                break;
            case 15:
                symbologyName = "Interleaved 2 of 5";
                break;
            case 16:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
                symbologyName = "Code 25";
                break;
            case 17:
                symbologyName = "Code 93";
                break;
            case 18:
                symbologyName = "Codabar";
                break;
            case 19:
                symbologyName = "DotCode";
                break;
            case 22:
                symbologyName = "Code 11";
                break;
            case 23:
                symbologyName = "MSI";
                break;
            case 29:
                symbologyName = "MaxiCode";
                break;
            case 30:
                symbologyName = "POSTNET";
                break;
            case 31:
                symbologyName = "PLANET";
                break;
            case 32:
                symbologyName = "USPS OneCode";
                break;
            case 33:
                symbologyName = "British Post";
                break;
            case 34:
                symbologyName = "Micro PDF417";
                break;
            case 35:
                symbologyName = "C39 to C32";
                break;
            case 36:
                symbologyName = "Australia Post";
                break;
            case 37:
                symbologyName = "Telepen";
                break;
            default:
                symbologyName = "Unknown";
        }
        return symbologyName;
    }

    /**
     * Appends an opening tag and whatever follows it, often a value that closeTag then closes:
     * wrapTag of an empty string, status and GOOD READ gives "<status>GOOD READ".
     */
    private String wrapTag(String result, String tag, String lineEnding) {
        result += "<" + tag + ">";
        result += lineEnding;
        return result;
    }

    /**
     * Ends the closing tag with LF, while opening tags are usually followed by CRLF, so the
     * documents mix both line endings.
     */
    private String closeTag(String result, String tag) {
        result += "</" + tag + ">\n";
        return result;
    }

    /**
     * The ampersand is replaced first, so the entities added afterwards are not escaped a second
     * time: "A&B<" becomes "A&amp;B&lt;".
     */
    private String escapeXml(String xml) {
        xml = xml.replaceAll("&", "&amp;");
        xml = xml.replaceAll("\"", "&quot;");
        xml = xml.replaceAll("'", "&#39;");
        xml = xml.replaceAll(">", "&gt;");
        xml = xml.replaceAll("<", "&lt;");
        return xml;
    }

    /**
     * Attaches a volume key listener to the activity's content view on the UI thread. Both keys
     * toggle the scan on release, starting one when none is armed and finishing it otherwise, and
     * returning true for both down and up events keeps them from reaching other handlers. Without
     * an Activity context nothing is attached.
     */
    private void installKeyListener() {
        if (!this.keyListenerAttached) {    // set the key listener only once
            UiDispatcher.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CameraConnector.this.keyListener = new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Volume down / volume up keys act as a trigger
                            if (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP) {
                                return false;
                            } else {
                                if (event.getAction() == KeyEvent.ACTION_UP) {   // listen for the release of the key
                                    if (!CameraConnector.this.scanActive) {
                                        CameraConnector.this.startScanning(false);
                                    } else {
                                        CameraConnector.this.finishScan();
                                    }
                                }

                                return true;
                            }
                        }
                    };

                    if (CameraConnector.this.context instanceof Activity) {
                        try {
                            // main layout of UI
                            CameraConnector.this.rootView = (ViewGroup) ((Activity) CameraConnector.this.context).findViewById(android.R.id.content);
                        } catch (Exception e) {
                            CameraConnector.this.rootView = (ViewGroup) ((Activity) CameraConnector.this.context).getWindow().getDecorView().findViewById(android.R.id.content);
                        }
                    }

                    // A view receives key events only while it has focus, hence the focus request.
                    // The attached flag is set only when a view was found, so a later call can try
                    // again.
                    if (CameraConnector.this.rootView != null) {
                        CameraConnector.this.rootView.setOnKeyListener(CameraConnector.this.keyListener);
                        CameraConnector.this.rootView.setFocusableInTouchMode(true);
                        CameraConnector.this.rootView.requestFocus();   // to get the keys
                        CameraConnector.this.keyListenerAttached = true;
                    }

                }
            });
        }
    }

    /**
     * True only when every bit of flag is set; readFeatureFlags passes single bits, where this is
     * a plain bit test.
     */
    private boolean hasFlag(int flag) {
        return (this.featureFlags & flag) == flag;
    }

    /**
     * Turns a registration result into a log message. -100 is reported as OK with a warning, and
     * any code not listed reads Unknown Error.
     */
    private String errorMessage(int code) {
        switch (code) {
            case 0:
                return "OK";
            case -100:
                return "OK, Warning: Custom data max size exceeded (MAX: 50 characters).";
            case -2:
                return "Invalid Checksum";
            case -1:
                return "Invalid Key";
            case -3:
                return "Invalid Application";
            case -4:
                return "Invalid SDK Version";
            case -5:
                return "Invalid Key Version";
            case -6:
                return "Invalid Platform";
            case -7:
                return "Key Expired";
        }

        return "Unknown Error";
    }

}
