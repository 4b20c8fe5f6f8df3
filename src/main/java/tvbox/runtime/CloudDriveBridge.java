package tvbox.runtime;

import java.util.function.Consumer;

/** The runtime's end of the host's local proxy server: its URL and whether it is open to the network. */
public final class CloudDriveBridge {
    private static volatile String url;
    private static volatile Consumer<Boolean> opener;

    private CloudDriveBridge() {
    }

    public static void setUrl(String value) {
        url = value;
    }

    public static void setOpener(Consumer<Boolean> value) {
        opener = value;
    }

    public static String getUrl() {
        // Read once, so the check and the return see the same value.
        String current = url;
        if (current == null) throw new IllegalStateException("The host's proxy server is not running");
        return current;
    }

    public static void openToNetwork(boolean open) {
        Consumer<Boolean> current = opener;
        // With no opener set, the request is silently dropped.
        if (current != null) current.accept(open);
    }
}
