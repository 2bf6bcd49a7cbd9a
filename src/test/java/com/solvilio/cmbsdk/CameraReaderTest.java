/*
 * Drives the phone-camera reader end to end through ReaderDevice. setUp gives each test an
 * activity whose FrameLayout holds the reader's preview. connect prepares CameraHost, connects and
 * records every ReadResults the listener gets into results. send issues one command and waits for
 * its reply. Codes reach the reader in two ways: camera frames, after startScanning and
 * openCamera, or PNG bytes through IMAGE.LOAD. The listener and callbacks fill the shared fields
 * from the reader's side, and the test observes them only through CameraHost.waitFor, which pumps
 * the looper until they change.
 */
package com.solvilio.cmbsdk;

import static com.solvilio.cmbsdk.CameraHost.connector;
import static com.solvilio.cmbsdk.CameraHost.frame;
import static com.solvilio.cmbsdk.CameraHost.frameSize;
import static com.solvilio.cmbsdk.CameraHost.handFrame;
import static com.solvilio.cmbsdk.CameraHost.idle;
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
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.solvilio.cmbsdk.enums.ResultType;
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
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.imageio.ImageIO;

import app.camera.Camera1Preview;
import app.camera.Camera2Preview;
import app.camera.CameraPreviewFactory;
import app.result.ComplexResult;
import app.result.ResultCollector;
import app.result.SimpleResult;

/**
 * The phone-camera reader through ReaderDevice. The test is the host: it grants the camera
 * permission, makes the preview surface available and hands the camera its frames.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraReaderTest {
    private Activity activity;
    private FrameLayout container;
    /**
     * One entry per read result the listener delivers, in order. Tests wait on its size.
     */
    private final List<ReadResults> results = new ArrayList<>();
    /**
     * Set by the connect callback. It is null on success and cleared before each connect.
     */
    private Throwable connectError;
    /**
     * Cleared before each connect, so waitFor waits for the current connection and not an earlier
     * one.
     */
    private boolean connected;

    @Before
    public void setUp() {
        // setup() takes the activity to the resumed state. The container becomes its content view
        // and is the container the reader device is given.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @Test
    public void scanningDecodesFramesIntoReadResults() throws Exception {
        ReaderDevice device = connect(true);
        assertNull(connectError);
        CameraConnector connector = connector(device);

        // Scanning starts before openCamera, because the TextureView that openCamera waits for
        // only turns up after the scan starts.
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
        // The second frame is handed only once the connector is back in the PREVIEW state.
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
        // The blank frame holds no code. Stopping the scan then yields one result that is not a
        // good read and has an empty read string.
        handBlankFrame(connector);
        device.stopScanning();
        waitFor(() -> results.size() == 1);
        assertFalse(results.get(0).getResultAt(0).isGoodRead());
        assertEquals("", results.get(0).getResultAt(0).getReadString());
    }

    @Test
    public void connectingWithoutCameraPermissionFails() throws Exception {
        ReaderDevice device = connect(false);
        // The permission failure arrives through the connect callback, and the device stays
        // Closed.
        assertTrue(connectError instanceof com.solvilio.cmbsdk.exceptions.CameraPermissionException);
        assertEquals(com.solvilio.cmbsdk.enums.SystemConnectorState.Closed, device.getConnectionState());
    }

    @Test
    public void factoryPicksCamera2OnlyForCapableCameras() {
        // With no Camera2 characteristics registered, the factory returns a Camera1Preview. A
        // LEGACY-level camera also gets Camera1.
        assertTrue(CameraPreviewFactory.create(activity) instanceof Camera1Preview);
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, 4f, false);
        assertTrue(CameraPreviewFactory.create(activity) instanceof Camera1Preview);
        // Camera "0" is removed first, so the LIMITED-level characteristics take its id. Those
        // give a Camera2Preview.
        cameraManager().removeCamera("0");
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, 4f, false);
        assertTrue(CameraPreviewFactory.create(activity) instanceof Camera2Preview);
    }

    @Test
    public void zoomAndTorchButtonsFollowTheCamera() throws Exception {
        // Camera1 as Robolectric gives it: no zoom, no torch.
        ReaderDevice device = connect(true);
        CameraConnector connector = connector(device);
        // Asks for the torch before scanning, so it is requested once the camera opens.
        send(device, "SET LIGHT.INTERNAL-ENABLE ON", null);
        device.startScanning();
        openCamera(container);
        assertEquals(View.GONE, connector.previewController.zoomButton.getVisibility());
        // The start torch, asked for once the camera is open, finds none: the flash button goes.
        assertEquals(View.GONE, connector.previewController.flashButton.getVisibility());
        assertFalse(connector.torchOn);
        // The first device is disconnected and the looper drained before the second connect sets
        // up the Camera2 camera.
        device.disconnect();
        shadowOf(Looper.getMainLooper()).idle();

        // A Camera2 camera with a 1.9x digital zoom and a flash.
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 1.9f, true);
        // The old TextureView is removed, so openCamera's search finds the new connector's view
        // and not the stale one.
        container.removeAllViews();
        device = connect(true);
        connector = connector(device);
        device.startScanning();
        openCamera(container);
        // The connector holds the maximum zoom in hundredths: 1.9 becomes 190.
        assertEquals(190, connector.maxZoom);
        assertEquals(View.VISIBLE, connector.previewController.zoomButton.getVisibility());
        // With a flash available, a click turns the torch on and the button stays visible.
        connector.previewController.flashButton.performClick();
        assertEquals(View.VISIBLE, connector.previewController.flashButton.getVisibility());
        assertTrue(connector.torchOn);
    }

    @Test
    public void disabledSymbologyIsNotReadWhileOthersAre() throws Exception {
        ReaderDevice device = connect(true);
        CameraConnector connector = connector(device);
        // The callback runs on the reader's side. An error stores null, which keeps waitFor
        // waiting until it times out.
        Boolean[] enabled = new Boolean[1];
        device.setSymbologyEnabled(Symbology.QR, false, (d, symbology, on, error) -> enabled[0] = error == null ? on : null);
        waitFor(() -> enabled[0] != null);
        assertFalse(enabled[0]);

        device.startScanning();
        openCamera(container);
        showFrame(connector, "HELLO QR", BarcodeFormat.QR_CODE);
        // Gives the decoder time on the QR frame. No result may appear, because QR is disabled.
        idle(300);
        assertTrue(results.isEmpty());
        // The camera keeps delivering: a frame that comes while the last one is still decoded is dropped.
        waitFor(() -> {
            showFrame(connector, "C128-4711", BarcodeFormat.CODE_128);
            return results.size() == 1;
        });
        assertEquals("C128-4711", results.get(0).getResultAt(0).getReadString());
    }

    @Test
    public void commandsAnswerWithTheirCodes() throws Exception {
        ReaderDevice device = connect(true);
        // Known names with valid values give NO_ERROR, and an unknown name gives INVALID_COMMAND.
        // A known name with an out-of-range or non-numeric value gives
        // INVALID_PARAM_OR_MISSING_FEATURE.
        assertEquals(DmccResponseStatus.NO_ERROR, send(device, "SET DECODER.EFFORT 4", null).getStatus());
        assertEquals("4", send(device, "GET DECODER.EFFORT", null).getPayLoad());
        assertEquals(DmccResponseStatus.INVALID_COMMAND, send(device, "SET DECODER.NO-SUCH 1", null).getStatus());
        assertEquals(DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, send(device, "SET DECODER.EFFORT 9", null).getStatus());
        assertEquals(DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, send(device, "SET DECODER.EFFORT high", null).getStatus());
        // Here the parameter form is accepted but the value is refused, which gives
        // PARAMETER_REJECTED.
        assertEquals(DmccResponseStatus.PARAMETER_REJECTED, send(device, "SET MULTICODE.MAX-NUMBER-OF-CODES 1 5", null).getStatus());
        assertEquals(DmccResponseStatus.NO_ERROR, send(device, "SET C11.CHECKSUM-MODE 1 1", null).getStatus());
        assertEquals(DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, send(device, "SET MSI.CHKCHAR ON", null).getStatus());
        assertEquals(DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, send(device, "BEEP two 1", null).getStatus());
        assertEquals(DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE, send(device, "LIVEIMG.SEND 0 jpeg 50", null).getStatus());
    }

    @Test
    public void savedConfigurationIsInEffectFromConnectUntilDefault() throws Exception {
        ReaderDevice device = connect(true);
        send(device, "SET DECODER.EFFORT 4", null);
        send(device, "SET DATA.RESULT-TYPE 3", null);
        String name = send(device, "GET DEVICE.NAME", null).getPayLoad();
        // CONFIG.SAVE stores the two SETs before it, so the effort of 4 must be back after the
        // reconnect.
        assertEquals(DmccResponseStatus.NO_ERROR, send(device, "CONFIG.SAVE", null).getStatus());
        device.disconnect();
        idle(100);

        device = connect(true);
        assertEquals("4", send(device, "GET DECODER.EFFORT", null).getPayLoad());
        // A SET after connect is not undone when the first scan opens the camera.
        send(device, "SET DECODER.EFFORT 3", null);
        device.startScanning();
        openCamera(container);
        assertEquals("3", send(device, "GET DECODER.EFFORT", null).getPayLoad());
        // The device name read before the save survives the reconnect and the opening of the
        // camera.
        assertEquals(name, send(device, "GET DEVICE.NAME", null).getPayLoad());
        assertEquals(DmccResponseStatus.NO_ERROR, send(device, "CONFIG.DEFAULT", null).getStatus());
        // CONFIG.DEFAULT drops the saved and set values, and the effort reads 2 afterwards.
        assertEquals("2", send(device, "GET DECODER.EFFORT", null).getPayLoad());
    }

    @Test
    public void loadedImageIsDecoded() throws Exception {
        ReaderDevice device = connect(true);
        byte[] png = png("IMG-128", BarcodeFormat.CODE_128);
        // IMAGE.LOAD names the byte count in the command and sends the PNG as its data. The decode
        // runs without any camera frame.
        assertEquals(DmccResponseStatus.NO_ERROR, send(device, "IMAGE.LOAD " + png.length, png).getStatus());
        waitFor(() -> results.size() == 1);
        assertEquals("IMG-128", results.get(0).getResultAt(0).getReadString());
        assertEquals(Symbology.C128, results.get(0).getResultAt(0).getSymbology());
    }

    @Test
    public void codeLengthRangeHoldsOnlyWhileEnabled() throws Exception {
        ReaderDevice device = connect(true);
        // With the first argument 1, the four-character code AB12 is not a good read.
        assertEquals(DmccResponseStatus.NO_ERROR, send(device, "SET C93.CODESIZE 1 6 50", null).getStatus());
        byte[] shortCode = png("AB12", BarcodeFormat.CODE_93);
        send(device, "IMAGE.LOAD " + shortCode.length, shortCode);
        waitFor(() -> results.size() == 1);
        assertFalse(results.get(0).getResultAt(0).isGoodRead());
        // With 0, the same kind of code, CD34, is read.
        send(device, "SET C93.CODESIZE 0 6 50", null);
        byte[] otherCode = png("CD34", BarcodeFormat.CODE_93);
        send(device, "IMAGE.LOAD " + otherCode.length, otherCode);
        waitFor(() -> results.size() == 2);
        assertEquals("CD34", results.get(1).getResultAt(0).getReadString());
    }

    @Test
    public void readsReachTheAppAfterConfigDefault() throws Exception {
        ReaderDevice device = connect(true);
        // A default reset must not cut the path to the listener, nor must the reconnect that
        // follows it, where the same PNG is loaded again.
        assertEquals(DmccResponseStatus.NO_ERROR, send(device, "CONFIG.DEFAULT", null).getStatus());
        byte[] png = png("AFTER-DEFAULT", BarcodeFormat.CODE_128);
        send(device, "IMAGE.LOAD " + png.length, png);
        waitFor(() -> results.size() == 1);
        device.disconnect();
        idle(100);

        device = connect(true);
        send(device, "IMAGE.LOAD " + png.length, png);
        waitFor(() -> results.size() == 2);
        assertEquals("AFTER-DEFAULT", results.get(1).getResultAt(0).getReadString());
    }

    @Test
    public void chosenImageAndSvgReachTheReadResult() throws Exception {
        ReaderDevice device = connect(true);
        // With this result type the read result must also carry an image and SVG graphics. A JPEG
        // stream starts with the byte 0xFF.
        assertEquals(DmccResponseStatus.NO_ERROR, send(device, "SET DATA.RESULT-TYPE 26", null).getStatus());
        byte[] png = png("WITH-IMAGE", BarcodeFormat.QR_CODE);
        send(device, "IMAGE.LOAD " + png.length, png);
        waitFor(() -> results.size() == 1);
        assertEquals("WITH-IMAGE", results.get(0).getResultAt(0).getReadString());
        assertEquals(0xFF, results.get(0).getResultAt(0).getImage()[0] & 0xFF);
        assertTrue(results.get(0).getResultAt(0).getImageGraphics().contains("<svg"));
    }

    @Test
    public void resultOutputsArriveJoinedById() throws Exception {
        ReaderDevice device = connect(true);
        send(device, "SET DATA.RESULT-TYPE 27", null);
        List<ComplexResult> complex = new ArrayList<>();
        // Runnable::run delivers the collector's callbacks on the calling thread. The four types
        // listed are the outputs it waits for under one result id.
        ResultCollector collector = new ResultCollector(device.getDataManSystem(), EnumSet.of(ResultType.READ_STRING,
                ResultType.READ_XML, ResultType.IMAGE, ResultType.IMAGE_GRAPHICS), Runnable::run);
        ResultCollector.ResultListener listener = new ResultCollector.ResultListener() {
            @Override
            public void onComplexResultArrived(ComplexResult result) {
                complex.add(result);
            }

            @Override
            public void onSimpleResultDropped(SimpleResult result) {
            }
        };
        collector.setListener(listener);
        byte[] png = png("JOINED", BarcodeFormat.QR_CODE);
        send(device, "IMAGE.LOAD " + png.length, png);
        waitFor(() -> complex.size() == 1);
        List<SimpleResult> parts = complex.get(0).getSimpleResults();
        // One ComplexResult is expected, made of four SimpleResults that share the id of the
        // first. The SVG names that same id in its svg element.
        assertEquals(4, parts.size());
        int id = parts.get(0).getKey().getId();
        for (SimpleResult part : parts) {
            assertEquals(id, part.getKey().getId());
            if (part.getKey().getType() == ResultType.READ_STRING) {
                assertEquals("JOINED", part.getText());
            } else if (part.getKey().getType() == ResultType.IMAGE) {
                assertEquals(0xFF, part.getBytes()[0] & 0xFF); // JPEG, the default image format
            } else if (part.getKey().getType() == ResultType.IMAGE_GRAPHICS) {
                assertTrue(part.getText().contains("<svg id=\"" + id + "\""));
            }
        }
    }

    @Test
    public void liveImageAnswersWithTheFrame() throws Exception {
        // Landscape, where the frame is sent unturned (Robolectric's bitmaps keep no pixels when turned).
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ReaderDevice device = connect(true);
        CameraConnector connector = connector(device);
        device.startScanning();
        openCamera(container);
        handBlankFrame(connector);
        DmccResponse reply = send(device, "LIVEIMG.SEND 0 0 50", null);
        assertEquals(DmccResponseStatus.NO_ERROR, reply.getStatus());
        assertEquals("BM", new String(reply.getData(), 0, 2, "US-ASCII"));
    }

    private ReaderDevice connect(boolean grantCamera) throws Exception {
        // CameraHost.setUp runs first, so the back camera and the chosen permission are in place
        // before the device connects.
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
        // The error is stored before connected is set, so it has been written by the time waitFor
        // sees the flag.
        device.connect((d, error) -> {
            connectError = error;
            connected = true;
        });
        waitFor(() -> connected);
        return device;
    }

    private DmccResponse send(ReaderDevice device, String command, byte[] data) throws Exception {
        DmccResponse[] reply = new DmccResponse[1];
        // The callback stores the reply in the one-slot array, and waitFor pumps the looper until
        // it appears. 5000 is the timeout handed to sendCommand.
        device.getDataManSystem().sendCommand(command, data, 5000, (system, response) -> reply[0] = response);
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    private static BufferedImage image(String text, BarcodeFormat format, int width, int height) throws Exception {
        // Set matrix bits are drawn black and the rest white. The image takes the matrix's own
        // width and height.
        BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        return image;
    }

    private static byte[] png(String text, BarcodeFormat format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 400 by 200 code is encoded as PNG bytes for IMAGE.LOAD.
        ImageIO.write(image(text, format, 400, 200), "png", out);
        return out.toByteArray();
    }

    /** The host's part: the camera delivers a frame holding the code. */
    private void showFrame(CameraConnector connector, String text, BarcodeFormat format) throws Exception {
        Point size = frameSize(connector);
        // The code is drawn at half the frame size, so in CameraHost.frame the scale is min(1,
        // 0.75 * 2) = 1 and the code sits unscaled in the middle.
        handFrame(connector, frame(connector, image(text, format, size.x / 2, size.y / 2)));
    }

    private void handBlankFrame(CameraConnector connector) throws Exception {
        // The buffer has the same NV21 length as a real frame. Every byte is 200, a flat gray with
        // no code in it.
        byte[] blank = new byte[frameSize(connector).x * frameSize(connector).y * 3 / 2];
        Arrays.fill(blank, (byte) 200);
        handFrame(connector, blank);
    }

    private void addCamera2(int level, float maxZoom, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        // The camera has one YUV_420_888 output size of 1280x720, along with the given hardware
        // level, maximum digital zoom and flash flag.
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
