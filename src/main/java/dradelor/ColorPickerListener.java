/*
 * Java listener for a color picker's dismiss and color-selected callbacks, each passed unchanged
 * to a native method bound to the managed handlers listed in __md_methods. Registration happens
 * once in the static initializer, and construction activates the managed counterpart only for this
 * exact class.
 */
package dradelor;

public class ColorPickerListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.github.dhaval2404.colorpicker.listener.DismissListener,
		com.github.dhaval2404.colorpicker.listener.ColorListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line pairs a native method with its JNI signature, the managed handler getter and
		// the invoker type that hosts it.
		__md_methods = 
			"n_onDismiss:()V:GetOnDismissHandler:Com.Github.Dhaval2404.Colorpicker.Listener.IDismissListenerInvoker, NativeAndroidColorPickerBinding\n" +
			"n_onColorSelected:(ILjava/lang/String;)V:GetOnColorSelected_ILjava_lang_String_Handler:Com.Github.Dhaval2404.Colorpicker.Listener.IColorListenerInvoker, NativeAndroidColorPickerBinding\n" +
			"";
		mono.android.Runtime.register ("Dalrerex.ColorPickerListener, DalrerexColorPicker", ColorPickerListener.class, __md_methods);
	}


	public ColorPickerListener ()
	{
		super ();
		if (getClass () == ColorPickerListener.class) {
			mono.android.TypeManager.Activate ("Dalrerex.ColorPickerListener, DalrerexColorPicker", "", this, new java.lang.Object[] {  });
		}
	}


	public void onDismiss ()
	{
		n_onDismiss ();
	}

	private native void n_onDismiss ();


	public void onColorSelected (int color, java.lang.String colorHex)
	{
		n_onColorSelected (color, colorHex);
	}

	private native void n_onColorSelected (int color, java.lang.String colorHex);

	/**
	 * The list is created lazily on the first add, and clearing keeps the list object for reuse.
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
