/*
 * Forwards transponderReceived callbacks to a managed peer, passing the transponder data and the
 * moreAvailable flag unchanged; registration happens in the static block when the class loads,
 * before any instance can call the native method.
 */
package evrivik;

public class TransponderReadDelegate
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_transponderReceived:(Lcom/uk/tsl/rfid/asciiprotocol/responders/TransponderData;Z)V:GetTransponderReceived_Lcom_uk_tsl_rfid_asciiprotocol_responders_TransponderData_ZHandler:Com.UK.Tsl.Rfid.Asciiprotocol.Responders.ITransponderReceivedDelegateInvoker, UHFAscii\n" +
			"";
		// Binds the method table to this class under the managed type name; Activate in the
		// constructor uses the same name, so both must change together.
		mono.android.Runtime.register ("PipeTracer.Droid.Tsl.TransponderReadDelegate, PipeTracer.Android", TransponderReadDelegate.class, __md_methods);
	}


	public TransponderReadDelegate ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == TransponderReadDelegate.class)
			mono.android.TypeManager.Activate ("PipeTracer.Droid.Tsl.TransponderReadDelegate, PipeTracer.Android", "", this, new java.lang.Object[] {  });
	}


	public void transponderReceived (com.uk.tsl.rfid.asciiprotocol.responders.TransponderData data, boolean moreAvailable)
	{
		n_transponderReceived (data, moreAvailable);
	}

	private native void n_transponderReceived (com.uk.tsl.rfid.asciiprotocol.responders.TransponderData data, boolean moreAvailable);

	private java.util.ArrayList refList;
	/**
	 * Adds obj to a list created on the first call, keeping it reachable from this peer until
	 * monodroidClearReferences runs.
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
