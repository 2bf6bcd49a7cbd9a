package mono.android;

/**
 * Stand-in for the Mono runtime host (not here): the interface every Java peer of a managed object
 * implements, with the reference members the peers hold for the managed side.
 */
public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
