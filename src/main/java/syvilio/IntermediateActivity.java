/*
 * Plain Android activity whose onCreate, onSaveInstanceState and onActivityResult each pass their
 * arguments straight to native methods, so lifecycle and result handling live in the managed type
 * registered in the static block.
 */
package syvilio;

public class IntermediateActivity
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// There are three entries, one per overridden callback, in name:signature:handler form;
		// (IILandroid/content/Intent;)V matches onActivityResult's two ints and Intent.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onSaveInstanceState:(Landroid/os/Bundle;)V:GetOnSaveInstanceState_Landroid_os_Bundle_Handler\n" +
			"n_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Dalrerex.SDK.MAUI.Android.IntermediateActivity, Dalrerex.SDK.MAUI.Android.UI", IntermediateActivity.class, __md_methods);
	}


	public IntermediateActivity ()
	{
		super ();
		// Activation with an empty signature string selects the managed parameterless constructor;
		// subclasses skip it here.
		if (getClass () == IntermediateActivity.class) {
			mono.android.TypeManager.Activate ("Dalrerex.SDK.MAUI.Android.IntermediateActivity, Dalrerex.SDK.MAUI.Android.UI", "", this, new java.lang.Object[] {  });
		}
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	public void onSaveInstanceState (android.os.Bundle outState)
	{
		n_onSaveInstanceState (outState);
	}

	private native void n_onSaveInstanceState (android.os.Bundle outState);


	/**
	 * requestCode, resultCode and data, which can be null, are forwarded exactly as received.
	 */
	public void onActivityResult (int requestCode, int resultCode, android.content.Intent data)
	{
		n_onActivityResult (requestCode, resultCode, data);
	}

	private native void n_onActivityResult (int requestCode, int resultCode, android.content.Intent data);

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
