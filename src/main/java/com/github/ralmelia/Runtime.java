/*
 * Holds process-wide hooks that a host app installs: a context, a supplier for the current
 * activity, a toast handler and a dialog handler. They live in one singleton reached only through
 * static setters and getters. Each setter must run before its getter. context() and toast()
 * dereference their field directly, while activity() and dialog() cope with a missing hook.
 */
package com.github.ralmelia;

import android.app.Activity;
import android.content.Context;

import com.github.ralmelia.utils.Task;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class Runtime {

    private volatile Supplier<Activity> activity;
    private volatile BiFunction<String, Function<String, CompletableFuture<String>>, CompletableFuture<String>> dialog;
    private volatile Consumer<String> toast;
    /**
     * The context is held weakly, so context() returns null once the context has been collected.
     */
    private WeakReference<Context> context;

    private static Runtime get() {
        return Loader.INSTANCE;
    }

    public static void set(Context context) {
        get().context = new WeakReference<>(context);
    }

    public static Context context() {
        return get().context.get();
    }

    public static void setActivity(Supplier<Activity> activity) {
        get().activity = activity;
    }

    public static Activity activity() {
        Supplier<Activity> current = get().activity;
        Activity item = current == null ? null : current.get();
        // A finishing or destroyed activity is reported as null, the same as having no supplier.
        if (item == null || item.isFinishing() || item.isDestroyed()) return null;
        return item;
    }

    public static void setToast(Consumer<String> toast) {
        get().toast = toast;
    }

    public static void toast(String text) {
        get().toast.accept(text);
    }

    public static void setDialog(BiFunction<String, Function<String, CompletableFuture<String>>, CompletableFuture<String>> dialog) {
        get().dialog = dialog;
    }

    public static CompletableFuture<String> dialog(String json, Function<String, CompletableFuture<String>> callback) {
        BiFunction<String, Function<String, CompletableFuture<String>>, CompletableFuture<String>> current = get().dialog;
        // Without a dialog hook the caller gets an already-failed future rather than a thrown
        // exception.
        return current == null ? Task.failedFuture(new UnsupportedOperationException("Dialog requires a compatible App")) : current.apply(json, callback);
    }

    /**
     * Holder idiom: the instance is created when get() first touches Loader.
     */
    private static class Loader {
        static volatile Runtime INSTANCE = new Runtime();
    }
}
