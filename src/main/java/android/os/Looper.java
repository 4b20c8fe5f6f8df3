/*
 * Handlers share one priority queue, which is guarded by its own monitor. enqueue adds an entry
 * and wakes the loop, and remove drops matching entries. The loop waits until the head is due,
 * then runs it outside the lock, so a task can post more work without deadlocking.
 */
package android.os;

import java.util.PriorityQueue;

/**
 * The process's main looper: one daemon thread, started on first use, that runs posted work in
 * order of due time and then of posting.
 */
public final class Looper {
    /**
     * Created under the class lock in getMainLooper, so there is only one instance and one thread.
     */
    private static Looper main;

    private record Entry(long due, long order, Handler handler, Runnable task) {}

    private final PriorityQueue<Entry> queue = new PriorityQueue<>((a, b) ->
            a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.order, b.order));
    private final Thread thread = new Thread(this::loop, "main");
    /**
     * Read and incremented only under the queue lock; it orders two posts due in the same
     * millisecond by posting.
     */
    private long posted;

    private Looper() {
        // A daemon thread, so the looper never keeps the JVM alive after main returns.
        thread.setDaemon(true);
    }

    public static synchronized Looper getMainLooper() {
        if (main == null) {
            main = new Looper();
            main.thread.start();
        }
        return main;
    }

    public boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }

    void enqueue(Handler handler, Runnable task, long delayMillis) {
        synchronized (queue) {
            // A negative delay counts as zero, so work is never scheduled in the past.
            queue.add(new Entry(SystemClock.uptimeMillis() + Math.max(0, delayMillis), posted++, handler, task));
            queue.notifyAll();
        }
    }

    void remove(Handler handler, Runnable task) {
        synchronized (queue) {
            queue.removeIf(entry -> entry.handler == handler && entry.task == task);
        }
    }

    private void loop() {
        while (true) {
            Runnable task;
            synchronized (queue) {
                Entry head = queue.peek();
                // Example: a head due at 1500 with uptime 1200 waits 300 ms; an empty queue waits
                // 0, which means until notified.
                long wait = head == null ? 0 : head.due - SystemClock.uptimeMillis();
                if (head == null || wait > 0) {
                    try {
                        queue.wait(Math.max(0, wait));
                    } catch (InterruptedException ignored) {
                    }
                    // Checks the head again after waking, since a post or a removal may have
                    // changed it.
                    continue;
                }
                task = queue.poll().task;
            }
            try {
                task.run();
            } catch (Throwable failed) {
                // A failing task must not stop the looper, or no later plugin UI work would run.
                System.err.println("MAIN_LOOPER_ERROR " + failed);
                failed.printStackTrace();
            }
        }
    }
}
