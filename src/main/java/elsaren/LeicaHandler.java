/*
 * Receives device-SDK callbacks for device found, errors, connection-state changes, asynchronous
 * data and reconnects. It passes each to a same-named native method implemented by one paired .NET
 * object. Because every one of the five listener interfaces is implemented here, a single instance
 * can be registered for all of them. The static block binds the native methods at class load, and
 * either constructor creates the managed peer. refList pins Java objects for that peer.
 */
package elsaren;

public class LeicaHandler
	implements
		mono.android.IGCUserPeer,
		ch.leica.sdk.Devices.DeviceManager.FoundAvailableDeviceListener,
		ch.leica.sdk.Listeners.ErrorListener,
		ch.leica.sdk.Devices.Device.ConnectionListener,
		ch.leica.sdk.Listeners.ReceivedDataListener,
		ch.leica.sdk.Reconnection.ReconnectionHelper.ReconnectListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Five entries, one per native method. The name after the final comma in each entry is the
		// assembly where its invoker type lives.
		__md_methods = 
			"n_onAvailableDeviceFound:(Lch/leica/sdk/Devices/Device;)V:GetOnAvailableDeviceFound_Lch_leica_sdk_Devices_Device_Handler:CH.Leica.Sdk.Devices.DeviceManager/IFoundAvailableDeviceListenerInvoker, LeicaDisto.Droid\n" +
			"n_onError:(Lch/leica/sdk/ErrorHandling/ErrorObject;)V:GetOnError_Lch_leica_sdk_ErrorHandling_ErrorObject_Handler:CH.Leica.Sdk.Listeners.IErrorListenerInvoker, LeicaDisto.Droid\n" +
			"n_onConnectionStateChanged:(Lch/leica/sdk/Devices/Device;Lch/leica/sdk/Devices/Device$ConnectionState;)V:GetOnConnectionStateChanged_Lch_leica_sdk_Devices_Device_Lch_leica_sdk_Devices_Device_ConnectionState_Handler:CH.Leica.Sdk.Devices.Device/IConnectionListenerInvoker, LeicaDisto.Droid\n" +
			"n_onAsyncDataReceived:(Lch/leica/sdk/commands/ReceivedData;)V:GetOnAsyncDataReceived_Lch_leica_sdk_commands_ReceivedData_Handler:CH.Leica.Sdk.Listeners.IReceivedDataListenerInvoker, LeicaDisto.Droid\n" +
			"n_onReconnect:(Lch/leica/sdk/Devices/Device;)V:GetOnReconnect_Lch_leica_sdk_Devices_Device_Handler:CH.Leica.Sdk.Reconnection.ReconnectionHelper/IReconnectListenerInvoker, LeicaDisto.Droid\n" +
			"";
		mono.android.Runtime.register ("PipeTracer.Droid.ExternalDevices.Leica.LeicaHandler, PipeTracer.Android", LeicaHandler.class, __md_methods);
	}


	public LeicaHandler ()
	{
		super ();
		if (getClass () == LeicaHandler.class)
			mono.android.TypeManager.Activate ("PipeTracer.Droid.ExternalDevices.Leica.LeicaHandler, PipeTracer.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The Java superclass is Object, so context goes only to the managed constructor named by the
	 * type list. It is not stored on this side.
	 */
	public LeicaHandler (android.content.Context context)
	{
		super ();
		if (getClass () == LeicaHandler.class)
			mono.android.TypeManager.Activate ("PipeTracer.Droid.ExternalDevices.Leica.LeicaHandler, PipeTracer.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public void onAvailableDeviceFound (ch.leica.sdk.Devices.Device device)
	{
		n_onAvailableDeviceFound (device);
	}

	private native void n_onAvailableDeviceFound (ch.leica.sdk.Devices.Device device);


	public void onError (ch.leica.sdk.ErrorHandling.ErrorObject errorObject)
	{
		n_onError (errorObject);
	}

	private native void n_onError (ch.leica.sdk.ErrorHandling.ErrorObject errorObject);


	/**
	 * state is the SDK's nested Device.ConnectionState value and reaches the managed handler
	 * unchanged.
	 */
	public void onConnectionStateChanged (ch.leica.sdk.Devices.Device device, ch.leica.sdk.Devices.Device.ConnectionState state)
	{
		n_onConnectionStateChanged (device, state);
	}

	private native void n_onConnectionStateChanged (ch.leica.sdk.Devices.Device device, ch.leica.sdk.Devices.Device.ConnectionState state);


	/**
	 * The call blocks until the managed handler returns, so slow handling delays whichever thread
	 * delivered the data.
	 */
	public void onAsyncDataReceived (ch.leica.sdk.commands.ReceivedData data)
	{
		n_onAsyncDataReceived (data);
	}

	private native void n_onAsyncDataReceived (ch.leica.sdk.commands.ReceivedData data);


	public void onReconnect (ch.leica.sdk.Devices.Device device)
	{
		n_onReconnect (device);
	}

	private native void n_onReconnect (ch.leica.sdk.Devices.Device device);

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily and only grows until monodroidClearReferences empties it.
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
