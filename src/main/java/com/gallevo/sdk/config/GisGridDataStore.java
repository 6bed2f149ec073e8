/*
 * Keeps GIS grids keyed by grid latitude and longitude: a table row holds the fetch and last-visit
 * times, and a private app file named from the same coordinates holds the grid bytes. insert first
 * prunes rows fetched more than 60 days ago and rows visited before the six most recently visited,
 * then writes the file, then upserts the row. find reads the row and then loads the bytes from the
 * file. deleteRows removes each matching row's file before the rows themselves, so table and files
 * stay paired.
 */
package com.gallevo.sdk.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class GisGridDataStore {

    private static final String TABLE_NAME = "grids";

    protected static final String COLUMN_FETCH_TIMESTAMP = "fetchTimestamp";

    protected static final String COLUMN_LAST_VISIT_TIMESTAMP = "lastVisitTimestamp";

    protected static final String COLUMN_GRID_LAT = "gridLat";

    protected static final String COLUMN_GRID_LONG = "gridLong";

    public static final byte[] EMPTY_JSON = "{}".getBytes();

    @VisibleForTesting
    public static final long MAX_AGE_MS = TimeUnit.DAYS.toMillis(60);

    private static final short MAX_RECENT_TRIPS = 5;

    /**
     * Six is five recent trips plus one grid.
     */
    private static final short MAX_NUM_GRIDS = MAX_RECENT_TRIPS + 1;

    /**
     * The composite primary key on latitude and longitude is what lets insert replace an existing
     * grid instead of adding a second row.
     */
    private static final String createTableSql = String.format(Locale.US,
            "CREATE TABLE %s (%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, PRIMARY KEY (%s, %s))"
            , TABLE_NAME,
            COLUMN_GRID_LAT, COLUMN_GRID_LONG, COLUMN_FETCH_TIMESTAMP,
            COLUMN_LAST_VISIT_TIMESTAMP, COLUMN_GRID_LAT, COLUMN_GRID_LONG);

    public final SQLiteDatabase database;

    private final Context appContext;

    static void createTable(@NonNull SQLiteDatabase database) {
        database.execSQL(createTableSql);
    }

    static void recreateTable(@NonNull SQLiteDatabase database) {
        DatabaseUtils.dropTable(database, TABLE_NAME);
        createTable(database);
    }

    /**
     * Deletes every row, and when a context is given also every app file with the grid file
     * prefix, including files that no longer have a row.
     */
    static void clearAll(@NonNull SQLiteDatabase database, @Nullable Context appContext) {
        database.delete(TABLE_NAME, null, null);

        if (appContext != null) {
            String[] fileList = appContext.fileList();
            if (fileList != null) {
                for (String fileName : fileList) {
                    if (fileName.startsWith("gallevo_transit_")) {
                        appContext.deleteFile(fileName);
                    }
                }
            }
        }
    }

    GisGridDataStore(@NonNull SQLiteDatabase sqLiteDatabase, Context appContext) {
        database = sqLiteDatabase;
        this.appContext = appContext;
    }

    public final boolean insert(GisGrid gisGrid) {
        // Delete old grids that have expired
        long timestamp = Clock.getTimestamp();
        // Example: if now is day 100 in milliseconds, grids fetched before day 40 are removed.
        int deletedCount = deleteRows(COLUMN_FETCH_TIMESTAMP + " < ?", String.valueOf(timestamp - MAX_AGE_MS));

        // Delete grids visited before the MAX_NUM_GRIDS most recently visited ones
        Cursor c = this.database.query(
                TABLE_NAME,
                new String[]{COLUMN_LAST_VISIT_TIMESTAMP},
                "",
                null,
                null,
                null,
                COLUMN_LAST_VISIT_TIMESTAMP + " DESC",
                String.valueOf(MAX_NUM_GRIDS));
        if (c != null) {
            // Only when six rows came back is the last one the sixth most recent; rows visited
            // strictly earlier are removed, while rows tying with it are kept.
            if (c.getCount() == MAX_NUM_GRIDS && c.moveToLast()) {
                deletedCount += deleteRows(COLUMN_LAST_VISIT_TIMESTAMP + " < ?",
                        String.valueOf(c.getLong(0)));
            }

            c.close();
        }

        GallevoLogger.debug("GisGridDataStore", "insert", "Removed %d GisGrid points", deletedCount);

        // Add the gridpoint
        GallevoLogger.debug("GisGridDataStore", "insert", "Saving GisGrid point: (%d, %d) lastVisitTimestamp:%d",
                gisGrid.gridLat, gisGrid.gridLong, gisGrid.lastVisitAt);

        // The file is written before the row, so an IOException returns false with no row added
        // for this grid.
        String fileName = fileNameFor(gisGrid);
        FileOutputStream fos;
        try {
            // Mode 0 is private mode, which overwrites any earlier file for the same grid.
            fos = this.appContext.openFileOutput(fileName, 0);
            try {
                fos.write(gisGrid.data);
                fos.flush();
            } catch (Throwable e) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    // ignore
                }
                throw e;
            }
        } catch (IOException e) {
            return false;
        }
        try {
            fos.close();
        } catch (IOException e) {
            // ignore
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_GRID_LAT, gisGrid.gridLat);
        contentValues.put(COLUMN_GRID_LONG, gisGrid.gridLong);
        contentValues.put(COLUMN_FETCH_TIMESTAMP, gisGrid.fetchedAt);
        contentValues.put(COLUMN_LAST_VISIT_TIMESTAMP, gisGrid.lastVisitAt);
        // Replacing on conflict updates the times of a grid that is already stored.
        this.database.insertWithOnConflict(TABLE_NAME, null, contentValues,
                SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    public final GisGrid find(GisGrid gisGrid) {
        GisGrid result = null;
        // Matches on both key columns, using gridKeyArgs to supply them as strings.
        Cursor c = this.database.query(TABLE_NAME, null,
                COLUMN_GRID_LAT + " = ? AND " + COLUMN_GRID_LONG + " = ?",
                gridKeyArgs(gisGrid), null, null, null);
        try {
            if (c != null && c.getCount() != 0 && c.moveToNext()) {
                // The last-visit time is not read back, and the bytes are filled in from the file
                // next.
                result = new GisGrid(
                        c.getLong(c.getColumnIndex(COLUMN_GRID_LAT)),
                        c.getLong(c.getColumnIndex(COLUMN_GRID_LONG)),
                        c.getLong(c.getColumnIndex(COLUMN_FETCH_TIMESTAMP)),
                        null);
                InputStream fis = this.appContext.openFileInput(fileNameFor(result));
                result.data = IoUtils.readBytes(fis);
            }
        } catch (IOException e) {
            // A missing or unreadable file makes find return null even though the row exists.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    @VisibleForTesting
    private int deleteRows(String selection, String... selectionArgs) {
        Cursor c = this.database.query(TABLE_NAME,
                new String[]{COLUMN_GRID_LAT, COLUMN_GRID_LONG},
                selection,
                selectionArgs,
                null,
                null,
                null);
        try {
            if (c != null && c.getCount() != 0) {
                while (c.moveToNext()) {
                    GisGrid gisGrid = new GisGrid(c.getLong(0), c.getLong(1), 0L, null);
                    this.appContext.deleteFile(fileNameFor(gisGrid));
                }
            } else {
                // Returns 0 without issuing a delete when no rows match.
                return 0;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Returns the number of rows deleted, which insert adds up for its log line.
        return this.database.delete(TABLE_NAME, selection, selectionArgs);
    }

    public static String[] gridKeyArgs(GisGrid gisGrid) {
        return new String[]{
                String.valueOf(gisGrid.gridLat),
                String.valueOf(gisGrid.gridLong)
        };
    }

    @VisibleForTesting
    private static String fileNameFor(GisGrid gisGrid) {
        return "gallevo_transit_" + gisGrid.gridLat + "_" + gisGrid.gridLong + ".json";
    }
}
