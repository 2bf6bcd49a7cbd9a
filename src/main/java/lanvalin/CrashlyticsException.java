/*
 * An Exception type whose Java instances are tied to a .NET peer. It binds no native methods, yet
 * the empty method list is still registered so the runtime can map between the two types.
 */
package lanvalin;

public class CrashlyticsException
	extends java.lang.Exception
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Plugin.FirebaseCrashlytics.CrashlyticsException, Plugin.FirebaseCrashlytics", CrashlyticsException.class, __md_methods);
	}


	public CrashlyticsException (java.lang.String message)
	{
		super (message);
		// The message reaches both the Java superclass and the managed constructor.
		if (getClass () == CrashlyticsException.class)
			mono.android.TypeManager.Activate ("Plugin.FirebaseCrashlytics.CrashlyticsException, Plugin.FirebaseCrashlytics", "System.String, mscorlib", this, new java.lang.Object[] { message });
	}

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
