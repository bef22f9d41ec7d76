/*
 * A test double for Android's content provider that serves a fixed, in-memory table to code under
 * test. Each row is built with chained calls to row(). Each query returns every row in insertion
 * order, projected onto the asked columns. The uri, selection, arguments and sort order are
 * ignored, and all writes are no-ops.
 */
package com.lanmelix.quickcall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Test provider: one table of rows, returned in the order added, with the asked columns. */
public class TableProvider extends ContentProvider {
    /**
     * Each map holds one row from column name to value; a column a row lacks reads back as null.
     */
    private final List<Map<String, Object>> rows = new ArrayList<>();

    /** Adds a row from column, value pairs. */
    TableProvider row(Object... pairs) {
        Map<String, Object> row = new HashMap<>();
        // Pairs are read two at a time, so an odd count throws at pairs[i + 1], and a key that is
        // not a String fails the cast; a repeated column keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
        rows.add(row);
        return this;
    }

    @Override public boolean onCreate() { return true; }

    /**
     * Filtering and sorting never happen, so every query sees the whole table.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
