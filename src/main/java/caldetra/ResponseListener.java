/*
 * Passes each DmccResponse that a DataManSystem delivers to a paired .NET object through a native
 * method. The static block binds that method to its managed handler when the class loads. The
 * constructor creates the managed peer, and refList holds Java objects the peer still needs.
 */
package caldetra;

public class ResponseListener
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnResponseReceivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Entries are colon-separated: native method, JNI signature, managed handler getter, then
		// invoker type. Each entry ends in a newline.
		__md_methods = 
			"n_onResponseReceived:(Lcom/solvilio/cmbsdk/DataManSystem;Lcom/solvilio/cmbsdk/DmccResponse;)V:GetOnResponseReceived_Lcom_solvilio_cmbsdk_DataManSystem_Lcom_solvilio_cmbsdk_DmccResponse_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnResponseReceivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Solvilio.cmbSDK.XamarinForms.Android.ResponseListener, Solvilio.cmbSDK.XamarinForms", ResponseListener.class, __md_methods);
	}


	public ResponseListener ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass constructor can activate its
		// own managed type instead.
		if (getClass () == ResponseListener.class)
			mono.android.TypeManager.Activate ("Solvilio.cmbSDK.XamarinForms.Android.ResponseListener, Solvilio.cmbSDK.XamarinForms", "", this, new java.lang.Object[] {  });
	}


	public void onResponseReceived (com.solvilio.cmbsdk.DataManSystem system, com.solvilio.cmbsdk.DmccResponse response)
	{
		n_onResponseReceived (system, response);
	}

	private native void n_onResponseReceived (com.solvilio.cmbsdk.DataManSystem system, com.solvilio.cmbsdk.DmccResponse response);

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
