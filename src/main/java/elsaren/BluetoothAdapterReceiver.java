/*
 * A broadcast receiver that hands each received Intent, with its Context, to a paired .NET object
 * through a native method. The static block binds that method at class load, and the no-argument
 * constructor creates the managed peer.
 */
package elsaren;

public class BluetoothAdapterReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("PipeTracer.Droid.ExternalDevices.Leica.BluetoothAdapterReceiver, PipeTracer.Android", BluetoothAdapterReceiver.class, __md_methods);
	}


	public BluetoothAdapterReceiver ()
	{
		super ();
		if (getClass () == BluetoothAdapterReceiver.class)
			mono.android.TypeManager.Activate ("PipeTracer.Droid.ExternalDevices.Leica.BluetoothAdapterReceiver, PipeTracer.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Runs the managed handler synchronously, so whatever it does counts toward the time the
	 * system allows onReceive.
	 */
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
