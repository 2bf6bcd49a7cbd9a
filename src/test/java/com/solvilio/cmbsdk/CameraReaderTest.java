package com.solvilio.cmbsdk;

import static com.solvilio.cmbsdk.CameraHost.connector;
import static com.solvilio.cmbsdk.CameraHost.frame;
import static com.solvilio.cmbsdk.CameraHost.frameSize;
import static com.solvilio.cmbsdk.CameraHost.handFrame;
import static com.solvilio.cmbsdk.CameraHost.openCamera;
import static com.solvilio.cmbsdk.CameraHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.camera.Camera1Preview;
import app.camera.Camera2Preview;
import app.camera.CameraPreviewFactory;

/**
 * The phone-camera reader through ReaderDevice. The test is the host: it grants the camera
 * permission, makes the preview surface available and hands the camera its frames.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraReaderTest {
    private Activity activity;
    private FrameLayout container;
    private final List<ReadResults> results = new ArrayList<>();
    private Throwable connectError;
    private boolean connected;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @Test
    public void scanningDecodesFramesIntoReadResults() throws Exception {
        ReaderDevice device = connect(true);
        assertNull(connectError);
        CameraConnector connector = connector(device);

        device.startScanning();
        openCamera(container);
        showFrame(connector, "HELLO QR", BarcodeFormat.QR_CODE);
        waitFor(() -> results.size() == 1);
        assertEquals("HELLO QR", results.get(0).getResultAt(0).getReadString());
        assertEquals(Symbology.QR, results.get(0).getResultAt(0).getSymbology());
        assertTrue(results.get(0).getResultAt(0).isGoodRead());

        // A good read ends the scan; the next one reuses the opened camera.
        waitFor(() -> !connector.started);
        device.startScanning();
        waitFor(() -> connector.currentState == CameraConnector.State.PREVIEW);
        showFrame(connector, "C128-4711", BarcodeFormat.CODE_128);
        waitFor(() -> results.size() == 2);
        assertEquals("C128-4711", results.get(1).getResultAt(0).getReadString());
        assertEquals(Symbology.C128, results.get(1).getResultAt(0).getSymbology());
    }

    @Test
    public void triggerOffWithoutCodeGivesNoRead() throws Exception {
        ReaderDevice device = connect(true);
        CameraConnector connector = connector(device);
        device.startScanning();
        openCamera(container);
        byte[] blank = new byte[frameSize(connector).x * frameSize(connector).y * 3 / 2];
        Arrays.fill(blank, (byte) 200);
        handFrame(connector, blank);
        device.stopScanning();
        waitFor(() -> results.size() == 1);
        assertFalse(results.get(0).getResultAt(0).isGoodRead());
        assertEquals("", results.get(0).getResultAt(0).getReadString());
    }

    @Test
    public void connectingWithoutCameraPermissionFails() throws Exception {
        ReaderDevice device = connect(false);
        assertTrue(connectError instanceof com.solvilio.cmbsdk.exceptions.CameraPermissionException);
        assertEquals(com.solvilio.cmbsdk.enums.SystemConnectorState.Closed, device.getConnectionState());
    }

    @Test
    public void factoryPicksCamera2OnlyForCapableCameras() {
        assertTrue(CameraPreviewFactory.create(activity) instanceof Camera1Preview);
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, 4f, false);
        assertTrue(CameraPreviewFactory.create(activity) instanceof Camera1Preview);
        cameraManager().removeCamera("0");
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, 4f, false);
        assertTrue(CameraPreviewFactory.create(activity) instanceof Camera2Preview);
    }

    @Test
    public void zoomAndTorchButtonsFollowTheCamera() throws Exception {
        // Camera1 as Robolectric gives it: no zoom, no torch.
        ReaderDevice device = connect(true);
        CameraConnector connector = connector(device);
        device.startScanning();
        openCamera(container);
        assertEquals(View.GONE, connector.previewController.zoomButton.getVisibility());
        connector.previewController.flashButton.performClick();
        assertEquals(View.GONE, connector.previewController.flashButton.getVisibility());
        assertFalse(connector.torchOn);
        device.disconnect();
        shadowOf(Looper.getMainLooper()).idle();

        // A Camera2 camera with a 1.9x digital zoom and a flash.
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 1.9f, true);
        container.removeAllViews();
        device = connect(true);
        connector = connector(device);
        device.startScanning();
        openCamera(container);
        assertEquals(190, connector.maxZoom);
        assertEquals(View.VISIBLE, connector.previewController.zoomButton.getVisibility());
        connector.previewController.flashButton.performClick();
        assertEquals(View.VISIBLE, connector.previewController.flashButton.getVisibility());
        assertTrue(connector.torchOn);
    }

    private ReaderDevice connect(boolean grantCamera) throws Exception {
        CameraHost.setUp(activity, grantCamera);
        connected = false;
        connectError = null;
        ReaderDevice device = ReaderDevice.getPhoneCameraDevice(activity, 0, 0, container);
        device.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            @Override
            public void onAvailabilityChanged(ReaderDevice d) {
            }

            @Override
            public void onConnectionStateChanged(ReaderDevice d) {
            }

            @Override
            public void onReadResultReceived(ReaderDevice d, ReadResults readResults) {
                results.add(readResults);
            }
        });
        device.connect((d, error) -> {
            connectError = error;
            connected = true;
        });
        waitFor(() -> connected);
        return device;
    }

    /** The host's part: the camera delivers a frame holding the code. */
    private void showFrame(CameraConnector connector, String text, BarcodeFormat format) throws Exception {
        Point size = frameSize(connector);
        BitMatrix code = new MultiFormatWriter().encode(text, format, size.x / 2, size.y / 2);
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            }
        }
        handFrame(connector, frame(connector, image));
    }

    private void addCamera2(int level, float maxZoom, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        cameraManager().addCamera("0", characteristics);
    }

    private org.robolectric.shadows.ShadowCameraManager cameraManager() {
        return shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE));
    }
}
