/*
 * A view whose reader-device callbacks are each passed unchanged to a same-named native method
 * handled by a paired .NET object. The callbacks cover connection completion, availability and
 * connection-state changes, read results and symbology enable replies. Loading the class registers
 * all five native methods under one managed type. Each of the three Android view constructors then
 * creates the managed peer with matching argument types. refList lets the managed peer pin Java
 * objects so they stay reachable while it uses them.
 */
package caldetra;

public class ScannerControl
	extends crc643f46942d9dd1fff9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.readerdevice.ReaderDevice.OnConnectionCompletedListener,
		com.solvilio.cmbsdk.readerdevice.ReaderDevice.ReaderDeviceListener,
		com.solvilio.cmbsdk.readerdevice.ReaderDevice.OnSymbologyListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// There is one entry per native method below, five in all. The handler getter and invoker
		// type after each JNI signature tell the managed side which listener interface the
		// callback belongs to.
		__md_methods = 
			"n_onConnectionCompleted:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;Ljava/lang/Throwable;)V:GetOnConnectionCompleted_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Ljava_lang_Throwable_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IOnConnectionCompletedListenerInvoker, XamarinDataManLibrary\n" +
			"n_onAvailabilityChanged:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;)V:GetOnAvailabilityChanged_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IReaderDeviceListenerInvoker, XamarinDataManLibrary\n" +
			"n_onConnectionStateChanged:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;)V:GetOnConnectionStateChanged_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IReaderDeviceListenerInvoker, XamarinDataManLibrary\n" +
			"n_onReadResultReceived:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;Lcom/solvilio/cmbsdk/readerdevice/ReadResults;)V:GetOnReadResultReceived_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Lcom_solvilio_cmbsdk_readerdevice_ReadResults_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IReaderDeviceListenerInvoker, XamarinDataManLibrary\n" +
			"n_onSymbologyEnabled:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;Lcom/solvilio/cmbsdk/enums/Symbology;Ljava/lang/Boolean;Ljava/lang/Throwable;)V:GetOnSymbologyEnabled_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Lcom_solvilio_cmbsdk_enums_Symbology_Ljava_lang_Boolean_Ljava_lang_Throwable_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IOnSymbologyListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Registration happens once, at class load and before any instance exists, so every
		// callback below finds its native binding.
		mono.android.Runtime.register ("Solvilio.cmbSDK.XamarinForms.Android.ScannerControl, Solvilio.cmbSDK.XamarinForms", ScannerControl.class, __md_methods);
	}


	public ScannerControl (android.content.Context context)
	{
		super (context);
		// The type-list string names the managed constructor's parameter types in order, here only
		// Context. The object array must match it in count and order.
		if (getClass () == ScannerControl.class)
			mono.android.TypeManager.Activate ("Solvilio.cmbSDK.XamarinForms.Android.ScannerControl, Solvilio.cmbSDK.XamarinForms", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public ScannerControl (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == ScannerControl.class)
			mono.android.TypeManager.Activate ("Solvilio.cmbSDK.XamarinForms.Android.ScannerControl, Solvilio.cmbSDK.XamarinForms", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public ScannerControl (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// defStyleAttr is boxed to an Integer in the array and mapped to System.Int32 by the third
		// name in the type list.
		if (getClass () == ScannerControl.class)
			mono.android.TypeManager.Activate ("Solvilio.cmbSDK.XamarinForms.Android.ScannerControl, Solvilio.cmbSDK.XamarinForms", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	/**
	 * The native call runs on the caller's thread and returns only after the managed handler does.
	 */
	public void onConnectionCompleted (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, java.lang.Throwable error)
	{
		n_onConnectionCompleted (device, error);
	}

	private native void n_onConnectionCompleted (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, java.lang.Throwable error);


	public void onAvailabilityChanged (com.solvilio.cmbsdk.readerdevice.ReaderDevice device)
	{
		n_onAvailabilityChanged (device);
	}

	private native void n_onAvailabilityChanged (com.solvilio.cmbsdk.readerdevice.ReaderDevice device);


	public void onConnectionStateChanged (com.solvilio.cmbsdk.readerdevice.ReaderDevice device)
	{
		n_onConnectionStateChanged (device);
	}

	private native void n_onConnectionStateChanged (com.solvilio.cmbsdk.readerdevice.ReaderDevice device);


	public void onReadResultReceived (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, com.solvilio.cmbsdk.readerdevice.ReadResults results)
	{
		n_onReadResultReceived (device, results);
	}

	private native void n_onReadResultReceived (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, com.solvilio.cmbsdk.readerdevice.ReadResults results);


	/**
	 * enabled is a boxed Boolean, so it can be null. It and error reach the managed side
	 * unchanged.
	 */
	public void onSymbologyEnabled (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, com.solvilio.cmbsdk.enums.Symbology symbology, java.lang.Boolean enabled, java.lang.Throwable error)
	{
		n_onSymbologyEnabled (device, symbology, enabled, error);
	}

	private native void n_onSymbologyEnabled (com.solvilio.cmbsdk.readerdevice.ReaderDevice device, com.solvilio.cmbsdk.enums.Symbology symbology, java.lang.Boolean enabled, java.lang.Throwable error);

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily on first use. Adding the same object twice keeps both entries,
	 * since ArrayList allows duplicates.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Drops every held reference but keeps the list for reuse. Does nothing if nothing was ever
	 * added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
