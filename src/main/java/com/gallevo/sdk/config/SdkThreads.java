/*
 * Tells whether the caller is on the background looper or on a thread whose name starts with a
 * fixed prefix.
 */
package com.gallevo.sdk.config;

import android.os.Looper;

public final class SdkThreads {
    public static boolean isSdkThread() {
        return Looper.myLooper() == BackgroundHandler.getLooper() ||
                Thread.currentThread().getName().startsWith("ZDExecService1");
    }
}
