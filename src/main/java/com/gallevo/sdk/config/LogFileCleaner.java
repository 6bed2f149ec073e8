package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Deletes expired, oversized and unrecognized log files for each log level; an interrupt stops it
 * part way and returns 2 instead of 0.
 */
public final class LogFileCleaner {
    Context appContext;
    final String driverId;

    // Deletes the file, logs warning that file has an invalid filename
    private static void deleteInvalidFile(final File file) {
        String errMsg = "Invalid file name: " + file.getName();
        GallevoLogger.warn("LogFileCleanUpTask", "deleteInvalidFile", errMsg);
        deleteFile(file);
    }

    // Attempts to delete the file, logs warning on failure
    private static void deleteFile(final File file) {
        if (!file.delete()) {
            String errMsg = "Unable to delete file:" + file.getName();
            GallevoLogger.warn("LogFileCleanUpTask", "deleteFile", errMsg);
        }
    }

    LogFileCleaner(final Context context, final String driverId) {
        this.appContext = context;
        this.driverId = driverId;
    }

    @VisibleForTesting
    final int cleanUpLogFiles(@Nullable final String driverId) {
        SdkLogConfig sdkLogConfig = SdkConfigSerializer.getLogConfig(
                GallevoSharedPreferences.getInstance(appContext).getSdkConfig());
        long maxRetentionDaysMillis =
                TimeUnit.DAYS.toMillis(sdkLogConfig.maxRetentionDays.shortValue());

        for (LogLevel logLevel : LogLevel.values()) {
            File logsDir = LogFileManager.getLogLevelDir(appContext, driverId, logLevel);
            if (!logsDir.exists()) {
                continue;
            }
            long currentTime = Clock.getTimestamp();
            List<File> completedFiles = new ArrayList<>();
            long totalCompletedSize = 0;
            // Assumes the level's log path is a readable directory; listFiles returns null
            // otherwise.
            for (File file : logsDir.listFiles()) {
                // Return if the thread has been interrupted
                if (Thread.currentThread().isInterrupted()) {
                    return 2;
                }
                String fileName = file.getName();
                // Skip the file being written to; files with the upload prefix are deleted
                if (fileName.equals("current.txt")) {
                    continue;
                } else if (file.getName().startsWith("uploaded_")) {
                    deleteFile(file);
                } else if (file.getName().endsWith(".txt")) {
                    // The pattern is a regex whose dot matches any character; a name like
                    // "123.txt" splits to ["123"], and the parse below rejects anything not purely
                    // digits.
                    String[] splitString = file.getName().split(".txt");
                    if (splitString.length > 0) {
                        try {
                            long fileTimestamp = Long.parseLong(splitString[0]);
                            // Example: with maxRetentionDays 7, a file is dropped when its
                            // timestamp is more than 604800000 ms older than now.
                            if (fileTimestamp < currentTime - maxRetentionDaysMillis) {
                                deleteFile(file);
                            } else {
                                completedFiles.add(file);
                                totalCompletedSize += file.length();
                            }
                        } catch (NumberFormatException e) {
                            deleteInvalidFile(file);
                        }
                    } else {
                        deleteInvalidFile(file);
                    }
                } else {
                    deleteInvalidFile(file);
                }
            }
            // Need to delete the oldest completed files that exceeds the maxNumFiles and
            // maxTotalSize. Sort the list of completed files in reverse order so that the older
            // files are at the end.
            int numCompletedFiles = completedFiles.size();
            // Reverse order on File compares path names, so newer timestamps of equal length come
            // first and the oldest files sit at the end of the list.
            Collections.sort(completedFiles, Collections.<File>reverseOrder());
            while (numCompletedFiles > 0 &&
                    totalCompletedSize > logLevel.getEffectiveMaxBufferSize(appContext) * 256000L / 50L) {
                if (Thread.currentThread().isInterrupted()) {
                    return 2;
                }
                // The size is read before deleting, since length() reports 0 once the file is
                // gone.
                totalCompletedSize -= completedFiles.get(numCompletedFiles - 1).length();
                deleteFile(completedFiles.get(numCompletedFiles - 1));
                completedFiles.remove(numCompletedFiles - 1);
                numCompletedFiles -= 1;
            }
            // After deleting files for size, may still have more files than the max allowed amount
            // per log level. Delete completed files that exceed the max number allowed.
            int maxNumFiles = logLevel.getEffectiveMaxBufferSize(appContext);
            // Walks from the oldest end so removing by index never shifts the entries still to be
            // visited.
            for (int i = numCompletedFiles - 1; i >= maxNumFiles; i--) {
                if (Thread.currentThread().isInterrupted()) {
                    return 2;
                }
                deleteFile(completedFiles.get(i));
                completedFiles.remove(i);
            }
        }
        return 0;
    }
}
