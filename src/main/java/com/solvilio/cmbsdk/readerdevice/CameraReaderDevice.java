/*
 * Adapts a camera-backed scanning system to the ReaderDevice contract. Each constructor builds a
 * DataManSystem over the camera, with a growing set of options, and hands it to setDataManSystem;
 * the rest of the class either forwards to that system or reports fixed availability.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.solvilio.cmbsdk.DataManSystem;

class CameraReaderDevice extends ReaderDevice {

    CameraReaderDevice (Activity activity, int cameraType, int featureFlags) {
        setDataManSystem(DataManSystem.createDataManSystemOverCamera(activity, cameraType, featureFlags));
    }
    CameraReaderDevice (Context context, int cameraType, int featureFlags, ViewGroup viewFinder) {
        setDataManSystem(DataManSystem.createDataManSystemOverCamera(context, cameraType, featureFlags, viewFinder));
    }
    CameraReaderDevice (Context context, int cameraType, int featureFlags, ViewGroup viewFinder, String servicePath) {
        setDataManSystem(DataManSystem.createDataManSystemOverCamera(context, cameraType, featureFlags, viewFinder, servicePath));
    }
    CameraReaderDevice (Context context, int cameraType, int featureFlags, ViewGroup viewFinder, String servicePath, String templateFilePath) {
        setDataManSystem(DataManSystem.createDataManSystemOverCamera(context, cameraType, featureFlags, viewFinder, servicePath, templateFilePath));
    }

    @Override
    protected void connect() {
        dataManSystem.connect();
    }

    /**
     * A camera device is reported available unconditionally, without probing any hardware.
     */
    @Override
    public Availability getAvailability() {
        return Availability.AVAILABLE;
    }

    /**
     * Returns false to signal that availability change events are not supported, so
     * stopAvailabilityListening has nothing to undo.
     */
    @Override
    public boolean startAvailabilityListening() {
        return false;
    }

    @Override
    public void stopAvailabilityListening() {
    }
}
