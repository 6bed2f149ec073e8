package com.getkeepsafe.relinker;

import android.content.Context;

/**
 * Stand-in for ReLinker's ReLinkerInstance (see ReLinker): loads a native library with
 * System.loadLibrary, telling its Logger, and throws UnsatisfiedLinkError when it cannot.
 */
public final class ReLinkerInstance {
    private final ReLinker.Logger logger;

    ReLinkerInstance(ReLinker.Logger logger) {
        this.logger = logger;
    }

    public void loadLibrary(Context context, String library) {
        logger.log("Loading " + library);
        System.loadLibrary(library);
        logger.log(library + " was loaded");
    }
}
