/*
 * An in-memory content provider standing in for media rows, keyed by uri and holding a file path.
 * query returns one row of the file name and the path for a known uri, or an empty cursor
 * otherwise. delete removes the entry and reports 1, or 0 if it was absent. The remaining
 * operations do nothing.
 */
package com.solnono.screenshotbomber.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers for the system's media provider: one row of DISPLAY_NAME and DATA per known uri.
 */
public class TestMediaProvider extends ContentProvider {
    /**
     * Public so tests seed and inspect rows directly.
     */
    public final Map<Uri, String> rows = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Columns come from the caller's projection. The row holds two values, name first and path
        // second, so the projection must list exactly DISPLAY_NAME then DATA, or addRow throws.
        MatrixCursor cursor = new MatrixCursor(projection);
        if (rows.containsKey(uri)) {
            cursor.addRow(new Object[]{new File(rows.get(uri)).getName(), rows.get(uri)});
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Selection and its arguments are ignored; only the exact uri matters.
        return rows.remove(uri) == null ? 0 : 1;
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
