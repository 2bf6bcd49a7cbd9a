/*
 * Forwards the SDK's found-device callback to managed code in the Mono runtime. The static
 * initializer registers this class and its native method table with the runtime. The constructor
 * activates the matching managed object. Each found device then goes unchanged from
 * onAvailableDeviceFound to the bound native method. refList holds objects the runtime asks this
 * peer to keep reachable.
 */
package mono.ch.leica.sdk.Devices;

public class DeviceManager_FoundAvailableDeviceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		ch.leica.sdk.Devices.DeviceManager.FoundAvailableDeviceListener
{
	public static final String __md_methods;
	static {
		// Each entry lists the native method name, JNI signature, handler name and invoker type,
		// separated by colons and ending in a newline.
		__md_methods = 
			"n_onAvailableDeviceFound:(Lch/leica/sdk/Devices/Device;)V:GetOnAvailableDeviceFound_Lch_leica_sdk_Devices_Device_Handler:CH.Leica.Sdk.Devices.DeviceManager/IFoundAvailableDeviceListenerInvoker, LeicaDisto.Droid\n" +
			"";
		mono.android.Runtime.register ("CH.Leica.Sdk.Devices.DeviceManager+IFoundAvailableDeviceListenerImplementor, LeicaDisto.Droid", DeviceManager_FoundAvailableDeviceListenerImplementor.class, __md_methods);
	}


	public DeviceManager_FoundAvailableDeviceListenerImplementor ()
	{
		super ();
		if (getClass () == DeviceManager_FoundAvailableDeviceListenerImplementor.class)
			mono.android.TypeManager.Activate ("CH.Leica.Sdk.Devices.DeviceManager+IFoundAvailableDeviceListenerImplementor, LeicaDisto.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onAvailableDeviceFound (ch.leica.sdk.Devices.Device p0)
	{
		n_onAvailableDeviceFound (p0);
	}

	private native void n_onAvailableDeviceFound (ch.leica.sdk.Devices.Device p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
