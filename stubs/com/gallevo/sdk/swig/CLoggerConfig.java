package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's logger configuration (SWIG wrapper; the library is
 * not in this tree, see cdetectorlib): a level and the sink that gets the lines at or above it.
 */
public class CLoggerConfig {
    private final CLogLevel level;
    private final CLoggerSink sink;

    public CLoggerConfig(CLogLevel level, CLoggerSink sink) {
        this.level = level;
        this.sink = sink;
    }

    /**
     * Passes the line to the sink method of its level, unless that is below the configured level.
     */
    void log(CLogLevel lineLevel, String tag, String message) {
        if (lineLevel.compareTo(level) < 0) {
            return;
        }
        switch (lineLevel) {
            case LOGLEVEL_DEBUG:
                sink.logDebug(tag, message);
                break;
            case LOGLEVEL_INFO:
                sink.logInfo(tag, message);
                break;
            case LOGLEVEL_WARN:
                sink.logWarn(tag, message);
                break;
            default:
                sink.logError(tag, message);
                break;
        }
    }
}
