/*
 * Has the same bridge shape as TransponderReadDelegate: it implements the same interface with an
 * identical method table, and differs only in the managed type it registers and activates, so its
 * callbacks reach a different managed type.
 */
package evrivik;

public class TransponderWriteDelegate
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate
{
	public static final String __md_methods;
	static {
		// The Z in the signature is the JNI code for the boolean moreAvailable parameter; the
		// handler and invoker names tie the call to the managed implementation of the interface.
		__md_methods = 
			"n_transponderReceived:(Lcom/uk/tsl/rfid/asciiprotocol/responders/TransponderData;Z)V:GetTransponderReceived_Lcom_uk_tsl_rfid_asciiprotocol_responders_TransponderData_ZHandler:Com.UK.Tsl.Rfid.Asciiprotocol.Responders.ITransponderReceivedDelegateInvoker, UHFAscii\n" +
			"";
		mono.android.Runtime.register ("PipeTracer.Droid.Tsl.TransponderWriteDelegate, PipeTracer.Android", TransponderWriteDelegate.class, __md_methods);
	}


	public TransponderWriteDelegate ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == TransponderWriteDelegate.class)
			mono.android.TypeManager.Activate ("PipeTracer.Droid.Tsl.TransponderWriteDelegate, PipeTracer.Android", "", this, new java.lang.Object[] {  });
	}


	public void transponderReceived (com.uk.tsl.rfid.asciiprotocol.responders.TransponderData data, boolean moreAvailable)
	{
		n_transponderReceived (data, moreAvailable);
	}

	private native void n_transponderReceived (com.uk.tsl.rfid.asciiprotocol.responders.TransponderData data, boolean moreAvailable);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Empties the list but keeps it allocated; if nothing was ever added the list is still
		// null and the call does nothing.
		if (refList != null)
			refList.clear ();
	}
}
