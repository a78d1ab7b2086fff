/*
 * Java peer of a managed activity: the static block registers it with the mono runtime, the
 * constructors activate the managed counterpart, and onCreate forwards to the native n_onCreate.
 */
package brinetro;

public class MainActivity
	extends crc6488302ad6e9e4df1a.MauiAppCompatActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Entries are native name, JNI signature and managed handler, each ending in a newline,
		// with an empty string closing the table.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("Dalrerex_SDK_Example_.NET_MAUI.MainActivity, Dalrerex-SDK-Example-.NET-MAUI", MainActivity.class, __md_methods);
	}


	public MainActivity ()
	{
		super ();
		if (getClass () == MainActivity.class) {
			mono.android.TypeManager.Activate ("Dalrerex_SDK_Example_.NET_MAUI.MainActivity, Dalrerex-SDK-Example-.NET-MAUI", "", this, new java.lang.Object[] {  });
		}
	}


	public MainActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == MainActivity.class) {
			// The type list System.Int32 picks the managed constructor that takes contentLayoutId;
			// subclasses skip activation here.
			mono.android.TypeManager.Activate ("Dalrerex_SDK_Example_.NET_MAUI.MainActivity, Dalrerex-SDK-Example-.NET-MAUI", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first add, so a peer that never receives a reference holds no
		// list.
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
