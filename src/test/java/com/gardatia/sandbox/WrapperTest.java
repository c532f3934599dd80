/*
 * Tests of the sandbox wrapper: attaching with a builder's mode bits, creating modules and looking
 * them up by name, and the enhance module's screen, call-state, provider and white-list features.
 * setUp attaches with a default builder, runs onCreate and keeps the enhance module that the later
 * tests use. Several checks read the application's recorded started services and activities, or
 * reflect into static fields, so each test resets the statics it counts on.
 */
package com.gardatia.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;


import com.gardatia.sandbox.common.ZMethod;
import com.gardatia.sandbox.enhance.EnhanceManager;
import com.gardatia.sandbox.enhance.EnhanceService;
import com.gardatia.sandbox.host.SandboxHostProvider;
import com.gardatia.sandbox.manager.UUEnv;
import com.gardatia.sandbox.manager.UUWrapperManager;
import com.gardatia.sandbox.zbox.ZBoxManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WrapperTest {
    private Application app;
    private EnhanceManager enhance;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // attachBaseContext comes before onCreate, and modules are looked up only after both.
        UUWrapperManager.attachBaseContext(app, new UUWrapperManager.Builder());
        UUWrapperManager.onCreate(app);
        enhance = (EnhanceManager) UUWrapperManager.getModule(UUEnv.MODULE_ENHANCE);
    }

    @Test
    public void lifecycleKeepsContextAndModeAndCreatesModulesByName() {
        // With both modes enabled, the mode read back is single, and the context passed in is
        // kept.
        UUWrapperManager.attachBaseContext(app, new UUWrapperManager.Builder().enableModeZBox().enableModeSingle());
        assertEquals(UUEnv.SANDBOX_MODE_SINGLE, UUEnv.getSandboxMode());
        assertEquals(app, UUEnv.getContext());
        assertNotNull(enhance);
        assertTrue(UUWrapperManager.getModule("enhance") instanceof EnhanceManager);
        // The VPN module is not created under this setup, and an unknown name also gives null.
        assertNull(UUWrapperManager.getModule(UUEnv.MODULE_VPN));
        assertNull(UUWrapperManager.getModule("none"));
    }

    @Test
    public void onlyModulesEnabledByTheModeBitsAreAttachedAndCreated() {
        // The counters are static, so they are zeroed before counting.
        ZBoxManager.created = ZBoxManager.attached = ZBoxManager.onCreated = 0;
        UUWrapperManager.attachBaseContext(app, new UUWrapperManager.Builder().enableModeControl());
        UUWrapperManager.onCreate(app);
        // Control mode never calls the ZBox module.
        assertEquals(0, ZBoxManager.attached + ZBoxManager.onCreated);

        UUWrapperManager.attachBaseContext(app, new UUWrapperManager.Builder().enableModeZBox());
        UUWrapperManager.onCreate(app);
        // ZBox mode attaches and creates the module exactly once each.
        assertEquals(1, ZBoxManager.attached);
        assertEquals(1, ZBoxManager.onCreated);
        assertTrue(UUWrapperManager.getModule(UUEnv.MODULE_ZBOX) instanceof ZBoxManager);
        // onCreateModule runs at most once, so the module instance is created once and reused.
        assertTrue(ZBoxManager.created <= 1);
    }

    @Test
    public void versionComesFromTheAssetAndIsZeroWithoutIt() {
        // The test application's asset gives version 1.
        assertEquals(1, UUWrapperManager.getVersion());
        // The wrapper returns itself as application context, so UUEnv sees the context whose
        // getAssets is null.
        UUEnv.setContext(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public android.content.res.AssetManager getAssets() {
                return null;
            }
        });
        // With no assets the version is 0 rather than a failure.
        assertEquals(0, com.gardatia.sandbox.manager.UUModuleCacher.getVersion());
    }

    @Test
    public void watermarkIsLaidOverTheDecorViewUpdatedAndRemoved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int before = decor.getChildCount();

        enhance.showWaterMark(activity, "user uuTimeStamp uuSeq", 40, 10, "FF0000", "000000", 30, 1);
        // The mark is added through the main looper, so it appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, decor.getChildCount());
        // The mark is the new last child of the decor view, and its second child holds the text.
        LinearLayout mark = (LinearLayout) decor.getChildAt(before);
        String text = (String) ZMethod.getFieldValue(mark.getChildAt(1), "text");
        assertTrue(text, text.matches("user  \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d  "));

        enhance.showWaterMark(activity, "plain", 40, 10, "FF0000", "000000", 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // A second show updates the existing mark instead of adding another.
        assertEquals(before + 1, decor.getChildCount());
        assertTrue(((String) ZMethod.getFieldValue(mark.getChildAt(1), "text")).matches("plain \\d{4}-.* "));

        enhance.showWaterMark(activity, "only uuSeq", 40, 10, "FF0000", "000000", 0, 2);
        // Checked without idling, so an existing mark's text changes at once.
        assertEquals("only ", ZMethod.getFieldValue(mark.getChildAt(1), "text"));

        enhance.hideWaterMark(activity);
        // Hiding removes the mark immediately.
        assertEquals(before, decor.getChildCount());

        enhance.showWaterMark(activity, "uuSeq", 40, 10, "FF0000", "000000", 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // After hiding, a later show adds a new mark.
        assertEquals(before + 1, decor.getChildCount());
    }

    @Test
    public void screenshotsSavedToTheMediaStoreReachTheListener() {
        // Registers the provider under the media authority so the inserts below go to
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        final List<Long> shots = new ArrayList<Long>();
        enhance.setScreenShotListener(app, shots::add);
        enhance.startMonitorScreenshot(app);

        // The rows get ids 1 to 4; the camera photo is not reported, while the image in the
        // Screenshots folder and the one whose name starts with ScreenShot are.
        saveImage("/sdcard/DCIM/Camera/IMG_1.jpg", "IMG_1.jpg");
        saveImage("/sdcard/Pictures/Screenshots/a.png", "a.png");
        saveImage("/sdcard/Pictures/b.png", "ScreenShot_b.png");
        enhance.stopMonitorScreenshot(app);
        // Inserted after monitoring stopped, so id 4 never reaches the listener.
        saveImage("/sdcard/Pictures/Screenshots/c.png", "c.png");

        assertEquals(List.of(2L, 3L), shots);
    }

    private void saveImage(String path, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void lockTaskStartsAndStops() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        enhance.startLockTask(activity);
        assertTrue(shadowOf(activity).isLockTask());
        enhance.stopLockTask(activity);
        assertFalse(shadowOf(activity).isLockTask());
    }

    @Test
    public void holderBinderIsPushedToTheSandboxProvider() {
        ProviderInfo info = new ProviderInfo();
        // The authority the enhance module sends to; the provider records every call in its static
        // CALLS list.
        info.authority = app.getPackageName() + ".gardatia.sandbox.pvdrcv";
        info.packageName = app.getPackageName();
        info.name = SandboxHostProvider.class.getName();
        Robolectric.buildContentProvider(SandboxHostProvider.class).create(info);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        // CALLS is static, so it is cleared before counting.
        SandboxHostProvider.CALLS.clear();

        // Registration pushes one call at once with type 2, the service name, a binder and the
        // package name.
        enhance.registHolderService("com.example/.HolderService");
        Bundle first = SandboxHostProvider.CALLS.get(0);
        assertEquals(2, first.getInt("bdk_typ"));
        assertEquals("com.example/.HolderService", first.getString("bdk_svr"));
        assertNotNull(first.getBinder("bdk_bnd"));
        assertEquals(app.getPackageName(), first.getString("a2upkg"));

        app.sendBroadcast(new Intent(UUEnv.getProtocolAction()).putExtra("bdk_typ", 1));
        app.sendBroadcast(new Intent(UUEnv.getProtocolAction()).putExtra("bdk_typ", 3));
        shadowOf(Looper.getMainLooper()).idle();
        // Only one of the two broadcasts adds a call; the later check shows that type 1 is the one
        // that does.
        assertEquals(2, SandboxHostProvider.CALLS.size());

        // After unregistering, a type 1 broadcast still pushes a call, now with no service name.
        enhance.unregisteHolderService();
        app.sendBroadcast(new Intent(UUEnv.getProtocolAction()).putExtra("bdk_typ", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, SandboxHostProvider.CALLS.size());
        assertNull(SandboxHostProvider.CALLS.get(2).getString("bdk_svr"));
        assertEquals("content://" + info.authority, UUEnv.getSandboxUri());
    }

    @Test
    public void callStateStartsTheFlagAndCallActivities() {
        // Registering starts EnhanceService, which Robolectric only records, so the test creates
        // and starts it by hand.
        enhance.registUUCallState("test.FLAG", "test.CALL");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EnhanceService.class.getName(), started.getComponent().getClassName());
        ServiceController<EnhanceService> service = Robolectric.buildService(EnhanceService.class, started).create().startCommand(0, 1);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // Off-hook with no ring before it starts no activity.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing starts the flag activity with the lock extra false; a second ring in a row
        // starts nothing.
        Intent ringing = shadowOf(app).getNextStartedActivity();
        assertEquals("test.FLAG", ringing.getAction());
        assertFalse(ringing.getBooleanExtra(EnhanceManager.LOCK_FLAG, true));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Off-hook after ringing starts the call activity, and going idle starts the flag activity
        // with the lock extra true.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("test.CALL", shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Intent idle = shadowOf(app).getNextStartedActivity();
        assertEquals("test.FLAG", idle.getAction());
        assertTrue(idle.getBooleanExtra(EnhanceManager.LOCK_FLAG, false));

        // Unregistering stops the service.
        enhance.unregistUUCallState();
        assertEquals(EnhanceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void whiteListGoesToTheEmmClientInChunksOf200() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < 450; i++) {
            list.add("pkg" + i);
        }
        // 450 packages go out as 200, 200 and 50: the first intent carries option 0 and the later
        // ones option 1, and chunk i starts at package i times 200.
        enhance.setWhiteList(list);
        int[] sizes = { 200, 200, 50 };
        for (int i = 0; i < sizes.length; i++) {
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals("com.gardatia.emm.android.action.SET_EMM_WHITE_LIST", sent.getAction());
            assertEquals(i == 0 ? 0 : 1, sent.getIntExtra("OPTION", -1));
            assertEquals(sizes[i], sent.getStringArrayListExtra("LIST").size());
            assertEquals("pkg" + (i * 200), sent.getStringArrayListExtra("LIST").get(0));
        }
        assertNull(shadowOf(app).getNextStartedService());

        // A null list still sends one intent, with option 0 and an empty list.
        enhance.setWhiteList(null);
        Intent empty = shadowOf(app).getNextStartedService();
        assertEquals(0, empty.getIntExtra("OPTION", -1));
        assertTrue(empty.getStringArrayListExtra("LIST").isEmpty());
    }

    @Test
    public void endCallIsFalseWithoutATelephonyService() {
        // The test environment has no telephony service, so the call gives false instead of
        // throwing.
        assertFalse(EnhanceManager.endCall());
    }

    @Test
    public void envAndReflectionHelpers() {
        assertEquals(app.getPackageName(), UUEnv.getPackageName());
        assertEquals(app.getPackageName() + ".gardatia.ACTION", UUEnv.getProtocolAction());
        assertEquals(app.getApplicationInfo().uid, UUEnv.getUid());
        assertEquals(app.getApplicationInfo().dataDir, UUEnv.getDataPath());
        assertNotNull(UUEnv.getThreadLooper());
        // Each call returns the same looper.
        assertEquals(UUEnv.getThreadLooper(), UUEnv.getThreadLooper());

        // Static fields can be set through the class and read through its name.
        ZMethod.setStaticFieldValue(ZBoxManager.class, "attached", 7);
        assertEquals(7, ZMethod.getStaticFieldValue(ZBoxManager.class.getName(), "attached"));
        ZBoxManager module = new ZBoxManager();
        // A missing field or method gives null rather than an exception.
        assertNull(ZMethod.getFieldValue(module, "missing"));
        assertNull(ZMethod.getDeclaredMethod(module, "missing"));
        // Methods are found by name and parameter types.
        assertNotNull(ZMethod.getDeclaredMethod(module, "onCreateModule", Context.class));
    }
}
