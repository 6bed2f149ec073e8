/*
 * Checks whether the SDK's credentials are still accepted by authenticating with the server, and
 * shuts the SDK down when they are rejected. pollKillSwitch returns 2 when the thread was
 * interrupted before the request. Otherwise it returns 0, whatever the response.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoOperationCallback;

public final class KillSwitchPoller {
    private Context appContext;

    public final int pollKillSwitch() {
        GallevoLogger.log("KillSwitchPoller", "checkApplication", "killSwitchPollerTask running");
        GallevoConfiguration configuration = GallevoSharedPreferences.getInstance(this.appContext).getConfiguration();
        String androidId = PublicApiUtils.getAndroidId(this.appContext);
        // The interrupt is checked before the network call. Thread.interrupted also clears the
        // thread's interrupt flag.
        if (Thread.interrupted()) {
            return 2;
        }
        AuthenticateResponse authenticateSdk = PublicApiUtils.authenticateSdk(this.appContext, configuration, androidId);
        // Only 401 and 403 trigger teardown. Any other non-200 code is only logged, so the SDK
        // keeps running.
        if (authenticateSdk.statusCode == 401 || authenticateSdk.statusCode == 403) {
            // Credentials were rejected, so the SDK is shut down.
            GallevoImpl2.teardown(this.appContext, (GallevoOperationCallback) null);
        } else if (authenticateSdk.statusCode != 200) {
            GallevoLogger.log("KillSwitchPoller", "checkApplication", 
                    authenticateSdk.statusCode + " error checking application validity");
        } else {
            GallevoLogger.log("KillSwitchPoller", "checkApplication", "Application is still valid.");
            // Buffered logs are flushed before the new authentication settings are stored, and the
            // writers are cleared after.
            LogBuffers.flushAll();
            GallevoSharedPreferences.getInstance(this.appContext).applyAuthenticateResponse(authenticateSdk);
            LogBuffers.clearWriters();
        }
        return 0;
    }

    public KillSwitchPoller(Context context) {
        this.appContext = context;
    }
}
