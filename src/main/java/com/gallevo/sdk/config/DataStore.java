package com.gallevo.sdk.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import androidx.annotation.Nullable;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripTrail;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's store of data points: one SQLite database per driver, named
 * "com.gallevo.sdk.db.&lt;driverId&gt;", which also holds the debug data entries and the GIS grids.
 * Points are kept by data class and timestamp, each as the bytes its ParcelableBase fields write to
 * a Parcel. Saved points wait in memory until the next flush, which writes them in one
 * transaction; every read flushes first, so it sees every saved point.
 */
public final class DataStore {
    private static final String LOG_TAG = "DataStore";

    private static final String DATABASE_PREFIX = "com.gallevo.sdk.db.";

    private static final String TABLE_NAME = "points";

    private static final String COLUMN_ID = "_id";

    /** Name of the point's class; a subclass is a class of its own. */
    private static final String COLUMN_TYPE = "type";

    private static final String COLUMN_TIMESTAMP = "timestamp";

    private static final String COLUMN_DATA = "data";

    /** Saved points held in memory before a save flushes them. */
    private static final int MAX_PENDING = 100;

    /**
     * The AUTOINCREMENT id follows save order. Queries use it to order points with equal
     * timestamps.
     */
    private static final String createTableSql = String.format(Locale.US,
            "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, "
                    + "%s INTEGER NOT NULL, %s BLOB NOT NULL)",
            TABLE_NAME, COLUMN_ID, COLUMN_TYPE, COLUMN_TIMESTAMP, COLUMN_DATA);

    /**
     * The index on (type, timestamp) serves every range selection.
     */
    private static final String createIndexSql = String.format(Locale.US,
            "CREATE INDEX %s_%s_%s ON %s (%s, %s)", TABLE_NAME, COLUMN_TYPE, COLUMN_TIMESTAMP,
            TABLE_NAME, COLUMN_TYPE, COLUMN_TIMESTAMP);

    /** Class, then start and end of the range, both included. */
    private static final String rangeSelection = COLUMN_TYPE + " = ? AND " + COLUMN_TIMESTAMP
            + " BETWEEN ? AND ?";

    public enum Order {
        ASCENDING,
        DESCENDING
    }

    /** The store of the SDK's current driver, set by forDriver and dropped by clear. */
    private static DataStore instance;

    public final SQLiteDatabase database;

    public final DebugDataStore debugStore;

    /** The GIS grid cache that TransitGisManager loads grids through. */
    public final GisGridDataStore gisGridStore;

    /** Set while a reader uses the store; a close() meanwhile waits for release(). */
    public volatile boolean busy;

    private final String driverId;

    private final Context appContext;

    private final List<ContentValues> pending = new ArrayList<>();

    private boolean dirty;

    private boolean closePending;

    private DataStore(Context appContext, String driverId) {
        this.appContext = appContext;
        this.driverId = driverId;
        database = appContext.openOrCreateDatabase(getDatabaseName(driverId), Context.MODE_PRIVATE,
                null);
        // A new database has version 0; its tables are made together, once.
        if (database.getVersion() == 0) {
            database.beginTransaction();
            try {
                database.execSQL(createTableSql);
                database.execSQL(createIndexSql);
                DebugDataStore.createTable(database);
                GisGridDataStore.createTable(database);
                database.setVersion(1);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        debugStore = new DebugDataStore(database);
        gisGridStore = new GisGridDataStore(database, appContext);
    }

    /**
     * Returns the store of the driver, opening it unless it is already the current one, and makes
     * it the current store.
     */
    public static synchronized DataStore forDriver(Context context, String driverId) {
        // A store for a different driver replaces the current one, which is not closed here.
        if (instance == null || !instance.driverId.equals(driverId)) {
            instance = open(context, driverId);
        }
        return instance;
    }

    /**
     * Opens the store of a driver without making it the current one, as for a driver that is no
     * longer registered.
     */
    public static DataStore open(Context context, String driverId) {
        // Every call opens a new connection object. Nothing is cached.
        return new DataStore(context.getApplicationContext(), driverId);
    }

    /**
     * @return the current store when it belongs to the driver and is still open, otherwise null.
     */
    @Nullable
    public static synchronized DataStore forDriverId(String driverId) {
        // A closed current store is not returned.
        return (instance != null && instance.driverId.equals(driverId) && instance.database.isOpen())
                ? instance : null;
    }

    @Nullable
    public static synchronized DataStore getInstance() {
        return instance;
    }

    /** Drops the current store; it is closed by its user. */
    public static synchronized void clear() {
        instance = null;
    }

    public static String getDatabaseName(String driverId) {
        return DATABASE_PREFIX + driverId;
    }

    /**
     * @return the driver id of a store's database name, or "" for any other name, including the
     * journal files SQLite keeps beside a database.
     */
    public static String driverIdFromDatabaseName(String databaseName) {
        // For example, "com.gallevo.sdk.db.abc" gives "abc", but "com.gallevo.sdk.db.abc-journal"
        // gives "".
        if (!databaseName.startsWith(DATABASE_PREFIX) || databaseName.endsWith("-journal")
                || databaseName.endsWith("-wal") || databaseName.endsWith("-shm")) {
            return "";
        }
        return databaseName.substring(DATABASE_PREFIX.length());
    }

    public static File getDatabaseFile(Context context, String driverId) {
        return context.getDatabasePath(getDatabaseName(driverId));
    }

    /**
     * Keeps the point until the next flush. The point is turned into bytes now, so later changes
     * to the object are not stored.
     */
    public synchronized void save(DataPoint point) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE, point.getClass().getName());
        values.put(COLUMN_TIMESTAMP, point.timestamp);
        values.put(COLUMN_DATA, toBytes(point));
        pending.add(values);
        // The flush runs inside this lock, so no save can slip in between the inserts and the
        // clear.
        if (pending.size() >= MAX_PENDING) {
            flush();
        }
    }

    /**
     * Saves the fix and broadcasts it as "com.gallevo.sdk.GPS". A late fix (outOfOrder) needs no
     * placing of its own, since reads order points by timestamp.
     */
    public void addGps(GPS gps, boolean outOfOrder) {
        save(gps);
        notifyData(gps, "com.gallevo.sdk.GPS");
    }

    /**
     * Sends the point on the SDK's broadcast bus under the action, in the "DATA_POINT_EXTRA_KEY"
     * extra.
     */
    public void notifyData(DataPoint point, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("DATA_POINT_EXTRA_KEY", point);
        BroadcastHelper.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Replaces the stored trip of the same class that starts at the trip's timestamp.
     */
    public synchronized void updateTrip(Trip trip) {
        // Flushing first puts a trip that is still pending into the table. Otherwise the update
        // finds no row, and the later insert writes the old bytes.
        flush();
        ContentValues values = new ContentValues();
        values.put(COLUMN_DATA, toBytes(trip));
        // Only the bytes change. If no row matches, nothing is written and the trip is not
        // inserted.
        database.update(TABLE_NAME, values,
                COLUMN_TYPE + " = ? AND " + COLUMN_TIMESTAMP + " = ?",
                new String[]{trip.getClass().getName(), String.valueOf(trip.timestamp)});
    }

    /**
     * Marking the store dirty posts one flush on the background looper, so the saved points reach
     * the disk soon without blocking the caller.
     */
    public synchronized void setDirty(boolean dirty) {
        // Only a change from false to true posts a flush, so many calls before the flush post just
        // one. flush resets the flag, so later calls post again.
        if (dirty && !this.dirty) {
            BackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            });
        }
        this.dirty = dirty;
    }

    /**
     * Writes the saved points to the database in one transaction; on a closed store they are
     * kept.
     */
    public synchronized void flush() {
        // The flag is cleared even on an early return, so the next setDirty(true) posts a new
        // flush.
        dirty = false;
        if (pending.isEmpty() || !database.isOpen()) {
            return;
        }
        database.beginTransaction();
        try {
            for (ContentValues values : pending) {
                database.insert(TABLE_NAME, null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        GallevoLogger.debug(LOG_TAG, "flush", "Saved %d points", pending.size());
        pending.clear();
    }

    public synchronized void close() {
        // A reader is using the store, so the close waits for release().
        if (busy) {
            closePending = true;
            return;
        }
        database.close();
    }

    /** Ends a use marked by busy, closing the store if that was asked meanwhile. */
    public synchronized void release() {
        // busy is cleared first, so the close made here is not put off again.
        busy = false;
        if (closePending) {
            close();
        }
    }

    /**
     * Deletes the points of the class from start to end, both included, batchSize rows per
     * statement.
     */
    public synchronized void deleteRange(Class<?> cls, long start, long end, int batchSize) {
        flush();
        // The fourth argument fills the LIMIT ?.
        String[] args = {cls.getName(), String.valueOf(start), String.valueOf(end),
                String.valueOf(batchSize)};
        int deleted;
        do {
            deleted = database.delete(TABLE_NAME, COLUMN_ID + " IN (SELECT " + COLUMN_ID + " FROM "
                    + TABLE_NAME + " WHERE " + rangeSelection + " LIMIT ?)", args);
        } while (deleted >= batchSize);
    }

    /** Points of the class from start to end in ascending order; see the other query. */
    public <T extends DataPoint> ArrayList<T> query(Class<?> cls, long start, long end,
            int limit) {
        return query(cls, start, end, limit, Order.ASCENDING);
    }

    /**
     * @return the points of the class (T) from start to end, both included, in timestamp order
     * (points with equal timestamps in the order saved, reversed for DESCENDING), at most limit
     * of them; a negative limit means all.
     */
    @SuppressWarnings("unchecked")
    public <T extends DataPoint> ArrayList<T> query(Class<?> cls, long start, long end, int limit,
            Order order) {
        flush();
        // The id is the second key, so equal timestamps keep save order, which DESCENDING
        // reverses.
        String direction = (order == Order.DESCENDING) ? " DESC" : " ASC";
        Cursor cursor = database.query(TABLE_NAME, new String[]{COLUMN_DATA}, rangeSelection,
                new String[]{cls.getName(), String.valueOf(start), String.valueOf(end)}, null,
                null, COLUMN_TIMESTAMP + direction + ", " + COLUMN_ID + direction,
                limit < 0 ? null : String.valueOf(limit));
        ArrayList<T> points = new ArrayList<>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                DataPoint point = fromBytes(cursor.getBlob(0));
                // A row whose class can no longer be made is left out.
                if (point != null) {
                    points.add((T) point);
                }
            }
        } finally {
            cursor.close();
        }
        return points;
    }

    public List<Trip> getTrips(long start, long end, int limit) {
        return query(Trip.class, start, end, limit);
    }

    /** @return the first trip that starts in the range, or null. */
    @Nullable
    public Trip getTripInRange(long start, long end) {
        List<Trip> trips = getTrips(start, end, 1);
        return trips.isEmpty() ? null : trips.get(0);
    }

    /**
     * @param prodOnly whether to leave out the events of detectors that do not run in production
     */
    public List<Event> getEvents(long start, long end, boolean prodOnly) {
        // All events in the range are loaded even when prodOnly drops some afterwards.
        List<Event> events = query(Event.class, start, end, -1);
        if (prodOnly) {
            for (Iterator<Event> it = events.iterator(); it.hasNext(); ) {
                if (!it.next().prod) {
                    it.remove();
                }
            }
        }
        return events;
    }

    public List<TripInsight> getTripInsights(long start, long end) {
        return query(TripInsight.class, start, end, -1);
    }

    public List<TripTrail> getTripTrails(long start, long end) {
        return query(TripTrail.class, start, end, -1);
    }

    public ArrayList<GPS> getGpsBetween(long start, long end) {
        return query(GPS.class, start, end, -1);
    }

    /** @return the driver points saved up to the timestamp, oldest first. */
    public List<Driver> queryDrivers(long timestamp) {
        // The range starts at 0, so every driver point up to the timestamp is returned.
        return query(Driver.class, 0, timestamp, -1);
    }

    /**
     * @return the newest saved snapshot, or a new one with no watermarks when none was saved.
     */
    public ClientSnapshot getClientSnapshot() {
        List<ClientSnapshot> snapshots =
                query(ClientSnapshot.class, 0, Long.MAX_VALUE, 1, Order.DESCENDING);
        // The new snapshot is not saved here.
        return snapshots.isEmpty() ? new ClientSnapshot() : snapshots.get(0);
    }

    /** The point's ParcelableBase form: its class name, then its fields in name order. */
    private static byte[] toBytes(DataPoint point) {
        Parcel parcel = Parcel.obtain();
        try {
            point.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            // marshall has already copied the bytes out, so the Parcel can go back to the pool.
            parcel.recycle();
        }
    }

    @Nullable
    private static DataPoint fromBytes(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end, so it is moved back to the start before
            // reading.
            parcel.setDataPosition(0);
            return (DataPoint) ParcelableBase.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
