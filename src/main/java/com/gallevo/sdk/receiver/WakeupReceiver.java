/*
 * Forwards a wakeup broadcast to the trip controller's wakeUp with the application context,
 * running it on the background looper.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallevo.sdk.config.BackgroundHandler;
import com.gallevo.sdk.config.BaseGallevoReceiver;
import com.gallevo.sdk.config.TripController;

public class WakeupReceiver extends BaseGallevoReceiver {
    @Override
    public final void receive(final Context context, final Intent intent, boolean isTripActive) {
        // Both receive variants share one path whether or not a trip is active.
        receive(context, intent);
    }

    @Override
    public final void receive(final Context context, final Intent intent) {
        final Context appContext = context.getApplicationContext();
        // On the background looper wakeUp is called at once; from any other thread it is posted
        // through the background handler instead.
        if (Looper.myLooper() == BackgroundHandler.getLooper()) {
            TripController.getInstance().wakeUp(appContext);
        } else {
            BackgroundHandler.postDelayed(context, new Runnable() {
                @Override
                public void run() {
                    TripController.getInstance().wakeUp(appContext);
                }
            });
        }
    }
}
