package com.gallevo.sdk.config;

import android.os.Handler;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;

import com.gallevo.sdk.GallevoSettings;
import com.gallevo.sdk.GallevoSettingsCallback;

/**
 * A {@link GallevoSettingsCallback} implementation that ensures that the delegate implementation is
 * posted to the thread indicated by the handler.
 */
final class PostingSettingsCallback implements GallevoSettingsCallback {
    /**
     * A null delegate turns onComplete into a no-op.
     */
    private GallevoSettingsCallback delegate;
    private Handler handler;

    PostingSettingsCallback(GallevoSettingsCallback callback) {
        this.delegate = callback;

        // The handler is created at construction, so every delegate call is posted to the main
        // handler's thread, whichever thread completes.
        this.handler = PublicApiUtils.createMainHandler();
    }

    @AnyThread
    @Override
    public final void onComplete(@Nullable final GallevoSettings settings) {
        if (null == this.delegate) {
            return;
        }

        // Post the callback to the main thread.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                delegate.onComplete(settings);
            }
        });
    }
}
