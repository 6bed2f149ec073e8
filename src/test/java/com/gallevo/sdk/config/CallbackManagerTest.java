/*
 * Calls CallbackManager.notifyChanged three times: first with fine-location permission denied,
 * then granted, then with nothing changed. It checks the settings each call reports and which
 * settings-changed broadcasts reach the host receiver. HostReceiver records each
 * onGallevoSettingsConfigChanged call in the static changes list. The test replays the broadcasts
 * the application actually sent through a new HostReceiver, so only sent broadcasts show up. The
 * check helper blocks until the callback runs, pumping the main looper while it waits.
 */
package com.gallevo.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.AnalyzedDriveInfo;
import com.gallevo.sdk.DriveResumeInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.EstimatedDriveInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoIssueType;
import com.gallevo.sdk.GallevoSettings;
import com.gallevo.sdk.GallevoSettingsCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallbackManagerTest {

    /**
     * Static because every replay uses a fresh HostReceiver instance; it is cleared just before
     * the replay so only those calls count.
     */
    static final List<String> changes = new ArrayList<>();

    /**
     * Public and static so it can be stored as the host's receiver class and created directly
     * below.
     */
    public static class HostReceiver extends GallevoBroadcastReceiver {
        @Override
        public void onGallevoSettingsConfigChanged(Context context, boolean isTracking,
                                                   boolean hasSettingsError) {
            changes.add(isTracking + "/" + hasSettingsError);
        }

        @Override public void onDriveStart(Context context, DriveStartInfo info) {}
        @Override public void onDriveEnd(Context context, EstimatedDriveInfo info) {}
        @Override public void onDriveAnalyzed(Context context, AnalyzedDriveInfo info) {}
        @Override public void onDriveResume(Context context, DriveResumeInfo info) {}
        @Override public void onAccident(Context context, AccidentInfo info) {}
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyAChangeInSettingsErrorsReachesTheHostReceiver() throws Exception {
        GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(app);
        prefs.setAppIntentServiceClass(HostReceiver.class);
        prefs.setSdkSetupInternally(true);
        // Starting with no stored errors makes the denied check a change from the stored state.
        prefs.setSettingsErrors(false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CallbackManager callbackManager = new CallbackManager(prefs, null, null);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GallevoSettings denied = check(callbackManager);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GallevoSettings granted = check(callbackManager);
        // A third check with nothing changed; it must add no broadcast, since the expected list
        // has only two entries.
        check(callbackManager);

        assertEquals(GallevoIssueType.LOCATION_PERMISSION_DENIED, denied.errors.get(0).type);
        assertTrue(granted.errors.isEmpty());
        changes.clear();
        // getBroadcastIntents lists what the application sent, in order; onReceive decodes each
        // one as the host app would.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            new HostReceiver().onReceive(app, intent);
        }
        // The denied check reports tracking with an error, and the granted check clears it; the
        // unchanged third check sends nothing.
        assertEquals("[true/true, true/false]", changes.toString());
    }

    private GallevoSettings check(CallbackManager callbackManager) throws InterruptedException {
        // A one-element array lets the anonymous callback hand back its result.
        final GallevoSettings[] result = new GallevoSettings[1];
        callbackManager.notifyChanged(app, new GallevoSettingsCallback() {
            @Override
            public void onComplete(GallevoSettings settings) {
                result[0] = settings;
            }
        });
        // The check runs on a background task and calls back on the main looper.
        for (int i = 0; i < 6000 && result[0] == null; i++) {
            Thread.sleep(10);
            // Sleeping alone would never run the callback; idling the main looper delivers it once
            // the background check has posted it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }
}
