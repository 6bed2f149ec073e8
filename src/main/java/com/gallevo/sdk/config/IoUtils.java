/*
 * Small I/O helpers. They read a stream fully into bytes or a UTF-8 string, overwrite a file with
 * bytes, and run a write callback through a buffered writer that is then flushed and closed. They
 * also sum file or directory sizes recursively and give the SDK's folder under the app's files
 * directory.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;

public final class IoUtils {

  @NonNull
  public static String readString(InputStream in) throws IOException {
    final byte[] bytes = readBytes(in);
    // Decodes as UTF-8 whatever the platform default charset is.
    return new String(bytes, Charset.forName("UTF-8"));
  }

  @NonNull
  public static byte[] readBytes(InputStream in) throws IOException {
    // Copies in 1024-byte chunks until read returns -1. The input stream is not closed here, so
    // the caller still owns it.
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      byte[] buffer = new byte[1024];
      int len;

      while ((len = in.read(buffer, 0, buffer.length)) != -1) {
        out.write(buffer, 0, len);
      }

      return out.toByteArray();
    } finally {
      out.close();
    }
  }

  public static void writeBytes(File to, byte[] bytes) throws IOException {
    // The false flag truncates any existing content instead of appending.
    FileOutputStream stream = new FileOutputStream(to, false);
    try {
      stream.write(bytes);
      stream.flush();
    } finally {
      try {
        // An exception from close is swallowed, so once write and flush succeed the method returns
        // normally.
        stream.close();
      } catch (IOException ignored) {
      }
    }
  }

  public static void writeWith(Writer writer, WriterAction action) throws IOException {
    // Closing the BufferedWriter also closes the writer passed in, so callers must not reuse it
    // afterwards.
    BufferedWriter bw = new BufferedWriter(writer);
    try {
      action.write(bw);
      bw.flush();
    } finally {
      try {
        bw.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * Returns the size in bytes of a file, or of a directory and its contents. If the sum
   * overflows, the sum computed up to that point is returned.
   *
   * @throws IllegalArgumentException if supplied file does not exist
   */
  public static long getSize(final File dir) {
    if (!dir.exists()) {
      throw new IllegalArgumentException(dir + " does not exist");
    }

    if (!dir.isDirectory()) {
      return dir.length();
    } else {
      return getDirectorySize(dir);
    }
  }

  public interface WriterAction {
    void write(Writer writer) throws IOException;
  }

  /**
   * Recurses through getSize for each entry. listFiles returns null on an I/O error, and that
   * counts as size 0.
   */
  private static long getDirectorySize(final File dir) {
    long size = 0;
    File[] files = dir.listFiles();
    if (files == null) {
      return 0;
    }
    for (int i = 0; i < files.length; i++) {
      long fileSize = getSize(files[i]);
      // The sum going negative means it passed Long.MAX_VALUE, so the total gathered before this
      // entry is returned.
      if ((size + fileSize) < 0) {
        // overflow
        return size;
      }
      size += fileSize;
    }
    return size;
  }

  @NonNull
  public static File getSdkDirectory(Context context) {
    // Only builds the path; the directory is not created here.
    return new File(context.getFilesDir(), "com.gallevo.sdk");
  }

}
