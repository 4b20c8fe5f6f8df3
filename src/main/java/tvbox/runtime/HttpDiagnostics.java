package tvbox.runtime;

/** Runs the host's diagnostics hook at the checkpoints of long waits. */
public final class HttpDiagnostics {
    private static volatile Runnable hook;

    private HttpDiagnostics() {
    }

    public static void setHook(Runnable value) {
        hook = value;
    }

    public static void checkpoint() {
        // Read once, so a concurrent setHook(null) cannot clear it between check and run.
        Runnable current = hook;
        if (current != null) current.run();
    }
}
