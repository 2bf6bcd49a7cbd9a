/*
 * Forwards the reconnection helper's reconnect callback to managed code in the Mono runtime. The
 * static initializer registers the class and its single native method, and it runs before any
 * instance is built. The constructor activates the managed peer. onReconnect then hands the
 * reconnected Device straight to n_onReconnect.
 */
package mono.ch.leica.sdk.Reconnection;

public class ReconnectionHelper_ReconnectListenerImplementor
	implements
		mono.android.IGCUserPeer,
		ch.leica.sdk.Reconnection.ReconnectionHelper.ReconnectListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReconnect:(Lch/leica/sdk/Devices/Device;)V:GetOnReconnect_Lch_leica_sdk_Devices_Device_Handler:CH.Leica.Sdk.Reconnection.ReconnectionHelper/IReconnectListenerInvoker, LeicaDisto.Droid\n" +
			"";
		mono.android.Runtime.register ("CH.Leica.Sdk.Reconnection.ReconnectionHelper+IReconnectListenerImplementor, LeicaDisto.Droid", ReconnectionHelper_ReconnectListenerImplementor.class, __md_methods);
	}


	public ReconnectionHelper_ReconnectListenerImplementor ()
	{
		super ();
		// Exact-class comparison keeps subclasses from activating the managed type named here.
		if (getClass () == ReconnectionHelper_ReconnectListenerImplementor.class)
			mono.android.TypeManager.Activate ("CH.Leica.Sdk.Reconnection.ReconnectionHelper+IReconnectListenerImplementor, LeicaDisto.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onReconnect (ch.leica.sdk.Devices.Device p0)
	{
		n_onReconnect (p0);
	}

	private native void n_onReconnect (ch.leica.sdk.Devices.Device p0);

	private java.util.ArrayList refList;
	/**
	 * Added objects are kept in insertion order and duplicates are allowed.
	 */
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
