/*
 * Both receive variants set the setup alarm through a runnable posted to the background handler
 * with the application context; when already on that looper, the alarm is also set directly before
 * the post.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.config.BackgroundHandler;
import com.gallevo.sdk.config.BaseGallevoReceiver;
import com.gallevo.sdk.config.SetupAlarmManager;

public class SetupReceiver extends BaseGallevoReceiver {
    @Override
    public final void receive(final Context context, final Intent intent, boolean isTripActive) {
        // The trip state passed in is ignored, and the shared path is taken.
        receive(context, intent);
    }

    @Override
    public final void receive(final Context context, final Intent intent) {
        final Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == BackgroundHandler.getLooper()) {
            SetupAlarmManager.setAlarm(appContext);
        }

        BackgroundHandler.postDelayed(appContext, new Runnable() {
            @Override
            public void run() {
                SetupAlarmManager.setAlarm(appContext.getApplicationContext());
            }
        });
    }
}
