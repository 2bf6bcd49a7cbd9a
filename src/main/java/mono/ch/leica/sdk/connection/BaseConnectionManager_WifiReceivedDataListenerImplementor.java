/*
 * Carries Wi-Fi traffic from the SDK's connection manager into managed code through three
 * callbacks: event data, live-image data, and command responses with an error object. Each Java
 * method forwards its arguments unchanged to a private native method. The static block lists those
 * native methods, with their signatures and invoker type, for mono.android.Runtime. The
 * constructor activates the managed peer, and the reference list keeps added objects reachable
 * until cleared.
 */
package mono.ch.leica.sdk.connection;

public class BaseConnectionManager_WifiReceivedDataListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		ch.leica.sdk.connection.BaseConnectionManager.WifiReceivedDataListener
{
	public static final String __md_methods;
	static {
		// There is one newline-ended entry per callback. Only the response entry's signature takes
		// a second parameter, the ErrorObject.
		__md_methods = 
			"n_onEventDataReceived:(Lch/leica/sdk/commands/ReceivedData;)V:GetOnEventDataReceived_Lch_leica_sdk_commands_ReceivedData_Handler:CH.Leica.Sdk.Connection.BaseConnectionManager/IWifiReceivedDataListenerInvoker, LeicaDisto.Droid\n" +
			"n_onLiveImageDataReceived:(Lch/leica/sdk/commands/ReceivedData;)V:GetOnLiveImageDataReceived_Lch_leica_sdk_commands_ReceivedData_Handler:CH.Leica.Sdk.Connection.BaseConnectionManager/IWifiReceivedDataListenerInvoker, LeicaDisto.Droid\n" +
			"n_onResponseReceived:(Lch/leica/sdk/commands/ReceivedData;Lch/leica/sdk/ErrorHandling/ErrorObject;)V:GetOnResponseReceived_Lch_leica_sdk_commands_ReceivedData_Lch_leica_sdk_ErrorHandling_ErrorObject_Handler:CH.Leica.Sdk.Connection.BaseConnectionManager/IWifiReceivedDataListenerInvoker, LeicaDisto.Droid\n" +
			"";
		mono.android.Runtime.register ("CH.Leica.Sdk.Connection.BaseConnectionManager+IWifiReceivedDataListenerImplementor, LeicaDisto.Droid", BaseConnectionManager_WifiReceivedDataListenerImplementor.class, __md_methods);
	}

	public BaseConnectionManager_WifiReceivedDataListenerImplementor ()
	{
		super ();
		// The exact-class test means subclasses skip this activation, so a plain instance is
		// activated here with an empty argument array.
		if (getClass () == BaseConnectionManager_WifiReceivedDataListenerImplementor.class)
			mono.android.TypeManager.Activate ("CH.Leica.Sdk.Connection.BaseConnectionManager+IWifiReceivedDataListenerImplementor, LeicaDisto.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onEventDataReceived (ch.leica.sdk.commands.ReceivedData data)
	{
		n_onEventDataReceived (data);
	}

	private native void n_onEventDataReceived (ch.leica.sdk.commands.ReceivedData data);


	public void onLiveImageDataReceived (ch.leica.sdk.commands.ReceivedData data)
	{
		n_onLiveImageDataReceived (data);
	}

	private native void n_onLiveImageDataReceived (ch.leica.sdk.commands.ReceivedData data);


	/**
	 * Unlike the event and live-image callbacks, a response carries an ErrorObject alongside its
	 * data. Both values reach native code as given.
	 */
	public void onResponseReceived (ch.leica.sdk.commands.ReceivedData data, ch.leica.sdk.ErrorHandling.ErrorObject error)
	{
		n_onResponseReceived (data, error);
	}

	private native void n_onResponseReceived (ch.leica.sdk.commands.ReceivedData data, ch.leica.sdk.ErrorHandling.ErrorObject error);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first add; objects placed here stay reachable from this instance
	 * until the list is cleared.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * A null list means no reference was ever added, so nothing happens. Otherwise the entries are
	 * removed and the list object is kept.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
