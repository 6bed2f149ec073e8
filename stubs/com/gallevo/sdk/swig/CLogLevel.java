package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's log level enum (SWIG wrapper; the library is not in
 * this tree, see cdetectorlib). Declared from the lowest level to the highest, one per CLoggerSink
 * method; CLoggerConfig passes on the lines at or above its level.
 */
public enum CLogLevel {
    LOGLEVEL_DEBUG,
    LOGLEVEL_INFO,
    LOGLEVEL_WARN,
    LOGLEVEL_ERROR
}
