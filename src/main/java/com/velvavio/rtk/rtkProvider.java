/*
 * Keeps the application context in a static field when the system creates the provider; getcont
 * returns null until onCreate has run. Every data method answers null or 0, so any query, insert,
 * update or delete through it finds nothing and changes nothing.
 */
package com.velvavio.rtk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Started by the system with the application, it keeps the application context the SDK runs with.
 * It serves no data.
 */
public class rtkProvider extends ContentProvider {
    private static Context context;

    public static Context getcont() {
        return context;
    }

    @Override
    public boolean onCreate() {
        // Keeps the application context rather than the provider's own, since the static field
        // outlives any single component.
        context = getContext().getApplicationContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
