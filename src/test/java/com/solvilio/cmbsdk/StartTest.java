/*
 * Runs the launcher end to end: a Bluetooth LE scan result advertising a meter name and a camera
 * image of a QR code should both appear in MainActivity's text view. Start.run does the camera
 * part; this test first grants the Bluetooth permissions, enables the adapter and queues the scan
 * result.
 */
package com.solvilio.cmbsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.imageio.ImageIO;

/** The start as README runs it: MainActivity comes up, lists the meter in reach and shows the code the camera sees. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherListsMetersAndShowsTheCodeTheCameraSees() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        byte[] name = "DISTO D2 12345".getBytes();
        // The record is a single advertising structure: a length byte counting the type byte plus
        // the name, then the type, then the name. The 14-byte name gives a length of 15 and a
        // 16-byte record.
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -50, 0L));

        // The expected text is the meter line built from the advertised name, followed by the line
        // produced from the QR code in barcode.png.
        assertEquals("Meter: DISTO D2 12345\nHello from the start (QR)\n",
                Start.run(ImageIO.read(StartTest.class.getResource("/barcode.png"))));
    }
}
