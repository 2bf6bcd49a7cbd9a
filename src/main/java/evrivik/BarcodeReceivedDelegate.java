/*
 * Forwards each barcodeReceived callback from the responder interface to a managed peer: the
 * static block registers the native method when the class loads, the constructor activates the
 * peer, and the method passes the barcode string through unchanged.
 */
package evrivik;

public class BarcodeReceivedDelegate
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate
{
	public static final String __md_methods;
	static {
		// Each entry reads name, JNI signature, managed handler and invoker type, separated by
		// colons and ended by a newline; the signature (Ljava/lang/String;)V must match the
		// n_barcodeReceived declaration.
		__md_methods = 
			"n_barcodeReceived:(Ljava/lang/String;)V:GetBarcodeReceived_Ljava_lang_String_Handler:Com.UK.Tsl.Rfid.Asciiprotocol.Responders.IBarcodeReceivedDelegateInvoker, UHFAscii\n" +
			"";
		mono.android.Runtime.register ("PipeTracer.Droid.Tsl.BarcodeReceivedDelegate, PipeTracer.Android", BarcodeReceivedDelegate.class, __md_methods);
	}


	public BarcodeReceivedDelegate ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == BarcodeReceivedDelegate.class)
			mono.android.TypeManager.Activate ("PipeTracer.Droid.Tsl.BarcodeReceivedDelegate, PipeTracer.Android", "", this, new java.lang.Object[] {  });
	}


	public void barcodeReceived (java.lang.String barcode)
	{
		n_barcodeReceived (barcode);
	}

	private native void n_barcodeReceived (java.lang.String barcode);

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
