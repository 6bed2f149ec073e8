/*
 * Collects the device, app and identity fields that head an SDK log. toJson writes them as a
 * stored header, and toUploadJson writes them as an upload header with timestamps, level and
 * uploader added. The context constructor reads them from the build, the package manager and
 * shared preferences; the copy constructor swaps only applicationId and userId; fromJson rebuilds
 * a header from a stored header string. Headers compare with equals, which ignores writtenSize.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogHeader {

  private final String buildVersion;
  private final String deviceVersion;
  private final String deviceType;
  private final String installationId;
  private final String packageName;
  public final String applicationId;
  private final String userId;
  private final String appVersion;
  private final String driverId;
  /**
   * No constructor sets this field: it starts at 0, and the copy constructor does not carry it
   * over.
   */
  public long writtenSize = 0;

  /**
   * FILE_START_TIMESTAMP uses the bare key "timestamp", and only the upload header writes it.
   */
  enum HeaderKey {
    BUILD_VERSION("build_version"),
    DEVICE_VERSION("device_version"),
    DEVICE_TYPE("device_type"),
    INSTALLATION_ID("installation_id"),
    PACKAGE_NAME("package_name"),
    APPLICATION_ID("application_id"),
    UPLOADED_BY("uploaded_by"),
    DRIVER_ID("driver_id"),
    LEVEL("level"),
    FILE_START_TIMESTAMP("timestamp"),
    FILE_END_TIMESTAMP("timestamp_end"),
    APP_VERSION("app_version"),
    LOG_VERSION("log_version"),
    USER_ID("user_id");

    final String key;

    HeaderKey(String key) { this.key = key; }
  }

  public LogHeader(Context applicationContext) {
    this.buildVersion = "android-5.8.0";
    this.deviceVersion = Integer.toString(Build.VERSION.SDK_INT);
    this.deviceType = Build.MANUFACTURER + "-" + Build.MODEL;
    this.installationId = PublicApiUtils.getAndroidId(applicationContext);
    this.packageName = applicationContext.getPackageName();

    GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(applicationContext);

    // applicationId and userId are filled only when the SDK was set up internally; otherwise both
    // stay null, which toJson omits and toUploadJson writes as JSON null.
    if (prefs.isSdkSetupInternally()) {
      this.applicationId = prefs.getApplicationId();
      // userId comes from the configuration's driver id, while driverId below comes from a
      // separate preferences getter.
      this.userId = prefs.getConfiguration().getDriverId();
    } else {
      this.applicationId = null;
      this.userId = null;
    }

    // appVersion joins name and code, so "2.1" and 45 give "2.1_45"; if the package is not found
    // it stays the empty string.
    String appVersion = "";
    try {
      PackageInfo packageInfo =
          applicationContext.getPackageManager().getPackageInfo(packageName, 0);
      appVersion = packageInfo.versionName + "_" + String.valueOf(packageInfo.versionCode);
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    this.appVersion = appVersion;

    this.driverId = prefs.getDriverId();
  }

  /**
   * Copies every identity field from old except applicationId and userId, which take the given
   * values even when null; writtenSize restarts at 0.
   */
  public LogHeader(LogHeader old, String applicationId, String userId) {
    this.buildVersion = old.buildVersion;
    this.deviceVersion = old.deviceVersion;
    this.deviceType = old.deviceType;
    this.installationId = old.installationId;
    this.packageName = old.packageName;
    this.appVersion = old.appVersion;

    this.applicationId = applicationId;
    this.userId = userId;
    this.driverId = old.driverId;
  }

  /**
   * JSONObject.put with a null value removes the key, so a null applicationId, userId or driverId
   * is simply absent from the stored header.
   */
  @Nullable public final JSONObject toJson() {
    JSONObject header = new JSONObject();
    try {
      header.put(HeaderKey.BUILD_VERSION.key, buildVersion);
      header.put(HeaderKey.DEVICE_VERSION.key, deviceVersion);
      header.put(HeaderKey.DEVICE_TYPE.key, deviceType);
      header.put(HeaderKey.INSTALLATION_ID.key, installationId);
      header.put(HeaderKey.PACKAGE_NAME.key, packageName);
      header.put(HeaderKey.APPLICATION_ID.key, applicationId);
      header.put(HeaderKey.USER_ID.key, userId);
      header.put(HeaderKey.DRIVER_ID.key, driverId);
      header.put(HeaderKey.APP_VERSION.key, appVersion);
    } catch (JSONException ex) {
      GallevoLogger.log(
          "LogHeader", "getJson",
          "Exception occurred when trying to convert SdkLog to JSON: " + ex.getMessage());
      ErrorReporter.noOp();
      return null;
    }

    return header;
  }

  @Nullable public final JSONObject toUploadJson(
      String studioAppId, int logLevel, long startTimestamp, long endTimestamp) {
    JSONObject uploadHeader = new JSONObject();

    try {
      uploadHeader.put(HeaderKey.BUILD_VERSION.key, buildVersion);
      uploadHeader.put(HeaderKey.DEVICE_VERSION.key, deviceVersion);
      uploadHeader.put(HeaderKey.DEVICE_TYPE.key, deviceType);
      uploadHeader.put(HeaderKey.INSTALLATION_ID.key, installationId);
      uploadHeader.put(HeaderKey.PACKAGE_NAME.key, packageName);
      // Unlike toJson, missing identity values are written as explicit JSON null, so these keys
      // are always present.
      if (this.applicationId == null) {
        uploadHeader.put(HeaderKey.APPLICATION_ID.key, JSONObject.NULL);
      } else {
        uploadHeader.put(HeaderKey.APPLICATION_ID.key, this.applicationId);
      }

      if (this.userId == null) {
        uploadHeader.put(HeaderKey.USER_ID.key, JSONObject.NULL);
      } else {
        uploadHeader.put(HeaderKey.USER_ID.key, this.userId);
      }

      if (this.appVersion == null) {
        uploadHeader.put(HeaderKey.APP_VERSION.key, JSONObject.NULL);
      } else {
        uploadHeader.put(HeaderKey.APP_VERSION.key, this.appVersion);
      }

      if (this.driverId == null) {
        uploadHeader.put(HeaderKey.DRIVER_ID.key, JSONObject.NULL);
      } else {
        uploadHeader.put(HeaderKey.DRIVER_ID.key, this.driverId);
      }

      // File start and end times, level, uploader id and a fixed log version of 1 appear only in
      // the upload form.
      uploadHeader.put(HeaderKey.FILE_START_TIMESTAMP.key, startTimestamp);
      uploadHeader.put(HeaderKey.FILE_END_TIMESTAMP.key, endTimestamp);
      uploadHeader.put(HeaderKey.LEVEL.key, logLevel);
      uploadHeader.put(HeaderKey.UPLOADED_BY.key, studioAppId);
      uploadHeader.put(HeaderKey.LOG_VERSION.key, 1);
    } catch (JSONException ex) {
      GallevoLogger.log(
          "LogHeader", "getUploadJson",
          "Exception occurred when trying to convert localStorageHeader to UploadHeader: " +
              ex.getMessage());
      ErrorReporter.noOp();
      return null;
    }

    return uploadHeader;
  }

  /**
   * Required fields use getString and throw JSONException when absent; optional ones use
   * optString, which returns an empty string for a missing key.
   */
  private LogHeader(JSONObject jsonHeader) throws JSONException {
    this.buildVersion = jsonHeader.getString(HeaderKey.BUILD_VERSION.key);
    this.deviceVersion = jsonHeader.getString(HeaderKey.DEVICE_VERSION.key);
    this.deviceType = jsonHeader.getString(HeaderKey.DEVICE_TYPE.key);
    this.installationId = jsonHeader.getString(HeaderKey.INSTALLATION_ID.key);
    this.packageName = jsonHeader.getString(HeaderKey.PACKAGE_NAME.key);
    // appVersion is not passed through nullIfEmpty, so a missing value reads back as the empty
    // string rather than null.
    this.appVersion = jsonHeader.optString(HeaderKey.APP_VERSION.key);
    // nullIfEmpty turns absent keys back into null, matching the keys toJson left out for null
    // values.
    this.applicationId = nullIfEmpty(jsonHeader.optString(HeaderKey.APPLICATION_ID.key));
    this.userId = nullIfEmpty(jsonHeader.optString(HeaderKey.USER_ID.key));
    this.driverId = nullIfEmpty(jsonHeader.optString(HeaderKey.DRIVER_ID.key));
  }

  /**
   * An empty string yields null; malformed JSON or a missing required key throws JSONException to
   * the caller.
   */
  @Nullable public static LogHeader fromJson(String jsonString) throws JSONException {
    if (jsonString.length() > 0) {
      JSONObject jsonHeader = new JSONObject(jsonString);
      return new LogHeader(jsonHeader);
    }

    return null;
  }

  private static String nullIfEmpty(String str) {
    return str.isEmpty() ? null : str;
  }

  /**
   * writtenSize is excluded, so headers differing only in it are equal.
   */
  @Override public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LogHeader that = (LogHeader) o;

    if (!buildVersion.equals(that.buildVersion)) return false;
    if (!deviceVersion.equals(that.deviceVersion)) return false;
    if (!deviceType.equals(that.deviceType)) return false;
    if (!installationId.equals(that.installationId)) return false;
    if (!packageName.equals(that.packageName)) return false;
    if (applicationId != null ? !applicationId.equals(that.applicationId)
          : that.applicationId != null)
      return false;
    if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
    if (appVersion != null ? !appVersion.equals(that.appVersion) : that.appVersion != null)
      return false;
    return driverId != null ? driverId.equals(that.driverId) : that.driverId == null;
  }
}
