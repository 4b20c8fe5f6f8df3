package tvbox.runtime;

/** Whether the JVM heap leaves room for more work. */
public final class HeapBudget {
    // Used heap above this share of the maximum counts as low.
    private static final double LIMIT = 0.8;
    private static final long MB = 1024 * 1024;

    private HeapBudget() {
    }

    private static long used() {
        Runtime runtime = Runtime.getRuntime();
        // Heap the JVM has taken from the system, less the part still free in it.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static boolean low() {
        // With a 512M maximum, more than about 409.6M used counts as low.
        return used() > Runtime.getRuntime().maxMemory() * LIMIT;
    }

    public static String describe() {
        return "heap=" + used() / MB + "M/" + Runtime.getRuntime().maxMemory() / MB + "M";
    }
}
