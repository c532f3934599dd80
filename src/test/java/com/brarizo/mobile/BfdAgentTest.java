/*
 * Runs the BfdAgent API end to end under Robolectric against the local AnalyticsServer from
 * TestServer. setUp initialises the agent and keeps the app key its events arrive under. await
 * waits for a count of events of one name and may return fewer, as the empty-name case shows.
 * received is used right after calls that send at once. tearDown resets Configuration, so settings
 * from one test do not reach the next.
 */
package com.brarizo.mobile;

import static com.brarizo.mobile.TestServer.await;
import static com.brarizo.mobile.TestServer.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.TBuyList;
import com.brarizo.mobile.helper.MobileBDIJSInterface;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.SaveUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class BfdAgentTest {
    private Application app;
    private AnalyticsServer server;
    private String appkey;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.server();
        appkey = TestServer.initAgent(app, server);
    }

    @After
    public void tearDown() {
        TestServer.resetConfiguration();
    }

    /**
     * Pairs alternating arguments into a map, with keys at even positions, so it needs an even
     * count; a repeated key keeps its later value.
     */
    private static Map<String, Object> values(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void initAndAUserActionReachTheServer() throws Exception {
        // A gid exists before onInit, and the check after onInit expects the same gid rather than
        // a new one.
        String gid = BfdAgent.getGid(app);
        assertNotNull(gid);
        BfdAgent.onInit(BfdAgent.getConfigInstance(app).setAppkey(appkey).setChannel("store").setHost("127.0.0.1")
                .setPort(String.valueOf(server.getPort())).setCatchException(false));
        assertEquals(gid, BfdAgent.getGid(app));

        // One item i1 at price 2.5 and quantity 1, serialised by getValue. The text must come back
        // unchanged under values, while channel and gid sit at the event's top level.
        String buy = new TBuyList(new String[] { "i1" }, new double[] { 2.5 }, new int[] { 1 }).getValue();
        BfdAgent.userAction(app, "buy", values("list", buy));
        JSONObject event = await(server, appkey, "buy", 1).get(0);
        assertEquals("store", event.getString("channel"));
        assertEquals(gid, event.getString("gid"));
        assertEquals(buy, event.getJSONObject("values").getString("list"));

        // A null config is expected to be rejected with a log line under the BfdAgent tag, not
        // with an exception.
        BfdAgent.onInit((BfdAgent.Config) null);
        assertTrue(ShadowLog.getLogsForTag("BfdAgent").stream().anyMatch(log -> log.msg.equals("your config is null")));
    }

    @Test
    public void pagesAreTimedAsAppOrPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // onResume and onPause time the Activity as an app page named by its class's simple name;
        // onPageStart and onPageEnd time a named page. The 30 ms sleep sets a floor for the
        // duration.
        BfdAgent.onResume(activity);
        BfdAgent.onPageStart(app, "detail");
        Thread.sleep(30);
        BfdAgent.onPause(activity);
        BfdAgent.onPageEnd(app, "detail");
        List<JSONObject> pages = await(server, appkey, "MPage", 2);
        JSONObject appPage = pages.get(0).getJSONObject("values");
        assertEquals("Activity", appPage.getString("page"));
        assertEquals("app", appPage.getString("type"));
        assertTrue(appPage.getLongValue("duration") >= 30);
        assertEquals("page", pages.get(1).getJSONObject("values").getString("type"));
        assertEquals("detail", pages.get(1).getJSONObject("values").getString("page"));
    }

    @Test
    public void userActionsWithJsonAndWithoutAName() throws Exception {
        // An empty or null name is expected to be dropped. An org.json JSONObject is taken like a
        // map, so its iid arrives under values.
        BfdAgent.userAction(app, "", new org.json.JSONObject().put("a", 1));
        BfdAgent.userAction(app, null, values("a", 1));
        BfdAgent.userAction(app, "view", new org.json.JSONObject().put("iid", "i9"));
        assertEquals("i9", await(server, appkey, "view", 1).get(0).getJSONObject("values").getString("iid"));
        assertTrue(await(server, appkey, "", 1).isEmpty());
    }

    @Test
    public void anAddedUserMarksTheLaterEvents() throws Exception {
        // MAddUser carries the user's values, and events sent afterwards carry the id as uid.
        BfdAgent.onAddUser(app, "u1", values("level", 3));
        BfdAgent.userAction(app, "after", values());
        assertEquals(3, await(server, appkey, "MAddUser", 1).get(0).getJSONObject("values").getIntValue("level"));
        assertEquals("u1", await(server, appkey, "after", 1).get(0).getString("uid"));
    }

    @Test
    public void debugModeLogsDebugLines() {
        // This line is logged before debug mode is on, so the check below expects it to be
        // missing.
        BFDLog.d("hidden");
        BfdAgent.setDebugMode(true);
        BFDLog.d("shown");
        assertTrue(Configuration.getInstance().getDebugMode());
        List<String> logs = new ArrayList<String>();
        ShadowLog.getLogsForTag("BfdAgent").forEach(log -> logs.add(log.msg));
        assertTrue(logs.contains("shown"));
        assertFalse(logs.contains("hidden"));
    }

    @Test
    public void errorsGoOutAtOnce() throws Exception {
        // A report number of 100 would hold ordinary events, so both MError events arriving shows
        // that errors skip the queue. A Throwable goes out as text starting with its toString
        // form.
        Configuration.getInstance().setReportNum(100);
        BfdAgent.onReportError(app, "broken");
        BfdAgent.onReportError(app, new IllegalStateException("bad state"));
        List<JSONObject> errors = await(server, appkey, "MError", 2);
        assertEquals("broken", errors.get(0).getJSONObject("values").getString("error"));
        assertTrue(errors.get(1).getJSONObject("values").getString("error").startsWith("java.lang.IllegalStateException: bad state"));
    }

    @Test
    public void timersMeasureBetweenBeginAndEnd() throws Exception {
        // getTimer gives null for a name never begun, for one begun but not ended, and for one
        // ended without a begin. After onEndTimer it gives elapsed milliseconds, at least the 20
        // slept.
        assertNull(BfdAgent.getTimer("never"));
        BfdAgent.onBeginTimer("t");
        Thread.sleep(20);
        assertNull(BfdAgent.getTimer("t"));
        BfdAgent.onEndTimer("t");
        assertTrue(BfdAgent.getTimer("t") >= 20);
        BfdAgent.onEndTimer("unstarted");
        assertNull(BfdAgent.getTimer("unstarted"));
    }

    @Test
    public void eventsWaitForTheReportNumberARealtimeEventOrTheProcessEnd() throws Exception {
        // With a report number of 3, events a and b stay queued through the 300 ms wait, and c
        // makes three and sends the batch. An event with REALTIME true goes out at once.
        // onKillProcess flushes the rest before returning, so received finds last without waiting.
        Configuration.getInstance().setReportNum(3);
        BfdAgent.userAction(app, "a", values());
        BfdAgent.userAction(app, "b", values());
        Thread.sleep(300);
        assertTrue(await(server, appkey, "a", 0).isEmpty());
        BfdAgent.userAction(app, "c", values());
        assertEquals(1, await(server, appkey, "a", 1).size());
        assertEquals(1, await(server, appkey, "c", 1).size());

        BfdAgent.userAction(app, "now", values(BfdAgent.REALTIME, true));
        assertEquals(1, await(server, appkey, "now", 1).size());

        BfdAgent.userAction(app, "last", values());
        BfdAgent.onKillProcess(app);
        assertEquals(1, received(server, appkey, "last").size());
    }

    @Test
    public void waitingEventsGoOutEveryReportInterval() throws Exception {
        Configuration.getInstance().setReportNum(100);
        Configuration.getInstance().setReportInterval(200);
        // onInit runs after the 200 ms interval is set, and the single event must then arrive on
        // the timer, far short of the report number.
        BfdAgent.onInit(app, appkey, "test", BfdAgent.HTTP, "127.0.0.1", String.valueOf(server.getPort()), null, false);
        BfdAgent.userAction(app, "timed", values());
        assertEquals(1, await(server, appkey, "timed", 1).size());
    }

    @Test
    public void unsentEventsWaitUpToTheCacheLimit() throws Exception {
        Configuration.getInstance().setCacheLimit(2);
        // Port 1 makes sending fail, so the first onKillProcess leaves e1, e2 and e3 unsent, and
        // the cache limit of 2 keeps only e2 and e3. The second onKillProcess, with the real port
        // back, delivers those two, and e1 never arrives.
        Configuration.getInstance().setPort("1");
        for (String name : new String[] { "e1", "e2", "e3" }) {
            BfdAgent.userAction(app, name, values());
        }
        BfdAgent.onKillProcess(app);
        Configuration.getInstance().setPort(String.valueOf(server.getPort()));
        BfdAgent.onKillProcess(app);
        assertTrue(received(server, appkey, "e1").isEmpty());
        assertEquals(1, await(server, appkey, "e2", 1).size());
        assertEquals(1, await(server, appkey, "e3", 1).size());
    }

    @Test
    public void jsBridgeTurnsPromptsAndBridgeCallsIntoActionsAndAnswersRecommendations() throws Exception {
        // The agent's own WebChromeClient treats a prompt's message as the action name and the
        // params in its default value as values, then completes the result. A client the caller
        // supplies gets prompts itself. The BFDMethod interface's onBFDEvent takes the same name
        // and JSON.
        WebView prompted = new WebView(app);
        BfdAgent.setJSInterface(app, prompted);
        final boolean[] confirmed = { false };
        // The receiver runs when the handler completes the result, and that sets confirmed.
        JsPromptResult result = new JsPromptResult(r -> confirmed[0] = true);
        assertTrue(shadowOf(prompted).getWebChromeClient().onJsPrompt(prompted, "file:///p.html", "cart", "{\"params\":{\"iid\":\"p1\"}}", result));
        assertTrue(confirmed[0]);
        assertEquals("p1", await(server, appkey, "cart", 1).get(0).getJSONObject("values").getString("iid"));

        final List<String> asked = new ArrayList<String>();
        WebView own = new WebView(app);
        BfdAgent.setJSInterface(app, own, new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return asked.add(message);
            }
        });
        assertTrue(shadowOf(own).getWebChromeClient().onJsPrompt(own, "file:///p.html", "Your name?", "", result));
        assertEquals(List.of("Your name?"), asked);

        WebView bridged = new WebView(app);
        BfdAgent.setJSInterface(app, bridged, true);
        MobileBDIJSInterface bridge = (MobileBDIJSInterface) shadowOf(bridged).getJavascriptInterface("BFDMethod");
        bridge.onBFDEvent("like", "{\"params\":{\"iid\":\"p1\"}}");
        assertEquals(1, await(server, appkey, "like", 1).size());

        Configuration.getInstance().setRecHost("127.0.0.1");
        Configuration.getInstance().setRecPort(String.valueOf(server.getPort()));
        // bfd_rec asks the rec host and answers by evaluating a script that names rec_callback.
        // The loop idles the main looper up to 100 times, 50 ms apart, until a script appears. The
        // data sits inside a JSON string in that script, hence the escaped quotes.
        bridge.onBFDEvent("bfd_rec", "{\"bid\":\"home\",\"params\":{},\"rec_callback\":\"app.onRec\"}");
        String script = null;
        for (int i = 0; i < 100 && script == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            script = shadowOf(bridged).getLastEvaluatedJavascript();
            Thread.sleep(50);
        }
        assertTrue(script, script.contains("\"app.onRec\""));
        assertTrue(script, script.contains("\\\"data\\\":[\\\"p1\\\"]"));
        bridge.onBFDEvent(null, "{}");
    }

    @Test
    public void recommendAndSearchAnswerWithTheMostSeenItems() throws Exception {
        // Feedback events carry app mobile_rec and the rid, with any extra values merged in.
        // get(1) is the second call, the only one with pos. A null map is accepted.
        BfdAgent.onFeedback(app, "r0", "i2");
        BfdAgent.onFeedback(app, "r0", "i1", values("pos", 1));
        BfdAgent.onFeedback(app, "r0", "i1", null);
        JSONObject feedback = await(server, appkey, "MFeedBack", 3).get(1).getJSONObject("values");
        assertEquals("mobile_rec", feedback.getString("app"));
        assertEquals("r0", feedback.getString("rid"));
        assertEquals(1, feedback.getIntValue("pos"));

        BfdAgent.getConfigInstance(app).setRecHost("127.0.0.1").setRecPort(String.valueOf(server.getPort()));
        Configuration.getInstance().setSearchHost("127.0.0.1:" + server.getPort());
        final List<String> answers = new ArrayList<String>();
        BfdAgent.Runnable callback = new BfdAgent.Runnable() {
            @Override
            public void run(String recommendId, org.json.JSONArray result) {
                answers.add(recommendId + " " + result);
            }
        };
        // Both calls answer with a 36-character id in UUID form and the items i1 then i2, matching
        // i1's two feedbacks against i2's one.
        BfdAgent.recommend(app, "home", stringMap("k", "v"), callback);
        BfdAgent.recommendSearch(app, "search", stringMap("q", "x"), callback);
        for (int i = 0; i < 100 && answers.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(2, answers.size());
        for (String answer : answers) {
            assertTrue(answer, answer.matches("[-0-9a-f]{36} \\[\"i1\",\"i2\"\\]"));
        }

        // A request that fails on port 1 must give the callback no third answer.
        Configuration.getInstance().setRecPort("1");
        BfdAgent.recommend(app, "home", stringMap(), callback);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
    }

    private static Map<String, String> stringMap(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void crashesAreReportedThenThePreviousHandlerRuns() throws Exception {
        final List<Throwable> previous = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The stub has to be the default before onInit installs the agent's handler. That handler
        // is expected to send the crash as MError, flush the queued event and then pass the same
        // Throwable on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
        try {
            Configuration.getInstance().setReportNum(100);
            BfdAgent.userAction(app, "before", values());
            BfdAgent.onInit(app, appkey, "test", null, "127.0.0.1", String.valueOf(server.getPort()), null, true);
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, previous.get(0));
            assertTrue(await(server, appkey, "MError", 1).get(0).getJSONObject("values").getString("error").contains("crash"));
            assertEquals(1, received(server, appkey, "before").size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void saveUtilsPreferences() {
        // Saving a null string returns false and leaves v stored; a missing long reads as 0.
        assertTrue(SaveUtils.saveString2Sp(app, "s", "v"));
        assertFalse(SaveUtils.saveString2Sp(app, "s", null));
        assertEquals("v", SaveUtils.getSPString(app, "s"));
        assertEquals(0, SaveUtils.getSPLong(app, "l"));
        assertTrue(SaveUtils.saveLong2Sp(app, "l", 9));
        assertEquals(9, SaveUtils.getSPLong(app, "l"));
    }
}
