package mono.android;

/**
 * Stand-in for the Mono runtime host (not here). The host binds a peer's native n_* methods to its
 * managed handlers; that binding is the host's part, so registration here does nothing.
 */
public final class Runtime {
    private Runtime() {
    }

    public static void register(String managedType, Class<?> peer, String methods) {
    }
}
