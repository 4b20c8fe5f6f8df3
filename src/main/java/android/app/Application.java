package android.app;

import android.content.ClipboardManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;

import tvbox.runtime.PluginWindows;

/**
 * The process's root context, made by the host and kept in Init.application; it has no base and
 * answers every call itself.
 */
public class Application extends ContextWrapper {
    /**
     * Static, so every Application shares one clipboard and sees the same copied text.
     */
    private static final ClipboardManager CLIPBOARD = new ClipboardManager();
    private final String packageName;

    public Application(String packageName) {
        // There is no base context: every method ContextWrapper would forward is overridden here.
        super(null);
        this.packageName = packageName;
    }

    @Override
    public Resources getResources() {
        return Resources.getSystem();
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public void startActivity(Intent intent) {
        // Launches go to the host as links, as from an Activity.
        PluginWindows.open(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        startActivity(intent);
    }

    @Override
    public Object getSystemService(String name) {
        // A null name throws NullPointerException from the switch.
        return switch (name) {
            case "clipboard" -> CLIPBOARD;
            // A new manager on each call, unlike the shared clipboard. Other names give null,
            // which callers must check.
            case "connectivity" -> new ConnectivityManager();
            default -> null;
        };
    }
}
