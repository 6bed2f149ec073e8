package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's logger sink, a SWIG director class the SDK
 * subclasses (JLoggerSink) to receive the library's log lines. The library is not in this tree
 * (see cdetectorlib).
 */
public abstract class CLoggerSink {

    public abstract void logDebug(String tag, String message);

    public abstract void logError(String tag, String message);

    public abstract void logInfo(String tag, String message);

    public abstract void logWarn(String tag, String message);
}
