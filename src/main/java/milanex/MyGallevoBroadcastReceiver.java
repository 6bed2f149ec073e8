/*
 * Receives drive events through the SDK's broadcast receiver base class and routes each one to
 * managed code. The static block registers six native methods with the Mono runtime, and the
 * constructor activates the managed peer. Each overridden callback passes its Context and event
 * object, or its two flags, to the matching n_ method and returns nothing of its own, so all
 * handling happens in managed code. Adding an event means adding a public override, a private
 * native method and a matching line in the registration string.
 */
package milanex;

public class MyGallevoBroadcastReceiver
	extends com.gallevo.sdk.GallevoBroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// These entries have only three colon-separated fields and no invoker type, unlike the
		// entries in the interface wrappers, because the methods override the base class.
		__md_methods = 
			"n_onAccident:(Landroid/content/Context;Lcom/gallevo/sdk/AccidentInfo;)V:GetOnAccident_Landroid_content_Context_Lcom_gallevo_sdk_AccidentInfo_Handler\n" +
			"n_onDriveAnalyzed:(Landroid/content/Context;Lcom/gallevo/sdk/AnalyzedDriveInfo;)V:GetOnDriveAnalyzed_Landroid_content_Context_Lcom_gallevo_sdk_AnalyzedDriveInfo_Handler\n" +
			"n_onDriveEnd:(Landroid/content/Context;Lcom/gallevo/sdk/EstimatedDriveInfo;)V:GetOnDriveEnd_Landroid_content_Context_Lcom_gallevo_sdk_EstimatedDriveInfo_Handler\n" +
			"n_onDriveResume:(Landroid/content/Context;Lcom/gallevo/sdk/DriveResumeInfo;)V:GetOnDriveResume_Landroid_content_Context_Lcom_gallevo_sdk_DriveResumeInfo_Handler\n" +
			"n_onDriveStart:(Landroid/content/Context;Lcom/gallevo/sdk/DriveStartInfo;)V:GetOnDriveStart_Landroid_content_Context_Lcom_gallevo_sdk_DriveStartInfo_Handler\n" +
			"n_onGallevoSettingsConfigChanged:(Landroid/content/Context;ZZ)V:GetOnGallevoSettingsConfigChanged_Landroid_content_Context_ZZHandler\n" +
			"";
		mono.android.Runtime.register ("MediRoutesMobileVNext.Droid.GallevoServices.MyGallevoBroadcastReceiver, MediRoutesMobileVNext.Android", MyGallevoBroadcastReceiver.class, __md_methods);
	}

	public MyGallevoBroadcastReceiver ()
	{
		super ();
		// The exact-class check means a subclass instance is not activated here under this managed
		// type name.
		if (getClass () == MyGallevoBroadcastReceiver.class) {
			mono.android.TypeManager.Activate ("MediRoutesMobileVNext.Droid.GallevoServices.MyGallevoBroadcastReceiver, MediRoutesMobileVNext.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public void onAccident (android.content.Context p0, com.gallevo.sdk.AccidentInfo p1)
	{
		n_onAccident (p0, p1);
	}

	private native void n_onAccident (android.content.Context p0, com.gallevo.sdk.AccidentInfo p1);


	public void onDriveAnalyzed (android.content.Context p0, com.gallevo.sdk.AnalyzedDriveInfo p1)
	{
		n_onDriveAnalyzed (p0, p1);
	}

	private native void n_onDriveAnalyzed (android.content.Context p0, com.gallevo.sdk.AnalyzedDriveInfo p1);


	public void onDriveEnd (android.content.Context p0, com.gallevo.sdk.EstimatedDriveInfo p1)
	{
		n_onDriveEnd (p0, p1);
	}

	private native void n_onDriveEnd (android.content.Context p0, com.gallevo.sdk.EstimatedDriveInfo p1);


	public void onDriveResume (android.content.Context p0, com.gallevo.sdk.DriveResumeInfo p1)
	{
		n_onDriveResume (p0, p1);
	}

	private native void n_onDriveResume (android.content.Context p0, com.gallevo.sdk.DriveResumeInfo p1);


	public void onDriveStart (android.content.Context p0, com.gallevo.sdk.DriveStartInfo p1)
	{
		n_onDriveStart (p0, p1);
	}

	private native void n_onDriveStart (android.content.Context p0, com.gallevo.sdk.DriveStartInfo p1);


	public void onGallevoSettingsConfigChanged (android.content.Context p0, boolean p1, boolean p2)
	{
		// The flags are passed on in their received order. Because both have the same type, the
		// signature cannot catch p1 and p2 being swapped.
		n_onGallevoSettingsConfigChanged (p0, p1, p2);
	}

	private native void n_onGallevoSettingsConfigChanged (android.content.Context p0, boolean p1, boolean p2);

	/**
	 * References added through monodroidAddReference stay reachable from Java until
	 * monodroidClearReferences empties the list. The list itself is kept for reuse.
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
