/*
 * Chooses and applies preview parameters for a legacy Camera. initPreviewSize records the screen
 * size and a first preview size; applyParameters picks the size again, then sets it together with
 * video stabilization, auto focus and the fastest fps range below 60, all in one setParameters
 * call. previewSize is read by Camera1Preview and PreviewFrameCallback to size frame buffers and
 * to report frame dimensions. initPreviewSize must run before any size search, because
 * findBestPreviewSize reads screenSize.
 */
package app.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

final class CameraConfigurator {
    private WindowManager windowManager;

    private Point screenSize;
    /**
     * Holds the last chosen size and is replaced by each applyParameters; it is null until a size
     * has been chosen.
     */
    public Point previewSize;

    CameraConfigurator(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    /*
     * Find best preview size from camera preview resolution list.
     * 1. Find preview size which is most similar to the requested preview size.
     * 2. Among sizes whose area is within 10% of the requested area,
     *    prefer the one whose aspect ratio is closest to the screen's.
     */
    private Point findBestPreviewSize(
            Camera.Parameters cameraParameters,
            int requestedWidth,
            int requestedHeight) {

        String supportedPreviewSizes;

        supportedPreviewSizes = cameraParameters.get("preview-size-values");

        List<Camera.Size> cameraSizes;

        if (supportedPreviewSizes == null) {
            supportedPreviewSizes = cameraParameters.get("preview-size-value");
        }

        cameraSizes = cameraParameters.getSupportedPreviewSizes();

        // An empty size list leaves the index at -1, and the final get then throws.
        int mostSimilarIndex = -1, min = 99999;

        // Screen aspect ratio, long side over short side
        int screenWidth  = screenSize.x > screenSize.y ? screenSize.x : screenSize.y;
        int screenHeight = screenSize.x < screenSize.y ? screenSize.x : screenSize.y;
        float deviceRatio = (float)screenWidth / (float)screenHeight;

        // First pass compares the summed width and height differences. Requesting 1280x720 against
        // 1280x960 (240) and 1920x1080 (1000) picks 1280x960; strict less-than keeps the earliest
        // on ties.
        for (int i = 0; i < cameraSizes.size(); i++) {
            int value  = Math.abs(cameraSizes.get(i).width  - requestedWidth) +
                         Math.abs(cameraSizes.get(i).height - requestedHeight);

            if (value < min){
                min = value;
                mostSimilarIndex = i;
            }
        }

        // Second pass overrides the first: among sizes whose area is within a factor of 1.1 of the
        // request either way, it takes the aspect ratio closest to the screen's. If none
        // qualifies, the first-pass choice stands.
        float minRatioDifference = 100;

        // The requested area in pixels; 1280x720 gives 921600.
        float requestedArea = requestedWidth * requestedHeight;

        for (int i = 0; i < cameraSizes.size(); i++) {
            float ratio = (float)cameraSizes.get(i).width  / cameraSizes.get(i).height;
            float area = cameraSizes.get(i).width * cameraSizes.get(i).height;
            float areaRatio =
                ((area >= requestedArea) ?
                    area/requestedArea :
                    requestedArea/area);

            // The difference is a quotient of at least 1. A 2400x1080 screen gives 2.22, and
            // 1280x720 gives 1.78, a difference of 1.25.
            float ratioDifference =
                ((ratio >= deviceRatio) ?
                    ratio/deviceRatio :
                    deviceRatio/ratio);

            if ((areaRatio < 1.1) && (ratioDifference < minRatioDifference)) {
                minRatioDifference = ratioDifference;
                mostSimilarIndex = i;
            }
        }

        return new Point(cameraSizes.get(mostSimilarIndex).width,
                cameraSizes.get(mostSimilarIndex).height);
    }

    public Point getPreviewSize() {
        return previewSize;
    }

    void initPreviewSize(Camera camera, int requestedWidth, int requestedHeight) {
        Camera.Parameters parameters = camera.getParameters();

        parameters.getPreviewFormat();
        parameters.get("preview-format");

        Display display = windowManager.getDefaultDisplay();
        // Orientation does not matter here, because findBestPreviewSize orders the long and short
        // sides itself.
        screenSize = new Point(display.getWidth(), display.getHeight());

        previewSize = findBestPreviewSize(parameters, requestedWidth, requestedHeight);
    }

    void applyParameters(
        Camera camera,
        int requestedWidth,
        int requestedHeight) {

        Camera.Parameters params = camera.getParameters();

        // Recomputed from the current parameters, replacing any size from initPreviewSize.
        Point size = findBestPreviewSize(params, requestedWidth, requestedHeight);

        previewSize = size;

        params.setPreviewSize(size.x, size.y);

        // Enable video stabilization when supported
        try {
            String value = params.get("video-stabilization-supported");
            // Stabilization is turned on only when the camera reports support and already exposes
            // the setting key.
            if (value != null && value.equalsIgnoreCase("true")) {
                String videoStabilization = params.get("video-stabilization");
                if (videoStabilization != null) {
                    params.set("video-stabilization", "true");
                }
            }
        } catch (Exception e) {
        }

        // Kept so that a failed attempt can fall back to the camera's starting mode.
        String currentFocusMode = params.getFocusMode();
        try {
            // A camera without auto focus (a fixed-focus one) keeps its own mode.
            params.setFocusMode(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)
                    ? Camera.Parameters.FOCUS_MODE_AUTO : currentFocusMode);
        } catch (Exception e) {
            // If the support check throws, for instance on a null list, AUTO is tried directly,
            // then the original mode.
            try {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } catch (Exception e2) {
                params.setFocusMode(currentFocusMode);
            }
        }
        try {
            // Takes the range with the highest upper bound below 60000 (fps times 1000); between
            // 15000-30000 and 30000-60000 it takes the first. With no qualifying range, index
            // stays -1, the call throws and the default fps stays.
            List<int[]> range = params.getSupportedPreviewFpsRange();
            int index = -1;
            int closeTo = -1;
            for (int i = 0; i < range.size(); i++){
                if ( (range.get(i)[1] > closeTo) &&
                     (range.get(i)[1] < 60000) ){
                    closeTo = range.get(i)[1];
                    index = i;
                }
            }
            params.setPreviewFpsRange(range.get(index)[0], range.get(index)[1]);
        } catch (Exception e){}

        // All changes go to the camera in one call, and a rejection propagates to the caller.
        camera.setParameters(params);
    }
}
