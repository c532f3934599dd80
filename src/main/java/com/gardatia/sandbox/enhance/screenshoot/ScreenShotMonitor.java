/*
 * Watches the external images table and, on every change, reads the newest row to decide whether a
 * screenshot just appeared. One instance is shared through getInstance. start registers the
 * observer and stop removes it; both are synchronized and check the observer field, so repeated
 * calls do nothing. The listener is read once per check, and lastShotId holds one id so that a row
 * raising several notifications is reported once.
 */
package com.gardatia.sandbox.enhance.screenshoot;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.gardatia.sandbox.common.ZMethod;

import java.util.Locale;

/**
 * Watches the media store's images and reports those whose path or name marks them a screenshot.
 */
public class ScreenShotMonitor {
    private static ScreenShotMonitor instance;

    private final Context context;
    private ScreenShotListener listener;
    private ContentObserver observer;
    private long lastShotId = -1;

    private ScreenShotMonitor(Context context) {
        // The application context is kept where there is one, so the process-wide instance does
        // not hold on to an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ScreenShotMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenShotMonitor(context);
        }
        return instance;
    }

    public void setListener(ScreenShotListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (observer != null) {
            return;
        }
        // With no Handler, onChange is called directly on the thread that delivers the
        // notification, so checks and the listener run off the main thread.
        observer = new ContentObserver((Handler) null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkNewest();
            }
        };
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public synchronized void stop() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private void checkNewest() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME },
                    null, null, MediaStore.Images.Media._ID + " DESC");
            // Sorting by _ID descending puts the newest image first; a null cursor or an empty
            // table ends the check.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            final long id = cursor.getLong(0);
            // A path or name such as Screenshot_1.png matches after lower-casing; a null column
            // joins as the text "null".
            final String marks = (cursor.getString(1) + " " + cursor.getString(2)).toLowerCase(Locale.ROOT);
            final ScreenShotListener callback = listener;
            if (id != lastShotId && marks.contains("screenshot") && callback != null) {
                lastShotId = id;
                callback.onShot(id);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            ZMethod.closeQuietly(cursor);
        }
    }
}
