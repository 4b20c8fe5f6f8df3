package android.net;

/** A network of the given type, always connected. */
public class NetworkInfo {
    private final int type;

    public NetworkInfo(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Never reports a disconnected network, whatever the type.
     */
    public boolean isConnected() {
        return true;
    }
}
