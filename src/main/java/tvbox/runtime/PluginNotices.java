package tvbox.runtime;

import java.util.ArrayList;
import java.util.List;

/** Process-wide queue of notices for the host, such as the errors a plugin sets on its fields. */
public final class PluginNotices {
    /**
     * Guarded by the class lock; every read and write goes through the synchronized methods.
     */
    private static final List<String> queued = new ArrayList<>();

    private PluginNotices() {
    }

    public static synchronized void add(CharSequence text) {
        queued.add(String.valueOf(text));
    }

    public static synchronized boolean pending() {
        return !queued.isEmpty();
    }

    /** The queued texts in order; the queue is left empty. */
    public static synchronized List<String> take() {
        // Copy before clearing, so later add calls never show up in the returned list.
        List<String> taken = new ArrayList<>(queued);
        queued.clear();
        return taken;
    }
}
