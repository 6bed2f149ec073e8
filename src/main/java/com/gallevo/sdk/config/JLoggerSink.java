/*
 * Singleton CLoggerSink that forwards debug, error, info and warn messages to the matching
 * GallevoLogger level, folding the caller's tag into the text.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.swig.CLoggerSink;

public final class JLoggerSink extends CLoggerSink
{

  private JLoggerSink()
  {
  }

  /**
   * The one instance, since the constructor is private.
   */
  public static final JLoggerSink instance = new JLoggerSink();

  @Override
  public void logDebug(String tag, String message)
  {
    GallevoLogger.debug("JLoggerSink", "logDebug", formatLogMessage(tag, message));
  }

  @Override
  public void logError(String tag, String message)
  {
    GallevoLogger.error("JLoggerSink", "logError", formatLogMessage(tag, message));
  }

  @Override
  public void logInfo(String tag, String message)
  {
    GallevoLogger.info("JLoggerSink", "logInfo", formatLogMessage(tag, message));
  }

  @Override
  public void logWarn(String tag, String message)
  {
    GallevoLogger.warn("JLoggerSink", "logWarn", formatLogMessage(tag, message));
  }

  private static String formatLogMessage(String tag, String message)
  {
    // For example, tag "Trip" and message "started" become "[Trip] started".
    return "[" + tag + "] " + message;
  }
}
