/*
 * Ties delayed work to the driver current when it was posted. postDelayed stamps each message with
 * the hash code of the current driver ID, and handlers from createHandler deliver only messages
 * whose stamp matches the driver current at dispatch. postDelayed also stores the application
 * context that the driver lookup needs.
 */
package com.gallevo.sdk.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;

public final class HandlerUtils {

  public static Handler createHandler(final Looper looper) {
    return new Handler(looper) {
      @Override
      public void dispatchMessage(Message msg) {
        // Only deliver messages that were posted for the current driver.
        String driverId = getCurrentDriverId();
        // While no driver is current, every message is dropped, including those posted with no
        // driver and stamped 0.
        if (driverId != null && driverId.hashCode() == msg.arg1) {
          super.dispatchMessage(msg);
        }

        // onDone is called whether or not the message was delivered.
        Runnable runnable = msg.getCallback();
        if (runnable instanceof NotifyingRunnable) {
          ((NotifyingRunnable) runnable).onDone();
        }
      }
    };
  }

  @SuppressLint("StaticFieldLeak")
  private static Context appContext = null;

  @Nullable
  static String getCurrentDriverId() {
    // Stays null until the first postDelayed call, so until then every message reaching these
    // handlers is dropped.
    if (appContext == null) {
      return null;
    }
    if (!GallevoSharedPreferences.getInstance(appContext).isSdkSetupInternally()) {
      return null;
    }
    GallevoSharedPreferences settings = GallevoImpl2.getSettings(appContext);
    if (settings == null) {
      return null;
    }
    return settings.getDriverId();
  }

  public static void postDelayed(Context context,
                                  Runnable runnable,
                                  long delayMillis,
                                  Handler handler) {
    if (appContext == null) {
      appContext = context.getApplicationContext();
    }

    String driverId = getCurrentDriverId();

    Message msg = Message.obtain(handler, runnable);
    if (driverId == null) {
      msg.arg1 = 0;
    } else {
      msg.arg1 = driverId.hashCode();
    }
    handler.sendMessageDelayed(msg, delayMillis);
  }

  /**
   * Runs the runnable at once when already on the main thread, otherwise queues it there, with no
   * driver stamp or check.
   */
  public static void postToMainThread(Runnable runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      runnable.run();
      return;
    }
    new Handler(Looper.getMainLooper()).post(runnable);
  }

}
