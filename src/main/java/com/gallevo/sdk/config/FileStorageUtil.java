/*
 * Reads and writes files inside the directory given by IoUtils.getSdkDirectory. readJson turns a
 * file into a JSONObject and returns null on a missing file, a read error or bad JSON. writeBytes
 * creates the directory when absent and overwrites the named file. migrateLegacyFile moves a file
 * from the app's files area into that directory, logging failures instead of throwing.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to read and write files in the SDK directory
 */
public final class FileStorageUtil {
    /**
     * Read a json object out of a file in which it's stored.
     */
    public static JSONObject readJson(Context context, String filename) {
        File file;
        String jsonString;
        FileInputStream inputStream;
        File sdkDir;
        sdkDir = IoUtils.getSdkDirectory(context);
        file = new File(sdkDir, filename);
        try {
            // A missing file is treated as no data and returns null without logging.
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException ignored) {
            return null;
        }
        try {
            jsonString = IoUtils.readString(inputStream);
        } catch (IOException e) {
            GallevoLogger.log("SdkMetricUtil", "readFromFile", "Exception occurred when reading " +
                    "the file: " + e.getMessage());
            return null;
        }
        JSONObject jsonObject;
        try {
            // An empty or non-object string fails to parse here and yields null.
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            GallevoLogger
                    .log("SdkMetricUtil", "readFromFile", "Couldn't create JSON object: " + e
                            .getMessage());
            return null;
        }
        return jsonObject;
    }

    /**
     * Write bytes to the given file
     */
    public static void writeBytes(Context context, String filename, byte[] bytes) throws IOException {
        File file;
        FileOutputStream outputStream;
        File sdkDir;
        sdkDir = IoUtils.getSdkDirectory(context);
        // The result of mkdirs is ignored; if the directory can't be made, opening the
        // FileOutputStream below throws instead.
        if (!sdkDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            sdkDir.mkdirs();
        }
        file = new File(sdkDir, filename);
        // Opening the stream truncates any existing file; if opening fails, the IOException
        // reaches the caller before the try, so there is nothing to close.
        outputStream = new FileOutputStream(file);
        try {
            outputStream.write(bytes);
            outputStream.flush();
        } finally {
            try {
                // A failure on close is swallowed, so only write and flush errors reach the
                // caller.
                outputStream.close();
            } catch (IOException exception) {
                // ignore
            }
        }
    }

    /**
     * Copies a file from the app's files directory into the SDK directory and deletes the
     * original.
     */
    public static void migrateLegacyFile(Context context, String fileName) {
        // getFileStreamPath points into the app's own files directory, which is the legacy
        // location.
        File legacyFile = context.getFileStreamPath(fileName);
        if (legacyFile == null || !legacyFile.exists()) {
            return;
        }
        File sdkFile = new File(IoUtils.getSdkDirectory(context), fileName);
        try {
            // The content passes through a String and back to bytes in the platform default
            // charset. The legacy file is deleted only after this write succeeds, so an
            // IOException leaves it in place.
            IoUtils.writeBytes(sdkFile, IoUtils.readString(new FileInputStream(legacyFile)).getBytes());
            boolean deleted = legacyFile.delete();
            if (!deleted) {
                // A failed delete is only reported; the legacy file stays and may be copied again
                // on a later call.
                ErrorReporter.log("Unable to delete current file");
            }
        } catch (IOException e) {
            ErrorReporter.log("Cannot read current file");
        }
    }
}
