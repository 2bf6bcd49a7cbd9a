/*
 * Routes SDK error callbacks into managed code in the Mono runtime. The static initializer
 * registers the class and binds n_onError. The constructor activates the managed peer, and onError
 * passes each ErrorObject straight to the native method.
 */
package mono.ch.leica.sdk.Listeners;

public class ErrorListenerImplementor
	implements
		mono.android.IGCUserPeer,
		ch.leica.sdk.Listeners.ErrorListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onError:(Lch/leica/sdk/ErrorHandling/ErrorObject;)V:GetOnError_Lch_leica_sdk_ErrorHandling_ErrorObject_Handler:CH.Leica.Sdk.Listeners.IErrorListenerInvoker, LeicaDisto.Droid\n" +
			"";
		mono.android.Runtime.register ("CH.Leica.Sdk.Listeners.IErrorListenerImplementor, LeicaDisto.Droid", ErrorListenerImplementor.class, __md_methods);
	}


	public ErrorListenerImplementor ()
	{
		super ();
		if (getClass () == ErrorListenerImplementor.class)
			mono.android.TypeManager.Activate ("CH.Leica.Sdk.Listeners.IErrorListenerImplementor, LeicaDisto.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onError (ch.leica.sdk.ErrorHandling.ErrorObject p0)
	{
		n_onError (p0);
	}

	private native void n_onError (ch.leica.sdk.ErrorHandling.ErrorObject p0);

	private java.util.ArrayList refList;
	/**
	 * The list is created on first use, so a peer that never receives a reference allocates none.
	 * Each added object stays strongly reachable from this peer until monodroidClearReferences
	 * empties the list.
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
