/*
 * Represents a reader reached over USB. The constructor keeps the application context and builds
 * an MX DataManSystem, and connect forwards to that system. Availability is derived from the USB
 * devices and accessories that UsbDiscoverer reports. A single broadcast receiver, registered for
 * the attach, detach and reader-available actions, tells the listener to check availability again.
 * For the MX-1500 and MX-1502 models, the light command uses LIGHT.DIRECT with four ON or OFF
 * values in place of the inherited command.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;

import com.solvilio.cmbsdk.DataManSystem;
import com.solvilio.cmbsdk.DmccResponse;
import com.solvilio.cmbsdk.MXHelper;
import com.solvilio.cmbsdk.discovery.UsbDiscoverer;

import java.util.HashMap;

class UsbReaderDevice extends ReaderDevice {

    private Context appContext;

    /**
     * The intent is not read: any of the three broadcasts triggers onAvailabilityChanged, and
     * nothing happens while listener is null.
     */
    private BroadcastReceiver availabilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                listener.onAvailabilityChanged(UsbReaderDevice.this);
            }
        }
    };


    UsbReaderDevice(Context context) {
        // The application context is used both for the discovery queries and for registering the
        // receiver.
        appContext = context.getApplicationContext();
        setDataManSystem(DataManSystem.createDataManSystemForMXDevice(context));
    }

    @Override
    protected LightCommand createLightCommand() {
        if (isMx1500Model()) {
            return new LightCommand() {
                @Override
                public String get() {
                    return "GET LIGHT.DIRECT";
                }

                @Override
                public String setAll(boolean on) {
                    StringBuilder command = new StringBuilder()
                            .append("SET LIGHT.DIRECT ")
                            .append(on ? "ON ON ON ON" : "OFF OFF OFF OFF");
                    return command.toString();
                }

                @Override
                public String set(boolean[] lights) {
                    return null;
                }

                @Override
                public boolean isOn(DmccResponse response) {
                    // Only all four lights on counts as on; any mix reads as off.
                    return "ON ON ON ON".equals(response.getPayLoad());
                }
            };
        }

        return super.createLightCommand();
    }

    @Override
    protected void connect() {
        dataManSystem.connect();
    }

    @Override
    public Availability getAvailability() {
        HashMap<String, UsbDevice> devices = UsbDiscoverer.getDataManDevices(appContext);
        UsbAccessory[] accessories = UsbDiscoverer.getDataManAccessories(appContext);

        // A null from either query gives UNKNOWN; otherwise one device or accessory is enough, so
        // 0 devices and 1 accessory gives AVAILABLE.
        if (devices != null && accessories != null) {
            if (devices.size() > 0 || accessories.length > 0) {
                return Availability.AVAILABLE;
            }
            else {
                return Availability.UNAVAILABLE;
            }
        }
        else {
            return Availability.UNKNOWN;
        }
    }

    @Override
    public boolean startAvailabilityListening() {
        try {
            // The same receiver is registered once per action; an exception on any registration
            // returns false, which can happen after earlier registrations have already succeeded.
            appContext.registerReceiver(availabilityReceiver, new IntentFilter(MXHelper.ACTION_MX_ATTACHED));
            appContext.registerReceiver(availabilityReceiver, new IntentFilter(MXHelper.ACTION_MX_DETACHED));
            appContext.registerReceiver(availabilityReceiver, new IntentFilter(MXHelper.READER_AVAILABLE));

            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void stopAvailabilityListening() {
        try {
            // One unregister call removes the receiver from all three filters; the exception
            // raised when it was never registered is swallowed.
            appContext.unregisterReceiver(availabilityReceiver);
        }
        catch (Exception ex) {
        }
    }

    private boolean isMx1500Model() {
        // Exact match on the inherited modelName; any other value, including null, falls back to
        // the base light command.
        if ("MX-1500".equals(modelName) || "MX-1502".equals(modelName)) {
            return true;
        }
        return false;
    }
}
