/*
 * Demo activity that opens the phone camera as a reader, previewing into the scanner view, and
 * starts scanning once the connection succeeds. Each read string is listed with its symbology in a
 * text view. A DeviceManager also searches for devices and lists the name of each one found.
 * onDestroy disconnects the reader and stops the search.
 */
package com.solvilio.cmbsdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.solvilio.cmbsdk.readerdevice.ReadResult;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Devices.DeviceManager;

/**
 * The app's launcher: the phone-camera reader previews in the scanner container and scans; each
 * read, and each distance meter found over BLE, is added to the text view.
 */
public class MainActivity extends Activity {
    ReaderDevice readerDevice;
    private DeviceManager deviceManager;
    private TextView results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        results = findViewById(R.id.results);

        readerDevice = ReaderDevice.getPhoneCameraDevice(this, 0, 0, findViewById(R.id.scanner));
        readerDevice.setReaderDeviceListener(new ReaderDevice.ReaderDeviceListener() {
            @Override
            public void onAvailabilityChanged(ReaderDevice device) {
            }

            @Override
            public void onConnectionStateChanged(ReaderDevice device) {
            }

            @Override
            public void onReadResultReceived(ReaderDevice device, ReadResults readResults) {
                // Every result in a batch becomes its own line.
                for (int i = 0; i < readResults.getCount(); i++) {
                    ReadResult result = readResults.getResultAt(i);
                    append(result.getReadString() + " (" + result.getSymbology() + ")");
                }
            }
        });
        readerDevice.connect(new ReaderDevice.OnConnectionCompletedListener() {
            @Override
            public void onConnectionCompleted(ReaderDevice device, Throwable error) {
                // Scanning starts only after a connection with no error; a failed connection shows
                // the error text instead.
                if (error == null) {
                    device.startScanning();
                } else {
                    append(error.toString());
                }
            }
        });

        deviceManager = new DeviceManager(this);
        deviceManager.setFoundAvailableDeviceListener(new DeviceManager.FoundAvailableDeviceListener() {
            @Override
            public void onAvailableDeviceFound(Device device) {
                append("Meter: " + device.getDeviceName());
            }
        });
        deviceManager.findAvailableDevices();
    }

    @Override
    protected void onDestroy() {
        // Releases the reader and stops the device search before the activity is torn down.
        readerDevice.disconnect();
        deviceManager.stopFindingDevices();
        super.onDestroy();
    }

    private void append(final String line) {
        // runOnUiThread runs the TextView update on the UI thread, whichever thread the reader and
        // device callbacks call append from; line is final so the Runnable can capture it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                results.append(line + "\n");
            }
        });
    }
}
