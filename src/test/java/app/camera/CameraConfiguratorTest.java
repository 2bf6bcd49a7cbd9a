/*
 * Checks that a camera offering only fixed focus still reports fixed focus after the configurator
 * sets its preview size and applies its parameters.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Camera1 parameters the configurator applies to the camera it is given. */
@RunWith(RobolectricTestRunner.class)
public class CameraConfiguratorTest {
    @Test
    public void fixedFocusCameraKeepsItsFocusMode() {
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        // Fixed is the only supported mode, so the configurator has no other focus mode it could
        // pick.
        shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        camera.setParameters(params);

        CameraConfigurator configurator = new CameraConfigurator(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        configurator.initPreviewSize(camera, 1280, 720);
        configurator.applyParameters(camera, 1280, 720);
        // Read back from the camera rather than from params, so the check sees what the
        // configurator actually left set.
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, camera.getParameters().getFocusMode());
    }
}
