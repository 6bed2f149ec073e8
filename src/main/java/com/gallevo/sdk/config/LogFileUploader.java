/*
 * Uploads saved, gzip-compressed SDK log files to a debug-data HTTP endpoint, one log level at a
 * time. uploadDebugData picks the endpoint and the debug upload level, then runs uploadLog for
 * this uploader's driver directories and again for logs stored without a driver. uploadLog works
 * out how far each level may upload, walks the level's sorted directory for pending
 * timestamp-named files and hands each one to uploadFile. uploadFile reads the file through
 * buildUploadPayload into a JSON object, posts it, and on status 200 renames it with an
 * "uploaded_" prefix. The counters and flags in the instance fields are shared by these methods
 * without synchronization, and buildUploadPayload sets the watermark that uploadFile checks right
 * after reading.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.GallevoConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogFileUploader {

  /**
   * Records in the payload last built: uploadFile resets it to 0 before reading,
   * buildUploadPayload adds one for each newline that is not the last character, and uploadFile
   * adds the total to pointsUploaded only on success.
   */
  private int payloadRecordCount = 0;
  /**
   * Counts failed POSTs across every file, level and directory of one uploadDebugData call and is
   * reset only there. Once it reaches 3, every later uploadFile call with a non-empty payload
   * returns 1 without posting.
   */
  private int failedAttempts = 0;
  /**
   * These per-level statistics are zeroed in uploadLog before each level's directory scan and are
   * only reported in the summary log.
   */
  private int pointsUploaded = 0;
  private int filesUploaded = 0;
  private long bytesUploaded = 0;
  private long lastTimestampUploaded = 0;
  /**
   * Start timestamp of the file read most recently, set by buildUploadPayload; uploadFile compares
   * it with the level's upload limit.
   */
  private long uploadWatermark = 0;
  /**
   * Set to true at the start of each level; uploadFile clears it to end that level's directory
   * scan early.
   */
  private boolean uploadInProgress = false;
  private long lastEndTimestamp = 0;
  private int logsUploaded = 0;
  private final String driverId;
  private final Context context;

  /**
   * Returns 0 when the file was uploaded, skipped or unreadable, 1 once three POSTs have failed in
   * total, and 2 on interrupt; only 0 lets uploadLog move on to the next file. The file is read
   * before the watermark check because reading is what sets uploadWatermark.
   */
  private int uploadFile(
      File file,
      String endPointUrl,
      LogLevel logLevel,
      File logLevelDirectory,
      long fileTimestamp,
      long uploadTill) {
    payloadRecordCount = 0;
    String dataToUpload = readFromFile(logLevel, file);
    // An empty payload means the file could not be read or has no usable body; the file is left in
    // place and the result counts as success.
    if (dataToUpload.length() == 0) {
      return 0;
    }
    // Example: with uploadTill 5000 and a first entry at 6000, the scan of this level ends here
    // and the file stays pending for a later call.
    if (uploadTill < uploadWatermark) {
      uploadInProgress = false;
      // The remaining files start even later than this one, so there is no
      // point in checking them.
      return 0;
    }
    // Retries the same payload until a 200 arrives or the shared failure count reaches 3.
    while (failedAttempts < 3) {
      if (Thread.currentThread().isInterrupted()) {
        return 2;
      }
      HttpResponse httpResponse = createRequest(endPointUrl, dataToUpload);
      if (httpResponse.statusCode == 200) {
        lastTimestampUploaded = fileTimestamp;
        pointsUploaded += payloadRecordCount;
        filesUploaded++;
        logsUploaded++;
        bytesUploaded += file.length();
        // The prefix makes nextPendingFileIndex skip this file from now on; a failed rename is
        // only logged, so the file keeps its pending name and is picked up again.
        if (!file.renameTo(new File(logLevelDirectory, "uploaded_" + file.getName()))) {
          GallevoLogger.debug(
              "LogFileUploader",
              "uploadFile",
              "Unable to rename Current file:" + file.getName());
        }
        break;
      } else {
        ++failedAttempts;
        GallevoLogger.debug(
            "LogFileUploader",
            "uploadFile",
            "SdkLog upload failed with status: %d",
            httpResponse.statusCode);
      }
    }
    // Also reached without any POST when earlier files had already used up the three attempts.
    if (failedAttempts >= 3) {
      return 1;
    }
    return 0;
  }

  /**
   * Walks every LogLevel in declaration order and computes uploadTill, the latest time this level
   * may upload up to, where -1 means skip. Levels within uploadLevel upload up to now when the
   * wifi and charging checks pass, each required unless its policy is Never. Otherwise they upload
   * up to debugTimestamp under the looser checks, each required only when its policy is Always.
   * Other levels within debugDataUploadLevel use only this debug path. Returns the first non-zero
   * uploadFile result, or 0.
   */
  @VisibleForTesting
  private int uploadLog(
      String endPointUrl,
      @Nullable String driverId,
      LogCategory uploadLevel,
      LogCategory debugDataUploadLevel,
      DeviceState deviceState,
      SdkLogConfig sdkLogConfig) {
    for (LogLevel logLevel : LogLevel.values()) {
      uploadInProgress = true;
      LogBuffers.flushIfNeeded(logLevel);
      if (Thread.currentThread().isInterrupted()) {
        return 2;
      }
      long uploadTill = -1;
      if (uploadLevel != null && logLevel.category.value <= uploadLevel.value) {
        if (UploadConditions.isUploadAllowed(
            sdkLogConfig.wifiStateCheck != UploadPolicy.Never,
            sdkLogConfig.chargingStateCheck != UploadPreference.Never,
            deviceState)) {
          uploadTill = Clock.getTimestamp();
        } else {
          if (deviceState.debugTimestamp > 0
              && UploadConditions.isUploadAllowed(
                  (sdkLogConfig.wifiStateCheck == UploadPolicy.Always),
                  (sdkLogConfig.chargingStateCheck == UploadPreference.Always),
                  deviceState)) {
            uploadTill = deviceState.debugTimestamp;
          }
        }
      } else if (deviceState.debugTimestamp > 0
          && logLevel.category.value <= debugDataUploadLevel.value
          && UploadConditions.isUploadAllowed(
              (sdkLogConfig.wifiStateCheck == UploadPolicy.Always),
              (sdkLogConfig.chargingStateCheck == UploadPreference.Always),
              deviceState)) {
        uploadTill = deviceState.debugTimestamp;
      }
      if (uploadTill >= 0) {
        LogFileManager.trimCurrentLog(context, driverId, logLevel);
        File logLevelDirectory = LogFileManager.getLogLevelDir(context, driverId, logLevel);
        if (logLevelDirectory.exists()) {
          File[] listOfFiles = logLevelDirectory.listFiles();
          // sort list of files and upload
          Arrays.sort(listOfFiles);
          pointsUploaded = 0;
          filesUploaded = 0;
          bytesUploaded = 0;
          lastTimestampUploaded = 0;
          int fileIndex = 0;
          // Each pass jumps to the next pending file, uploads it and steps past it; the loop also
          // ends when uploadFile clears uploadInProgress.
          while (fileIndex < listOfFiles.length && uploadInProgress) {
            // Returns listOfFiles.length when nothing is pending, hence the bound check below.
            fileIndex = nextPendingFileIndex(listOfFiles, fileIndex);
            if (fileIndex < listOfFiles.length) {
              File file = listOfFiles[fileIndex];

              long fileTimestamp = parseFileTimestamp(file);
              int ans =
                  uploadFile(
                      file,
                      endPointUrl,
                      logLevel,
                      logLevelDirectory,
                      fileTimestamp,
                      uploadTill);
              if (ans != 0) {
                return ans;
              }
            }
            ++fileIndex;
          }
          if (pointsUploaded > 0) {
            GallevoLogger.log(
                "LogFileUploader",
                "uploadLog",
                "Uploaded Log data: points: %d  files: %d  bytes: %d  "
                    + "lastTimestampUploaded: %d  for Level %s ",
                pointsUploaded,
                filesUploaded,
                bytesUploaded,
                lastTimestampUploaded,
                logLevel.name());
          }
        }
      }
    }
    return 0;
  }

  /**
   * Closes the stream in the finally block even when parsing throws. Any IO or JSON error is
   * logged and becomes an empty string, which uploadFile treats as nothing to send.
   */
  @VisibleForTesting
  private String readFromFile(LogLevel logLevel, File fileToRead) {
    try {
      InputStream input = new FileInputStream(fileToRead);
      try {
        return buildUploadPayload(logLevel.category.value, input);
      } finally {
        input.close();
      }
    } catch (IOException e) {
      ErrorReporter.noOp();
      GallevoLogger.debug(
          "LogFileUploader", "readFromFile", "Unable to read in a File:" + logLevel.toString());
      return "";
    } catch (JSONException e) {
      ErrorReporter.noOp();
      GallevoLogger.debug(
          "LogFileUploader",
          "readFromFile",
          "Unable to make jsonObject of Sdklog:" + logLevel.toString());
      return "";
    }
  }

  /**
   * Reached only for names that parseFileTimestamp rejects, so files with malformed names in a log
   * level directory are removed while scanning.
   */
  private static void deleteFile(File file) {
    GallevoLogger.debug("LogFileUploader", "deleteFile", "Improper File Name " + file.getName());
    if (!file.delete()) {
      GallevoLogger.debug("LogFileUploader", "deleteFile", "Unable to delete " + file.getName() + "file");
    }
  }

  /** Uploads the saved SDK logs of the driver and of the user directory without a driver. */
  public int uploadDebugData(@NonNull SdkLogConfig sdkLogConfig, DeviceState deviceState) {
    // Gives each call a fresh budget of three failed POSTs, shared by both uploadLog passes below.
    failedAttempts = 0;
    logsUploaded = 0;
    if (sdkLogConfig.saveLevel == null) {
      GallevoLogger.log(
          "LogFileUploader",
          "uploadLogForNonNullAndNullDriverID",
          "Log's Save Config is not set");
      return 0;
    }

    int ans = 0;
    GallevoConfiguration gallevoConfiguration =
        GallevoSharedPreferences.getInstance(context).getConfiguration();
    // Without a stored configuration there is no SDK key for the endpoint, so 2 is returned before
    // any upload.
    if (gallevoConfiguration == null) {
      return 2;
    }
    LogCategory uploadLevel = sdkLogConfig.uploadLevel;
    int minLogLevelValue = GallevoLogger.minLogLevel;
    LogCategory debugDataUploadLevel = LogCategory.Debug;
    // Maps the logger's minimum level to a category; a value outside these five Log constants
    // keeps Debug.
    switch (minLogLevelValue) {
      case Log.VERBOSE:
        debugDataUploadLevel = LogCategory.Verbose;
        break;
      case Log.DEBUG:
        debugDataUploadLevel = LogCategory.Debug;
        break;
      case Log.INFO:
        debugDataUploadLevel = LogCategory.Info;
        break;
      case Log.WARN:
        debugDataUploadLevel = LogCategory.Warn;
        break;
      case Log.ERROR:
        debugDataUploadLevel = LogCategory.Error;
        break;
    }
    String sdkkey = gallevoConfiguration.getSdkKey();
    // The SDK key goes into the query string; Locale.US keeps the formatting independent of the
    // device locale.
    String endPointUrl =
        String.format(
            Locale.US,
            "https://api-gateway.example/v1/debug_data?sdkkey=%s&encoding_format=gzjson",
            sdkkey);
    ans = uploadLog(endPointUrl, driverId, uploadLevel, debugDataUploadLevel, deviceState, sdkLogConfig);

    if (Thread.currentThread().isInterrupted()) {
      return 2;
    }

    // The second pass covers logs stored with no driver and runs only when that user directory
    // exists, even if the first pass returned non-zero; ModeMerger.combine merges the two results.
    ans =
        ModeMerger.combine(
            ans,
            (LogFileManager.getUserDir(context, null).exists())
                ? uploadLog(
                    endPointUrl, null, uploadLevel, debugDataUploadLevel, deviceState, sdkLogConfig)
                : 0);
    return ans;
  }

  /**
   * driverId selects the directories for the first upload pass and is written into every upload
   * header.
   */
  public LogFileUploader(final Context context, String driverId) {
    this.driverId = driverId;
    this.context = context;
  }

  /**
   * Returns the index of the first file at or after startIndex that is neither uploaded nor the
   * current file and has a positive timestamp name, or listOfFiles.length if there is none.
   * Because the prefix checks come first, uploaded and current files never reach
   * parseFileTimestamp, which deletes malformed names as a side effect.
   */
  private static int nextPendingFileIndex(File[] listOfFiles, int startIndex) {
    int index = startIndex;
    while (index < listOfFiles.length) {
      // skip uploaded files, the current file and files without a valid timestamp name
      File file = listOfFiles[index];
      if (!file.getName().startsWith("uploaded_")
          && !file.getName().startsWith("current.txt")
          && parseFileTimestamp(file) > 0) {
        break;
      }
      ++index;
    }
    return index;
  }

  /**
   * Example: "12345.txt" gives 12345, while "notes.log" or "abc.txt" is deleted and gives -1.
   * "0.txt" gives 0, which nextPendingFileIndex skips without deleting. The split argument is a
   * regex, so its dot matches any character.
   */
  private static long parseFileTimestamp(File file) {
    try {
      if (file.getName().endsWith(".txt")) {
        String[] tokens = file.getName().split(".txt");
        if (tokens.length > 0) {
          return Long.parseLong(tokens[0]);
        } else {
          deleteFile(file);
          return -1;
        }
      } else {
        deleteFile(file);
        return -1;
      }
    } catch (NumberFormatException e) {
      deleteFile(file);
      return -1;
    }
  }

  /**
   * Inflates the gzip file and takes the first newline-terminated line as the JSON header. It then
   * finds the first and last parsable entries to get the start and end timestamps and turns the
   * body into a JSON array string. Returns an object with type, key (the upload header) and value
   * (the array), or an empty string when the data, header or body is missing or no body line
   * parses.
   */
  private String buildUploadPayload(int logLevel, InputStream fileInputStream)
      throws IOException, JSONException {
    LogHeader logHeader;
    long startTimestamp, endTimestamp;
    SdkLogEntry mark;
    byte[] compressedBytes = IoUtils.readBytes(fileInputStream);
    InputStream is = new ByteArrayInputStream(compressedBytes);
    GZIPInputStream gis = new GZIPInputStream(is);
    byte[] bytes = IoUtils.readBytes(gis);
    Charset charset = Charset.forName("UTF-8");
    String data = new String(bytes, charset);
    if (data.length() <= 0) {
      // Abort if the file is empty.
      return "";
    }
    // Extract header information.
    int endHeaderIndex = data.indexOf(0xa);
    if (endHeaderIndex == -1) {
      return "";
    }
    String header = data.substring(0, endHeaderIndex);
    logHeader = LogHeader.fromJson(header);
    if (logHeader == null) {
      // Abort if the header cannot be parsed.
      return "";
    }
    logHeader =
        withStoredIdsIfMissing(
            context, logHeader);
    // Ignore empty body.
    if (endHeaderIndex == data.length() - 1) {
      return "";
    }
    // Trim out the header portion of the data.
    data = data.substring(endHeaderIndex + 1, data.length());
    // Parse first data line.
    int index = -1;
    mark = null;
    // Tries each newline-terminated line in turn. A line that fails to parse moves index to its
    // newline, and the increment at the top steps past it, so a final line without a newline is
    // never tried here.
    while (mark == null) {
      index++;
      endHeaderIndex = data.indexOf(0xa, index);
      if (endHeaderIndex == -1) {
        return "";
      }
      try {
        String chunk = data.substring(index, endHeaderIndex);
        mark = SdkLogEntry.fromJson(chunk);
      } catch (JSONException e) {
        index = endHeaderIndex;
        mark = null;
      }
    }
    startTimestamp = mark.timestamp;
    SdkLogEntry firstEntry = mark;
    // Parse last data line.
    index = data.length();
    mark = null;
    // Walks back from the end for the last parsable line, falling back to the first entry so
    // endTimestamp is never below startTimestamp's source.
    while (mark == null) {
      // When the body ends with a newline, the first chunk tried is the empty text after it; each
      // failed parse moves index to the newline found and searches further back.
      index--;
      endHeaderIndex = data.lastIndexOf(0xa, index);
      if (endHeaderIndex == -1) {
        // No later line could be parsed; fall back to the first entry.
        mark = firstEntry;
        continue;
      }
      try {
        String chunk = data.substring(endHeaderIndex + 1, index + 1);
        mark = SdkLogEntry.fromJson(chunk);
        index = endHeaderIndex;
      } catch (JSONException e) {
        index = endHeaderIndex;
        mark = null;
      }
    }
    endTimestamp = mark.timestamp;
    // Format payload by inserting ",".
    StringBuilder arrayedData = new StringBuilder();
    arrayedData.append("[");
    // Example: the body "{a}\n{b}\n" becomes "[{a},\n{b}\n"; the final character is then cut and
    // "]" appended, giving "[{a},\n{b}]" and raising payloadRecordCount by 1.
    for (int i = 0; i < data.length(); i++) {
      if (data.charAt(i) == 0xa) {
        if (i != data.length() - 1) {
          arrayedData.append(",");
          ++payloadRecordCount;
        }
      }
      arrayedData.append(data.charAt(i));
    }
    String arrayStr = arrayedData.toString();
    arrayStr = arrayStr.substring(0, arrayStr.length() - 1);
    data = arrayStr + "]";
    JSONObject uploadObject = new JSONObject();
    JSONObject uploadHeader = logHeader.toUploadJson(driverId, logLevel, startTimestamp, endTimestamp);
    uploadObject.put("type", "SdkLog");
    uploadObject.put("key", uploadHeader);
    uploadObject.put("value", data);
    // Set here so that uploadFile, which checks uploadWatermark right after reading, sees this
    // file's start timestamp.
    uploadWatermark = startTimestamp;
    lastEndTimestamp = endTimestamp;
    return uploadObject.toString();
  }

  /**
   * Without an application id, and when the SDK was set up internally, returns a new header that
   * carries the stored application id and the configured driver id as client id; otherwise returns
   * the given header.
   */
  private static LogHeader withStoredIdsIfMissing(
      final Context context, final LogHeader logHeader) {
    // if logHeader has non-null application id, just return it as is.
    if (logHeader.applicationId != null) {
      return logHeader;
    }
    final GallevoSharedPreferences sharedPreferences =
        GallevoSharedPreferences.getInstance(context);
    // if SDK is not setup internally, return header as is.
    if (!sharedPreferences.isSdkSetupInternally()) {
      return logHeader;
    }
    final String clientId = sharedPreferences.getConfiguration().getDriverId();
    final String applicationId = sharedPreferences.getApplicationId();
    return new LogHeader(logHeader, applicationId, clientId);
  }

  /**
   * Posts through HttpClient.postLog under the "sdkLog" tag; uploadFile treats only status 200 as
   * success.
   */
  @VisibleForTesting
  private HttpResponse createRequest(String url, String dataToUpload) {
    return HttpClient.postLog("sdkLog", context, url, dataToUpload);
  }
}
