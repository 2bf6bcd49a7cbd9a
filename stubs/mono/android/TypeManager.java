package mono.android;

/**
 * Stand-in for the Mono runtime host (not here). The host creates the managed object behind a new
 * Java peer; the managed app is not here, so activation does nothing.
 */
public final class TypeManager {
    private TypeManager() {
    }

    public static void Activate(String managedType, String signature, Object peer, Object[] args) {
    }
}
