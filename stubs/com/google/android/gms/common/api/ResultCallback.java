package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' ResultCallback: receives the Result of a PendingResult. Play
 * services cannot run here; the stand-ins in this package answer for it.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
