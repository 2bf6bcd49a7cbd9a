/*
 * Forwards the SDK's connect and disconnect events to managed code. The static block tells
 * mono.android.Runtime which native methods back onConnected and onDisconnected. Each Java
 * callback then passes the manager straight to its native counterpart, with no checks of its own.
 * Instances serve as Java peers of managed objects, and the reference list keeps added objects
 * reachable until the runtime clears it.
 */
package mono.ch.leica.sdk.connection;

public class BaseConnectionManager_ConnectionListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		ch.leica.sdk.connection.BaseConnectionManager.ConnectionListener
{
	public static final String __md_methods;
	static {
		// There are two entries, one per callback, each ending in a newline. The names and
		// signatures match the private native declarations below.
		__md_methods = 
			"n_onConnected:(Lch/leica/sdk/connection/BaseConnectionManager;)V:GetOnConnected_Lch_leica_sdk_connection_BaseConnectionManager_Handler:CH.Leica.Sdk.Connection.BaseConnectionManager/IConnectionListenerInvoker, LeicaDisto.Droid\n" +
			"n_onDisconnected:(Lch/leica/sdk/connection/BaseConnectionManager;)V:GetOnDisconnected_Lch_leica_sdk_connection_BaseConnectionManager_Handler:CH.Leica.Sdk.Connection.BaseConnectionManager/IConnectionListenerInvoker, LeicaDisto.Droid\n" +
			"";
		mono.android.Runtime.register ("CH.Leica.Sdk.Connection.BaseConnectionManager+IConnectionListenerImplementor, LeicaDisto.Droid", BaseConnectionManager_ConnectionListenerImplementor.class, __md_methods);
	}

	public BaseConnectionManager_ConnectionListenerImplementor ()
	{
		super ();
		// Activation runs only when the object's class is exactly this one; a subclass skips it
		// here.
		if (getClass () == BaseConnectionManager_ConnectionListenerImplementor.class)
			mono.android.TypeManager.Activate ("CH.Leica.Sdk.Connection.BaseConnectionManager+IConnectionListenerImplementor, LeicaDisto.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onConnected (ch.leica.sdk.connection.BaseConnectionManager manager)
	{
		n_onConnected (manager);
	}

	private native void n_onConnected (ch.leica.sdk.connection.BaseConnectionManager manager);


	public void onDisconnected (ch.leica.sdk.connection.BaseConnectionManager manager)
	{
		n_onDisconnected (manager);
	}

	private native void n_onDisconnected (ch.leica.sdk.connection.BaseConnectionManager manager);

	private java.util.ArrayList refList;
	/**
	 * The list is allocated on the first add, so an instance that never receives a reference
	 * allocates nothing.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * A null list means nothing was ever added, so the call does nothing. Otherwise the list is
	 * emptied but stays allocated.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
