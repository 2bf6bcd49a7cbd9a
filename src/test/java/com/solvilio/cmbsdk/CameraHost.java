/*
 * Static helpers that play the host around a phone-camera ReaderDevice. setUp comes before
 * connect, openCamera after startScanning, and frame plus handFrame after the camera is open.
 * connector reaches the DataManSystem's private connector by reflection, so tests can read its
 * preview size and state. idle and waitFor let real time pass while pumping the Robolectric main
 * looper, because the reader's work posts back to that looper.
 */
package com.solvilio.cmbsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import app.camera.Camera1Preview;

/**
 * The host's part for the phone-camera reader under Robolectric: a back camera and its permission,
 * the preview surface becoming available, and camera frames (NV21) handed to the reader.
 */
final class CameraHost {
    private CameraHost() {
    }

    /** A back camera; the camera permission granted or not (the package manager grants what the package requests). */
    static void setUp(Context context, boolean grantCamera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        PackageInfo packageInfo = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // Denial is an empty request list, so the camera permission is simply not among the
        // granted ones.
        packageInfo.requestedPermissions = grantCamera ? new String[]{Manifest.permission.CAMERA} : new String[0];
    }

    /** The preview surface in the container becomes available. */
    static void openCamera(ViewGroup container) throws Exception {
        // The TextureView may not be in the container yet, so the looper is pumped until the
        // search finds it.
        waitFor(() -> find(container) != null);
        TextureView textureView = find(container);
        // The surface is made here and handed to the view's own listener, the call a view makes
        // when its surface is ready. 720 by 1280 is the size reported with it.
        SurfaceTexture surface = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surface);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 720, 1280);
        // Gives the camera opening set off by the listener time to run on the looper.
        idle(100);
    }

    static CameraConnector connector(ReaderDevice device) throws Exception {
        // Reads the private field by name. Renaming "connector" in DataManSystem breaks every
        // caller of this helper.
        Field field = DataManSystem.class.getDeclaredField("connector");
        field.setAccessible(true);
        return (CameraConnector) field.get(device.getDataManSystem());
    }

    static Point frameSize(CameraConnector connector) {
        // Frames are sized from the preview, so a buffer matches what the opened camera delivers.
        return connector.cameraPreview.getPreviewSize();
    }

    /** A frame of the preview's size showing the image in its middle, scaled down to at most 3/4 of it (a code held at some distance). */
    static byte[] frame(CameraConnector connector, BufferedImage image) {
        Point size = frameSize(connector);
        BufferedImage gray = new BufferedImage(size.x, size.y, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = gray.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, size.x, size.y);
        // The image is never enlarged and fills at most 3/4 of the tighter side. For a 1280x720
        // preview and a 640x360 image, both ratios are 2, 0.75 * 2 is 1.5, and min(1, 1.5) draws
        // it at full size in the centre.
        double scale = Math.min(1, 0.75 * Math.min((double) size.x / image.getWidth(), (double) size.y / image.getHeight()));
        int width = (int) (image.getWidth() * scale);
        int height = (int) (image.getHeight() * scale);
        graphics.drawImage(image, (size.x - width) / 2, (size.y - height) / 2, width, height, null);
        graphics.dispose();
        // NV21 length is width * height luma bytes plus half as many chroma bytes: 1280x720 gives
        // 921600 + 460800.
        byte[] frame = new byte[size.x * size.y * 3 / 2];
        // For a TYPE_BYTE_GRAY image this copies one byte per pixel, row by row, into the luma
        // plane. The chroma half stays zero.
        gray.getRaster().getDataElements(0, 0, size.x, size.y, frame);
        return frame;
    }

    static void handFrame(CameraConnector connector, byte[] frame) throws Exception {
        // The cast only works while the connector uses a Camera1Preview. The shadow camera calls
        // the registered preview callback as if the camera had delivered the frame.
        shadowOf(((Camera1Preview) connector.cameraPreview).camera).invokePreviewCallback(frame);
        idle(50);
    }

    /**
     * Depth-first search in child order. It returns the first TextureView found, or null when none
     * is under the view.
     */
    private static TextureView find(View view) {
        if (view instanceof TextureView) {
            return (TextureView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextureView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void idle(long ms) throws InterruptedException {
        // Alternates 5 ms of looper time with 5 ms of real sleep. Other threads get wall-clock
        // time, and the tasks they post or delay on the main looper get run. The final idle() runs
        // whatever is due at the end.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of idle(10), about ten seconds. The condition is evaluated once more
        // for the assertion, so a condition with side effects runs an extra time.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            idle(10);
        }
        assertTrue("timed out", condition.call());
    }
}
