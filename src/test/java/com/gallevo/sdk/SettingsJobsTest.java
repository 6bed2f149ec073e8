/*
 * Robolectric tests of the SDK's reporting calls, each run between SdkTestSupport.start and stop
 * so that every test begins with no setup. Tests sign a driver in with SdkTestSupport.setup and
 * then change the shadowed device: sensors, permissions, power and location services, and alarms.
 * They check what the public Gallevo calls report: the state, the input check, event support,
 * activity recognition requests and settings issues. Results that arrive later through callbacks
 * are collected by idling the loopers through SdkTestSupport.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.PowerManager;

import com.gallevo.sdk.receiver.UserActivityReceiver;
import com.google.android.gms.location.ActivityRecognition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the SDK tells the host about itself, the device and its settings, and detection mode. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The Robolectric application whose shadowed system services the tests change to shape what
     * the SDK sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Runs before every test; the first test relies on starting with the SDK not set up.
        SdkTestSupport.start();
    }

    @After
    public void stop() throws Exception {
        // Pairs with start after every test, so one test's setup does not reach the next.
        SdkTestSupport.stop();
    }

    @Test
    public void theStateIsThereOnlyOnceSetUp() {
        assertEquals("android-5.8.0", Gallevo.getBuildVersion());
        // Before setup the SDK reports itself not set up, and getGallevoState gives null rather
        // than a default state.
        assertFalse(Gallevo.isSDKSetup(app));
        assertNull(Gallevo.getGallevoState(app));

        SdkTestSupport.setup("driver-1");

        GallevoState state = Gallevo.getGallevoState(app);
        // A fresh setup defaults to AUTO_ON detection, with no foreground service and no drive in
        // progress.
        assertEquals(GallevoDriveDetectionMode.AUTO_ON,
                state.gallevoConfiguration.getGallevoDriveDetectionMode());
        assertFalse(state.isForegroundService);
        assertFalse(state.isDriveInProgress);
    }

    @Test
    public void inputMayHoldNoneOfTheReservedCharacters() {
        // Letters, digits, hyphen, underscore and dot pass, while null and the empty string fail.
        assertTrue(Gallevo.isValidInputParameter("driver-1_A.b"));
        assertFalse(Gallevo.isValidInputParameter(null));
        assertFalse(Gallevo.isValidInputParameter(""));
        // Each reserved character sits between two valid letters so only it can cause the
        // rejection, and the assertion message names the character that slipped through.
        for (String reserved : new String[] {"?", "\\", "&", "/", ";", "#", " "}) {
            assertFalse(reserved, Gallevo.isValidInputParameter("a" + reserved + "b"));
        }
    }

    @Test
    public void accidentDetectionNeedsAnAccelerometer() {
        Map<GallevoEventType, Boolean> support = Gallevo.getEventSupportForDevice(app);
        // The map holds one entry for every event type, including the unsupported ones.
        assertEquals(GallevoEventType.values().length, support.size());
        // The bare Robolectric device has no accelerometer, so collision support is false in both
        // calls.
        assertFalse(support.get(GallevoEventType.COLLISION));
        assertFalse(Gallevo.isAccidentDetectionSupported(app));

        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor gets a maximum range of four times standard gravity, about 39.2 m/s², before
        // it is registered.
        shadowOf(accelerometer).setMaximumRange(4 * SensorManager.GRAVITY_EARTH);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);

        // Once the accelerometer is registered, both the event map and the accident shortcut
        // report collision support.
        assertTrue(Gallevo.getEventSupportForDevice(app).get(GallevoEventType.COLLISION));
        assertTrue(Gallevo.isAccidentDetectionSupported(app));
    }

    @Test
    public void autoOnArmsActivityRecognitionAndAutoOffStopsIt() {
        // Changing the mode before setup fails through the callback, which SdkTestSupport.call
        // waits for.
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, SdkTestSupport.call(cb ->
                Gallevo.setGallevoDriveDetectionMode(app, GallevoDriveDetectionMode.AUTO_ON, cb))
                .getErrorCode());
        SdkTestSupport.setup("driver-1");
        // Setup in AUTO_ON registers exactly one activity recognition request, aimed at
        // UserActivityReceiver. The map is read again below, so it reflects later registrations.
        Map<PendingIntent, Long> requests = ActivityRecognition.ActivityRecognitionApi.getRequests();
        assertEquals(1, requests.size());
        PendingIntent request = requests.keySet().iterator().next();
        assertEquals(UserActivityReceiver.class.getName(),
                shadowOf(request).getSavedIntent().getComponent().getClassName());

        assertTrue(SdkTestSupport.call(cb -> Gallevo.setGallevoDriveDetectionMode(app,
                GallevoDriveDetectionMode.AUTO_OFF, cb)).isSuccess());
        // AUTO_OFF removes the request from the same map and stores the new mode in the state.
        assertTrue(requests.isEmpty());
        assertEquals(GallevoDriveDetectionMode.AUTO_OFF, Gallevo.getGallevoState(app)
                .gallevoConfiguration.getGallevoDriveDetectionMode());

        assertTrue(SdkTestSupport.call(cb -> Gallevo.setGallevoDriveDetectionMode(app,
                GallevoDriveDetectionMode.AUTO_ON, cb)).isSuccess());
        // Switching back registers under the same PendingIntent key again, with an interval of
        // 60000 ms, one minute.
        assertEquals(Long.valueOf(60000L), requests.get(request));
    }

    @Test
    public void theSettingsNameWhatStandsInTheWayOfDetection() {
        // Before setup there is nothing to check.
        assertArrayEquals(new Object[] {null}, settings().toArray());
        // Once set up on the default shadowed device, the check finds neither errors nor warnings.
        SdkTestSupport.setup("driver-1");
        GallevoSettings ready = settings().get(0);
        assertTrue(ready.errors.isEmpty());
        assertTrue(ready.warnings.isEmpty());

        // Denying fine location produces an error, which comes first among the errors.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Power saver that leaves location alone is only a warning.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        shadowOf(app.getSystemService(PowerManager.class))
                .setLocationPowerSaveMode(PowerManager.LOCATION_MODE_NO_CHANGE);
        // One check reports both kinds at once: the permission error first among the errors and
        // the power saver first among the warnings.
        GallevoSettings denied = settings().get(0);
        assertEquals(GallevoIssueType.LOCATION_PERMISSION_DENIED, denied.errors.get(0).type);
        assertEquals(GallevoIssueType.POWER_SAVER_MODE_ENABLED, denied.warnings.get(0).type);
        // The host hears that settings errors appeared.
        assertArrayEquals(new Object[] {"onGallevoSettingsConfigChanged", true, true},
                SdkTestSupport.callbacks.get(SdkTestSupport.callbacks.size() - 1));

        // Granting the permission back clears that error. Turning GPS off then leaves exactly one
        // error, typed GOOGLE_PLAY_SETTINGS_ERROR rather than a location permission issue.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GallevoSettings locationOff = settings().get(0);
        assertEquals(1, locationOff.errors.size());
        assertEquals(GallevoIssueType.GOOGLE_PLAY_SETTINGS_ERROR, locationOff.errors.get(0).type);
    }

    /** What getGallevoSettings gives the host's callback, once the SDK is at rest. */
    private List<GallevoSettings> settings() {
        // A list records every time the callback fires, so a test can tell one call from none or
        // two.
        final List<GallevoSettings> results = new ArrayList<>();
        Gallevo.getGallevoSettings(app, results::add);
        // The check runs on the SDK's executor and calls back on the main looper.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            // The 500-pass bound ends the wait if the callback never comes, instead of hanging the
            // test.
            SdkTestSupport.idle();
        }
        // One more idle after the first result lets a second callback land in the list before it
        // is returned.
        SdkTestSupport.idle();
        return results;
    }

    @Test
    public void theSettingsCallBackOnceWhileTheSdkIsNotSetUp() {
        SdkTestSupport.setup("driver-1");
        // A reboot dropped the setup alarm, and the boot has not reached the SDK yet.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The next scheduled alarm after setup is the setup alarm. Once it is cancelled in
        // AlarmManager and on the PendingIntent, isSDKSetup reports false even though setup
        // succeeded.
        PendingIntent alarm = shadowOf(alarms).peekNextScheduledAlarm().operation;
        alarms.cancel(alarm);
        alarm.cancel();
        assertFalse(Gallevo.isSDKSetup(app));

        // The settings callback then fires exactly once, with null, just as before setup.
        assertArrayEquals(new Object[] {null}, settings().toArray());
    }
}
