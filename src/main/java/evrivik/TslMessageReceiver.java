/*
 * Routes Android broadcasts to a managed peer: onReceive hands the context and intent straight to
 * native n_onReceive, which the static block binds when the class loads.
 */
package evrivik;

public class TslMessageReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Unlike the delegate classes, this entry names no invoker type, because onReceive
		// overrides a BroadcastReceiver method instead of implementing an interface.
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("PipeTracer.Droid.Tsl.TslMessageReceiver, PipeTracer.Android", TslMessageReceiver.class, __md_methods);
	}


	public TslMessageReceiver ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == TslMessageReceiver.class)
			mono.android.TypeManager.Activate ("PipeTracer.Droid.Tsl.TslMessageReceiver, PipeTracer.Android", "", this, new java.lang.Object[] {  });
	}


	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
