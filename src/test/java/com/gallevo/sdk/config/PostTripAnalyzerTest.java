/*
 * Exercises post-trip processing against a real SDK instance whose DataStore the tests fill
 * directly. Setup gives the app empty meta-data, an accelerometer and a GPS feature, and stores
 * driver preferences. It then applies an authenticate response whose SdkConfig enables two
 * hard-brake detectors, one production and one not. GallevoImpl is created only after all of that
 * is stored. The tests cover a trip's summary and insight, TripAnalyzerTask marking trips analyzed
 * and broadcasting the valid one, and SensorDataProcessor's replay of GPS and motion records in
 * time order. Teardown closes and clears the store so no test sees another's data.
 */
package com.gallevo.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Base64;

import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A finished trip turned into its summary and insight, and the analysis that marks it analyzed.
 */
@RunWith(RobolectricTestRunner.class)
public class PostTripAnalyzerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private DataStore dataStore;

    /**
     * The prod flag is what separates the two detectors in setup; the first test relies on it to
     * keep v2 hard brakes out of the score.
     */
    private static EnabledEventDetector hardBrakeDetector(String id, boolean prod) {
        EnabledEventDetector.EnabledEventDetectorBuilder detector =
                new EnabledEventDetector.EnabledEventDetectorBuilder();
        detector.eventDetectorId = id;
        detector.eventType = EventType.HardBrake;
        detector.isProd = prod;
        return detector.build();
    }

    @Before
    public void setUpSdk() throws Exception {
        // An empty bundle leaves every manifest flag at its default.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = new Bundle();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Gives the shadow device an accelerometer and a GPS feature for the SDK to find.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
        prefs.setDriverId("driver");
        prefs.setConfiguration(new GallevoConfiguration("key", "driver"));
        prefs.setAppIntentServiceClass(GallevoBroadcastReceiver.class);
        prefs.setSdkSetupInternally(true);

        Map<String, EnabledEventDetector> detectors = new HashMap<>();
        // Map keys equal the detector ids, so events are matched by the id they carry.
        detectors.put("sdk_hard_brake_v1", hardBrakeDetector("sdk_hard_brake_v1", true));
        detectors.put("sdk_hard_brake_v2", hardBrakeDetector("sdk_hard_brake_v2", false));
        V3Config.Builder v3Config = new V3Config.Builder();
        v3Config.enabledDetectorsMap = detectors;
        EventDetectionSdkConfig.EventDetectionSdkConfigBuilder eventDetection =
                new EventDetectionSdkConfig.EventDetectionSdkConfigBuilder();
        eventDetection.v3Config = v3Config.build();
        SdkKey.SdkKeyBuilder sdkKey = new SdkKey.SdkKeyBuilder();
        sdkKey.applicationId = "app";
        // The SdkKey is written as Thrift binary and then Base64-encoded, the same form
        // SdkKeyCodec decodes in the codec test.
        BufferTransport sdkKeyBytes = new BufferTransport();
        sdkKey.build().write(new BinaryProtocol(sdkKeyBytes));
        SdkConfig.SdkConfigBuilder config = new SdkConfig.SdkConfigBuilder();
        config.sdkKey = Base64.encodeToString(sdkKeyBytes.b.readByteArray(), Base64.DEFAULT);
        config.eventDetection = eventDetection.build();
        config.misc = new MiscSdkConfig.MiscSdkConfigBuilder().build();
        config.upload = new UploadSdkConfig.Builder().build();
        AuthenticateResponse response =
                new AuthenticateResponse(SdkConfigSerializer.toBinary(config.build()), 200);
        response.fromNetwork = true;
        prefs.applyAuthenticateResponse(response);

        // Setting the static instance makes GallevoImpl2.getInstance() return this SDK, and its
        // DataStore is the one every test writes to.
        GallevoImpl2.instance = GallevoImpl.create(context);
        dataStore = GallevoImpl2.getInstance().getDataStore();
    }

    @After
    public void tearDownSdk() {
        // Teardown undoes setup: the setup flag is cleared, the instance is dropped, and the store
        // is closed before DataStore.clear removes its data.
        GallevoSharedPreferences.getInstance(context).setSdkSetupInternally(false);
        GallevoImpl2.instance = null;
        dataStore.close();
        DataStore.clear();
    }

    /**
     * Builds an ended trip 900,000 ms (15 minutes) long, with 600,000 ms of it non-idle and a
     * distance of 10,000. ENDED is the state the analysis task moves to ANALYZED.
     */
    private static Trip trip(long start, boolean valid) {
        Trip trip = new Trip();
        trip.timestamp = start;
        trip.timestampEnd = start + 900_000L;
        trip.distance = 10_000;
        trip.nonIdleTimeMillis = 600_000L;
        trip.isValid = valid;
        trip.state = Trip.TripState.ENDED;
        trip.tripStartReason = TripStartReason.Auto;
        trip.tripEndReason = "AutoOff";
        return trip;
    }

    /**
     * Start and end locations are the same point, so each hard brake is a single spot on the
     * route.
     */
    private static Event hardBrake(String detectorId, long timestamp) {
        return new Event.EventBuilder(EventType.HardBrake, detectorId, timestamp, true)
                .setStartLocation(52.5, 13.4).setEndLocation(52.5, 13.4).build();
    }

    @Test
    public void onlyHardBrakesOfEnabledProdDetectorsLowerTheInsight() {
        long start = 1_000_000L;
        Trip trip = trip(start, true);
        dataStore.save(trip);
        // Two hard brakes from the enabled production detector, one minute apart inside the trip.
        dataStore.save(hardBrake("sdk_hard_brake_v1", start + 60_000L));
        dataStore.save(hardBrake("sdk_hard_brake_v1", start + 120_000L));
        // From a detector the settings run outside production, and from one they do not enable.
        dataStore.save(hardBrake("sdk_hard_brake_v2", start + 180_000L));
        // This detector id has no entry in the config's map.
        dataStore.save(hardBrake("other_hard_brake_v1", start + 240_000L));

        // The summary is stored before it is built, the same order the analysis uses.
        TripUtil.storeTripSummaryIfAbsent(context, trip, dataStore);
        TripSummary summary = TripUtil.buildTripSummary(trip, dataStore);

        // All four hard brakes appear in the summary's events, even though only two of them count
        // toward the score.
        assertEquals(4, summary.events.size());
        // Two hard brakes over 10 km: 1 - 2 / 10.
        assertEquals(0.8, summary.tripInsight.hardBrakeScore, 1e-9);
        // No taps or phone events were saved, so the phone-use score stays at its top value of
        // 1.0.
        assertEquals(1.0, summary.tripInsight.phoneUseScore, 1e-9);
        // The insight carries the trip's start time as its timestamp.
        assertEquals(start, summary.tripInsight.timestamp);
    }

    @Test(timeout = 60_000L)
    public void analysisMarksEachTripAnalyzedWithItsInsightAndAnnouncesTheValidOne() {
        // Starting an hour before now puts both trips, each 15 minutes long, in the past.
        long start = Clock.getTimestamp() - 3_600_000L;
        dataStore.save(trip(start, true));
        // The second trip starts 1,000,000 ms later and is not valid, so it is analyzed but not
        // announced.
        dataStore.save(trip(start + 1_000_000L, false));
        // The battery state a device always has.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));

        // Runs as the upload job does, waiting for each trip's analysis to be done.
        new TripAnalyzerTask(context, dataStore).run();

        // The range starts at the first trip's start and ends at the second trip's start, so both
        // trips are returned.
        List<Trip> trips = dataStore.getTrips(start, start + 1_000_000L, -1);
        assertEquals(2, trips.size());
        for (Trip trip : trips) {
            assertEquals(Trip.TripState.ANALYZED, trip.state);
            // Querying from the trip's start to that same start finds exactly the insight stored
            // for that trip.
            assertEquals(1, dataStore.getTripInsights(trip.timestamp, trip.timestamp).size());
        }
        List<Trip> announced = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            // Only drive_analyzed broadcasts are collected; the one found must be the valid trip.
            if ("com.gallevo.sdk.drive_analyzed".equals(intent.getAction())) {
                announced.add((Trip) intent.getParcelableExtra("data"));
            }
        }
        assertEquals(1, announced.size());
        assertEquals(start, announced.get(0).timestamp);
    }

    @Test
    public void theReplayHandsOnTheLastRecordOfEveryStream() {
        // Timestamps 1000 and 3000 leave a remainder under 2000 and become GPS fixes; 2000 and
        // 4000 become motion records, so the two streams alternate in time.
        for (long timestamp = 1000L; timestamp <= 4000L; timestamp += 1000L) {
            if (timestamp % 2000L != 0) {
                GPS.Builder fix = new GPS.Builder();
                fix.timestamp = timestamp;
                // The fixes get 5 m accuracy, so the GPS iterator has no reason to skip them for
                // poor accuracy.
                fix.horizontalAccuracy = 5;
                dataStore.save(fix.build());
            } else {
                Motion.Builder motion = new Motion.Builder();
                motion.timestamp = timestamp;
                dataStore.save(motion.build());
            }
        }
        final List<Long> handled = new ArrayList<>();
        // The processor records only timestamps. The tap and high-frequency GPS streams are passed
        // as null, and their handlers do nothing.
        new SensorDataProcessor() {
            @Override protected void handleGps(GPS gps) { handled.add(gps.timestamp); }
            @Override protected void handleMotion(Motion motion) { handled.add(motion.timestamp); }
            @Override protected void handleTap(PhoneScreenTap tap) { }
            @Override protected void handleHighFreqGps(HighFreqGps gps) { }
        }.processSensorData(new GpsIterator<>(dataStore, 0L, 10_000L, GPS.class),
                new RecordIterator<>(dataStore, Motion.class, 0L, 10_000L), null, null);

        // Records come out merged by time across both streams, and 4000, the last motion record,
        // still arrives after the GPS stream has run out.
        assertEquals(Arrays.asList(1000L, 2000L, 3000L, 4000L), handled);
    }
}
