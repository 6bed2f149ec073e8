/*
 * Connects the SDK's settings callback to a managed Mono object: loading the class registers it
 * with the Mono runtime, construction binds the instance to its managed peer, and onComplete
 * passes the settings result into managed code.
 */
package milanex;

public class GalleVoSettingAction
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.gallevo.sdk.GallevoSettingsCallback
{
	public static final String __md_methods;
	static {
		// Each newline-ended entry holds the native method name, JNI signature, managed handler
		// getter and the invoker type for the interface.
		__md_methods = 
			"n_onComplete:(Lcom/gallevo/sdk/GallevoSettings;)V:GetOnComplete_Lcom_gallevo_sdk_GallevoSettings_Handler:Com.Gallevo.Sdk.IGallevoSettingsCallbackInvoker, Xamarin.Gallevo.Android\n" +
			"";
		mono.android.Runtime.register ("MediRoutesMobileVNext.Droid.GallevoServices.GalleVoSettingAction, MediRoutesMobileVNext.Android", GalleVoSettingAction.class, __md_methods);
	}

	public GalleVoSettingAction ()
	{
		super ();
		if (getClass () == GalleVoSettingAction.class) {
			mono.android.TypeManager.Activate ("MediRoutesMobileVNext.Droid.GallevoServices.GalleVoSettingAction, MediRoutesMobileVNext.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public void onComplete (com.gallevo.sdk.GallevoSettings p0)
	{
		n_onComplete (p0);
	}

	private native void n_onComplete (com.gallevo.sdk.GallevoSettings p0);

	/**
	 * Created lazily on the first added reference, so a peer that never receives one allocates no
	 * list.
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
