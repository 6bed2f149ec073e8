/*
 * Exercises DataStore, the per-driver database of data points. It covers saving and range queries
 * by class, updating a trip, range deletes, one database per driver, and the broadcast sent by
 * addGps. Each test opens its store through forDriver, which also makes that store the static
 * current one. The After method closes and clears that store so the next test starts fresh. The
 * gps helper sets only timestamp and latitude, which is enough to tell rows apart.
 */
package com.gallevo.sdk.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeCurrentStore() {
        // The current store is static; each test opens its own.
        DataStore.getInstance().close();
        // Without clear, the static current store would still point at this test's closed store.
        DataStore.clear();
    }

    private static GPS gps(long timestamp, double latitude) {
        GPS.Builder builder = new GPS.Builder();
        builder.timestamp = timestamp;
        builder.latitude = latitude;
        return builder.build();
    }

    @Test
    public void readsPointsBackByClassRangeOrderAndLimit() {
        DataStore store = DataStore.forDriver(context, "driver");
        for (long t = 1000; t <= 5000; t += 1000) {
            store.save(gps(t, t / 1000.0));
        }
        // This HighFreqGps row shares timestamp 3000 with a plain fix, yet the GPS query below
        // returns only GPS objects, so rows are kept apart by class.
        store.save(new HighFreqGps.Builder(gps(3000, 42.0)).buildHighFreqGps());
        store.save(new SpeedLimitDataPoint(3000, new byte[]{1, 2, 3}));

        // Both bounds are inclusive, giving 2000, 3000 and 4000; the -1 limit caps nothing here.
        List<GPS> range = store.query(GPS.class, 2000, 4000, -1);
        assertEquals(3, range.size());
        assertEquals(2000, range.get(0).timestamp);
        assertEquals(GPS.class, range.get(0).getClass());
        assertEquals(2.0, range.get(0).latitude, 0.0);
        assertEquals(4000, range.get(2).timestamp);

        // DESCENDING with a limit of 2 returns the newest two fixes, 5000 then 4000, so the limit
        // is applied after ordering.
        List<GPS> latest = store.query(GPS.class, 0, 10000, 2, DataStore.Order.DESCENDING);
        assertEquals(2, latest.size());
        assertEquals(5000, latest.get(0).timestamp);
        assertEquals(4000, latest.get(1).timestamp);

        List<HighFreqGps> highFreq = store.query(HighFreqGps.class, 0, 10000, -1);
        assertEquals(1, highFreq.size());
        assertEquals(42.0, highFreq.get(0).latitude, 0.0);

        List<SpeedLimitDataPoint> speedLimits =
                store.query(SpeedLimitDataPoint.class, 3000, 3000, 1);
        assertArrayEquals(new byte[]{1, 2, 3}, speedLimits.get(0).speedLimitData);
    }

    @Test
    public void updatesATripInPlace() {
        DataStore store = DataStore.forDriver(context, "driver");
        Trip trip = new Trip();
        trip.timestamp = 1000;
        trip.timestampEnd = 9000;
        trip.tripStartReason = TripStartReason.Manual;
        trip.state = Trip.TripState.ENDED;
        store.save(trip);

        Trip stored = store.getTrips(0, 10000, -1).get(0);
        // The enum start reason survives the round trip through the database.
        assertEquals(TripStartReason.Manual, stored.tripStartReason);
        stored.state = Trip.TripState.ANALYZED;
        stored.distance = 1234.5;
        // updateTrip rewrites the stored row: afterwards there is still one trip, with the new
        // state and distance and the untouched timestampEnd.
        store.updateTrip(stored);

        List<Trip> trips = store.getTrips(0, 10000, -1);
        assertEquals(1, trips.size());
        assertEquals(Trip.TripState.ANALYZED, trips.get(0).state);
        assertEquals(1234.5, trips.get(0).distance, 0.0);
        assertEquals(9000, trips.get(0).timestampEnd);
    }

    @Test
    public void deletesARangeOfOneClassInBatches() {
        DataStore store = DataStore.forDriver(context, "driver");
        for (long t = 1; t <= 5; t++) {
            store.save(gps(t, 0));
        }
        store.save(new HighFreqGps.Builder(gps(3, 0)).buildHighFreqGps());

        // Removes GPS rows 2, 3 and 4 with a final argument as small as 1; rows 1 and 5 and the
        // HighFreqGps row at 3 must remain.
        store.deleteRange(GPS.class, 2, 4, 1);

        List<GPS> left = store.getGpsBetween(0, 10);
        assertEquals(2, left.size());
        assertEquals(1, left.get(0).timestamp);
        assertEquals(5, left.get(1).timestamp);
        assertEquals(1, store.query(HighFreqGps.class, 0, 10, -1).size());
    }

    @Test
    public void keepsEachDriverInItsOwnDatabase() throws IOException {
        DataStore first = DataStore.forDriver(context, "first");
        first.save(gps(1000, 1.0));
        // Flushed so the fix is written before the second database is opened and the files are
        // listed.
        first.flush();

        // open, unlike forDriver, does not make the second store current, as the assertSame checks
        // below show.
        DataStore second = DataStore.open(context, "second");
        // A new driver's database starts empty; first's fix is not visible in it.
        assertTrue(second.getGpsBetween(0, 10000).isEmpty());
        // The databases are found again by name, as wipeData and the lame duck clean up do; a
        // journal that SQLite keeps beside a database (TRUNCATE mode on devices) names no driver.
        new File(DataStore.getDatabaseFile(context, "first").getPath() + "-journal").createNewFile();
        List<String> driverIds = new ArrayList<>();
        for (String name : context.databaseList()) {
            String driverId = DataStore.driverIdFromDatabaseName(name);
            // An empty id marks a file name that is not a driver database.
            if (!driverId.isEmpty()) {
                driverIds.add(driverId);
            }
        }
        Collections.sort(driverIds);
        assertEquals(Arrays.asList("first", "second"), driverIds);
        // Opening another driver's store leaves the current one alone.
        assertSame(first, DataStore.getInstance());
        assertSame(first, DataStore.forDriverId("first"));
        // forDriverId finds only the current store; second was opened with open, so it is not
        // found.
        assertNull(DataStore.forDriverId("second"));
        second.close();

        // Reopening first through forDriver finds the fix that was flushed earlier.
        assertEquals(1, DataStore.forDriver(context, "first").getGpsBetween(0, 10000).size());
    }

    @Test
    public void broadcastsAFixAddedThroughAddGps() {
        DataStore store = DataStore.forDriver(context, "driver");
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // Registered on the same helper that DataStore broadcasts through.
        BroadcastHelper.getInstance(context)
                .registerReceiver(receiver, new IntentFilter("com.gallevo.sdk.GPS"));
        try {
            store.addGps(gps(1000, 3.0), false);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Unregistered in finally so a failure inside cannot leave this receiver on the shared
            // helper for later tests.
            BroadcastHelper.getInstance(context).unregisterReceiver(receiver);
        }

        assertEquals(1, received.size());
        // The fix arrives as a Parcelable extra under DATA_POINT_EXTRA_KEY.
        GPS sent = received.get(0).getParcelableExtra("DATA_POINT_EXTRA_KEY");
        assertEquals(1000, sent.timestamp);
        assertEquals(3.0, sent.latitude, 0.0);
        // addGps both broadcasts the fix and saves it.
        assertEquals(1, store.getGpsBetween(0, 10000).size());
    }
}
