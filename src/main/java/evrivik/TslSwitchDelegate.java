/*
 * Passes each switchStateReceived callback, which carries a SwitchState enumeration value, to a
 * managed peer through native n_switchStateReceived; like the other delegates, it registers when
 * the class loads and activates the peer in its no-argument constructor.
 */
package evrivik;

public class TslSwitchDelegate
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.uk.tsl.rfid.asciiprotocol.responders.ISwitchStateReceivedDelegate
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_switchStateReceived:(Lcom/uk/tsl/rfid/asciiprotocol/enumerations/SwitchState;)V:GetSwitchStateReceived_Lcom_uk_tsl_rfid_asciiprotocol_enumerations_SwitchState_Handler:Com.UK.Tsl.Rfid.Asciiprotocol.Responders.ISwitchStateReceivedDelegateInvoker, UHFAscii\n" +
			"";
		mono.android.Runtime.register ("PipeTracer.Droid.Tsl.TslSwitchDelegate, PipeTracer.Android", TslSwitchDelegate.class, __md_methods);
	}


	public TslSwitchDelegate ()
	{
		// Activate gets an empty constructor signature and an empty argument array, which match
		// this no-argument constructor.
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == TslSwitchDelegate.class)
			mono.android.TypeManager.Activate ("PipeTracer.Droid.Tsl.TslSwitchDelegate, PipeTracer.Android", "", this, new java.lang.Object[] {  });
	}


	public void switchStateReceived (com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState state)
	{
		n_switchStateReceived (state);
	}

	private native void n_switchStateReceived (com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState state);

	/**
	 * Stays null until the first monodroidAddReference call; after that both reference methods use
	 * it for the life of this object.
	 */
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
