/*
 * Log levels, each carrying its category, the buffer size that triggers a flush, its own entry
 * buffer, a lock object and an optional writer. The effective maximum buffer size is the smaller
 * of a fixed local 1000 and the retention limit held in the stored SDK config.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public enum LogLevel {
    ERROR(LogCategory.Error, 25),
    WARN(LogCategory.Warn, 50),
    INFO(LogCategory.Info, 50),
    DEBUG(LogCategory.Debug, 50),
    VERBOSE(LogCategory.Verbose, 75);

    @NonNull public final LogCategory category;
    final int flushThreshold;
    private final int maxBufferSize;

    @Nullable LogHeader writer;

    @NonNull public final List<SdkLogEntry> buffer;
    @NonNull final Object lock;

    LogLevel(@NonNull LogCategory category, int flushThreshold) {
        this.category = category;
        this.flushThreshold = flushThreshold;
        // Every level gets the same local cap of 1000; only flushThreshold differs between levels.
        this.maxBufferSize = 1000;

        this.buffer = new ArrayList<>();
        this.lock = new Object();
        this.writer = null;
    }

    /** Computes effective limit from the local maximum and the stored sdk config. */
    public int getEffectiveMaxBufferSize(Context context) {
        GallevoSharedPreferences sharedPreferences =
                GallevoSharedPreferences.getInstance(context);
        short cloudLimit =
                SdkConfigSerializer.getLogConfig(sharedPreferences.getSdkConfig()).maxRetentionFiles;

        // Returns the smaller of the two limits: a cloud limit of 300 gives 300, and a cloud limit
        // of 5000 gives 1000.
        int localLimit = maxBufferSize;
        if (localLimit < cloudLimit) {
            return localLimit;
        }
        return cloudLimit;
    }
}
