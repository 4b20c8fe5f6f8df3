/*
 * Maps a list concurrently using a bounded number of pooled tasks and stores each result at its
 * input's index. Every worker pulls the next index from a shared synchronized counter until the
 * list is exhausted or a failure sets stopped. The last worker to finish completes the result
 * future and passes this map to the complete callback. Nothing runs until start() submits the
 * workers.
 */
package com.github.ralmelia.net;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

final class NetMap<T, R> {

    /**
     * Daemon threads, so pending map work does not keep the process alive.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Spider map");
        thread.setDaemon(true);
        return thread;
    });
    private final List<T> items;
    private final List<R> values;
    private final Net.Mapper<T, R> mapper;
    private final List<FutureTask<Void>> workers = new ArrayList<>();
    private final CompletableFuture<List<R>> result = new CompletableFuture<>();
    private final AtomicInteger remaining;
    private int index;
    private boolean stopped;

    NetMap(List<T> items, Net.Mapper<T, R> mapper, int limit, Consumer<NetMap<?, ?>> complete) {
        this.items = new ArrayList<>(items);
        // Pre-sized with nulls so workers can set their slots by index in any order.
        values = new ArrayList<>(Collections.nCopies(this.items.size(), null));
        this.mapper = mapper;
        // Uses at most limit workers and never more workers than items, e.g. 3 items with limit 8
        // gives 3 workers.
        int count = Math.min(this.items.size(), limit);
        remaining = new AtomicInteger(count);
        for (int i = 0; i < count; i++) workers.add(createWorker(complete));
    }

    private FutureTask<Void> createWorker(Consumer<NetMap<?, ?>> complete) {
        return new FutureTask<Void>(this::work, null) {
            @Override
            protected void done() {
                // Runs once per worker, including after cancellation. Only the decrement that
                // reaches zero publishes the values. If fail already ran, this complete has no
                // effect and the exceptional result stands.
                if (remaining.decrementAndGet() != 0) return;
                result.complete(values);
                complete.accept(NetMap.this);
            }
        };
    }

    CompletableFuture<List<R>> start() {
        for (FutureTask<Void> worker : workers) WORKERS.execute(worker);
        return result;
    }

    private synchronized int next() {
        // Returns -1 once stopped or past the end, which ends every worker's loop.
        if (stopped || index == items.size()) return -1;
        return index++;
    }

    private void work() {
        try {
            int current;
            while ((current = next()) >= 0) values.set(current, mapper.apply(items.get(current), current));
        } catch (Throwable e) {
            // Restores the interrupt flag before recording the failure.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            fail(e);
        }
    }

    private synchronized void fail(Throwable e) {
        stopped = true;
        result.completeExceptionally(e);
    }

    void cancel() {
        // Marks the map stopped and fails the result first, so workers quit at their next fetch.
        // The next step then interrupts tasks that are still running.
        fail(new InterruptedIOException("Map cancelled"));
        for (FutureTask<Void> worker : workers) worker.cancel(true);
    }
}
