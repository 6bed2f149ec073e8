/*
 * Takes a one-time snapshot of network, unmetered network, charging, and the debug and feedback
 * timestamps, which AccidentUploadTask passes to UploadConditions. getState reads each value once
 * from the network and battery utilities and from shared preferences. It logs the snapshot and
 * returns it; the fields are package-visible for direct reads.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import java.util.Locale;

public final class DeviceState {
    private static final String TAG = "DeviceState";
    @VisibleForTesting
    boolean wifi;
    @VisibleForTesting
    boolean charging;
    @VisibleForTesting
    public boolean networkAvailable;
    /**
     * -1 means no timestamp is set; toString prints "no debug" for any negative value.
     */
    @VisibleForTesting
    long debugTimestamp = -1;
    @VisibleForTesting
    long feedbackTimestamp = -1;

    /***
     * @brief
     *  Captures network, charging and debug/feedback timestamps of the device.
     *
     * @return
     *  Timestamps that are not set are -1.
     */
    static DeviceState getState(final Context context, UploadSdkConfig config) {
        DeviceState state = new DeviceState();

        state.wifi = NetworkUtils.isUnmeteredNetwork(context);
        state.networkAvailable = NetworkUtils.isNetworkConnected(context);

        GallevoSharedPreferences pref = GallevoSharedPreferences.getInstance(context);
        Long debugTimestamp = pref.getDebugTimestamp();
        // A missing preference becomes -1, so unboxing never sees null.
        state.debugTimestamp = (debugTimestamp == null) ? -1 : debugTimestamp;
        state.charging = BatteryUtils.isPluggedIn(context);

        Long feedbackTimestamp = null;

        // The feedback timestamp is read only when the config flag is TRUE; otherwise it stays -1.
        if(config.uploadRawDataOnFeedback == Boolean.TRUE) {
            feedbackTimestamp = pref.getFeedbackTimestamp();
        }

        state.feedbackTimestamp = (feedbackTimestamp == null) ? -1 : feedbackTimestamp;

        GallevoLogger.log(TAG, "getState","Device state %s", state.toString());
        return state;
    }

    @Override
    public final String toString() {
        // Example output: "n/w, wifi, no charging,  no debug, feedback 1234", where the leading
        // space in the no-debug text gives a double space.
        return String.format(Locale.US, "%s, %s, %s, %s, %s",
                networkAvailable    ? "n/w" : "no n/w",
                wifi                ? "wifi" : "no wifi",
                charging            ? "charging" : "no charging",
                (debugTimestamp >= 0) ? "debug " + debugTimestamp : " no debug",
                (feedbackTimestamp >= 0) ? "feedback " + feedbackTimestamp : " no feedback");
    }
}
