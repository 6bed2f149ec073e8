/*
 * Loads native libraries through one shared instance. initialize records the application context
 * from the first non-null context it is given, then loads "native-lib" via ReLinker when a context
 * is known, or via System.loadLibrary when none is.
 */
package com.gallevo.sdk.config;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.Nullable;

import com.getkeepsafe.relinker.ReLinker;
import com.getkeepsafe.relinker.ReLinkerInstance;

public final class NativeLoader {

    @SuppressLint("StaticFieldLeak")
    public static final NativeLoader INSTANCE = new NativeLoader();

    private NativeLoader() {}

    @Nullable
    private Context appContext;

    /**
     * Loads native librar(ies) into the process.
     *
     * <p>Uses ReLinker once an application context is known, otherwise {@link System#loadLibrary}.
     */
    public static void initialize(@Nullable Context context) {
        NativeLoader loader = INSTANCE;
        // The context is captured only once and later contexts are ignored; taking the application
        // context means the passed activity or service is not the object retained.
        if (context != null && loader.appContext == null) {
            loader.appContext = context.getApplicationContext();
        }
        loader.loadLibraries("native-lib");
    }

    /**
     * Synchronized, so concurrent initialize calls load libraries one at a time.
     */
    private synchronized void loadLibraries(String... libraries) {
        try {
            if (appContext != null) {
                ReLinkerInstance reLinker =
                        ReLinker.log(
                                new ReLinker.Logger() {
                                    @Override
                                    public void log(String message) {
                                        // ReLinker's progress messages are routed into the SDK
                                        // log.
                                        GallevoLogger.log("JniLoader", "log", message);
                                    }
                                });
                for (String library : libraries) {
                    reLinker.loadLibrary(appContext, library);
                }
            } else {
                for (String library : libraries) {
                    System.loadLibrary(library);
                }
            }
        } catch (UnsatisfiedLinkError e) {
            // The failure is logged and then rethrown, so the caller of initialize still receives
            // the UnsatisfiedLinkError.
            GallevoLogger.error(
                    "JniLoader",
                    "loadLibraries",
                    "Native code library failed to load.\n %s: " + e.getMessage());
            ErrorReporter.noOp();
            throw e;
        }
    }
}
