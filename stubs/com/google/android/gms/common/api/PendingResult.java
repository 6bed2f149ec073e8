package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Play services' PendingResult: the answer to a call, which a caller waits for or
 * gets through a callback. Play services cannot run here; the stand-ins in this tree do the work
 * through the framework while the call is made, so the result is ready at once.
 */
public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Calls the callback with the result, which is already there. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        // Runs now, on this thread, not the main thread.
        callback.onResult(result);
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }
}
