/*
 * Tests of the main activity and the interface manager that carry messages between web pages,
 * MsgService, video calls and face verification. setUp clears the shared web-view list, resets the
 * audit result and the statics set by an earlier run, creates MsgService and makes binding to it
 * return that instance's binder. start() builds MainActivity, idles the looper and drops the
 * permission screen it opens. Most tests open Page objects and check the scripts that were
 * evaluated in each of them.
 */
package com.talviria.Intelligence_App;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.ali.face.AlgManager;
import com.alibaba.security.rp.RPSDK;
import com.gardatia.sandbox.common.ZMethod;
import com.talviria.Intelligence_App.AppInterface.InterfaceManager;
import com.talviria.Intelligence_App.wxapi.MainActivity;
import com.talviria.Intelligence_App.wxapi.WXEntryActivity;
import com.talviria.videotalk.MqttPeer;
import com.talviria.videotalk.VideoTalkTest;
import com.talviria.videotalk.service.MsgService;
import com.talviria.videotalk.ui.activity.VideoTalkActivity;

import io.dcloud.feature.internal.sdk.SDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;
    private ServiceController<MsgService> serviceController;
    private MsgService service;
    private ActivityController<MainActivity> mainController;

    @Before
    public void setUp() throws Exception {
        MqttPeer.ensureBroker();
        app = RuntimeEnvironment.getApplication();
        // The shared web-view list would otherwise keep pages from earlier tests.
        SDK.obtainAllIWebview().clear();
        RPSDK.setAuditResult(RPSDK.AUDIT.AUDIT_NOT);
        // A new process: nothing handed on yet.
        ZMethod.setStaticFieldValue(InterfaceManager.class, "videoTalkService", null);
        ZMethod.setStaticFieldValue(AlgManager.class, "m_SecurityBody", null);
        serviceController = Robolectric.buildService(MsgService.class).create();
        service = serviceController.get();
        // Binding to MsgService returns this instance's binder, so the activity and this test use
        // the same service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MsgService.class),
                new ComponentName(app, MsgService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Only tests that called start() have an activity to tear down.
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        service.stopListener();
        serviceController.destroy();
    }

    private MainActivity start() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the startup work the activity posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The permission request's own screen.
        shadowOf(app).getNextStartedActivity();
        return mainController.get();
    }

    @Test
    public void startAsksForPermissionsStartsAndHandsOnTheServiceAndInitsFaceVerification() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = start();

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Request code 2 asks for storage and audio only.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);
        assertEquals(MsgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A service message reaches an open HuiJian_Info page as a callback script.
        Page page = Page.open("HuiJian_Info.html");
        service.reciveActivityMsg("MSG_VIDEOTALK_CONNECT_SUCC");
        assertEquals(List.of("javascript:videoTalkCallBack('MSG_VIDEOTALK_CONNECT_SUCC')"), page.scripts);

        InterfaceManager.faceAuthentication("manual", "token");
        // The default audit result from setUp leads to the failure toast.
        assertEquals("认证失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeShowsTheCallScreenAgainWithTheSavedValues() throws Exception {
        MainActivity main = start();
        mainController.pause().resume();
        // Gives background work time to run; with no call in progress, resuming starts nothing.
        Thread.sleep(300);
        assertNull(shadowOf(app).getNextStartedActivity());

        InterfaceManager.videoTalk_Connect("target1", "biz", "Name", "http://img");
        Intent call = awaitStartedActivity();
        // The call screen is built from the intent so it is running when the main screen resumes.
        ActivityController<VideoTalkActivity> screen = Robolectric.buildActivity(VideoTalkActivity.class, call).setup();
        mainController.pause().resume();
        Intent again = awaitStartedActivity();
        assertEquals("target1", again.getStringExtra("sessionId"));
        assertEquals("Name", again.getStringExtra("sName"));
        assertEquals("http://img", again.getStringExtra("sUrl"));
        // Resuming restarts the call screen with the saved session id, name and image URL, and
        // joinChannal true.
        assertTrue(again.getBooleanExtra("joinChannal", false));
        screen.pause().stop().destroy();
        assertNotNull(main);
    }

    private Intent awaitStartedActivity() throws Exception {
        return VideoTalkTest.awaitStartedActivity(app);
    }

    @Test
    public void permissionResultsToast() {
        MainActivity main = start();
        String[] camera = { Manifest.permission.CAMERA };
        // Request code 1 shows one toast when granted and another when denied.
        main.onRequestPermissionsResult(1, camera, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("权限已申请", ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(1, camera, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("您拒绝权限", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A code 2 denial with no rationale shows no toast.
        main.onRequestPermissionsResult(2, camera, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(ShadowToast.getLatestToast());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // With a rationale in place, a code 2 grant shows nothing and a denial shows a toast.
        main.onRequestPermissionsResult(2, camera, new int[] { PackageManager.PERMISSION_GRANTED });
        assertNull(ShadowToast.getLatestToast());
        main.onRequestPermissionsResult(2, camera, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("权限未申请", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singlePowerAsksForTheCameraOrOpensItOnEveryEditorPage() {
        MainActivity main = start();
        Page editor = Page.open("editorInfo.html");
        Page other = Page.open("index.html");
        Page editor2 = Page.open("editorInfo.html");

        // Without the camera it asks for it with request code 1 and runs no script.
        MainActivity.singlePower();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
        assertTrue(editor.scripts.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity.singlePower();
        // Once granted, getImage runs on every editorInfo page and on no other page.
        assertEquals(List.of("javascript:getImage()"), editor.scripts);
        assertEquals(List.of("javascript:getImage()"), editor2.scripts);
        assertTrue(other.scripts.isEmpty());

        // Below Android M the camera was granted at install.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        int sdk = Build.VERSION.SDK_INT;
        // Below Android M it runs getImage even though the camera is denied; SDK_INT is restored
        // in finally so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            MainActivity.singlePower();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(2, editor.scripts.size());
    }

    @Test
    public void startListenerWaitsForTheServiceThenListens() throws Exception {
        MqttPeer caller = new MqttPeer("caller20");
        // Registered before the activity or service exists, so the listener has to wait for the
        // service.
        InterfaceManager.videoTalk_StartListener("me20", "PAD", "NOMAL", "Me", "http://me");
        Thread.sleep(300);
        start();
        // The waiting thread looks for the service once a second, then connects and subscribes.
        Thread.sleep(2500);
        // The connect request carries the channel room20, which becomes the call screen's
        // sessionId, and the reply's error code is 0.
        caller.send("me20", "caller20", "VIDEOTALK_CONNECT_REQ", "sRTCChannelId", "room20", "sBusinessType", "X");
        Intent call = awaitStartedActivity();
        assertEquals("room20", call.getStringExtra("sessionId"));
        assertEquals("0", caller.await("VIDEOTALK_CONNECT_RSP").getString("sErrorCode"));
        assertFalse(InterfaceManager.isConnected("caller20", "X", "Me", ""));
        caller.close();
    }

    @Test
    public void messagesReachOnlyTheFirstListedPageEscaped() {
        start();
        Page unlisted = Page.open("index.html");
        Page first = Page.open("wj_appoint_detail.html");
        Page second = Page.open("tab-top-subpage-6.html");
        // Messages still reach pages with a null callback handle.
        service.setCallBackHandle(null);
        InterfaceManager.setVideoTalkService(service);

        // The close-talking message reaches the page as the close callback.
        service.reciveActivityMsg("MSG_VIDEOTALK_CLOSE_TALKING");
        // Quotes, angle brackets and newline are escaped, so the text stays inside the script's
        // single-quoted string.
        new InterfaceManager().msgProcess("it's <\"a\">\n");
        assertEquals(List.of("javascript:videoTalkCallBack('MSG_VIDEOTALK_CLOSE')",
                "javascript:videoTalkCallBack('it\\'s \\u003c\\\"a\\\"\\u003e\\n')"), first.scripts);
        // Only the first listed page gets scripts; the unlisted page and the second listed page
        // get none.
        assertTrue(unlisted.scripts.isEmpty());
        assertTrue(second.scripts.isEmpty());
    }

    @Test
    public void faceVerificationPassesOnThePageOfItsTypeOrToasts() {
        Page lawcard = Page.open("lv_realname_lawcard.html");
        Page submit = Page.open("lv_lawyer_submitinfo.html");
        RPSDK.setAuditResult(RPSDK.AUDIT.AUDIT_PASS);
        InterfaceManager.faceAuthentication("manual", "t");
        // Before the activity starts, a passing audit runs no script.
        assertTrue(lawcard.scripts.isEmpty());

        start();
        InterfaceManager.faceAuthentication("manual", "t");
        // Manual verification calls back only the lawcard page, and automatic only the submit-info
        // page.
        assertEquals(List.of("javascript:authPass('sucess')"), lawcard.scripts);
        assertTrue(submit.scripts.isEmpty());
        InterfaceManager.faceAuthentication("automatic", "t");
        assertEquals(List.of("javascript:authPass('sucess')"), submit.scripts);
        assertEquals(1, lawcard.scripts.size());

        RPSDK.setAuditResult(RPSDK.AUDIT.AUDIT_FAIL);
        InterfaceManager.faceAuthentication("manual", "t");
        // A failed audit shows a toast and adds no script.
        assertEquals("认证不通过", ShadowToast.getTextOfLatestToast());
        assertEquals(1, lawcard.scripts.size());
    }

    @Test
    public void wechatCallbackScreenIsExportedAndOpens() throws Exception {
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0);
        // The screen must be exported in the manifest, and it opens without error.
        assertTrue(info.exported);
        assertNotNull(Robolectric.buildActivity(WXEntryActivity.class).setup().get());
    }
}
