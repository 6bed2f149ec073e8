/*
 * Lets the SDK ask managed code for the notification container to show while a drive is in
 * progress or only possibly in progress. Each getter forwards its Context to a native method and
 * returns the result unchanged, null included. Nothing is cached, so every call crosses into
 * managed code again. Registration and activation follow the same pattern as the other wrappers.
 */
package milanex;

public class MyGallevoNotificationProvider
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.gallevo.sdk.GallevoNotificationProvider
{
	public static final String __md_methods;
	static {
		// Each signature ends in the container class rather than V, so these native methods return
		// an object that the getters pass straight back to the SDK.
		__md_methods = 
			"n_getInDriveNotificationContainer:(Landroid/content/Context;)Lcom/gallevo/sdk/GallevoNotificationContainer;:GetGetInDriveNotificationContainer_Landroid_content_Context_Handler:Com.Gallevo.Sdk.IGallevoNotificationProviderInvoker, Xamarin.Gallevo.Android\n" +
			"n_getMaybeInDriveNotificationContainer:(Landroid/content/Context;)Lcom/gallevo/sdk/GallevoNotificationContainer;:GetGetMaybeInDriveNotificationContainer_Landroid_content_Context_Handler:Com.Gallevo.Sdk.IGallevoNotificationProviderInvoker, Xamarin.Gallevo.Android\n" +
			"";
		mono.android.Runtime.register ("MediRoutesMobileVNext.Droid.GallevoServices.MyGallevoNotificationProvider, MediRoutesMobileVNext.Android", MyGallevoNotificationProvider.class, __md_methods);
	}

	public MyGallevoNotificationProvider ()
	{
		super ();
		if (getClass () == MyGallevoNotificationProvider.class) {
			mono.android.TypeManager.Activate ("MediRoutesMobileVNext.Droid.GallevoServices.MyGallevoNotificationProvider, MediRoutesMobileVNext.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public com.gallevo.sdk.GallevoNotificationContainer getInDriveNotificationContainer (android.content.Context p0)
	{
		return n_getInDriveNotificationContainer (p0);
	}

	private native com.gallevo.sdk.GallevoNotificationContainer n_getInDriveNotificationContainer (android.content.Context p0);


	public com.gallevo.sdk.GallevoNotificationContainer getMaybeInDriveNotificationContainer (android.content.Context p0)
	{
		return n_getMaybeInDriveNotificationContainer (p0);
	}

	private native com.gallevo.sdk.GallevoNotificationContainer n_getMaybeInDriveNotificationContainer (android.content.Context p0);

	private java.util.ArrayList refList;
	/**
	 * Stores the object in a list that is created on first use, which keeps it strongly reachable
	 * from Java for as long as this provider is, until monodroidClearReferences runs.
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
