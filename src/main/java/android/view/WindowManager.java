package android.view;

/** The window manager; windows here are listed by PluginWindows, so it has nothing to do. */
public interface WindowManager {
    /**
     * One shared instance; the interface declares no methods to implement.
     */
    WindowManager DEFAULT = new WindowManager() {
    };
}
