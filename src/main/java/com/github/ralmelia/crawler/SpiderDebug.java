package com.github.ralmelia.crawler;

/** The plugin's debug log, written to standard error with the runtime's own lines. */
public class SpiderDebug {

    public static void log(String msg) {
        System.err.println("SPIDER " + msg);
    }

    public static void log(Throwable error) {
        // No newline here, so the trace's first line follows the prefix.
        System.err.print("SPIDER ");
        error.printStackTrace();
    }
}
