/*
 * A string-keyed map with typed setters and casting getters. A missing key returns null, and
 * reading a key as the wrong type throws ClassCastException.
 */
package com.gallevo.sdk.config;

import java.util.HashMap;

public final class TripExtras {

  HashMap<String, Object> values = new HashMap<>();

  public final void setString(String key, String value) {
      values.put(key, value);
  }

  public final String getString(String key) {
    return (String) values.get(key);
  }

  public final void setLong(String key, long value) {
    values.put(key, value);
  }

  public final void setInt(String key, int value) {
    values.put(key, value);
  }

  public final Integer getInteger(String key) {
    return (Integer) values.get(key);
  }
}
