/*
 * Keeps inserted images in memory and notifies observers with the new item's URI, so code that
 * watches the media store can be driven in tests.
 */
package com.gardatia.sandbox;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** Test media store: keeps inserted images and tells observers, as the system's provider does. */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Each row holds id, file path and display name in that order.
     */
    private final List<Object[]> rows = new ArrayList<Object[]>();

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ids run 1, 2, 3 in insertion order; nothing is ever removed, so size plus one stays
        // unique.
        long id = rows.size() + 1;
        rows.add(new Object[] { id, values.getAsString(MediaStore.Images.Media.DATA), values.getAsString(MediaStore.Images.Media.DISPLAY_NAME) });
        Uri item = ContentUris.withAppendedId(uri, id);
        // Observers receive the item URI, for example the base URI ending in /2 for the second
        // insert.
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Rows go in as stored, whatever the projection, so callers must ask for exactly three
        // columns in id, path, name order; rows come back newest first.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = rows.size() - 1; i >= 0; i--) {
            cursor.addRow(rows.get(i));
        }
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
