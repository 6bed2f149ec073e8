package com.gallevo.sdk.config;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class DatabaseUtils {

    public static void addColumnIfNotExists(
            SQLiteDatabase db, String table, String column, String columnType) {
        // A closed database is logged and left untouched; the caller gets no error, and
        // addColumnAndSetValue still goes on to its UPDATE.
        if (!db.isOpen()) {
            String message =
                    "DB is not open. Cannot execute addColumnIfNotExists for "
                            + table
                            + ","
                            + column;
            new IllegalStateException(message);
            ErrorReporter.noOp();
            GallevoLogger.log("SQLiteUtility", "addColumnIfNotExists", message);
            return;
        }
        if (columnExists(db, table, column)) {
            return;
        }
        // Table, column and type go into the statement exactly as given, e.g. ("trips", "score",
        // "INTEGER") gives ALTER TABLE trips ADD COLUMN score INTEGER;.
        db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s;", table, column, columnType));
    }

    public static void addColumnWithDefault(
            SQLiteDatabase db,
            String table,
            String column,
            String columnType,
            String defaultValue) {
        // The default is wrapped in single quotes so it is written as an SQL string literal, e.g.
        // abc becomes 'abc'.
        addColumnAndSetValue(db, table, column, columnType, "'" + defaultValue + "'");
    }

    public static void addColumnAndSetValue(
            SQLiteDatabase db, String table, String column, String columnType, String value) {
        addColumnIfNotExists(db, table, column, columnType);
        // The UPDATE has no WHERE clause, so every row gets the value, and it runs even when the
        // column already existed.
        db.execSQL("UPDATE " + table + " SET " + column + " = " + value);
    }

    public static void dropTable(@NonNull SQLiteDatabase db, @NonNull String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    public static void dropAllTables(SQLiteDatabase db) {
        final Cursor c =
                db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        // Names are collected and the cursor closed before any DROP, so the schema does not change
        // while sqlite_master is still being read.
        final List<String> tables = new ArrayList<>();

        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();

        // drop each table
        for (String table : tables) {
            // skip android metadata table
            if (!table.equals("android_metadata")) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    public static boolean columnExists(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean found = false;
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (column.equals(cursor.getString(1))) {
                    found = true;
                    break;
                }
                cursor.moveToNext();
            }
        } catch (Throwable e) {
            // The cursor is closed on every path: here before rethrowing, and below before either
            // return.
            cursor.close();
            throw e;
        }
        if (found) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }
}
