/*
 * Exercises automatic drive detection end to end. Activity results are sent to the PendingIntent
 * the SDK registered for activity recognition, and fixes arrive through SdkTestSupport.drive or
 * the shadow LocationManager; a process restart and a boot broadcast imitate the system. Each test
 * then checks the host callbacks, the trip manager, the foreground state of TripService or the
 * stored trips. Every test starts with location in high-accuracy mode and may change that mode
 * itself. activity() uses the first registered request, so a test that switches detection off must
 * take that PendingIntent beforehand.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.gallevo.sdk.config.Clock;
import com.gallevo.sdk.config.GallevoImpl2;
import com.gallevo.sdk.config.PartialTripFixer;
import com.gallevo.sdk.config.TripStartReason;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.receiver.WakeupReceiver;
import com.gallevo.sdk.services.TripService;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import standin.backend.BackendStandIn;

/**
 * Drives the SDK starts and ends on its own: from Play services' activity recognition and GPS
 * fixes, and, in the fallback detection mode, from the passive fixes Android hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDetectionJobsTest {
    /** Activity types as Play services codes them. */
    private static final int STILL = 3;
    private static final int WALKING = 7;

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startDevice() throws Exception {
        SdkTestSupport.start();
        // Location in high accuracy mode, as activity detection asks.
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @After
    public void stopDevice() throws Exception {
        SdkTestSupport.stop();
    }

    @Test
    public void anInVehicleActivityAndFastFixesStartADriveThatWalkingAndStoppingEnd()
            throws Exception {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // Confidence 80 alone opens a possible drive, but onDriveStart waits for the fast fixes
        // that follow.
        activity(0, DetectedActivity.IN_VEHICLE, 80);
        // A possible drive: the trip service shows the maybe-in-drive notification meanwhile.
        assertTrue(TripService.isInForeground());
        assertEquals("[]", ManualDriveJobsTest.names());
        SdkTestSupport.drive(20, 15f);
        assertEquals("[onDriveStart]", ManualDriveJobsTest.names());

        activity(0, WALKING, 90);
        // After the walking result, 330 seconds without movement end the drive.
        SdkTestSupport.drive(330, 0f);
        assertEquals("[onDriveStart, onDriveEnd]", ManualDriveJobsTest.names());
        DriveStartInfo started = (DriveStartInfo) SdkTestSupport.callbacks.get(0)[1];
        EstimatedDriveInfo ended = (EstimatedDriveInfo) SdkTestSupport.callbacks.get(1)[1];
        assertEquals(started.driveId, ended.driveId);
        // The drive ends where it last moved.
        assertTrue(ended.endTimeMillis - ended.startTimeMillis < 30_000L);
        // The stored trip records activity recognition as what started it.
        assertEquals(TripStartReason.GoogleActivity, GallevoImpl2.getInstance().getDataStore()
                .getTrips(0, Long.MAX_VALUE, 1).get(0).tripStartReason);
        // Once the drive ends, no trip manager is left and the foreground notification is gone.
        assertNull(GallevoImpl2.getInstance().getTripManager());
        assertFalse(TripService.isInForeground());
    }

    @Test
    public void twoModerateInVehicleResultsInARowStartADriveThatStillnessEnds() throws Exception {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        activity(0, DetectedActivity.IN_VEHICLE, 40);
        // A single result at 40 is too weak to start anything.
        assertNull(GallevoImpl2.getInstance().getTripManager());
        SdkTestSupport.advance(60_000L);
        // Twice the confidence now and once the one before reach 120.
        activity(0, DetectedActivity.IN_VEHICLE, 40);
        SdkTestSupport.drive(20, 15f);
        // STILL ends the drive just as WALKING does in the previous test.
        activity(0, STILL, 90);
        SdkTestSupport.drive(330, 0f);
        assertEquals("[onDriveStart, onDriveEnd]", ManualDriveJobsTest.names());
    }

    @Test
    public void lowConfidenceStaleResultsImpreciseLocationOrAutoOffStartNothing()
            throws Exception {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // Taken now because AUTO_OFF below unregisters the request, after which activity() would
        // have none to use.
        PendingIntent request = ActivityRecognition.ActivityRecognitionApi.getRequests().keySet()
                .iterator().next();
        activity(0, DetectedActivity.IN_VEHICLE, 40);
        SdkTestSupport.advance(60_000L);
        // By the rule in the previous test, 2 × 30 + 40 = 100 falls short of 120, so this pair
        // starts no drive.
        activity(0, DetectedActivity.IN_VEHICLE, 30);
        assertNoDetection();
        // Recognised three minutes ago.
        activity(180_000L, DetectedActivity.IN_VEHICLE, 90);
        assertNoDetection();

        // Outside high-accuracy mode, even a result at 90 is ignored.
        locationMode(Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        activity(0, DetectedActivity.IN_VEHICLE, 90);
        assertNoDetection();
        // The mode is restored so that the last check can only fail because of the detection mode.
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        assertTrue(SdkTestSupport.call(cb -> Gallevo.setGallevoDriveDetectionMode(app,
                GallevoDriveDetectionMode.AUTO_OFF, cb)).isSuccess());
        // A result Play services sent before the SDK gave up its request.
        send(request, 0, DetectedActivity.IN_VEHICLE, 90);
        assertNoDetection();
    }

    @Test
    public void passiveFixesMovingFastStartADriveInTheFallbackMode() throws Exception {
        // Served before setup so the SDK comes up in the fallback detection mode this test covers.
        BackendStandIn.serveTripStartDetectionMode(3);
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // Other apps' fixes reach the SDK as passive ones: 500 m and more at speed are a drive.
        SdkTestSupport.drive(60, 15f);
        // Sixty fixes at 15 m/s cover 900 m, past the 500 m named above.
        assertEquals("[onDriveStart]", ManualDriveJobsTest.names());
        // The running drive is read from its stored partial trip, which holds the displacement
        // start reason.
        assertEquals(TripStartReason.NoPowerLocationDisplacement, PartialTripFixer
                .getLastValidPartialTrip(GallevoImpl2.getInstance().getDataStore(),
                        Clock.getTimestamp()).tripStartReason);
    }

    @Test
    public void slowOrLatePassiveFixesStartNothing() throws Exception {
        BackendStandIn.serveTripStartDetectionMode(3);
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // 600 m at a walk.
        SdkTestSupport.drive(200, 3f);
        assertNoDetection();
        // At speed, but each fix reaches the SDK three seconds after it was taken.
        for (int second = 0; second < 60; second++) {
            SdkTestSupport.advance(1000L);
            // Built here rather than through drive() so that each fix can be aged 3000 ms.
            Location location = location(SdkTestSupport.latitude, 15f, 3000L);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
            // 15 / 111195 degrees is 15 m, because one degree of latitude spans about 111 195 m,
            // so each second's step matches the 15 m/s speed.
            SdkTestSupport.latitude += 15 / 111195.0;
        }
        SdkTestSupport.idle();
        assertNoDetection();
    }

    @Test
    public void aDriveCutOffByTheProcessEndingResumesAtTheNextStartWithItsGap() throws Exception {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        activity(0, DetectedActivity.IN_VEHICLE, 80);
        SdkTestSupport.drive(20, 15f);
        String driveId = ((DriveStartInfo) SdkTestSupport.callbacks.get(0)[1]).driveId;
        // Read right after the last fix, this is where the gap should begin on the clock.
        long lastFix = Clock.getTimestamp();
        // The old process ends mid-drive, and the minute that follows becomes the gap.
        SdkTestSupport.newProcess();
        SdkTestSupport.advance(60_000L);

        // The boot broadcast brings the SDK back, and it resumes the same drive rather than
        // starting a new one.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        SdkTestSupport.idle();

        assertEquals("[onDriveResume]", ManualDriveJobsTest.names());
        DriveResumeInfo resumed = (DriveResumeInfo) SdkTestSupport.callbacks.get(0)[1];
        assertEquals(driveId, resumed.driveId);
        // The gap runs from the last fix the old process stored to the restart.
        List<GPS> stored = GallevoImpl2.getInstance().getDataStore().query(GPS.class, 0,
                Long.MAX_VALUE, -1);
        assertEquals(stored.get(stored.size() - 1).timestamp, resumed.driveGapStartTimestampMillis);
        // The gap ends about 60 000 ms after the last fix, the time advanced above, within a
        // one-second tolerance.
        assertEquals(lastFix + 60_000L, resumed.driveGapEndTimestampMillis, 1_000L);
        // The resumed drive is also the active one.
        assertEquals(driveId, Gallevo.getActiveDriveInfo(app).driveId);
    }

    @Test
    public void aWakeUpBringsBackTheLocationUpdatesTheSystemDropped() throws Exception {
        // Served before setup so the SDK runs under this detection mode from the start.
        BackendStandIn.serveTripStartDetectionMode(2);
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        LocationManager locations = app.getSystemService(LocationManager.class);
        // Removing every listener the SDK registered imitates the system dropping its location
        // updates, so the next 60 fixes go unseen.
        for (LocationListener listener : shadowOf(locations).getLocationUpdateListeners()) {
            locations.removeUpdates(listener);
        }
        SdkTestSupport.drive(60, 15f);
        assertEquals("[]", ManualDriveJobsTest.names());

        // The wake-up broadcast must register the updates again, after which the same fixes start
        // a drive.
        app.sendBroadcast(new Intent(app, WakeupReceiver.class));
        SdkTestSupport.idle();
        SdkTestSupport.drive(60, 15f);

        assertEquals("[onDriveStart]", ManualDriveJobsTest.names());
    }

    /** The user sets the device's location mode. */
    static void locationMode(int mode) {
        // Writes the secure location-mode setting; these tests switch between high accuracy and
        // sensors only.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, mode);
    }

    /**
     * Asserts that neither a possible nor a confirmed drive exists: no trip manager, no foreground
     * trip service and no host callback.
     */
    private void assertNoDetection() {
        assertNull(GallevoImpl2.getInstance().getTripManager());
        assertFalse(TripService.isInForeground());
        assertEquals("[]", ManualDriveJobsTest.names());
    }

    /**
     * Play services recognises the user's activity, ageMillis ago, and sends the result to the
     * PendingIntent the SDK registered.
     */
    static void activity(long ageMillis, int type, int confidence) throws Exception {
        // Takes the first registered request; with none registered, as under AUTO_OFF, next()
        // throws NoSuchElementException.
        PendingIntent request = ActivityRecognition.ActivityRecognitionApi.getRequests().keySet()
                .iterator().next();
        send(request, ageMillis, type, confidence);
    }

    private static void send(PendingIntent request, long ageMillis, int type, int confidence)
            throws Exception {
        // Both the wall-clock and elapsed-realtime stamps move back by ageMillis, so a result aged
        // 180 000 ms looks three minutes old on either clock.
        ActivityRecognitionResult result = new ActivityRecognitionResult(
                Collections.singletonList(new DetectedActivity(type, confidence)),
                System.currentTimeMillis() - ageMillis, SystemClock.elapsedRealtime() - ageMillis);
        request.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result));
        SdkTestSupport.idle();
    }

    /** A GPS fix at the given latitude and speed, taken ageMillis ago. */
    private static Location location(double latitude, float speed, long ageMillis) {
        // A GPS-provider fix at a fixed longitude with 5 m accuracy.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setSpeed(speed);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis() - ageMillis);
        // ageMillis times 1 000 000 gives nanoseconds, so 3000 ms becomes 3 000 000 000 ns and
        // both clocks agree on the fix's age.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1000000L);
        return location;
    }
}
