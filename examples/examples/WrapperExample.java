/*
 * Runs a Robolectric test whose Application starts the sandbox wrapper in single mode, first in
 * attachBaseContext and then in onCreate, before the test body runs. The test takes the enhance
 * module, draws a watermark on an activity and removes it again, and watches for a screenshot by
 * inserting an image row into a media store provider registered under MediaStore's authority.
 * Results are printed and nothing is asserted.
 */
package examples;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;

import com.gardatia.sandbox.MediaStoreProvider;
import com.gardatia.sandbox.enhance.EnhanceManager;
import com.gardatia.sandbox.manager.UUEnv;
import com.gardatia.sandbox.manager.UUWrapperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** An app carrying the sandbox wrapper: its Application starts the wrapper, an Activity uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WrapperExample.ExampleApp.class)
public class WrapperExample {
    public static class ExampleApp extends Application {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            // Comes after super.attachBaseContext, so the base context is already in place when
            // the wrapper reads the environment.
            UUWrapperManager.attachBaseContext(this, new UUWrapperManager.Builder().enableModeSingle());
            System.out.println("attachBaseContext: mode " + UUEnv.getSandboxMode() + ", package " + UUEnv.getPackageName());
        }

        @Override
        public void onCreate() {
            super.onCreate();
            UUWrapperManager.onCreate(this);
            System.out.println("onCreate: wrapper version " + UUWrapperManager.getVersion());
        }
    }

    @Test
    public void run() {
        // getModule must return an EnhanceManager for this key, or the cast throws.
        EnhanceManager enhance = (EnhanceManager) UUWrapperManager.getModule(UUEnv.MODULE_ENHANCE);
        System.out.println("getModule(enhance): " + enhance);
        System.out.println("getModule(vpn): " + UUWrapperManager.getModule(UUEnv.MODULE_VPN));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        enhance.showWaterMark(activity, "user@example uuTimeStamp", 40, 10, "400000FF", "80000000", 30, 1);
        // Runs the view changes posted to the main looper, so the child count reflects the
        // watermark.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("showWaterMark: decor view children " + ((android.view.ViewGroup) activity.getWindow().getDecorView()).getChildCount());

        // The phone's media store, which the host would have.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The listener prints the id of each screenshot image reported to it.
        enhance.setScreenShotListener(activity, imgId -> System.out.println("onShot: image " + imgId));
        enhance.startMonitorScreenshot(activity);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, "/sdcard/Pictures/Screenshots/Screenshot_1.png");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_1.png");
        // The insert comes between starting and stopping the monitor, the only window in which it
        // can be reported.
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        enhance.stopMonitorScreenshot(activity);

        enhance.hideWaterMark(activity);
        // Comparing this count with the one after showWaterMark shows whether the watermark view
        // left the decor view.
        System.out.println("hideWaterMark: decor view children " + ((android.view.ViewGroup) activity.getWindow().getDecorView()).getChildCount());
    }
}
