/*
 * Holds an HTTP status code together with its raw response body.
 */
package com.gallevo.sdk.config;

public final class HttpResponse {
    public byte[] body;

    public int statusCode;

    public HttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
