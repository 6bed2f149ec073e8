package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Result: the answer to a Play services call, with its status. Play
 * services cannot run here; the stand-ins in this package answer for it.
 */
public interface Result {
    Status getStatus();
}
