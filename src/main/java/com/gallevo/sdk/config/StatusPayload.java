package com.gallevo.sdk.config;

/**
 * Holds the status code and raw body of a response.
 */
public final class StatusPayload {
    public byte[] body;

    public int statusCode;

    public StatusPayload(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
