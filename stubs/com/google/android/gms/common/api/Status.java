package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status: the status code of a Play services call (see
 * CommonStatusCodes). Play services cannot run here; the stand-ins in this tree answer for it.
 */
public final class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == CommonStatusCodes.SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
