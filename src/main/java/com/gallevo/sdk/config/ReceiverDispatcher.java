/*
 * Runs receiver work in order on a single background thread that is created once, when the class
 * loads, and is never stopped.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

public final class ReceiverDispatcher {
    private static final Handler handler;
    static {
        HandlerThread handlerThread = new HandlerThread("ZDBaseSetupReceiverHandler");
        handlerThread.start();
        handler = HandlerUtils.createHandler(handlerThread.getLooper());
    }

    public static void post(Context context, Runnable runnable) {
        // A delay of 0 queues the runnable behind any work already posted to this thread.
        HandlerUtils.postDelayed(context, runnable, 0L, handler);
    }
}
