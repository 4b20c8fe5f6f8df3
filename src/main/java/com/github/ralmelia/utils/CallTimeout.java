/*
 * Keeps a per-thread time budget for a call and runs a callback once it is used up, with the clock
 * stopped while the call waits. enter makes a scope current on the thread, start arms it, and
 * suspend stops it until its returned runnable runs. Futures passed to track are cancelled on
 * expiry or close, and a generation counter turns any superseded scheduled expiry into a no-op.
 */
package com.github.ralmelia.utils;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Thread-scoped timeout for a spider call.
 *
 * <p>A timeout can be paused while the call is waiting. Suspending a scope also
 * suspends its parent scopes, and each scope keeps its own remaining budget.</p>
 */
public final class CallTimeout implements AutoCloseable {

    private static final ThreadLocal<CallTimeout> CURRENT = new ThreadLocal<>();

    private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();
    /**
     * Captured from the constructing thread, so a timeout created while another scope is current
     * nests under that scope.
     */
    private final CallTimeout parent = CURRENT.get();
    private final boolean enabled;
    /**
     * Budget left in nanoseconds, reduced by the running time at each pause.
     */
    private long remaining;
    private long resumed = System.nanoTime();
    /**
     * Bumped on every schedule and cancel; an expiry only acts if its token still matches.
     */
    private long generation;
    /**
     * Nesting count: only the first suspend pauses the clock and only the last resume reschedules
     * it.
     */
    private int waits;
    private boolean closed;
    private Runnable expired;
    private ScheduledFuture<?> scheduled;

    public CallTimeout(long ms) {
        if (ms < 0) throw new IllegalArgumentException("Timeout must be nonnegative");
        enabled = ms > 0;
        remaining = TimeUnit.MILLISECONDS.toNanos(ms);
    }

    public static Runnable suspendCurrent() {
        CallTimeout timeout = CURRENT.get();
        return timeout == null ? () -> {} : timeout.suspend();
    }

    public static void trackCurrent(CompletableFuture<?> future) {
        CallTimeout timeout = CURRENT.get();
        if (timeout != null) timeout.track(future);
    }

    private void track(CompletableFuture<?> future) {
        pending.add(future);
        future.whenComplete((result, error) -> pending.remove(future));
        boolean cancel;
        synchronized (this) {
            cancel = closed;
        }
        if (cancel) future.cancel(true);
    }

    public Runnable enter() {
        CallTimeout previous = CURRENT.get();
        CURRENT.set(this);
        return () -> {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        };
    }

    public synchronized void start(Runnable expired) {
        this.expired = expired;
        schedule();
    }

    public Runnable suspend() {
        Runnable resumeParent = parent == null ? () -> {} : parent.suspend();
        synchronized (this) {
            if (!closed && waits++ == 0) {
                // Example: a 1000 ms budget with 300 ms run since the last resume leaves 700 ms,
                // which the matching resume then schedules.
                remaining -= System.nanoTime() - resumed;
                cancel();
            }
        }
        return () -> {
            synchronized (this) {
                if (!closed && --waits == 0) {
                    resumed = System.nanoTime();
                    schedule();
                }
            }
            resumeParent.run();
        };
    }

    private void schedule() {
        if (closed || !enabled || expired == null || waits > 0) return;
        long token = ++generation;
        // Time since construction or the last resume counts, so any delay before start uses up
        // budget; an exhausted budget fires at once.
        long delay = Math.max(0L, remaining - (System.nanoTime() - resumed));
        scheduled = Task.scheduler().schedule(() -> expire(token), delay, TimeUnit.NANOSECONDS);
    }

    private void expire(long token) {
        synchronized (this) {
            if (closed || waits > 0 || token != generation) return;
            closed = true;
        }
        try {
            expired.run();
        } finally {
            cancelPending();
        }
    }

    private void cancel() {
        generation++;
        if (scheduled != null) scheduled.cancel(false);
    }

    @Override
    public void close() {
        synchronized (this) {
            closed = true;
            cancel();
        }
        cancelPending();
    }

    private void cancelPending() {
        for (CompletableFuture<?> future : pending) future.cancel(true);
    }
}
