/*
 * Drives MsgService, the call screen and the Zego setup under Robolectric, with MqttPeer clients
 * on a broker on this machine playing the far side of each call. setUp ensures the broker, which
 * also points the app at it, creates a fresh service whose callback messages are appended to
 * callbacks, and loads the call screen once per run. A peer publishes JSON commands to this side's
 * channel; the service records a request for VideoTalkActivity, and the test builds that screen
 * from the recorded intent and clicks its buttons, while answers arrive on the peer's own channel.
 * Waits are polls capped near 5 seconds, so a test expecting nothing spends the full wait.
 */
package com.talviria.videotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.talviria.videotalk.init.VideoTalkApplication;
import com.talviria.videotalk.init.ZegoAppHelper;
import com.talviria.videotalk.service.MsgService;
import com.talviria.videotalk.ui.activity.VideoTalkActivity;
import com.talviria.videotalk.utils.PrefUtil;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.constants.ZegoAvConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoTalkTest {
    /**
     * Static, so it lives across the tests of this class and only the first setUp pays for loading
     * the screen.
     */
    private static boolean screenLoaded;
    private Application app;
    private ServiceController<MsgService> serviceController;
    private MsgService service;
    /**
     * The test thread reads this list while callbacks are still being appended, which a
     * copy-on-write list allows without a concurrent-modification failure.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<String>();
    /**
     * Every screen built by awaitScreen is kept here so tearDown can destroy it; a test that
     * destroys a screen itself removes it first.
     */
    private final List<ActivityController<VideoTalkActivity>> screens = new ArrayList<ActivityController<VideoTalkActivity>>();
    private final List<MqttPeer> peers = new ArrayList<MqttPeer>();

    @Before
    public void setUp() throws Exception {
        MqttPeer.ensureBroker();
        app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(MsgService.class).create();
        service = serviceController.get();
        // Each message the service reports is appended in order, so tests can compare the whole
        // list with List.of(...).
        service.setCallBackHandle(callbacks::add);
        if (!screenLoaded) {
            // The first screen of a run takes seconds to load, longer than a call waits for its answer.
            Robolectric.buildActivity(VideoTalkActivity.class).setup().pause().stop().destroy();
            screenLoaded = true;
        }
    }

    @After
    public void tearDown() throws Exception {
        // Teardown goes from screens to the service's listener and the service, and only then
        // closes the peers' connections.
        for (ActivityController<VideoTalkActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        service.stopListener();
        serviceController.destroy();
        for (MqttPeer peer : peers) {
            peer.close();
        }
    }

    private MqttPeer peer(String channel) throws Exception {
        MqttPeer peer = new MqttPeer(channel);
        peers.add(peer);
        return peer;
    }

    private void listen(String channel, String deviceType, String identityType) throws Exception {
        service.startListener(channel, deviceType, identityType, "Me", "http://me");
        Thread.sleep(500);
    }

    /** The call screen that the service asked for, as the host opens it. */
    private VideoTalkActivity awaitScreen() throws Exception {
        // Robolectric only records the service's start request; building the activity from that
        // intent and running setup stands in for the system opening it.
        Intent intent = awaitStartedActivity();
        assertNotNull("no call screen was opened", intent);
        ActivityController<VideoTalkActivity> screen = Robolectric.buildActivity(VideoTalkActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The caller calls this service's channel; the call screen opens. */
    private VideoTalkActivity incomingCall(MqttPeer caller, String callerId, String me, String room) throws Exception {
        // Business type "X" is used here; the phone test shows a PHONE listener ignores
        // "QUANSHIKONG" calls.
        caller.send(me, callerId, "VIDEOTALK_CONNECT_REQ", "sRTCChannelId", room, "sBusinessType", "X");
        return awaitScreen();
    }

    private Intent awaitStartedActivity() throws Exception {
        return awaitStartedActivity(app);
    }

    /** The next activity that the app asked for within 5 seconds, or null. */
    public static Intent awaitStartedActivity(Application app) throws Exception {
        // 50 polls 100 ms apart give about 5 seconds. getNextStartedActivity consumes each intent,
        // so a later call sees only newer requests.
        for (int i = 0; i < 50; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private void awaitCallback(String msg) throws Exception {
        // Up to 100 passes of 50 ms; idling the main looper each pass runs work posted there, such
        // as finishing the screen or showing a toast. The failure message lists what did arrive.
        for (int i = 0; i < 100 && !callbacks.contains(msg); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(callbacks + " lacks " + msg, callbacks.contains(msg));
    }

    /**
     * Arguments come in key, value pairs: Integer goes to putInt, Long to putLong, and anything
     * else is cast to String. commit writes before returning, so the values are in place for the
     * next reInitZegoSDK.
     */
    private void setPrefs(Object... keysAndValues) {
        android.content.SharedPreferences.Editor editor = app.getSharedPreferences(PrefUtil.PREF_NAME, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Integer) {
                editor.putInt((String) keysAndValues[i], (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong((String) keysAndValues[i], (Long) value);
            } else {
                editor.putString((String) keysAndValues[i], (String) value);
            }
        }
        editor.commit();
    }

    /**
     * Before any sign key is stored, the service's creation leaves a 14-digit user id, a "VT_"
     * user name, an uninitialized live room and the init-failed toast.
     */
    @Test
    public void serviceInitKeepsTheUserAndFailsWithoutASignKey() {
        String userId = PrefUtil.getInstance().getUserId();
        assertTrue(userId.matches("\\d{14}"));
        assertTrue(PrefUtil.getInstance().getUserName().startsWith("VT_"));
        assertEquals(userId, ZegoLiveRoom.getUserId());
        assertFalse(ZegoAppHelper.getLiveRoom().isInitialized());
        assertEquals(app.getString(R.string.vt_toast_init_sdk_failed), ShadowToast.getTextOfLatestToast());

        // Starting the service must put it in the foreground with a notification; binding must
        // hand back this same service.
        serviceController.startCommand(0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        MsgService.Binder binder = (MsgService.Binder) service.onBind(new Intent());
        assertSame(service, binder.getMsgService());

        // Creating a second service must not replace the user id already kept.
        Robolectric.buildService(MsgService.class).create();
        assertEquals(userId, PrefUtil.getInstance().getUserId());
    }

    @Test
    public void initWithASignKeyAndACustomQuality() {
        // The sign key bytes {1, 0xfe} are stored in their text form. With live_quality 6 the
        // custom bitrate, fps and resolution entries reach the config, resolution 2 showing up as
        // a 360 by 640 encode size.
        setPrefs("app_flavor", 3, "app_id", 77L, "app_sign_key", ZegoAppHelper.convertSignKey2String(new byte[] { 1, (byte) 0xfe }),
                "business_type", 2, "live_quality", 6, "live_quality_bitrate", 800000, "live_quality_fps", 20, "live_quality_resolution", 2);
        VideoTalkApplication.getInstance().reInitZegoSDK();

        assertTrue(ZegoAppHelper.getLiveRoom().isInitialized());
        assertEquals(2, ZegoLiveRoom.getBusinessType());
        ZegoAvConfig config = ZegoAppHelper.getLiveRoom().getAVConfig();
        assertEquals(800000, config.getVideoBitrate());
        assertEquals(20, config.getVideoFPS());
        assertEquals(360, config.getVideoEncodeResolutionWidth());
        assertEquals(640, config.getVideoEncodeResolutionHeight());
        assertEquals(app.getString(R.string.zg_toast_reinit_sdk_success), ShadowToast.getTextOfLatestToast());

        // Only live_quality changes; after the next re-init the config reports level 1.
        setPrefs("live_quality", 1);
        VideoTalkApplication.getInstance().reInitZegoSDK();
        assertEquals(1, ZegoAppHelper.getLiveRoom().getAVConfig().getLevel());
    }

    @Test
    public void signKeyTextAndTheKeyForAnAppId() {
        // A null key converts to "", and "" parses to null; a key's text survives a parse and
        // convert round trip unchanged.
        assertEquals("", ZegoAppHelper.convertSignKey2String(null));
        assertNull(ZegoAppHelper.parseSignKeyFromString(""));
        assertEquals("00ff7f", ZegoAppHelper.convertSignKey2String(ZegoAppHelper.parseSignKeyFromString("00ff7f")));
        setPrefs("app_id", 5L, "app_sign_key", "0a0b");
        // requestSignKey returns the stored key only for the stored app_id, 5, and null for 6.
        assertEquals("0a0b", ZegoAppHelper.convertSignKey2String(ZegoAppHelper.requestSignKey(5)));
        assertNull(ZegoAppHelper.requestSignKey(6));
    }

    /**
     * A PAD listener opens the screen unjoined for an incoming call, shows the caller's name and
     * answers with error code "0". A second call while that screen is open is answered "1000", the
     * code that later produces the busy toast, and opens nothing; that final check waits the full
     * 5 seconds.
     */
    @Test
    public void incomingCallOpensTheScreenAndAnswersBusyWhileOneIsOpen() throws Exception {
        MqttPeer caller = peer("caller1");
        MqttPeer other = peer("other1");
        listen("me1", "PAD", "NOMAL");

        caller.send("me1", "caller1", "VIDEOTALK_CONNECT_REQ", "sRTCChannelId", "room1", "sName", "Caller", "sBusinessType", "QUANSHIKONG");
        VideoTalkActivity screen = awaitScreen();
        assertFalse(screen.getIntent().getBooleanExtra("joinChannal", true));
        assertEquals("room1", screen.getIntent().getStringExtra("sessionId"));
        assertEquals("Caller", ((android.widget.TextView) screen.findViewById(R.id.vt_name)).getText().toString());
        JSONObject answer = caller.await("VIDEOTALK_CONNECT_RSP");
        assertEquals("0", answer.getString("sErrorCode"));
        assertEquals("me1", answer.getString("sSenderId"));

        other.send("me1", "other1", "VIDEOTALK_CONNECT_REQ", "sRTCChannelId", "room2", "sBusinessType", "X");
        assertEquals("1000", other.await("VIDEOTALK_CONNECT_RSP").getString("sErrorCode"));
        assertNull(awaitStartedActivity());
    }

    @Test
    public void aPhoneListenerIgnoresQuanshikongCallsAndTestStartsATestCallOnlyInADebugBuild() throws Exception {
        MqttPeer caller = peer("caller2");
        listen("me2", "PHONE", "NOMAL");
        caller.send("me2", "caller2", "VIDEOTALK_CONNECT_REQ", "sRTCChannelId", "room3", "sBusinessType", "QUANSHIKONG");
        assertNull(awaitStartedActivity());
        assertNull(caller.await("VIDEOTALK_CONNECT_RSP"));

        // A raw "test" body, not JSON, starts nothing in a non-debuggable app; once the debuggable
        // flag is set it opens a joined screen named "123". The flag is cleared at once so later
        // tests run as non-debuggable.
        caller.send("me2", "test");
        assertNull(awaitStartedActivity());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        caller.send("me2", "test");
        Intent test = awaitStartedActivity();
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(test.getBooleanExtra("joinChannal", false));
        assertEquals("123", test.getStringExtra("sName"));
    }

    /**
     * An outgoing call opens a joined screen whose session id matches the live room's id and is
     * the sRTCChannelId sent to the target. The target's "0" answer makes isConnected true within
     * the polling window, and a hang-up click makes it false before the click returns.
     */
    @Test
    public void outgoingCallAnsweredZeroIsConnected() throws Exception {
        MqttPeer target = peer("target3");
        listen("me3", "PHONE", "NOMAL");
        service.startConnect("target3", "biz", "Target", "http://t");
        VideoTalkActivity screen = awaitScreen();
        assertTrue(screen.getIntent().getBooleanExtra("joinChannal", false));
        String room = screen.getIntent().getStringExtra("sessionId");
        assertEquals(room, ZegoAppHelper.getLiveRoom().getRoomId());

        JSONObject request = target.await("VIDEOTALK_CONNECT_REQ");
        assertEquals("me3", request.getString("sSenderId"));
        assertEquals(room, request.getString("sRTCChannelId"));
        assertEquals("biz", request.getString("sBusinessType"));
        assertEquals("Me", request.getString("sName"));
        target.send("me3", "target3", "VIDEOTALK_CONNECT_RSP", "sErrorCode", "0");
        for (int i = 0; i < 50 && !service.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(service.isConnected());

        screen.findViewById(R.id.vt_hangup).performClick();
        assertFalse(service.isConnected());
    }

    @Test
    public void outgoingCallRefusedByTheBusinessOrBusyClosesTheScreen() throws Exception {
        // Each case pairs the peer's error code with the name of the toast string expected, looked
        // up through getIdentifier.
        String[][] cases = { { "1001", "vt_toast_business_refuse" }, { "1000", "vt_toast_busy" } };
        MqttPeer target = peer("target4");
        listen("me4", "PHONE", "NOMAL");
        for (String[] c : cases) {
            callbacks.clear();
            service.startConnect("target4", "biz", "Target", "");
            VideoTalkActivity screen = awaitScreen();
            assertNotNull(target.await("VIDEOTALK_CONNECT_REQ"));
            target.send("me4", "target4", "VIDEOTALK_CONNECT_RSP", "sErrorCode", c[0]);
            awaitCallback("MSG_VIDEOTALK_CLOSE");
            assertTrue(screen.isFinishing());
            assertFalse(service.isConnected());
            int id = app.getResources().getIdentifier(c[1], "string", app.getPackageName());
            assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
            // Destroying and unlisting the finished screen lets the next case open a fresh one and
            // keeps tearDown from driving it again.
            screens.remove(0).pause().stop().destroy();
        }
    }

    /**
     * Accepting joins the live room under the caller's room and reports only
     * MSG_VIDEOTALK_CONNECT_SUCC. The caller's DISCONNECT_REQ finishes the screen; after destroy
     * the room id and the screen's static instance are both null.
     */
    @Test
    public void acceptedCallEndsWhenThePeerDisconnects() throws Exception {
        MqttPeer caller = peer("caller5");
        listen("me5", "PAD", "NOMAL");
        VideoTalkActivity screen = incomingCall(caller, "caller5", "me5", "room5");
        screen.findViewById(R.id.vt_accept).performClick();
        assertEquals("room5", ZegoAppHelper.getLiveRoom().getRoomId());
        assertEquals(List.of("MSG_VIDEOTALK_CONNECT_SUCC"), callbacks);

        caller.send("me5", "caller5", "VIDEOTALK_DISCONNECT_REQ");
        awaitCallback("MSG_VIDEOTALK_DISCONNECT_SUCC");
        assertTrue(screen.isFinishing());
        screens.remove(0).pause().stop().destroy();
        assertNull(ZegoAppHelper.getLiveRoom().getRoomId());
        assertNull(VideoTalkActivity.getInstance());
    }

    /**
     * Refusing finishes the screen and sends the caller a CONNECT_REFUSE from this side. The
     * second call is hung up without accepting, which reports MSG_VIDEOTALK_CLOSE and sends the
     * caller a DISCONNECT_REQ.
     */
    @Test
    public void refusingOrHangingUpReachesThePeerAndThePage() throws Exception {
        MqttPeer caller = peer("caller6");
        listen("me6", "PAD", "NOMAL");
        VideoTalkActivity screen = incomingCall(caller, "caller6", "me6", "room6");
        assertNotNull(caller.await("VIDEOTALK_CONNECT_RSP"));
        screen.findViewById(R.id.vt_refuse).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("me6", caller.await("VIDEOTALK_CONNECT_REFUSE").getString("sSenderId"));
        screens.remove(0).pause().stop().destroy();

        // This works only because the first screen was destroyed above; while a screen is open, a
        // new call gets a busy answer and no screen.
        screen = incomingCall(caller, "caller6", "me6", "room7");
        screen.findViewById(R.id.vt_hangup).performClick();
        assertEquals(List.of("MSG_VIDEOTALK_CLOSE"), callbacks);
        assertNotNull(caller.await("VIDEOTALK_DISCONNECT_REQ"));
    }

    @Test
    public void thePeersRefusalClosesTheScreenAndOthersAreIgnored() throws Exception {
        MqttPeer caller = peer("caller8");
        MqttPeer stranger = peer("stranger8");
        listen("me8", "PAD", "NOMAL");
        VideoTalkActivity screen = incomingCall(caller, "caller8", "me8", "room8");
        // A DISCONNECT_REQ from a sender other than the caller must leave the screen open; the
        // sleep and idle give it time to have an effect.
        stranger.send("me8", "stranger8", "VIDEOTALK_DISCONNECT_REQ");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        caller.send("me8", "caller8", "VIDEOTALK_CONNECT_REFUSE");
        awaitCallback("MSG_VIDEOTALK_CLOSE");
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.vt_toast_refuse_connect), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Twenty-five messages from an unrelated sender go first; the following call must still get a
     * "0" answer.
     */
    @Test
    public void aListenerKeepsAnsweringCallsAfterManyMessages() throws Exception {
        MqttPeer caller = peer("caller10");
        MqttPeer stranger = peer("stranger10");
        listen("me10", "PAD", "NOMAL");
        for (int i = 0; i < 25; i++) {
            stranger.send("me10", "stranger10", "VIDEOTALK_DISCONNECT_REQ");
        }
        incomingCall(caller, "caller10", "me10", "room10");
        assertEquals("0", caller.await("VIDEOTALK_CONNECT_RSP").getString("sErrorCode"));
    }

    /**
     * reShowVideoActivity copies session, name and link into the screen's extras. With join true
     * and an empty session it shows only the input hint toast, polled for while the main looper
     * idles, and the last check finds no further request, since the first one was already
     * consumed.
     */
    @Test
    public void reShowOpensTheScreenAgainAndAnEmptySessionOnlyHints() throws Exception {
        service.reShowVideoActivity(false, "room9", "Name", "http://u");
        Intent intent = awaitStartedActivity();
        assertEquals("room9", intent.getStringExtra("sessionId"));
        assertEquals("Name", intent.getStringExtra("sName"));
        assertEquals("http://u", intent.getStringExtra("sUrl"));
        assertFalse(intent.getBooleanExtra("joinChannal", true));

        service.reShowVideoActivity(true, "", "Name", "http://u");
        String hint = app.getString(R.string.vt_hint_input_session_id);
        for (int i = 0; i < 50 && !hint.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(hint, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
