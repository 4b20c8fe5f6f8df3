/*
 * Holds the shared daemon thread pools and scheduler for spider work, plus a timed submit that
 * races a task against a CallTimeout. The timed form makes its timer current on the worker thread,
 * so waits and tracked futures inside the task use it, and completing the returned future by any
 * path closes the timer and interrupts the task.
 */
package com.github.ralmelia.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Task {

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Fixed size with an unbounded queue, so extra tasks wait instead of being rejected; idle
     * threads exit after 30 seconds.
     */
    private static ExecutorService pool(int size, String name) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                size, size, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), daemon(name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static ScheduledExecutorService scheduled(String name) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, daemon(name));
        executor.setKeepAliveTime(30L, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        // Cancelled timers, such as those a CallTimeout drops on each pause, leave the queue at
        // once.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private static final ExecutorService executor = pool(5, "Spider task");
    private static final ExecutorService largeExecutor = pool(20, "Spider task");
    private static final ExecutorService serialExecutor = pool(1, "Spider serial task");
    private static final ScheduledExecutorService scheduler = scheduled("Spider scheduler");

    public static ExecutorService executor() { return executor; }
    public static ExecutorService largeExecutor() { return largeExecutor; }
    public static ScheduledExecutorService scheduler() { return scheduler; }

    public static <T> CompletableFuture<T> failedFuture(Throwable error) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(error);
        return future;
    }

    public static Future<?> submit(Runnable task) { return executor.submit(task); }

    /**
     * timeout is in milliseconds; 0 means no limit and a negative value throws from CallTimeout.
     */
    public static <T> CompletableFuture<T> submit(Callable<T> task, long timeout) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // Built on the caller's thread, so its parent is the caller's current timeout and pausing
        // it pauses that one too.
        CallTimeout timer = new CallTimeout(timeout);
        FutureTask<T> running = new FutureTask<>(() -> {
            Runnable restore = timer.enter();
            try {
                T value = task.call();
                future.complete(value);
                return value;
            } catch (Throwable error) {
                future.completeExceptionally(error);
                throw error;
            } finally {
                restore.run();
            }
        });
        // Runs alike for a result, an error, the timeout or a caller's cancel.
        future.whenComplete((value, error) -> {
            timer.close();
            if (!running.isDone()) running.cancel(true);
        });
        // Armed before the task is queued, so time spent waiting for a pool thread counts against
        // the budget.
        timer.start(() -> future.completeExceptionally(
                new TimeoutException("Task exceeded " + timeout + " ms")));
        executor.execute(running);
        return future;
    }

    public static Future<?> submitLarge(Runnable task) { return largeExecutor.submit(task); }

    public static void execute(Runnable task) { executor.execute(task); }

    /** Runs tasks one at a time in submission order. */
    public static void executeSerial(Runnable task) { serialExecutor.execute(task); }

    public static void schedule(Runnable task, long delay, TimeUnit unit) {
        scheduler.schedule(task, delay, unit);
    }

}
