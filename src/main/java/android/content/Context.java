package android.content;

import android.content.res.Resources;
import android.os.Bundle;

/** The plugin's view of its process: resources, package name, activity launches and system services. */
public abstract class Context {
    /**
     * Application answers these itself; ContextWrapper forwards them to a base.
     */
    public abstract Resources getResources();

    public abstract String getPackageName();

    public abstract void startActivity(Intent intent);

    public abstract void startActivity(Intent intent, Bundle options);

    public abstract Object getSystemService(String name);
}
