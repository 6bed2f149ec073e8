/*
 * Contract for any type exposing a single long timestamp.
 */
package com.gallevo.sdk.config;

public interface Timestamped {
  public abstract long getTimestamp();
}
