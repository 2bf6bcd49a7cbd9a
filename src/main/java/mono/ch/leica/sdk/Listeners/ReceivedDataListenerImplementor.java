/*
 * Delivers data received asynchronously by the SDK to managed code in the Mono runtime.
 * Registration in the static initializer binds n_onAsyncDataReceived. The constructor activates
 * the managed counterpart, and onAsyncDataReceived passes each ReceivedData object to that native
 * method without change.
 */
package mono.ch.leica.sdk.Listeners;

public class ReceivedDataListenerImplementor
	implements
		mono.android.IGCUserPeer,
		ch.leica.sdk.Listeners.ReceivedDataListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onAsyncDataReceived:(Lch/leica/sdk/commands/ReceivedData;)V:GetOnAsyncDataReceived_Lch_leica_sdk_commands_ReceivedData_Handler:CH.Leica.Sdk.Listeners.IReceivedDataListenerInvoker, LeicaDisto.Droid\n" +
			"";
		mono.android.Runtime.register ("CH.Leica.Sdk.Listeners.IReceivedDataListenerImplementor, LeicaDisto.Droid", ReceivedDataListenerImplementor.class, __md_methods);
	}


	public ReceivedDataListenerImplementor ()
	{
		super ();
		// The class check means only direct instances activate a managed peer here, and subclasses
		// do not.
		if (getClass () == ReceivedDataListenerImplementor.class)
			mono.android.TypeManager.Activate ("CH.Leica.Sdk.Listeners.IReceivedDataListenerImplementor, LeicaDisto.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onAsyncDataReceived (ch.leica.sdk.commands.ReceivedData p0)
	{
		n_onAsyncDataReceived (p0);
	}

	private native void n_onAsyncDataReceived (ch.leica.sdk.commands.ReceivedData p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing empties the list but keeps it allocated, and it does nothing if no reference was
	 * ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
