package com.gallevo.sdk.utilities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Created by the system at process start, before any other component; it keeps the application
 * context for code that runs without one, such as LogFileManager. It serves no data: every query
 * gives null and every change 0.
 */
public final class GallevoContentProvider extends ContentProvider {
    /**
     * Null until the system has created the provider. Code that runs before then gets null and
     * must allow for it.
     */
    @Nullable
    private static Context appContext;

    @Nullable
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public boolean onCreate() {
        // Keeps the application context rather than the provider's, so the static field never
        // holds a shorter-lived context.
        appContext = getContext().getApplicationContext();
        // True tells the system the provider loaded; it holds nothing else to set up.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
