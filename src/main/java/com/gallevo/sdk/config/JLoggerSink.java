package com.gallevo.sdk.config;

import com.gallevo.sdk.swig.CLoggerSink;

public final class JLoggerSink extends CLoggerSink
{

  private JLoggerSink()
  {
  }

  public static final JLoggerSink instance = new JLoggerSink();

  @Override
  public void logDebug(String s, String s1)
  {
    GallevoLogger.debug("JLoggerSink", "logDebug", formatLogMessage(s, s1));
  }

  @Override
  public void logError(String s, String s1)
  {
    GallevoLogger.error("JLoggerSink", "logError", formatLogMessage(s, s1));
  }

  @Override
  public void logInfo(String s, String s1)
  {
    GallevoLogger.info("JLoggerSink", "logInfo", formatLogMessage(s, s1));
  }

  @Override
  public void logWarn(String s, String s1)
  {
    GallevoLogger.warn("JLoggerSink", "logWarn", formatLogMessage(s, s1));
  }

  /**
   * For example, ("net", "ok") gives "[net] ok".
   */
  private static String formatLogMessage(String s, String s1)
  {
    return "[" + s + "] " + s1;
  }
}
