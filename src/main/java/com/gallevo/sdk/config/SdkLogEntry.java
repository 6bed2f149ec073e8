/*
 * Holds one SDK log line with component class, method, message, process id and time, and converts
 * it to and from JSON. The public constructor clips the text and stamps the entry. json stays null
 * until cacheJson is called, and that includes entries parsed by fromJson.
 */
package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkLogEntry {
  private final String componentMethod;
  private final int pid;
  public final long timestamp;
  private final String message;
  private final String componentClass;
  public String json;

  enum LogEntryKey {
    COMPONENT_CLASS("component_class"),
    COMPONENT_METHOD("component_method"),
    TIMESTAMP("timestamp"),
    MESSAGE("message"),
    PROCESS_ID("process_id");

    final String key;

    LogEntryKey(String key) { this.key = key; }
  }

  public SdkLogEntry(String message, String componentClass, String componentMethod) {
    // Class and method names keep at most 64 characters and the message at most 128; trimming
    // happens after the cut, so a 200-character message yields its first 128 characters minus
    // surrounding whitespace.
    int classnameSubstringLength = Math.min(componentClass.length(), 64);
    this.componentClass = componentClass.substring(0, classnameSubstringLength);

    int methodSubstringLength = Math.min(componentMethod.length(), 64);
    this.componentMethod = componentMethod.substring(0, methodSubstringLength);

    int messageSubstringLength = Math.min(message.length(), 128);
    this.message = message.substring(0, messageSubstringLength).trim();

    this.pid = android.os.Process.myPid();
    this.timestamp = Clock.getTimestamp();
  }

  public final void cacheJson() {
    JSONObject jsonObject = buildJson();

    if (jsonObject != null) {
      // Newlines become spaces so each cached entry is a single line; if buildJson fails, json
      // keeps its previous value.
      this.json = jsonObject.toString().replace('\n', ' ');
    }
  }

  @Nullable private JSONObject buildJson() {
    JSONObject json = new JSONObject();

    try {
      json.put(LogEntryKey.TIMESTAMP.key, this.timestamp);
      json.put(LogEntryKey.COMPONENT_CLASS.key, this.componentClass);
      json.put(LogEntryKey.COMPONENT_METHOD.key, this.componentMethod);
      json.put(LogEntryKey.PROCESS_ID.key, this.pid);
      json.put(LogEntryKey.MESSAGE.key, this.message);
    } catch (JSONException ex) {
      GallevoLogger.log(
              "SdkLogEntry", "getJson",
              "Exception occurred when trying to convert SdkLog to JSON: " + ex.getMessage());
      ErrorReporter.noOp();
      return null;
    }

    return json;
  }

  /**
   * Every field is required here, so a missing key throws JSONException; the stored message is not
   * clipped again.
   */
  private SdkLogEntry(JSONObject jsonLog) throws JSONException {
    this.componentClass = jsonLog.getString(LogEntryKey.COMPONENT_CLASS.key);
    this.componentMethod = jsonLog.getString(LogEntryKey.COMPONENT_METHOD.key);
    this.message = jsonLog.getString(LogEntryKey.MESSAGE.key);
    this.pid = jsonLog.getInt(LogEntryKey.PROCESS_ID.key);
    this.timestamp = jsonLog.getLong(LogEntryKey.TIMESTAMP.key);
  }

  /**
   * An empty string yields null rather than an entry.
   */
  @Nullable public static SdkLogEntry fromJson(String jsonString) throws JSONException {
    if (jsonString.length() > 0) {
      JSONObject jsonLog = new JSONObject(jsonString);
      return new SdkLogEntry(jsonLog);
    }

    return null;
  }
}
