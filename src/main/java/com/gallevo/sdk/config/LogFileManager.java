/*
 * Writes buffered SDK log entries to per-driver, per-level text files and rotates full files into
 * compressed archives. flushPending drains a LogLevel's in-memory buffer and, under that level's
 * lock, compares the header of current.txt with the present LogHeader, archiving the file when
 * they differ. It then writes a header line into an empty file and appends entries as JSON lines
 * until the file would pass 256000 bytes, archiving and starting over as often as needed.
 * trimCurrentLog and archiveFile run under the same per-level lock.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.utilities.GallevoContentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-driver log files live under filesDir/com.gallevo.sdk/{driverId}/log/{level}/, holding
 * current.txt plus gzipped archives named by timestamp.
 */
public final class LogFileManager {

    public static File getSdkDir(Context context) {
        File dir = context.getFilesDir();
        return new File(dir, "com.gallevo.sdk");
    }

    public static File getLogLevelDir(Context context, String driverId, LogLevel level) {
        File dir = getUserDir(context, driverId);
        dir = new File(dir, "log");
        return new File(dir, level.name());
    }

    public static File getUserDir(Context context, String driverId) {
        // The driver id is concatenated as a path segment, so a null id yields a directory named
        // "null".
        String driverIdDir = getSdkDir(context) + File.separator + driverId;
        return new File(driverIdDir);
    }

    /** Returns the current active log file. */
    @VisibleForTesting
    private static File getCurrentFile(File logFile) {
        return new File(logFile, "current.txt");
    }

    /**
     * Logs are saved per driver ID under filesDir/com.gallevo.sdk/{driverId}/log/{level}.
     * Archives the current file (current.txt) of the given level once it holds more than
     * one line.
     */
    public static void trimCurrentLog(Context context, String driverId, LogLevel logLevel) {
        // Does nothing when the level directory or current.txt is missing, and swallows read
        // errors.
        File logFile = getLogLevelDir(context, driverId, logLevel);
        if (!logFile.exists()) {
            return;
        }

        File currentFile = getCurrentFile(logFile);

        synchronized (logLevel.lock) {
            boolean currentFileExists = currentFile.exists();
            if (!currentFileExists) {
                return;
            }

            // Count the lines, stopping after the second one.
            int lineCount = 0;
            // The whole file is read to count newlines. More than one newline means at least one
            // entry follows the header line, so a file holding only a header is never archived.
            try {
                InputStream input = new FileInputStream(currentFile);
                String content = IoUtils.readString(input);
                input.close();
                for (int i = 0; i < content.length(); ++i) {
                    if (content.charAt(i) == '\n') {
                        lineCount++;
                        if (lineCount > 1) {
                            break;
                        }
                    }
                }

                if (lineCount > 1) {
                    archiveFile(currentFile);
                }
            } catch (IOException ioException) {
                // Ignore. No Op
                ErrorReporter.noOp();
            }
        }

    }

    /**
     * Writes the buffered entries of the given level to its current file, archiving the file
     * when the header changes or the size limit is reached.
     */
    public final void flushPending(LogLevel logLevel) {
        // Returns without writing when no context is available or the level directory cannot be
        // created.
        Context context = getContext();

        if (context == null) {
            return;
        }

        GallevoSharedPreferences gallevoSharedPrefs = GallevoSharedPreferences.getInstance(context);
        String driverId = gallevoSharedPrefs.getDriverId();
        File logFile = getLogLevelDir(context, driverId, logLevel);

        if (!logFile.exists()) {
            logFile.mkdirs();
        }
        if (!logFile.exists()) {
            return;
        }

        File currentFile = getCurrentFile(logFile);

        LogHeader currentHeader = new LogHeader(context);
        List<SdkLogEntry> items = null;
        // The buffer is copied and cleared under its own lock, so producers can keep appending
        // while the copy is written to disk under the level lock.
        synchronized (logLevel.buffer) {
            if (logLevel.buffer.size() > 0) {
                items = new ArrayList<SdkLogEntry>(logLevel.buffer);
                logLevel.buffer.clear();
            }
        }
        if (items == null) {
            return;
        }

        long size = 0;
        int index = 0;
        synchronized (logLevel.lock) {
            size = currentFile.length();

            // The on-disk header is checked only when the in-memory header is unset or differs, as
            // on the first flush after start-up. A file with a different header is archived, so
            // each file holds entries under one header. An IOException here returns with the
            // copied entries already gone from the buffer.
            if (logLevel.writer == null || !currentHeader.equals(logLevel.writer)) {
                try {
                    if (size > 0) {
                        LogHeader onDisk = readHeader(currentFile);
                        // A null header means readHeader deleted the unreadable file, so there is
                        // nothing left to archive.
                        if (onDisk != null && !currentHeader.equals(onDisk)) {
                            archiveFile(currentFile);
                        }
                    }
                } catch (IOException e) {
                    ErrorReporter.noOp();
                    return;
                }
                logLevel.writer = currentHeader;
            }

            // Each pass writes a header into an empty file, appends as many entries as fit, and
            // archives the full file so the next pass starts on an empty one. appendEntries
            // returning -1 ends the flush.
            while (index < items.size()) {
                size = currentFile.length();
                if (size == 0) {
                    boolean ok = writeHeader(currentFile, logLevel.writer);
                    if (!ok) {
                        return;
                    }
                }
                index = appendEntries(currentFile, index, items);
                if (index == -1) {
                    return;
                }
                if (index < items.size()) {
                    try {
                        archiveFile(currentFile);
                    } catch (IOException ex) {
                        ErrorReporter.noOp();
                        // The full file cannot be archived, so no more entries fit; the rest of
                        // this batch is dropped as on a write error.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Replaces the file's content with the header as a single JSON line. Newlines inside the JSON
     * become spaces, so the first line holds the whole header as readHeader expects, and the
     * counted size is stored on the header. Returns false on an IOException.
     */
    private boolean writeHeader(File logFile, final LogHeader header) {
        try {
            Writer writer = new FileWriter(logFile);
            IoUtils.writeWith(writer, new IoUtils.WriterAction() {
                @Override
                public void write(Writer writer) throws IOException {
                    JSONObject json = header.toJson();
                    if (json != null) {
                        String content = json.toString().replace('\n', ' ');
                        writer.write(content);
                        writer.write('\n');
                        header.writtenSize = content.getBytes().length + 2;
                    }
                }
            });
            return true;
        } catch (IOException ex) {
            ErrorReporter.noOp();
        }
        return false;
    }

    /**
     * Appends entries from indexOfItem onward, opening the file in append mode for each entry, and
     * counts each entry as its JSON byte length plus 2 against a 256000-byte limit. Returns the
     * index of the first entry that would pass the limit, items.size() when all fit, or -1 on an
     * IOException. For example, with the file at 255900 bytes, a 150-byte entry brings the count
     * to 256052, so its index is returned and the entry is not written.
     */
    private int appendEntries(File logFile, int indexOfItem, final List<SdkLogEntry> items)  {
        try {
            long size = logFile.length();
            int index = indexOfItem;
            while (index < items.size()) {
                long length = 0;
                final SdkLogEntry entry = items.get(index);
                // An entry whose JSON cannot be built counts as zero bytes and writes nothing.
                if (entry.json == null) {
                    entry.cacheJson();
                }
                if (entry.json != null) {
                    length = entry.json.getBytes().length + 2;
                }
                size += length;
                if (size > 256000L) {
                    return index;
                }
                Writer writer = new FileWriter(logFile, true);
                IoUtils.writeWith(writer, new IoUtils.WriterAction() {
                    @Override
                    public void write(Writer writer) throws IOException {
                        if (entry.json == null) {
                            entry.cacheJson();
                        }
                        if (entry.json != null) {
                            writer.write(entry.json);
                            writer.write('\n');
                        }
                    }
                });
                index++;
            }
            return index;
        } catch (IOException ex) {
            ErrorReporter.noOp();
        }
        return -1;
    }


    /**
     * The current file is overwritten in place with its gzipped content and then renamed to
     * {timestamp}.txt in the same folder. After a successful rename no current.txt remains, so the
     * next write starts a fresh file.
     */
    private static void archiveFile(File logFile) throws IOException {
        File folder = logFile.getParentFile();
        File archive = new File(folder, Clock.getTimestamp() + ".txt");

        InputStream in = new FileInputStream(logFile);
        String content = IoUtils.readString(in);
        in.close();
        IoUtils.writeBytes(logFile, GzipCompressor.gzip(content.getBytes()));

        if (!logFile.renameTo(archive)) {
            ErrorReporter.log("Unable to rename current file to " + archive.getName());
        }
    }

    /**
     * Returns the parsed first line. When the file is empty, has no newline, or its first line
     * does not parse as a header, it deletes the file and returns null.
     */
    @Nullable
    private static LogHeader readHeader(File logFile) throws IOException {
        InputStream input = new FileInputStream(logFile);
        String content = IoUtils.readString(input);
        input.close();
        if (content.length() <= 0) {
            logFile.delete();
            return null;
        }
        int index = content.indexOf('\n');
        if (index == -1) {
            logFile.delete();
            return null;
        }

        String json = content.substring(0, index);
        try {
            LogHeader header = LogHeader.fromJson(json);
            if (header == null) {
                logFile.delete();
            }
            return header;
        } catch (JSONException e) {
            ErrorReporter.noOp();
            logFile.delete();
            return null;
        }
    }

    /**
     * Prefers the content provider's application context and falls back to the GallevoImpl2
     * instance's context; returns null when neither is available.
     */
    @Nullable
    private static Context getContext() {
        Context context = GallevoContentProvider.getAppContext();
        if (context != null) {
            return context;
        }
        // The exception is only constructed, never thrown; the code falls back to the
        // GallevoImpl2 context.
        new RuntimeException("ContentProvider context is null");
        ErrorReporter.noOp();

        GallevoImpl2 gallevo = GallevoImpl2.getInstance();
        if (gallevo != null) {
            return gallevo.getAppContext();
        }
        return null;
    }
}
