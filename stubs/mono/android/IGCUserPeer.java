package mono.android;

/**
 * Stand-in for Xamarin's IGCUserPeer, which the Java peers of a Xamarin host app (the milanex
 * classes) implement so the managed runtime can hold references for them. Xamarin's runtime comes
 * only with such an app and is not here.
 */
public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
