package com.gallevo.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The Java event detectors as EventManager starts them for a drive and feeds them from the SDK's
 * broadcast bus.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetectionTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private DataStore dataStore;

    @Before
    public void setUpDevice() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // Each test opens the "driver" store; @After closes and clears it.
        dataStore = DataStore.forDriver(context, "driver");
    }

    @After
    public void closeStore() {
        dataStore.close();
        DataStore.clear();
    }

    /** Settings that enable the given detectors: hard brake as sdk_hard_brake_v1, any other as speeding. */
    private static SdkConfig detectorConfig(EventType... types) {
        Map<String, EnabledEventDetector> detectors = new HashMap<>();
        for (EventType type : types) {
            EnabledEventDetector.EnabledEventDetectorBuilder detector =
                    new EnabledEventDetector.EnabledEventDetectorBuilder();
            // The id is the map key and becomes the saved event's eventDetectorId.
            detector.eventDetectorId =
                    type == EventType.HardBrake ? "sdk_hard_brake_v1" : "sdk_speeding_v1";
            detector.eventType = type;
            detector.isProd = true;
            detectors.put(detector.eventDetectorId, detector.build());
        }
        V3Config.Builder v3Config = new V3Config.Builder();
        v3Config.enabledDetectorsMap = detectors;
        EventDetectionSdkConfig.EventDetectionSdkConfigBuilder eventDetection =
                new EventDetectionSdkConfig.EventDetectionSdkConfigBuilder();
        eventDetection.v3Config = v3Config.build();
        SdkConfig.SdkConfigBuilder config = new SdkConfig.SdkConfigBuilder();
        config.eventDetection = eventDetection.build();
        return config.build();
    }

    @Test
    public void aBrakeToAStopBecomesOneSavedAndAnnouncedHardBrake() {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        ActiveTrip trip = ActiveTrip.create(dataStore, executor, context);
        EventManager eventManager = new EventManager(context, dataStore, detectorConfig(EventType.HardBrake), trip);
        final List<Intent> announced = new ArrayList<>();
        BroadcastHelper.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, new IntentFilter("com.gallevo.sdk.HardBrake"));

        long start = 1_000_000L;
        eventManager.startEventDetection(start);
        // One fix a second at 25 m/s northwards, braking at 5 m/s² from 36 s to a stop at 40 s;
        // motion at 5 Hz feels the deceleration.
        double latitude = 52.5;
        for (int second = 0; second <= 50; second++) {
            // Speed stays 25 up to 35 s, then falls by 5 a second: 20 at 36 s, 5 at 39 s, and 0
            // from 40 s on, where Math.max stops it going negative.
            double speed = second < 36 ? 25 : Math.max(0, 25 - 5 * (second - 35));
            GPS fix = fix(start + second * 1000L, latitude, speed);
            // addGps broadcasts the fix, and notifyData posts the motion under the Motion action.
            // Both reach the detectors EventManager started over the broadcast bus.
            dataStore.addGps(fix, false);
            for (int sample = 0; sample < 5; sample++) {
                // Five samples 200 ms apart give 5 Hz; the deceleration is felt only during
                // seconds 36 to 39.
                dataStore.notifyData(brakeMotion(fix.timestamp + sample * 200L,
                        second >= 36 && second < 40), "com.gallevo.sdk.Motion");
            }
            // 111195 m per degree of latitude, so each second the latitude advances by the speed
            // in metres; for example, 25 m is about 0.000225°.
            latitude += speed / 111195.0;
        }
        // Delivers every posted broadcast before detection stops.
        shadowOf(Looper.getMainLooper()).idle();
        eventManager.stopEventDetection(start + 50_000L);
        // Runs whatever the stop posted, including the announcement.
        shadowOf(Looper.getMainLooper()).idle();
        executor.shutdownNow();

        List<Event> saved = dataStore.getEvents(start, start + 50_000L, true);
        assertEquals(1, saved.size());
        Event hardBrake = saved.get(0);
        assertEquals(EventType.HardBrake, hardBrake.eventType);
        assertEquals("sdk_hard_brake_v1", hardBrake.eventDetectorId);
        // The event may be timed anywhere from the last full-speed second (35 s) to the stop (40
        // s).
        assertTrue(hardBrake.timestamp >= start + 35_000L && hardBrake.timestamp <= start + 40_000L);
        assertEquals(1, announced.size());
        Event sent = announced.get(0).getParcelableExtra("DATA_POINT_EXTRA_KEY");
        assertEquals(hardBrake.timestamp, sent.timestamp);
        // The announcement carries the trip start, the timestamp given to startEventDetection.
        assertEquals(start, announced.get(0).getLongExtra("EventTripStartTimestamp", -1L));
    }

    @Test
    public void speedingDetectionStartedWithTheOtherDetectorsKeepsThemAll() {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        EventManager eventManager = new EventManager(context, dataStore,
                detectorConfig(EventType.HardBrake, EventType.OverSpeeding),
                ActiveTrip.create(dataStore, executor, context));

        eventManager.startEventDetection(1_000_000L);
        // Speeding detection is started after the others and must add to the list, not replace it;
        // the list keeps start order.
        eventManager.startSpeedingDetection(null, 1_000_000L);

        assertEquals(2, eventManager.detectors.size());
        assertTrue(eventManager.detectors.get(0) instanceof HardBrakeDetector);
        assertTrue(eventManager.detectors.get(1) instanceof SpeedingEventDetector);
        eventManager.stopEventDetection(1_000_000L);
        executor.shutdownNow();
    }

    @Test
    public void aHardBrakeIsReportedOnceWhicheverEvaluationFindsIt() {
        // Ticked twice within its window, which is evaluated as a segment again at 91 s.
        long ticked = 1_000_000L;
        feedBrake(new HardBrakeDetector(dataStore, null, ticked, true), ticked, 36, 95, 45, 50);
        // Two ticks and a segment evaluation all see the brake, yet only one event may be saved.
        assertEquals(1, dataStore.getEvents(ticked, ticked + 95_000L, true).size());

        // Ended at 50 s by the final tick, with the brake in the segment before the window.
        long ended = 2_000_000L;
        feedBrake(new HardBrakeDetector(dataStore, null, ended, true), ended, 16, 50, 50);
        // A brake that lies before the final window must still be found once.
        assertEquals(1, dataStore.getEvents(ended, ended + 50_000L, true).size());
    }

    /**
     * Feeds the detector the drive above, a fix a second from start to lastSecond with its brake
     * to a stop from brakeSecond on, and ticks it at the given seconds.
     */
    private static void feedBrake(HardBrakeDetector detector, long start, int brakeSecond,
                                  int lastSecond, int... tickSeconds) {
        double latitude = 52.5;
        for (int second = 0; second <= lastSecond; second++) {
            // For brakeSecond 36 this gives 25 up to 35 s, 20 at 36 s and 0 from 40 s on, the same
            // profile as above. Before the brake, min caps the speed at 25.
            double speed = Math.min(25, Math.max(0, 25 - 5 * (second - brakeSecond + 1)));
            GPS fix = fix(start + second * 1000L, latitude, speed);
            detector.onGps(fix);
            for (int sample = 0; sample < 5; sample++) {
                detector.onMotion(brakeMotion(fix.timestamp + sample * 200L,
                        second >= brakeSecond && second < brakeSecond + 4));
            }
            // The tick comes after that second's fix and motion, at the fix's timestamp.
            for (int tickSecond : tickSeconds) {
                if (second == tickSecond) {
                    detector.onTick(fix.timestamp);
                }
            }
            latitude += speed / 111195.0;
        }
    }

    /** A fix on the test road, 13.4° east, with 5 m accuracy. */
    private static GPS fix(long timestamp, double latitude, double speed) {
        GPS.Builder fix = new GPS.Builder();
        fix.timestamp = timestamp;
        fix.latitude = latitude;
        fix.longitude = 13.4;
        fix.horizontalAccuracy = 5;
        fix.rawSpeed = speed;
        return fix.build();
    }

    /** A motion sample that feels a 5 m/s² deceleration while braking. */
    private static Motion brakeMotion(long timestamp, boolean braking) {
        Motion.Builder motion = new Motion.Builder();
        motion.timestamp = timestamp;
        motion.accelerationY = braking ? -5 : 0;
        return motion.build();
    }

    @Test
    public void phoneUseIsReportedOnceOverTicks() {
        long start = 1_000_000L;
        // drivePhoneUse has already ticked at 60 s. A further tick at 70 s must not report the
        // same use again.
        PhoneUseDetector detector = drivePhoneUse(start, 0.5, 0.0);
        detector.onTick(start + 70_000L);

        List<Event> saved = dataStore.getEvents(start, start + 70_000L, true);
        assertEquals(1, saved.size());
        assertEquals(EventType.PhoneUse, saved.get(0).eventType);
    }

    @Test
    public void aSteadyTurnOrAWideGyroscopeSpreadIsNoPhoneUse() {
        // The phone turns 0.05 rad a sample about the vertical axis, always the same way.
        long turning = 1_000_000L;
        // 100 handled samples × 0.05 rad make a 5 rad turn, all in one direction; this must not
        // count as phone use.
        drivePhoneUse(turning, 0.5, 0.05);
        assertEquals(0, dataStore.getEvents(turning, turning + 60_000L, true).size());

        // The x axis swings by 1.42 rad/s, a spread above 1.32 within the window.
        long swinging = 2_000_000L;
        drivePhoneUse(swinging, 1.42, 0.0);
        assertEquals(0, dataStore.getEvents(swinging, swinging + 60_000L, true).size());
    }

    /**
     * A 60 s trip from start at 15 m/s, a fix a second and motion at 5 Hz, saved and fed to a new
     * phone use detector, which is ticked at its end. From 10 s to 30 s the phone is handled: the
     * gyroscope swings by gyroX on the x axis and 0.5 rad/s on the others, the pitch rises by 0.8
     * rad and the orientation turns by turnStep rad a sample about the z axis.
     */
    private PhoneUseDetector drivePhoneUse(long start, double gyroX, double turnStep) {
        PhoneUseDetector detector = new PhoneUseDetector(start, dataStore, null, true);
        double angle = 0;
        // 300 samples × 200 ms = 60 s.
        for (int sample = 0; sample < 300; sample++) {
            Motion.Builder motion = new Motion.Builder();
            motion.timestamp = start + sample * 200L;
            // Samples 50 to 149 at 200 ms are 10 s to 30 s.
            boolean handled = sample >= 50 && sample < 150;
            // The sign alternates every sample, so the gyroscope swings about zero rather than
            // drifting.
            double swing = handled ? (sample % 2 == 0 ? 1 : -1) : 0;
            motion.gyroscopeX = swing * gyroX;
            motion.gyroscopeY = swing * 0.5;
            motion.gyroscopeZ = swing * 0.5;
            motion.roll = 0.1;
            // Pitch rises linearly from 0 at sample 50 to 0.8 at sample 150 and holds there; for
            // example, 0.4 at sample 100.
            motion.pitch = 0.8 * Math.min(Math.max(sample - 50, 0), 100) / 100;
            angle += handled ? turnStep : 0;
            // A rotation by angle about z as a unit quaternion: w = cos(angle/2), z =
            // sin(angle/2).
            motion.quaternionW = Math.cos(angle / 2);
            motion.quaternionZ = Math.sin(angle / 2);
            dataStore.save(motion.build());
            detector.onMotion(motion.build());
            if (sample % 5 == 0) {
                // Every fifth sample gives one fix a second; each sample advances 3 m (15 m/s ×
                // 0.2 s), so at sample 5 the fix is 15 m north.
                dataStore.save(fix(motion.timestamp, 52.5 + sample * 3 / 111195.0, 15));
            }
        }
        detector.onTick(start + 60_000L);
        return detector;
    }
}
