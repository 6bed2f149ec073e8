/*
 * Checks how TripProcessorCallback turns trip-processor events, wrapped in EventConverter, into
 * SDK events for an ActiveTrip started at a fixed time. In the first test, a high-severity near
 * accident and an accident from enabled detectors are both stored. The near accident is also
 * broadcast, tagged with the trip start. The accident gets an accidentId in its stored data and in
 * the app's accident broadcast. The second test shows that an event reported twice, or one older
 * than the last saved, is stored only once. Each test uses a real SDK instance and a single-thread
 * scheduled executor that teardown shuts down.
 */
package com.gallevo.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.swig.CEventSeverity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class TripProcessorCallbackTest {

    /**
     * A fixed start time in ms keeps event timestamps, query windows and the driveId string the
     * same on every run.
     */
    private static final long TRIP_START = 1_700_000_000_000L;

    private final Application context = RuntimeEnvironment.getApplication();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private DataStore dataStore;

    @Before
    public void setUpSdk() {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = new Bundle();
        GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
        prefs.setDriverId("driver");
        prefs.setAppIntentServiceClass(GallevoBroadcastReceiver.class);
        // Setting the static instance makes GallevoImpl2.getInstance() return this SDK before its
        // DataStore is fetched.
        GallevoImpl2.instance = GallevoImpl.create(context);
        dataStore = GallevoImpl2.getInstance().getDataStore();
    }

    @After
    public void tearDownSdk() {
        executor.shutdownNow();
        GallevoImpl2.instance = null;
        dataStore.close();
        DataStore.clear();
    }

    /**
     * Every event is built with prod false and HIGH severity, lasts 800 ms, and runs between two
     * fixed points; data is JSON text.
     */
    private static Event event(EventType type, String detectorId, long timestamp, String data) {
        Event.EventBuilder builder = new Event.EventBuilder(type, detectorId, timestamp, false);
        builder.severity = CEventSeverity.HIGH.swigValue();
        builder.timestampEnd = timestamp + 800;
        builder.data = data;
        return builder.setStartLocation(52.51, 13.41).setEndLocation(52.52, 13.42).build();
    }

    /**
     * Fields are compared one by one rather than with equals, because processing changes prod and,
     * for an accident, the data.
     */
    private static void assertSameFields(Event expected, Event actual) {
        assertEquals(expected.eventType, actual.eventType);
        assertEquals(expected.eventDetectorId, actual.eventDetectorId);
        assertEquals(expected.timestamp, actual.timestamp);
        assertEquals(expected.timestampEnd, actual.timestampEnd);
        assertEquals(expected.latitudeStart, actual.latitudeStart, 0.0);
        assertEquals(expected.longitudeStart, actual.longitudeStart, 0.0);
        assertEquals(expected.latitudeEnd, actual.latitudeEnd, 0.0);
        assertEquals(expected.longitudeEnd, actual.longitudeEnd, 0.0);
        assertEquals(expected.severity, actual.severity);
    }

    @Test
    public void processorEventsBecomeSdkEventsForTheStoreAndTheEventSink() throws Exception {
        final List<Intent> nearAccidents = new ArrayList<>();
        // The receiver listens on the action EventManager gives near-accident events, and it
        // collects every one.
        BroadcastHelper.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                nearAccidents.add(intent);
            }
        }, new IntentFilter(EventManager.getEventIntentAction(EventType.NearAccident)));

        // The trip processor and its callback, joined as ActiveTrip joins them.
        ActiveTrip activeTrip = ActiveTrip.create(dataStore, executor, context);
        // The trip starts at TRIP_START, which is the timestamp the forwarded near accident must
        // carry.
        activeTrip.startTrip(TRIP_START, TripStartReason.Auto, null, false, false, false);
        // Both detectors are enabled with true; events built with prod false come out with prod
        // true.
        activeTrip.enableEventDetector("near_collision_v1", true);
        activeTrip.enableEventDetector("collision_v1", true);
        TripProcessorCallback callback = new TripProcessorCallback(dataStore);
        // The callback is joined to the trip by setting its field directly.
        callback.activeTrip = activeTrip;

        Event nearAccident = event(EventType.NearAccident, "near_collision_v1",
                TRIP_START + 60_000, "{\"impulse\":4.5}");
        callback.saveEvent(new EventConverter(nearAccident));
        Event accident = event(EventType.Accident, "collision_v1", TRIP_START + 90_000, "{}");
        callback.saveEvent(new EventConverter(accident));
        // Idling the main looper delivers the near-accident broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // The high-severity near accident reaches the event sink, tagged with the trip.
        assertEquals(1, nearAccidents.size());
        Event forwarded = nearAccidents.get(0).getParcelableExtra("DATA_POINT_EXTRA_KEY");
        assertSameFields(nearAccident, forwarded);
        // The near accident's data is passed on unchanged.
        assertEquals(nearAccident.data, forwarded.data);
        assertTrue(forwarded.prod);
        assertEquals(TRIP_START,
                nearAccidents.get(0).getLongExtra("EventTripStartTimestamp", -1L));

        // Flushing makes the saved events visible to the query that follows.
        dataStore.flush();
        // The window from the trip start to +100,000 ms covers both events, at +60,000 and
        // +90,000.
        List<Event> stored = dataStore.getEvents(TRIP_START, TRIP_START + 100_000, false);
        assertEquals(2, stored.size());
        assertSameFields(nearAccident, stored.get(0));
        assertTrue(stored.get(0).prod);
        Event storedAccident = stored.get(1);
        assertSameFields(accident, storedAccident);
        assertTrue(storedAccident.prod);
        // An accident carries its accidentId, in the stored event and in the app's onAccident.
        String accidentId = EventUtils.buildAccidentId(accident.timestamp, "driver");
        assertEquals(accidentId, new JSONObject(storedAccident.data).getString("accidentId"));
        AccidentInfo accidentInfo = null;
        // The last accident broadcast is kept; its data extra holds the AccidentInfo passed to the
        // app.
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if ("com.gallevo.sdk.accident".equals(intent.getAction())) {
                accidentInfo = intent.getParcelableExtra("data");
            }
        }
        assertEquals(accidentId, accidentInfo.accidentId);
        // The driveId is the trip start written as a decimal string, here "1700000000000".
        assertEquals(Long.toString(TRIP_START), accidentInfo.driveId);
    }

    @Test
    public void anEventReportedAgainOrWithAnOlderTimeIsStoredOnce() {
        ActiveTrip activeTrip = ActiveTrip.create(dataStore, executor, context);
        activeTrip.startTrip(TRIP_START, TripStartReason.Auto, null, false, false, false);
        TripProcessorCallback callback = new TripProcessorCallback(dataStore);
        callback.activeTrip = activeTrip;

        // The hard turn is at +60,000 ms into the trip.
        Event hardTurn = event(EventType.HardTurn, "hard_turn_v1", TRIP_START + 60_000, "{}");
        callback.saveEvent(new EventConverter(hardTurn));
        // The identical event is reported a second time.
        callback.saveEvent(new EventConverter(hardTurn));
        // This event has the same type and detector but is 30,000 ms older than the one already
        // saved.
        callback.saveEvent(new EventConverter(
                event(EventType.HardTurn, "hard_turn_v1", TRIP_START + 30_000, "{}")));

        dataStore.flush();
        // Of the three reports, only the first is stored.
        assertEquals(1, dataStore.getEvents(TRIP_START, TRIP_START + 100_000, false).size());
    }
}
