/*
 * Stand-in for the sandbox host's own content provider (authority ending ".gardatia.sandbox.pvdrcv"),
 * which is not part of this project. It only keeps each call it receives so that a caller can see
 * what the wrapper pushed; the example and the tests register it as the sandbox host would.
 */
package com.gardatia.sandbox.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SandboxHostProvider extends ContentProvider {
    public static final List<Bundle> CALLS = new ArrayList<Bundle>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle call = new Bundle(extras);
        call.putString("method", method);
        synchronized (CALLS) {
            CALLS.add(call);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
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
