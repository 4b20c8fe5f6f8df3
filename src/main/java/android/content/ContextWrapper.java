/*
 * Passes each Context call unchanged to the base context given at construction, so a subclass
 * overrides only the calls it answers itself.
 */
package android.content;

import android.content.res.Resources;
import android.os.Bundle;

/** Hands every call to its base context. */
public class ContextWrapper extends Context {
    /**
     * Application passes null here and overrides all five methods, so none of these forwards reach
     * a null base for it.
     */
    private final Context base;

    public ContextWrapper(Context base) {
        this.base = base;
    }

    @Override
    public Resources getResources() {
        return base.getResources();
    }

    @Override
    public String getPackageName() {
        return base.getPackageName();
    }

    @Override
    public void startActivity(Intent intent) {
        base.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        base.startActivity(intent, options);
    }

    @Override
    public Object getSystemService(String name) {
        return base.getSystemService(name);
    }
}
