/*
 * Static entry points for insurance periods: each one restarts the SDK services with the caller's
 * context, then passes the application context, a fixed period and the optional callback to the
 * matching operation.
 */
package com.gallevo.sdk.insurance;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.config.DrivePeriod;
import com.gallevo.sdk.config.GallevoImpl2;

public final class GallevoInsurance {
    /**
     * Both drive starts take the same path and differ only in the period value, so Period2 and
     * Period3 need a tagged trip id while Period1 does not.
     */
    public static void startDriveWithPeriod2(@NonNull Context context, @NonNull String taggedTripId, @Nullable
            GallevoOperationCallback callback) {
        GallevoImpl2.restartServices(context);
        GallevoImpl2.startDriveWithInsurance(context.getApplicationContext(), taggedTripId, DrivePeriod.Period2, callback);
    }

    public static void startDriveWithPeriod3(@NonNull Context context, @NonNull String taggedTripId, @Nullable
            GallevoOperationCallback callback) {
        GallevoImpl2.restartServices(context);
        GallevoImpl2.startDriveWithInsurance(context.getApplicationContext(), taggedTripId, DrivePeriod.Period3, callback);
    }

    public static void startPeriod1(@NonNull Context context, @Nullable
    final GallevoOperationCallback callback) {
        GallevoImpl2.restartServices(context);
        GallevoImpl2.startInsurancePeriod(context.getApplicationContext(), DrivePeriod.Period1, callback);
    }

    public static void stopPeriod(@NonNull Context context, @Nullable
    final GallevoOperationCallback callback) {
        GallevoImpl2.restartServices(context);
        GallevoImpl2.stopInsurancePeriod(context.getApplicationContext(), callback);
    }

    /**
     * The private constructor leaves only the static methods in use.
     */
    private GallevoInsurance() {
    }
}
