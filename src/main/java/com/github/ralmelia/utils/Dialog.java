/*
 * Shows a modal request through the runtime and blocks the calling worker thread until it
 * finishes, returning the result as JSON. Callback actions arriving from the runtime are queued
 * and run on that same waiting thread, with the enclosing call timeout paused while it blocks.
 */
package com.github.ralmelia.utils;

import android.os.Looper;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/** Owns modal requests created by a plugin call and cancels them when closed. */
public final class Dialog implements AutoCloseable {

    private final Set<CompletableFuture<String>> requests = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public JSONObject show(JSONObject options) throws Exception {
        return show(options, null);
    }

    public JSONObject show(JSONObject options, Callback callback) throws Exception {
        if (Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("Dialog.show requires a worker thread");
        }
        if (options == null) throw new IllegalArgumentException("Dialog options are required");
        if (closed) throw new IllegalStateException("Dialog owner is closed");

        // Callback actions run here on the caller's thread, not on the thread the runtime calls
        // from; the runtime gets a future for each action's reply.
        BlockingQueue<Runnable> actions = new LinkedBlockingQueue<>();
        CompletableFuture<String> pending = com.github.ralmelia.Runtime.dialog(
                options.toString(),
                callback == null ? null : action -> enqueue(actions, callback, action));
        requests.add(pending);
        pending.whenComplete((value, error) -> {
            requests.remove(pending);
            // An empty action wakes the loop below once the request finishes.
            actions.add(() -> {});
        });
        CallTimeout.trackCurrent(pending);
        // Covers a close that lands after the check above but before the request was added to the
        // set.
        if (closed) pending.cancel(true);
        try {
            while (!pending.isDone()) {
                Runnable action = waitForAction(actions);
                // Actions still queued after the request completes are not run.
                if (!pending.isDone()) action.run();
            }
            // Throws CancellationException when cancelled by close or the timeout, and
            // ExecutionException when the request failed.
            String result = pending.get();
            return result == null ? null : new JSONObject(result);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw error;
        } finally {
            if (!pending.isDone()) pending.cancel(true);
        }
    }

    private Runnable waitForAction(BlockingQueue<Runnable> actions) throws InterruptedException {
        Runnable resumeTimer = CallTimeout.suspendCurrent();
        try {
            return actions.take();
        } finally {
            resumeTimer.run();
        }
    }

    private CompletableFuture<String> enqueue(BlockingQueue<Runnable> actions, Callback callback, String action) {
        CompletableFuture<String> result = new CompletableFuture<>();
        actions.add(() -> invoke(callback, action, result));
        return result;
    }

    private void invoke(Callback callback, String action, CompletableFuture<String> result) {
        // Skips an action whose reply the runtime already completed or cancelled.
        if (result.isDone()) return;
        try {
            JSONObject update = callback.onAction(new JSONObject(action));
            // A null update is sent back as a null reply.
            result.complete(update == null ? null : update.toString());
        } catch (Exception | Error error) {
            result.completeExceptionally(error);
        }
    }

    @Override
    public void close() {
        closed = true;
        for (CompletableFuture<String> request : requests) {
            request.cancel(true);
        }
    }

    public interface Callback {
        JSONObject onAction(JSONObject action) throws Exception;
    }
}
