/*
 * Relays update-progress callbacks from the SDK to managed code in the Mono runtime. The static
 * initializer registers n_onProgress with the runtime, and the constructor activates the managed
 * counterpart. onProgress then forwards its two values to that native method.
 */
package mono.ch.leica.sdk.Devices;

public class Device_UpdateDeviceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		ch.leica.sdk.Devices.Device.UpdateDeviceListener
{
	public static final String __md_methods;
	static {
		// (JJ)V is the JNI signature for two long arguments and a void return.
		__md_methods = 
			"n_onProgress:(JJ)V:GetOnProgress_JJHandler:CH.Leica.Sdk.Devices.Device/IUpdateDeviceListenerInvoker, LeicaDisto.Droid\n" +
			"";
		mono.android.Runtime.register ("CH.Leica.Sdk.Devices.Device+IUpdateDeviceListenerImplementor, LeicaDisto.Droid", Device_UpdateDeviceListenerImplementor.class, __md_methods);
	}


	public Device_UpdateDeviceListenerImplementor ()
	{
		super ();
		if (getClass () == Device_UpdateDeviceListenerImplementor.class)
			mono.android.TypeManager.Activate ("CH.Leica.Sdk.Devices.Device+IUpdateDeviceListenerImplementor, LeicaDisto.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Both long values pass through unchanged, and this class gives them no meaning.
	 */
	public void onProgress (long p0, long p1)
	{
		n_onProgress (p0, p1);
	}

	private native void n_onProgress (long p0, long p1);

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
