/*
 * Stand-in for mono.android.IGCUserPeer of the .NET for Android runtime (not to be had here):
 * the references a Java callable wrapper keeps for its managed peer.
 */
package mono.android;

public interface IGCUserPeer {

    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
