/*
 * Unchecked cancellation signal; fillInStackTrace returns itself, so no stack trace is recorded.
 */
package com.gallevo.sdk.config;

public final class CancelledException extends java.lang.RuntimeException
{
  public CancelledException()
  {}

  @Override
  public synchronized Throwable fillInStackTrace()
  {
    return this;
  }
}
