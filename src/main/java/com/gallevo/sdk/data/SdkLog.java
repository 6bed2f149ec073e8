package com.gallevo.sdk.data;

import android.os.Build;

import com.gallevo.sdk.config.Clock;
import com.gallevo.sdk.config.DataPoint;

/** class for AppLogs */
public class SdkLog extends DataPoint {
    private static final String LOG_TAG = "SdkLog";

    /** build number of the sdk. */
    public String buildVersion;
    /** device manufacturer and model. */
    public String deviceType;
    /** OS level version identifier. */
    public String deviceVersion;
    /** level for the log. */
    public int level;
    /** class that logs the message. */
    public String componentClass;
    /** method in {@link SdkLog#componentClass} the log belongs to */
    public String componentMethod;
    /** the log message to be logged. */
    public String message;

    /**
     * create a new SdkLog object with the message, class and method names truncated.
     *
     * @param level log priority.
     * @param message log message.
     * @param componentClass name of the class the log is added.
     * @param componentMethod name of the method the log is added.
     * @return SdkLog object with above fields filled.
     */
    public static SdkLog newSdkLog(
            int level,
            String message,
            String componentClass,
            String componentMethod) {
        // All string arguments must be non-null; substring is called on each.
        SdkLog sdkLog = new SdkLog();
        sdkLog.buildVersion = "android-5.8.0";
        sdkLog.deviceType = Build.MANUFACTURER + "-" + Build.MODEL;
        sdkLog.deviceVersion = Integer.toString(Build.VERSION.SDK_INT);
        sdkLog.level = level;
        // The message is cut to 128 chars before trimming, so whitespace at the cut point is
        // removed and the result can be shorter than 128.
        sdkLog.message = message.substring(0, Math.min(message.length(),
                128)).trim();
        // Class and method names are cut to 64 chars each and are not trimmed.
        sdkLog.componentClass =
            componentClass.substring(
                0, Math.min(componentClass.length(), 64));
        sdkLog.componentMethod =
            componentMethod.substring(
                0, Math.min(componentMethod.length(), 64));
        sdkLog.timestamp = Clock.getTimestamp();
        return sdkLog;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SdkLog sdkLog = (SdkLog) o;

        if (level != sdkLog.level) return false;
        // Every string field must be non-null, which newSdkLog guarantees for objects it builds.
        if (!buildVersion.equals(sdkLog.buildVersion)) return false;
        if (!deviceVersion.equals(sdkLog.deviceVersion)) return false;
        if (!deviceType.equals(sdkLog.deviceType)) return false;
        if (!componentClass.equals(sdkLog.componentClass)) return false;
        if (!componentMethod.equals(sdkLog.componentMethod)) return false;
        return message.equals(sdkLog.message);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + buildVersion.hashCode();
        result = 31 * result + deviceVersion.hashCode();
        result = 31 * result + deviceType.hashCode();
        result = 31 * result + componentClass.hashCode();
        result = 31 * result + componentMethod.hashCode();
        result = 31 * result + level;
        result = 31 * result + message.hashCode();
        return result;
    }

    @Override
    public int uploadSizeBytes() {
        // Fixed estimate for upload accounting: the truncation limits bound the message and names,
        // so the size does not depend on the actual lengths.
        return 598;
    }
}
