/*
 * Runs manual drives end to end through the public API. Each run sets up a driver, starts with
 * Gallevo.startDrive, feeds GPS fixes through SdkTestSupport.drive, stops with
 * Gallevo.stopManualDrive and, where analysis is needed, runs the upload job. The host's callbacks
 * are read from SdkTestSupport.callbacks, in arrival order, as pairs of name and payload. Expected
 * positions and distances are traced through the smoother, which still holds recent fixes when a
 * value is read. The sensor test also registers motion sensors and counts Motion broadcasts, so
 * that each simulated second of braking is actually felt before the next.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.gallevo.sdk.config.BroadcastHelper;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.services.TripService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/**
 * Manual drives from the public API, with fixes from the device's GPS: the host's callbacks, the
 * drive in progress, the trip service's notification, and the errors the API checks.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualDriveJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startDevice() throws Exception {
        SdkTestSupport.start();
    }

    @After
    public void stopDevice() throws Exception {
        SdkTestSupport.stop();
    }

    @Test
    public void aManualDriveReachesTheHostAsStartEndAndAnalyzed() {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        assertTrue(startDrive("commute-1").isSuccess());
        SdkTestSupport.drive(60, 15f);
        assertTrue(stopManualDrive().isSuccess());
        // onDriveAnalyzed reaches the host only after the upload job has run.
        SdkTestSupport.runJob("gallevo_required_UPLOAD");

        assertEquals("[onDriveStart, onDriveEnd, onDriveAnalyzed]", names());
        DriveStartInfo started = (DriveStartInfo) SdkTestSupport.callbacks.get(0)[1];
        assertEquals("commute-1", started.trackingId);
        // Where the smoother places the first fix: the median of the first seven.
        assertEquals(52.5 + 3 * 15 / 111195.0, started.startLocation.latitude, 1e-6);
        // The drive heads due north, so the longitude never changes.
        assertEquals(13.4, started.startLocation.longitude, 1e-6);
        EstimatedDriveInfo ended = (EstimatedDriveInfo) SdkTestSupport.callbacks.get(1)[1];
        assertEquals(started.driveId, ended.driveId);
        // 59 seconds at 15 m/s from the first fix to the last, less the last six, which the
        // smoother still holds when the drive stops; the drive lasts from start to stop.
        assertTrue(ended.distanceMeters > 53 * 15 - 1 && ended.distanceMeters < 59 * 15 + 1);
        assertEquals(60_000L, ended.endTimeMillis - ended.startTimeMillis);
        AnalyzedDriveInfo analyzed = (AnalyzedDriveInfo) SdkTestSupport.callbacks.get(2)[1];
        assertEquals(started.driveId, analyzed.driveId);
        // The analyzed drive reports the same distance as the ended one.
        assertEquals(ended.distanceMeters, analyzed.distanceMeters, 1e-6);
        assertEquals(0, analyzed.events.size());
        // A drive with no events scores the full 100.
        assertEquals(100, analyzed.score.gallevoScore);
    }

    @Test
    public void manualDriveCallsAreCheckedInOrder() {
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, startDrive("commute-1").getErrorCode());
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, stopManualDrive().getErrorCode());

        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        assertEquals(GallevoErrorCode.INVALID_TRACKING_ID, startDrive("").getErrorCode());
        // A space makes a tracking id invalid, just as an empty one does.
        assertEquals(GallevoErrorCode.INVALID_TRACKING_ID, startDrive("commute 1").getErrorCode());
        // Stopping with no drive running is an error, not a no-op.
        assertEquals(GallevoErrorCode.NO_MANUAL_DRIVE, stopManualDrive().getErrorCode());
        // None of the rejected calls reached the host.
        assertEquals("[]", names());
    }

    @Test
    public void aLongTrackingIdIsCutAndANewIdEndsTheDriveBeforeIt() {
        // Seventy characters, longer than the 64 the SDK keeps.
        String longId = new String(new char[70]).replace('\0', 'a');
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        assertTrue(startDrive(longId).isSuccess());
        SdkTestSupport.drive(20, 15f);
        // A new tracking id while a drive runs ends the current drive first, giving four callbacks
        // in all.
        assertTrue(startDrive("commute-2").isSuccess());
        SdkTestSupport.drive(20, 15f);
        assertTrue(stopManualDrive().isSuccess());

        assertEquals("[onDriveStart, onDriveEnd, onDriveStart, onDriveEnd]", names());
        // The cut id is the first 64 characters, on both the start and the end of that drive.
        assertEquals(longId.substring(0, 64),
                ((DriveStartInfo) SdkTestSupport.callbacks.get(0)[1]).trackingId);
        assertEquals(longId.substring(0, 64),
                ((DriveInfo) SdkTestSupport.callbacks.get(1)[1]).trackingId);
        assertEquals("commute-2", ((DriveStartInfo) SdkTestSupport.callbacks.get(2)[1]).trackingId);
        assertEquals("commute-2", ((DriveInfo) SdkTestSupport.callbacks.get(3)[1]).trackingId);
    }

    @Test
    public void theActiveDriveFollowsTheFixesAndIsGoneAfterTheDrive() {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        assertNull(Gallevo.getActiveDriveInfo(app));
        assertTrue(startDrive("commute-1").isSuccess());
        SdkTestSupport.drive(30, 12f);

        ActiveDriveInfo active = Gallevo.getActiveDriveInfo(app);
        DriveStartInfo started = (DriveStartInfo) SdkTestSupport.callbacks.get(0)[1];
        assertEquals(started.driveId, active.driveId);
        assertEquals("commute-1", active.trackingId);
        // The last fix the smoother has let through, six behind the last one given, and the
        // distance from the start to it.
        assertEquals(SdkTestSupport.latitude - 7 * 12 / 111195.0, active.currentLocation.latitude,
                1e-6);
        assertEquals(13.4, active.currentLocation.longitude, 1e-6);
        // The current speed is the 12 m/s the fixes carry.
        assertEquals(12, active.currentSpeed, 1e-6);
        // Degrees of latitude times 111195 give metres, so the distance must match the northward
        // gap within 1 m.
        assertEquals((active.currentLocation.latitude - started.startLocation.latitude) * 111195,
                active.distanceMeters, 1);

        assertTrue(stopManualDrive().isSuccess());
        // Once the drive stops, no active drive is reported.
        assertNull(Gallevo.getActiveDriveInfo(app));
    }

    @Test
    public void theTripServiceShowsTheProvidersNotificationDuringTheDrive() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        assertFalse(TripService.isInForeground());
        assertTrue(startDrive("commute-1").isSuccess());
        // After five fixes the test expects the trip service in the foreground.
        SdkTestSupport.drive(5, 15f);

        assertTrue(TripService.isInForeground());
        // The SDK's state flag must agree with the service.
        assertTrue(Gallevo.getGallevoState(app).isForegroundService);
        // The in-drive container of SdkTestSupport.Provider has the id 1.
        assertNotNull(shadowOf(notifications).getNotification(1));

        assertTrue(stopManualDrive().isSuccess());
        assertFalse(TripService.isInForeground());
        assertFalse(Gallevo.getGallevoState(app).isForegroundService);
        // Stopping the drive removes the notification along with the foreground state.
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void aHardBrakeAndASpeedingRunAppearInTheAnalyzedDrive() throws Exception {
        // A device with GPS and motion sensors; the stand-in's settings enable both detectors.
        shadowOf(app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor[] sensors = new Sensor[3];
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_LINEAR_ACCELERATION};
        for (int i = 0; i < types.length; i++) {
            // Each sensor is registered with the SensorManager so the SDK can find it and listen
            // to it.
            sensors[i] = ShadowSensor.newInstance(types[i]);
            shadowOf(sensorManager).addSensor(sensors[i]);
        }
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        assertTrue(startDrive("commute-1").isSuccess());
        // Gravity points straight down the z axis before any brake is felt.
        sense(sensorManager, sensors[1], 0, 0, SensorManager.GRAVITY_EARTH);
        // The motion samples the SDK takes on a timer of its own while the phone feels the brake.
        List<Motion> braking = new ArrayList<>();
        BroadcastHelper.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Motion motion = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
                // Only samples whose horizontal acceleration is above 4.9 m/s² count, so the 5
                // m/s² brake is caught and the rest is ignored.
                if (motion.accelerationXYMagnitude() > 4.9) {
                    braking.add(motion);
                }
            }
        }, new IntentFilter("com.gallevo.sdk.Motion"));

        // 25 m/s, a brake at 5 m/s² down to 5 m/s that the phone feels, up again at 2 m/s² to
        // 37 m/s (over 75 mph) and on at that speed for half a minute.
        SdkTestSupport.drive(20, 25f);
        // Four one-second steps at 20, 15, 10 and 5 m/s. Each step sets the linear acceleration,
        // gives one fix, then waits for a new braking sample.
        for (int speed = 20; speed >= 5; speed -= 5) {
            int felt = braking.size();
            sense(sensorManager, sensors[2], 0, -5, 0);
            SdkTestSupport.drive(1, speed);
            // At least one sample each second of the brake, however busy the machine is.
            long deadline = System.currentTimeMillis() + 60_000L;
            while (braking.size() == felt) {
                // The 60-second wall-clock deadline makes the test fail instead of looping forever
                // if no sample arrives.
                assertTrue(System.currentTimeMillis() < deadline);
                SdkTestSupport.idle();
            }
        }
        // Zero linear acceleration ends the felt brake before speeding up again.
        sense(sensorManager, sensors[2], 0, 0, 0);
        // Sixteen one-second fixes, from 7 to 37 m/s in steps of 2.
        for (int speed = 7; speed <= 37; speed += 2) {
            SdkTestSupport.drive(1, speed);
        }
        SdkTestSupport.drive(30, 37f);
        assertTrue(stopManualDrive().isSuccess());
        SdkTestSupport.runJob("gallevo_required_UPLOAD");

        AnalyzedDriveInfo analyzed = (AnalyzedDriveInfo) SdkTestSupport.callbacks.get(2)[1];
        // Exactly two events, with the hard brake listed first.
        assertEquals(2, analyzed.events.size());
        GallevoEvent hardBrake = analyzed.events.get(0);
        assertEquals(GallevoEventType.HARD_BRAKE, hardBrake.eventType);
        long brakeAt = hardBrake.startTimestampMillis - analyzed.startTimeMillis;
        // The 20 to 25 s window covers the braking steps that follow the 20 fixes at 25 m/s.
        assertTrue(brakeAt >= 20_000L && brakeAt <= 25_000L);
        // A hard brake is a single instant: it starts and ends at the same time.
        assertEquals(hardBrake.startTimestampMillis, hardBrake.endTimestampMillis);
        // Speeding from the fix before the first one over 75 mph (35 m/s, 39 s in) to the last
        // one the smoother let through.
        GallevoEvent speeding = analyzed.events.get(1);
        assertEquals(GallevoEventType.SPEEDING, speeding.eventType);
        assertEquals(38_000L, speeding.startTimestampMillis - analyzed.startTimeMillis);
        assertEquals(64_000L, speeding.endTimestampMillis - analyzed.startTimeMillis);
        // The peak is the 37 m/s the drive held at the end.
        assertEquals(37, speeding.speedingInfo.maxSpeed, 0.01);
        // Worked: 75 × 0.44704 = 33.528 m/s, the limit 75 mph converted to m/s.
        assertEquals(75 * 0.44704, speeding.speedingInfo.speedLimit, 0.01);
        // The events pull the score below the full 100.
        assertTrue(analyzed.score.gallevoScore < 100);
    }

    private static void sense(SensorManager sensorManager, Sensor sensor, float x, float y,
                              float z) {
        // Stamping the event with elapsedRealtimeNanos keeps it on the same clock as real sensor
        // events.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {x, y, z})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /**
     * The callback names in the order the host received them, as one string for a single equality
     * check.
     */
    static String names() {
        List<Object> names = new ArrayList<>();
        for (Object[] callback : SdkTestSupport.callbacks) {
            names.add(callback[0]);
        }
        return names.toString();
    }

    private GallevoOperationResult startDrive(String trackingId) {
        // SdkTestSupport.call turns the API's callback into a returned result.
        return SdkTestSupport.call(callback -> Gallevo.startDrive(app, trackingId, callback));
    }

    private GallevoOperationResult stopManualDrive() {
        return SdkTestSupport.call(callback -> Gallevo.stopManualDrive(app, callback));
    }
}
