/*
 * Drives a TripManager through drive detection on a real SDK instance, reading each state the
 * machine enters from the transition broadcasts the test's receiver collects. Delayed tasks go to
 * HeldTasksExecutor, which records them and pushes them a day out, so the test runs a drive-ending
 * timeout by hand instead of waiting for it. Broadcasts sent through BroadcastHelper are delivered
 * by idling the main looper. The first test follows fast GPS fixes to IN_DRIVE, activity
 * recognition to DRIVE_ENDING, and the timeout to END and a saved trip. The second checks that
 * losing high accuracy while another thread holds the state machine's lock ends detection only
 * after that thread releases it.
 */
package com.gallevo.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TripManagerTest {

    /** Keeps delayed tasks for the test to run instead of waiting for them. */
    private static final class HeldTasksExecutor extends ScheduledThreadPoolExecutor {
        /**
         * Tasks are recorded in the order they were scheduled, so the last entry is the most
         * recent delay.
         */
        final List<Runnable> held = new ArrayList<>();

        HeldTasksExecutor() {
            // One core thread is enough, because no held task is due during a test.
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            held.add(command);
            // The command is still scheduled on the real pool, but a day out, so it never fires on
            // its own while the caller still gets a real future back.
            return super.schedule(command, 1, TimeUnit.DAYS);
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final HeldTasksExecutor executor = new HeldTasksExecutor();
    private final List<DetectionState> states = new ArrayList<>();
    /**
     * Each transition broadcast adds its target state, so states lists every state the machine
     * entered, in order.
     */
    private final BroadcastReceiver transitions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TripStateTransition transition =
                    intent.getParcelableExtra("trip_state_machine_transition_event");
            states.add(transition.toState);
        }
    };
    private DataStore dataStore;

    @Before
    public void setUpSdk() {
        // An empty bundle leaves every manifest flag at its default.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = new Bundle();
        GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
        prefs.setDriverId("driver");
        prefs.setConfiguration(new GallevoConfiguration("key", "driver"));
        prefs.setAppIntentServiceClass(GallevoBroadcastReceiver.class);
        SdkLogConfig.SdkLogConfigBuilder logConfig = new SdkLogConfig.SdkLogConfigBuilder();
        // The config carries a log level, misc settings and event-detection settings.
        logConfig.saveLevel = LogCategory.Info;
        SdkConfig.SdkConfigBuilder config = new SdkConfig.SdkConfigBuilder();
        config.sdkLogConfig = logConfig.build();
        config.misc = new MiscSdkConfig.MiscSdkConfigBuilder().build();
        config.eventDetection =
                new EventDetectionSdkConfig.EventDetectionSdkConfigBuilder().build();
        AuthenticateResponse response =
                new AuthenticateResponse(SdkConfigSerializer.toBinary(config.build()), 200);
        response.fromNetwork = true;
        prefs.applyAuthenticateResponse(response);

        // Setting the static instance makes GallevoImpl2.getInstance() return this SDK, whose
        // DataStore and system-state monitor the tests pass to TripManager.
        GallevoImpl2.instance = GallevoImpl.create(context);
        dataStore = GallevoImpl2.getInstance().getDataStore();

        // The receiver registers with the same BroadcastHelper the tests send through, and the
        // filter action matches the extra key read in onReceive.
        BroadcastHelper.getInstance(context).registerReceiver(transitions,
                new IntentFilter("trip_state_machine_transition_event"));
    }

    @After
    public void tearDownSdk() throws Exception {
        // The SDK's stopTrip, posted when the detection ended, runs before the SDK is dropped.
        final CountDownLatch handedBack = new CountDownLatch(1);
        // The latch trips only once the background handler runs the posted countdown, and the
        // await caps the wait at 60 seconds.
        BackgroundHandler.post(handedBack::countDown);
        assertTrue(handedBack.await(60, TimeUnit.SECONDS));
        // Starting the trip service cached the manifest's foreground flag for the whole JVM.
        Field cached = ManifestFlags.class.getDeclaredField("foregroundAllowedFlag");
        cached.setAccessible(true);
        cached.set(null, null);
        BroadcastHelper.getInstance(context).unregisterReceiver(transitions);
        // shutdownNow also discards the day-long tasks that were held and never run by hand.
        executor.shutdownNow();
        GallevoImpl2.instance = null;
        dataStore.close();
        DataStore.clear();
    }

    /**
     * Builds a fix at a fixed longitude with smoothed coordinates equal to the raw ones, 5 m
     * accuracy, and the given estimated speed.
     */
    private static GPS fix(long timestamp, double latitude, double speed) {
        GPS.Builder builder = new GPS.Builder();
        builder.timestamp = timestamp;
        builder.latitude = latitude;
        builder.longitude = 13.4;
        builder.smoothedLatitude = latitude;
        builder.smoothedLongitude = 13.4;
        builder.horizontalAccuracy = 5;
        builder.estimatedSpeed = speed;
        return builder.build();
    }

    /**
     * Runs every task queued on the main looper, which is where the broadcasts sent through
     * BroadcastHelper are delivered.
     */
    private static void deliverBus() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every broadcast sent so far and keeps the last match, or returns null if there is
     * none.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void fastFixesStartADriveThatEndsThroughDriveEndingAndIsSaved() {
        TripManager tripManager = new TripManager(context, GallevoDriveDetectionMode.AUTO_ON,
                dataStore, GallevoImpl2.getInstance().getSystemStateMonitor(), executor);
        // Resuming in MAYBE_IN_DRIVE with a GoogleActivity history is what later gives the saved
        // trip GoogleActivity as its start reason.
        tripManager.resumePartialTrip(DetectionState.MAYBE_IN_DRIVE, null,
                new ActivityHistory(TripStartReason.GoogleActivity));

        // Three fixes at 4 m/s or faster, as the location updates store and broadcast them.
        long start = Clock.getTimestamp();
        for (int i = 0; i < 3; i++) {
            // Fixes are 1 s apart and 0.0001 degrees of latitude (about 11 m) apart, each at 8.0.
            dataStore.addGps(fix(start + i * 1000, 52.5 + i * 0.0001, 8.0), false);
        }
        deliverBus();
        // Exactly one transition, to IN_DRIVE, follows the three fast fixes.
        assertEquals(Collections.singletonList(DetectionState.IN_DRIVE), states);
        DriveStartInfo startInfo = lastBroadcast("com.gallevo.sdk.drive_start")
                .getParcelableExtra("data");
        // The drive's start time is the timestamp of the first fast fix.
        assertEquals(start, startInfo.startTimeMillis);
        assertNotNull(GallevoImpl2.getInstance().getActiveDriveInfo());

        // The drive goes on, then activity recognition no longer finds a vehicle.
        for (int i = 3; i < 6; i++) {
            // Three more fast fixes, at start+3000 through start+5000.
            dataStore.addGps(fix(start + i * 1000, 52.5 + i * 0.0001, 8.0), false);
        }
        // A stationary fix at start+6000 follows the fast ones.
        dataStore.addGps(fix(start + 6000, 52.5006, 0.0), false);
        deliverBus();
        RecognizedActivity activity = RecognizedActivity.fromActivityRecognitionResult(
                new ActivityRecognitionResult(Collections.singletonList(
                        new DetectedActivity(DetectedActivity.IN_VEHICLE, 10)),
                        Clock.getTimestamp(), SystemClock.elapsedRealtime()));
        // The activity goes out as a local broadcast on the action the trip manager listens to.
        BroadcastHelper.getInstance(context).sendBroadcast(
                new Intent("com.gallevo.sdk.RecognizedActivity")
                        .putExtra("DATA_POINT_EXTRA_KEY", activity));
        deliverBus();
        assertEquals(DetectionState.DRIVE_ENDING, states.get(states.size() - 1));
        // No drive_end broadcast is sent while the drive is only ending.
        assertTrue(lastBroadcast("com.gallevo.sdk.drive_end") == null);

        // The drive-ending timeout elapses.
        executor.held.get(executor.held.size() - 1).run();
        // Running the held timeout must move the machine from DRIVE_ENDING to END once its
        // broadcasts are delivered.
        deliverBus();
        assertEquals(DetectionState.END, states.get(states.size() - 1));

        List<Trip> trips = dataStore.getTrips(0, Long.MAX_VALUE, 10);
        assertEquals(1, trips.size());
        Trip trip = trips.get(0);
        assertEquals(start, trip.timestamp);
        // The trip ends at start+5000, the last fix at 8.0; the stationary fix at start+6000 does
        // not extend it.
        assertEquals(start + 5000, trip.timestampEnd);
        // The end reason comes from the timeout that was run by hand.
        assertEquals("DriveTimeout", trip.tripEndReason);
        assertEquals(TripStartReason.GoogleActivity, trip.tripStartReason);
        assertTrue(trip.isValid);
        Trip ended = lastBroadcast("com.gallevo.sdk.drive_end").getParcelableExtra("data");
        assertEquals(start, ended.timestamp);
        // Once the trip is saved, the SDK no longer reports an active drive.
        assertNull(GallevoImpl2.getInstance().getActiveDriveInfo());

        // What the SDK's stopTrip does with its own trip manager once detection has ended.
        tripManager.stop();
    }

    @Test
    public void lostHighAccuracyEndsDetectionOnlyOnceTheMachineIsFree() throws Exception {
        TripManager tripManager = new TripManager(context, GallevoDriveDetectionMode.AUTO_ON,
                dataStore, GallevoImpl2.getInstance().getSystemStateMonitor(), executor);
        tripManager.resumePartialTrip(DetectionState.MAYBE_IN_DRIVE, null,
                new ActivityHistory(TripStartReason.GoogleActivity));
        // Reflection fetches the manager's private state machine so the thread below can lock that
        // same object.
        Field field = TripManager.class.getDeclaredField("stateMachine");
        field.setAccessible(true);
        final TripStateMachine machine = (TripStateMachine) field.get(tripManager);
        final CountDownLatch locked = new CountDownLatch(1);
        final CountDownLatch delivered = new CountDownLatch(1);
        final List<DetectionState> seen = new ArrayList<>();
        // Another thread handles an event in the machine meanwhile.
        Thread handling = new Thread(() -> {
            synchronized (machine) {
                locked.countDown();
                seen.add(machine.userState.currentUserState());
                try {
                    delivered.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                seen.add(machine.userState.currentUserState());
            }
        });
        handling.start();
        // The broadcast is sent only after the lock is known to be held.
        assertTrue(locked.await(10, TimeUnit.SECONDS));
        BroadcastHelper.getInstance(context).sendBroadcast(
                new Intent("com.gallevo.sdk.HIGH_ACCURACY_UNAVAILABLE"));
        deliverBus();
        // Counting down lets the thread take its second reading and release the lock.
        delivered.countDown();
        handling.join();

        // Both readings taken under the lock are MAYBE_IN_DRIVE, so the lost high accuracy did not
        // change the state while the lock was held.
        assertEquals(Arrays.asList(DetectionState.MAYBE_IN_DRIVE, DetectionState.MAYBE_IN_DRIVE),
                seen);
        // After the lock is released, the last transition is to END.
        assertEquals(DetectionState.END, states.get(states.size() - 1));
        // Torn down after it stopped, as a shutdown may do.
        tripManager.stop();
        // destroy runs after stop, on a manager whose detection has already ended.
        tripManager.destroy();
    }
}
