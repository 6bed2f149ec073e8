/*
 * Turns touch events into PhoneScreenTap records. Each record is built on the main thread with the
 * current time and the display rotation, then saved and broadcast from the background handler.
 * onTouch always returns false, so the event is never consumed and the view still handles it.
 */
package com.gallevo.sdk.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.MainThread;

import com.gallevo.sdk.data.PhoneScreenTap;

public final class PhoneTapListener implements View.OnTouchListener {
    View tapView;
    Context appContext;

    public PhoneTapListener(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @MainThread
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Rotation stays 0 when the window service is unavailable.
        int rotation = 0;
        WindowManager windowManager = (WindowManager) this.appContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
        }
        PhoneScreenTap.Builder builder = new PhoneScreenTap.Builder();
        builder.timestamp = Clock.getTimestamp();
        builder.angle = rotation;
        // A touch at exactly (0, 0) is recorded as not in-app; any other coordinate counts as
        // in-app.
        builder.inApp = motionEvent.getX() != 0.0f || motionEvent.getY() != 0.0f;
        final PhoneScreenTap phoneScreenTap = builder.build();
        // The save happens off the main thread. If the SDK instance or its data store is null by
        // then, the tap is dropped.
        BackgroundHandler.postDelayed(this.appContext, new Runnable() {
            public final void run() {
                GallevoImpl2 instance = GallevoImpl2.getOrCreateInstance(PhoneTapListener.this.appContext);
                if (instance != null) {
                    DataStore dataStore = instance.getDataStore();
                    if (dataStore != null) {
                        dataStore.save(phoneScreenTap);
                        dataStore.notifyData(phoneScreenTap, "com.gallevo.sdk.PhoneTap");
                    }
                }
            }
        });
        return false;
    }
}
