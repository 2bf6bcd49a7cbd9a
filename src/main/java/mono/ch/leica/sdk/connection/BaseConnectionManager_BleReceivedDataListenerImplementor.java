/*
 * Bridges the Leica SDK's BLE data callback into the Mono runtime. The static block registers this
 * class and its method table with mono.android.Runtime. The constructor creates the managed peer.
 * onBleDataReceived then passes each data and error pair, unchanged, to the native method listed
 * for it. The reference list lets the runtime tie other Java objects to this instance.
 */
package mono.ch.leica.sdk.connection;

public class BaseConnectionManager_BleReceivedDataListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		ch.leica.sdk.connection.BaseConnectionManager.BleReceivedDataListener
{
	public static final String __md_methods;
	static {
		// Each entry has four colon-separated parts: the native method name, its JNI signature,
		// the handler getter and the managed invoker type. Each entry ends with a newline.
		__md_methods = 
			"n_onBleDataReceived:(Lch/leica/sdk/commands/ReceivedData;Lch/leica/sdk/ErrorHandling/ErrorObject;)V:GetOnBleDataReceived_Lch_leica_sdk_commands_ReceivedData_Lch_leica_sdk_ErrorHandling_ErrorObject_Handler:CH.Leica.Sdk.Connection.BaseConnectionManager/IBleReceivedDataListenerInvoker, LeicaDisto.Droid\n" +
			"";
		mono.android.Runtime.register ("CH.Leica.Sdk.Connection.BaseConnectionManager+IBleReceivedDataListenerImplementor, LeicaDisto.Droid", BaseConnectionManager_BleReceivedDataListenerImplementor.class, __md_methods);
	}

	public BaseConnectionManager_BleReceivedDataListenerImplementor ()
	{
		super ();
		// The exact-class check skips activation for subclasses, so only a plain instance creates
		// its managed peer here, with an empty argument array.
		if (getClass () == BaseConnectionManager_BleReceivedDataListenerImplementor.class)
			mono.android.TypeManager.Activate ("CH.Leica.Sdk.Connection.BaseConnectionManager+IBleReceivedDataListenerImplementor, LeicaDisto.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onBleDataReceived (ch.leica.sdk.commands.ReceivedData data, ch.leica.sdk.ErrorHandling.ErrorObject error)
	{
		n_onBleDataReceived (data, error);
	}

	private native void n_onBleDataReceived (ch.leica.sdk.commands.ReceivedData data, ch.leica.sdk.ErrorHandling.ErrorObject error);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first add, and duplicates are kept; each added object stays
	 * reachable from this instance until the list is cleared.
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
