/*
 * Offers blocking and async script evaluation; the blocking form waits on the async future and
 * rethrows its cause, so callers see UnsupportedOperationException directly. After close, both
 * throw IllegalStateException instead.
 */
package com.github.ralmelia.utils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/** Script evaluation entry point; evaluation always fails because no script runtime is available. */
public final class Js implements AutoCloseable {

    private volatile boolean closed;

    public String eval(String script) throws Exception {
        return eval(script, "{}");
    }

    public String eval(String script, String options) throws Exception {
        try {
            return evalAsync(script, options).get();
        } catch (ExecutionException error) {
            // The cause is rethrown as is when it is an Exception or Error; any other Throwable is
            // wrapped.
            if (error.getCause() instanceof Exception exception) throw exception;
            if (error.getCause() instanceof Error javaError) throw javaError;
            throw new IllegalStateException(error.getCause());
        }
    }

    public CompletableFuture<String> evalAsync(String script, String options) {
        if (closed) throw new IllegalStateException("Script owner closed");
        // No JavaScript runtime is available for the plugin's own Spider.js.
        return Task.failedFuture(new UnsupportedOperationException(
                "This app can't run the plugin's JavaScript (Spider.js)"));
    }

    @Override
    public void close() {
        closed = true;
    }
}
