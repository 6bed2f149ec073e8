package com.gallevo.sdk.config;

import android.os.Looper;

public final class LogBuffers {
    /** Add entry to specified log level buffer. */
    public static void append(LogLevel level, String message, String tag, String method) {
        SdkLogEntry entry = new SdkLogEntry(message, tag, method);
        LogFileManager logsManager = new LogFileManager();

        synchronized (level.buffer) {
            level.buffer.add(entry);
        }

        // The size is read outside the lock, so it may already be out of date.
        int bufferSize = level.buffer.size();

        if (bufferSize >= level.flushThreshold) {
            // No flush on the main thread
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return;
            }
            logsManager.flushPending(level);
        }
    }

    /** Flush buffer if non empty. */
    public static void flushIfNeeded(LogLevel level) {
        // Flush only on the sdk thread
        if (!SdkThreads.isSdkThread()) {
            return;
        }

        int bufferSize = level.buffer.size();
        if (bufferSize > 0) {
            LogFileManager logsManager = new LogFileManager();
            logsManager.flushPending(level);
        }
    }

    /** Flush all pending buffers. */
    public static void flushAll() {
        for (LogLevel level : LogLevel.values()) {
            flushIfNeeded(level);
        }
    }

    /** Resets the writer of every log level. */
    public static void clearWriters() {
        for (LogLevel level : LogLevel.values()) {
            // Only the writer references are dropped; buffered entries stay in place.
            level.writer = null;
        }
    }
}
