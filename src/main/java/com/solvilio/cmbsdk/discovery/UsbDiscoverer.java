package com.solvilio.cmbsdk.discovery;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the DataMan (MX) readers attached over USB, as USB devices or as USB accessories.
 */
public final class UsbDiscoverer
{
    /**
     * Manufacturer name that DataMan readers report over USB.
     */
    private static final String MANUFACTURER = "Solvilio";

    /**
     * Gets the attached DataMan readers that are USB devices, keyed by device name.
     *
     * @return the readers found, or null when the phone has no USB manager.
     */
    public static HashMap<String, UsbDevice> getDataManDevices(Context context)
    {
        // getSystemService gives null where the phone has no USB support. That case returns null
        // rather than an empty map.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null)
        {
            return null;
        }

        HashMap<String, UsbDevice> devices = new HashMap<>();
        for (Map.Entry<String, UsbDevice> entry : manager.getDeviceList().entrySet())
        {
            // The match ignores case. A device reporting no manufacturer name is skipped, because
            // equalsIgnoreCase(null) is false.
            if (MANUFACTURER.equalsIgnoreCase(entry.getValue().getManufacturerName()))
            {
                devices.put(entry.getKey(), entry.getValue());
            }
        }
        return devices;
    }

    /**
     * Gets the attached DataMan readers that are USB accessories.
     *
     * @return the readers found, or null when the phone has no USB manager.
     */
    public static UsbAccessory[] getDataManAccessories(Context context)
    {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null)
        {
            return null;
        }

        ArrayList<UsbAccessory> accessories = new ArrayList<>();
        UsbAccessory[] attached = manager.getAccessoryList();
        // getAccessoryList gives null when no accessory is attached; that case ends in an empty
        // array.
        if (attached != null)
        {
            for (UsbAccessory accessory : attached)
            {
                if (MANUFACTURER.equalsIgnoreCase(accessory.getManufacturer()))
                {
                    accessories.add(accessory);
                }
            }
        }
        // Returns an empty array when nothing matches. Null is kept for a missing USB manager.
        return accessories.toArray(new UsbAccessory[0]);
    }
}
