/*
 * Maps Android clock calls onto the JVM. Elapsed and uptime both come from System.nanoTime, and
 * thread time comes from the management bean. sleep waits in short slices and calls a diagnostics
 * checkpoint between them.
 */
package android.os;

import java.lang.management.ManagementFactory;

import tvbox.runtime.HttpDiagnostics;

public final class SystemClock {
    public static long elapsedRealtime() {
        // nanoTime has an arbitrary origin, so only differences between these values are
        // meaningful.
        return System.nanoTime() / 1_000_000L;
    }

    public static long elapsedRealtimeNanos() {
        return System.nanoTime();
    }

    public static long uptimeMillis() {
        return elapsedRealtime();
    }

    public static long currentThreadTimeMillis() {
        long nanos = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
        // getCurrentThreadCpuTime returns -1 when CPU time measurement is unavailable, and
        // clamping turns that into 0.
        return Math.max(0L, nanos / 1_000_000L);
    }

    public static void sleep(long millis) {
        HttpDiagnostics.checkpoint();
        long started = elapsedRealtime();
        long remainingMillis = millis;
        boolean interrupted = false;
        while (remainingMillis > 0L) {
            try {
                // Sleeping at most 250 ms at a time lets a checkpoint run between slices, so a 600
                // ms sleep becomes about 250, 250 and 100 ms.
                Thread.sleep(Math.min(remainingMillis, 250L));
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; the interrupt flag is restored after the
                // full time has passed.
                interrupted = true;
            }
            // The remaining time is recomputed from the start, so early wakeups and interrupts do
            // not shorten the total.
            remainingMillis = millis - (elapsedRealtime() - started);
            if (remainingMillis > 0L) {
                HttpDiagnostics.checkpoint();
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
