/*
 * Hands every task to one worker thread built by the given factory. afterExecute digs out the
 * failure of each finished task and passes anything other than a cancellation to
 * GallevoLogger.error as the throwable's toString.
 */
package com.gallevo.sdk.config;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Single-threaded scheduled executor that logs exceptions thrown by its tasks.
 */
final public class GallevoScheduledExecutor extends ScheduledThreadPoolExecutor {

    public GallevoScheduledExecutor(ThreadFactory factory) {
        super(1, factory);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // If submit() method is called instead of execute()
        if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
            // A task given to submit() keeps its exception inside the Future, so t arrives null.
            // Calling get() on the finished Future rethrows that exception wrapped in an
            // ExecutionException, and its cause is then logged.
            try {
                ((Future<?>) r).get();
            } catch (CancellationException ce) {
                // ignore
            } catch (ExecutionException ee) {
                t = ee.getCause();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt(); // ignore/reset
            }
        }
        // A CancelledException wrapped in a RuntimeException is unwrapped so the check below skips
        // it.
        if (t instanceof RuntimeException && t.getCause() instanceof CancelledException) {
            t = t.getCause();
        }
        if (t != null && !(t instanceof CancelledException)) {
            GallevoLogger.error("GallevoScheduledExecutor", "afterExecute",
                    t.toString());
        }
    }
}
