/*
 * Stores debug entries in one SQLite table, with the key and value JSON objects saved as text and
 * each row stamped with the clock time at insert. The constructor and insert keep the in-memory
 * entryCount in step with the table and then call trimToLimit. Once the count reaches 400,
 * trimToLimit reads every row oldest first and deletes up to the timestamp of the 200th, which
 * bounds the table. readEntries turns a cursor back into entries, skipping rows whose text is not
 * valid JSON.
 */
package com.gallevo.sdk.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Local SQLite store for debug data entries.</p>
 */
public final class DebugDataStore {

    private static final String TABLE_NAME = "debugData";

    @VisibleForTesting
    static final String COLUMN_TYPE = "type";

    private static final String COLUMN_TIMESTAMP = "timestamp";

    protected static final String COLUMN_KEY = "key";

    @VisibleForTesting
    static final String COLUMN_VALUE = "value";

    private static final short MAX_NUM_ROWS = 400;

    private static final short TRIM_TO_ROWS = MAX_NUM_ROWS / 2;

    /**
     * The table has no primary key, so repeated type/key pairs are kept as separate rows;
     * timestamp is an INTEGER so deletes can compare it numerically.
     */
    private static final String createTableSql = String.format(Locale.US,
            "CREATE TABLE %s (%s TEXT, %s INTEGER, %s TEXT, %s TEXT)", TABLE_NAME,
            COLUMN_TYPE, COLUMN_TIMESTAMP, COLUMN_KEY, COLUMN_VALUE);
    /**
     * Rows come back oldest first, and trimToLimit depends on that order to pick the trim marker.
     */
    private static final String selectAllSql = String.format(Locale.US,
            "SELECT %s, %s, %s, %s FROM %s ORDER BY %s ASC",
            COLUMN_TYPE, COLUMN_KEY, COLUMN_VALUE, COLUMN_TIMESTAMP, TABLE_NAME, COLUMN_TIMESTAMP);

    /**
     * entryCount is a running count that insert raises and deleteOlderThan lowers; it is only read
     * back from the table once, in the constructor.
     */
    public final SQLiteDatabase database;
    @VisibleForTesting
    int entryCount;

    static void createTable(@NonNull SQLiteDatabase database) {
        database.execSQL(createTableSql);
    }

    DebugDataStore(@NonNull SQLiteDatabase sqLiteDatabase) {
        database = sqLiteDatabase;
        Cursor countCursor = database.rawQuery(String.format("SELECT COUNT(*) FROM %s",
                TABLE_NAME), null);
        // If the count query yields no cursor, entryCount stays 0 and trimming waits until inserts
        // build the count back up.
        if (countCursor != null) {
            countCursor.moveToFirst();
            entryCount = countCursor.getInt(0);
            countCursor.close();
        }
        // A table that already holds 400 or more rows is trimmed as soon as the store is opened.
        trimToLimit();
    }

    /**
     * Returns an empty list for a null cursor, and the finally block closes the cursor whether
     * reading succeeds or throws.
     */
    public static List<DebugDataEntry> readEntries(Cursor cursor) {
        List<DebugDataEntry> debugDataEntries = new ArrayList<>(0);
        DebugDataEntry debugDataEntry;
        try {
            if (cursor != null) {
                debugDataEntries = new ArrayList<>(cursor.getCount());
                boolean hasRows = cursor.moveToFirst();
                while (hasRows) {
                    String keyStr = cursor.getString(cursor.getColumnIndex(COLUMN_KEY));
                    String valueStr = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
                    String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));

                    // A row whose key or value text fails to parse is logged and skipped, so the
                    // list can hold fewer entries than the cursor has rows.
                    try {
                        JSONObject key = new JSONObject(keyStr);
                        JSONObject value = new JSONObject(valueStr);
                        debugDataEntry = new DebugDataEntry(type, key, value, timestamp);
                    } catch (JSONException e) {
                        GallevoLogger.debug("DebugDataStore", "getItemsFromCursor", "Unable to read entry from " +
                                "debug database: %s", e.getMessage());
                        ErrorReporter.noOp();
                        // Skip this debugDataEntry
                        hasRows = cursor.moveToNext();
                        continue;
                    }
                    debugDataEntries.add(debugDataEntry);
                    hasRows = cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return debugDataEntries;
    }

    public final void insert(DebugDataEntry data) {
        // The stored timestamp comes from the clock, not from the entry, so the -1 default on a
        // new entry is never written.
        long timestamp = Clock.getTimestamp();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_TYPE, data.type);
        contentValues.put(COLUMN_TIMESTAMP, timestamp);
        contentValues.put(COLUMN_KEY, data.key.toString());
        contentValues.put(COLUMN_VALUE, data.value.toString());

        this.database.insert(TABLE_NAME, null, contentValues);
        entryCount++;
        trimToLimit();
    }

    public final List<DebugDataEntry> queryAll() {
        Cursor c = this.database.rawQuery(selectAllSql, null);
        return readEntries(c);
    }

    /**
     * Deletes all entries with timestamp <= '{@code timestamp}'.
     */
    public final void deleteOlderThan(long timestamp) {
        // The comparison is inclusive, so every row sharing the boundary timestamp is removed too.
        int deletedEntries = database.delete(
                TABLE_NAME,
                COLUMN_TIMESTAMP + " <= " + String.valueOf(timestamp),
                null
        );

        entryCount -= deletedEntries;
    }

    private void trimToLimit() {
        if (entryCount >= MAX_NUM_ROWS) {
            List<DebugDataEntry> debugDataEntries = queryAll();
            int size = debugDataEntries.size();
            // queryAll can return fewer entries than entryCount when rows were skipped, so this
            // check guards the get at index 199.
            if (size >= TRIM_TO_ROWS) {
                // Example: with 400 rows, the entry at index 199 has timestamp T; deleting every
                // row at or before T removes at least 200 rows, and more if later rows also carry
                // T.
                DebugDataEntry trimMarker = debugDataEntries.get(TRIM_TO_ROWS - 1);
                deleteOlderThan(trimMarker.timestamp);
            }
        }
    }

    /**
     * Stores a single entry of debug data.
     */
    public static final class DebugDataEntry {
        public String type;
        public JSONObject key;
        public JSONObject value;
        public long timestamp;

        public DebugDataEntry(String type, JSONObject key, JSONObject value) {
            // default timestamp to -1. The data store sets the timestamp on insert.
            this(type, key, value, -1L);
        }

        private DebugDataEntry(String type, JSONObject key, JSONObject value, long timestamp) {
            this.type = type;
            this.key = key;
            this.value = value;
            this.timestamp = timestamp;
        }
    }

}
