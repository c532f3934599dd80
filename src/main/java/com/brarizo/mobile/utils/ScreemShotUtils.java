package com.brarizo.mobile.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * Screenshots and the checks that come before one: is the app in front, is the screen unlocked.
 */
public class ScreemShotUtils {

    /** Whether this app's process is not in the foreground. */
    public static boolean isBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first process whose pid or name matches decides the result.
                if (process.pid == Process.myPid() || context.getPackageName().equals(process.processName)) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // A null process list, or no matching process, counts as background.
        return true;
    }

    /** Whether the keyguard is locked. */
    public static boolean isClockScreem(Context context) {
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // No keyguard service counts as unlocked.
        return manager != null && manager.isKeyguardLocked();
    }

    /** The activity's decor view drawn into a bitmap; null when it has no size. */
    public static Bitmap takeScreenShot(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        View view = activity.getWindow().getDecorView();
        // A decor view that has not been laid out yet has zero size.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // At 4 bytes a pixel, a 1080 × 1920 view takes 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bitmap compressed as JPEG, in Base64. */
    public static String bitmaptoString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality is 60 out of 100. NO_WRAP keeps the text on one line, with no line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The MD5 of the text, as 32 hex digits. */
    public static String stringToMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, so 0x0a gives "0a". 16 bytes give 32
                // digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            BFDLog.e("md5 failed: %s", e.toString());
            // Null text also ends up here and returns "".
            return "";
        }
    }

    /** The status bar's height in pixels. */
    public static int getStatusBar(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // This is 0 when the platform has no status_bar_height dimen.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
