/*
 * Passes device connection-state changes from the SDK into managed code in the Mono runtime.
 * Registration in the static initializer binds n_onConnectionStateChanged before any instance
 * exists. The constructor activates the managed peer. onConnectionStateChanged then hands the
 * device and its new state straight to that native method. refList keeps objects reachable on the
 * runtime's request.
 */
package mono.ch.leica.sdk.Devices;

public class Device_ConnectionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		ch.leica.sdk.Devices.Device.ConnectionListener
{
	public static final String __md_methods;
	static {
		// The JNI signature takes a Device and a Device$ConnectionState and returns void, and it
		// has to match the native declaration below for the binding to apply.
		__md_methods = 
			"n_onConnectionStateChanged:(Lch/leica/sdk/Devices/Device;Lch/leica/sdk/Devices/Device$ConnectionState;)V:GetOnConnectionStateChanged_Lch_leica_sdk_Devices_Device_Lch_leica_sdk_Devices_Device_ConnectionState_Handler:CH.Leica.Sdk.Devices.Device/IConnectionListenerInvoker, LeicaDisto.Droid\n" +
			"";
		mono.android.Runtime.register ("CH.Leica.Sdk.Devices.Device+IConnectionListenerImplementor, LeicaDisto.Droid", Device_ConnectionListenerImplementor.class, __md_methods);
	}


	public Device_ConnectionListenerImplementor ()
	{
		super ();
		// Activation runs only when the object is exactly this class, so a subclass instance skips
		// this call.
		if (getClass () == Device_ConnectionListenerImplementor.class)
			mono.android.TypeManager.Activate ("CH.Leica.Sdk.Devices.Device+IConnectionListenerImplementor, LeicaDisto.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onConnectionStateChanged (ch.leica.sdk.Devices.Device p0, ch.leica.sdk.Devices.Device.ConnectionState p1)
	{
		n_onConnectionStateChanged (p0, p1);
	}

	private native void n_onConnectionStateChanged (ch.leica.sdk.Devices.Device p0, ch.leica.sdk.Devices.Device.ConnectionState p1);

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
