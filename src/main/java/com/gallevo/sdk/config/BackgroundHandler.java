/*
 * Runs work on one shared background looper thread that is started once when the class loads. post
 * sends a runnable straight to the plain handler, while both postDelayed overloads go through
 * HandlerUtils with the second handler, which is built on the same looper, so every task runs on
 * that single thread in queue order.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public final class BackgroundHandler {
    private final static Handler handler;
    private final static Handler workHandler;

    static {
        HandlerThread thread = new HandlerThread("ZdHandler");
        thread.start();
        handler = new Handler(thread.getLooper());
        workHandler = HandlerUtils.createHandler(thread.getLooper());
    }

    public final static Looper getLooper() {
        return handler.getLooper();
    }

    public final static void post(Runnable runnable) {
        Message.obtain(handler, runnable).sendToTarget();
    }

    public final static void postDelayed(Context context, Runnable runnable) {
        HandlerUtils.postDelayed(context, runnable, 0, workHandler);
    }

    public final static void postDelayed(Context context, Runnable runnable, long delayMillis) {
        HandlerUtils.postDelayed(context, runnable, delayMillis, workHandler);
    }
}
