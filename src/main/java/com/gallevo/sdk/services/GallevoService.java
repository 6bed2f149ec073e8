/*
 * Runs a sticky, unbound service whose start mainly releases threads waiting on
 * GallevoImpl2.setupLock. A start with calledFrom 1, or a system restart with a null intent
 * (treated the same way), calls notifyAll on that lock. Other values only log.
 */
package com.gallevo.sdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.gallevo.sdk.config.GallevoImpl2;
import com.gallevo.sdk.config.GallevoLogger;

public class GallevoService extends Service {
    @Override
    @MainThread
    public void onDestroy() {
        GallevoLogger.log("GallevoService", "onDestroy", "Gallevo Service destroyed.");
        super.onDestroy();
    }

    @Override
    @MainThread
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        GallevoLogger.log("GallevoService", "onStartCommand", "Gallevo Service started.");

        int calledFromExtra = (intent == null) ? 1 :
                intent.getIntExtra("calledFrom", -1);

        if (calledFromExtra == 1) {
            // wake up the threads waiting on the setup lock
            synchronized (GallevoImpl2.setupLock) {
                GallevoImpl2.setupLock.notifyAll();
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
