/*
 * Picks a preview back end at runtime. It uses the Camera2-based preview when the camera facing
 * the chosen direction reports hardware level LIMITED or better, with LEVEL_3 also counted from
 * Android N; otherwise it falls back to Camera1Preview. isHardwareLevelSupported finds the camera
 * that matches useFrontCamera and checks its level against the required set, and both creators
 * return null for a null context.
 */
package app.camera;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.WindowManager;

import java.util.Arrays;

public class CameraPreviewFactory {
    /**
     * requiredLevelArray must be sorted ascending for Arrays.binarySearch; the sets used here,
     * LIMITED, FULL and LEVEL_3, are the constants 0, 1 and 3.
     */
    private static boolean isHardwareLevelSupported(Context c, int[] requiredLevelArray) {
        CameraManager manager = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);

        if (manager == null) {
            return false;
        }

        try {
            String[] cameraIdList = manager.getCameraIdList();
            CameraCharacteristics cameraCharacteristics = null;

            // Stops at the first camera facing the wanted way. If none matches, the
            // characteristics of the last listed camera are used, and they are null only when the
            // list is empty.
            for (String id : cameraIdList) {
                cameraCharacteristics = manager.getCameraCharacteristics(id);
                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null) {
                    if ((facing == CameraCharacteristics.LENS_FACING_BACK && !CameraPreview.useFrontCamera) ||
                        (facing == CameraCharacteristics.LENS_FACING_FRONT && CameraPreview.useFrontCamera)) {
                        break;
                    }
                }
            }

            if (cameraCharacteristics == null) {
                return false;
            }

            // Levels are listed by capability, not by constant value, because LEGACY is 2.
            int[] sortedHwLevels = new int[] {
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
            };
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                sortedHwLevels = new int[] {
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3
                };
            }

            int deviceLevel = cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

            // Returns at once when the device's own level is one of the required ones.
            if (Arrays.binarySearch(requiredLevelArray, deviceLevel) >= 0) {
                return true;
            }

            // Walks upward from the least capable level and stops after the device's own. A device
            // at FULL with LIMITED and FULL required hits LIMITED and returns true; a device at
            // LEGACY stops at once and returns false.
            for (int i = 0, l = sortedHwLevels.length; i < l; i++) {
                int level = sortedHwLevels[i];
                if (Arrays.binarySearch(requiredLevelArray, level) >= 0) {
                    return true;
                }
                if (level == deviceLevel) {
                    break;
                }
            }

            return false;
        } catch (CameraAccessException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean isCamera2Supported(Context context) {
        // Android N and later also accept LEVEL_3, a constant that API level introduced.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return isHardwareLevelSupported(
                    context,
                    new int[] {
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3
                    }
            );
        } else {
            return isHardwareLevelSupported(
                    context,
                    new int[] {
                            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                    }
            );
        }
    }

    private static Camera2Preview createCamera2Preview(Context context) {
        if (context == null) {
            return null;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Resources resources = context.getResources();

        // The CameraManager service goes straight to Camera2Preview.
        return new Camera2Preview(
                windowManager,
                resources,
                (CameraManager) context.getSystemService(Context.CAMERA_SERVICE)
        );
    }

    private static Camera1Preview createCamera1Preview(Context context) {
        if (context == null) {
            return null;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Resources resources = context.getResources();

        return new Camera1Preview(windowManager, resources);
    }

    /**
     * Both the capability check and the construction use the same context.
     */
    public static CameraPreview create(Context context) {
        if (isCamera2Supported(context)) {
            return createCamera2Preview(context);
        } else {
            return createCamera1Preview(context);
        }
    }
}
