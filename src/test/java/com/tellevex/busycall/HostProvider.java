/*
 * Answers content queries from preset tables. A test registers it under an authority and maps
 * exact URI strings to column names and rows. query builds a fresh MatrixCursor of those rows and
 * ignores projection, selection, arguments and sort order. It returns null for any URI without a
 * table, and the write methods change nothing.
 */
package com.tellevex.busycall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.HashMap;

/** The host's contacts or media provider as a test fills it: one cursor for each whole URI. */
public class HostProvider extends ContentProvider {
    private final HashMap<String, String[]> columns = new HashMap<String, String[]>();
    private final HashMap<String, Object[][]> rows = new HashMap<String, Object[][]>();

    public static HostProvider register(String authority) {
        return Robolectric.setupContentProvider(HostProvider.class, authority);
    }

    /**
     * Calling again with the same URI replaces its table; returning this lets calls chain.
     */
    public HostProvider rows(String uri, String[] columnNames, Object[]... values) {
        columns.put(uri, columnNames);
        rows.put(uri, values);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Lookup uses the full URI string, so a URI with an extra segment or query part finds
        // nothing.
        if (!columns.containsKey(uri.toString()))
            return null;
        MatrixCursor cursor = new MatrixCursor(columns.get(uri.toString()));
        for (Object[] row : rows.get(uri.toString()))
            cursor.addRow(row);
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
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
