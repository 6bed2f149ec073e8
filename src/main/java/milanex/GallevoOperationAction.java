/*
 * Works like the settings wrapper but for operation results: the static block registers
 * n_onCompletion, the constructor activates the managed peer, and onCompletion hands its
 * GallevoOperationResult over unchecked, so a null result reaches managed code as null.
 */
package milanex;

public class GallevoOperationAction
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.gallevo.sdk.GallevoOperationCallback
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCompletion:(Lcom/gallevo/sdk/GallevoOperationResult;)V:GetOnCompletion_Lcom_gallevo_sdk_GallevoOperationResult_Handler:Com.Gallevo.Sdk.IGallevoOperationCallbackInvoker, Xamarin.Gallevo.Android\n" +
			"";
		mono.android.Runtime.register ("MediRoutesMobileVNext.Droid.GallevoServices.GallevoOperationAction, MediRoutesMobileVNext.Android", GallevoOperationAction.class, __md_methods);
	}

	public GallevoOperationAction ()
	{
		super ();
		// Only an instance of exactly this class is activated here with this managed type name and
		// an empty constructor signature; subclass instances skip this call.
		if (getClass () == GallevoOperationAction.class) {
			mono.android.TypeManager.Activate ("MediRoutesMobileVNext.Droid.GallevoServices.GallevoOperationAction, MediRoutesMobileVNext.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public void onCompletion (com.gallevo.sdk.GallevoOperationResult p0)
	{
		n_onCompletion (p0);
	}

	private native void n_onCompletion (com.gallevo.sdk.GallevoOperationResult p0);

	/**
	 * Objects added here stay strongly reachable from Java for as long as this peer is.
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
