/*
 * Relays device-discovery results from the SDK's scan to managed code. There are three callbacks,
 * one each for access-point, Bluetooth and hotspot findings. Each passes its arguments unchanged
 * to a native method named in the __md_methods table, which the static block registers with
 * mono.android.Runtime. The constructor activates the managed peer for exact instances, and the
 * reference list ties other objects to this one until cleared.
 */
package mono.ch.leica.sdk.connection;

public class BaseConnectionManager_ScanDevicesListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		ch.leica.sdk.connection.BaseConnectionManager.ScanDevicesListener
{
	public static final String __md_methods;
	static {
		// There are three entries, one per callback. In the Bluetooth signature, Z is the JNI code
		// for the trailing boolean flag.
		__md_methods = 
			"n_onApDeviceFound:(Ljava/lang/String;Ljava/lang/String;)V:GetOnApDeviceFound_Ljava_lang_String_Ljava_lang_String_Handler:CH.Leica.Sdk.Connection.BaseConnectionManager/IScanDevicesListenerInvoker, LeicaDisto.Droid\n" +
			"n_onBluetoothDeviceFound:(Ljava/lang/String;Landroid/bluetooth/BluetoothDevice;Z)V:GetOnBluetoothDeviceFound_Ljava_lang_String_Landroid_bluetooth_BluetoothDevice_ZHandler:CH.Leica.Sdk.Connection.BaseConnectionManager/IScanDevicesListenerInvoker, LeicaDisto.Droid\n" +
			"n_onHotspotDeviceFound:(Ljava/lang/String;)V:GetOnHotspotDeviceFound_Ljava_lang_String_Handler:CH.Leica.Sdk.Connection.BaseConnectionManager/IScanDevicesListenerInvoker, LeicaDisto.Droid\n" +
			"";
		mono.android.Runtime.register ("CH.Leica.Sdk.Connection.BaseConnectionManager+IScanDevicesListenerImplementor, LeicaDisto.Droid", BaseConnectionManager_ScanDevicesListenerImplementor.class, __md_methods);
	}

	public BaseConnectionManager_ScanDevicesListenerImplementor ()
	{
		super ();
		// Subclasses skip this activation; only an exact instance builds its managed peer here,
		// with no arguments.
		if (getClass () == BaseConnectionManager_ScanDevicesListenerImplementor.class)
			mono.android.TypeManager.Activate ("CH.Leica.Sdk.Connection.BaseConnectionManager+IScanDevicesListenerImplementor, LeicaDisto.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onApDeviceFound (java.lang.String deviceId, java.lang.String deviceName)
	{
		n_onApDeviceFound (deviceId, deviceName);
	}

	private native void n_onApDeviceFound (java.lang.String deviceId, java.lang.String deviceName);


	/**
	 * The device ID, BluetoothDevice and flag all go through as given, nulls included; this method
	 * does not read them.
	 */
	public void onBluetoothDeviceFound (java.lang.String deviceId, android.bluetooth.BluetoothDevice device, boolean flag)
	{
		n_onBluetoothDeviceFound (deviceId, device, flag);
	}

	private native void n_onBluetoothDeviceFound (java.lang.String deviceId, android.bluetooth.BluetoothDevice device, boolean flag);


	public void onHotspotDeviceFound (java.lang.String deviceId)
	{
		n_onHotspotDeviceFound (deviceId);
	}

	private native void n_onHotspotDeviceFound (java.lang.String deviceId);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first call and keeps every added object, including repeats, until
	 * monodroidClearReferences runs.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * This call does nothing before any reference was added, because the list is still null then.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
