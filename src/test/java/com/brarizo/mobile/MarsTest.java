/*
 * Robolectric tests of the click-configuration flow. An analytics server records tracked events,
 * and a MarsServer reads its event configuration from a temporary JSON file and holds a TCP
 * session with the device. setUp points the Configuration singleton at both servers and registers
 * the activity listener, so every test drives the shared AnalyticsControl and ListenerControl
 * singletons. A typical test fetches the configuration, builds MarsActivity, waits for its views
 * to be scanned, writes the scanned element ids into the file, fetches again, then clicks and
 * checks what each server received.
 */
package com.brarizo.mobile;

import static com.brarizo.mobile.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.AbsListView;

import com.alibaba.fastjson.JSONObject;
import com.brarizo.mobile.analytics.AnalyticsControl;
import com.brarizo.mobile.analytics.ListenerControl;
import com.brarizo.mobile.analytics.MarsConfig;
import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.ClickViewType;
import com.brarizo.mobile.datatype.ConfigView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.AnalyticsServer;
import server.MarsServer;

@RunWith(RobolectricTestRunner.class)
public class MarsTest {
    private Application app;
    private AnalyticsServer analytics;
    private MarsServer mars;
    /**
     * JSON file that MarsServer reads its events from; tests rewrite it to change which views are
     * configured.
     */
    private File events;
    /**
     * A fresh random key per test from initAgent; the analytics server is shared by the whole run,
     * so events are filtered by this key.
     */
    private String appkey;
    private AnalyticsControl control;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        analytics = TestServer.server();
        appkey = TestServer.initAgent(app, analytics);
        events = File.createTempFile("events", ".json");
        // Starts with an empty list so no view is configured until a test writes its own entries.
        Files.writeString(events.toPath(), "{\"events\":[]}");
        // Port 0 for both listeners, with the real ports read back through getHttpPort and
        // getTcpPort below.
        mars = new MarsServer(0, 0, events);
        // The configuration address is host:port of the HTTP listener with no scheme;
        // getMarsConfigUrl adds the scheme and path, as the URL test shows.
        Configuration.getInstance().setMarsConfig("127.0.0.1:" + mars.getHttpPort());
        Configuration.getInstance().setMarsHost("127.0.0.1:" + mars.getTcpPort());
        control = AnalyticsControl.getInstance();
        control.activityListener(app);
    }

    @After
    public void tearDown() throws Exception {
        mars.stop();
        // Clears the configured events held by the singleton so one test's configuration does not
        // carry into the next.
        ListenerControl.getInstance().setList(null);
        events.delete();
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 seconds, idling the main looper each round
     * so posted work runs; the final idle and assert make an unmet condition fail the test instead
     * of returning quietly.
     */
    private void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Matches by identity against the current scan list; null means the view has not been scanned
     * yet.
     */
    private ClickViewType scanned(View view) {
        for (ClickViewType type : control.getCurrentCLickViewList()) {
            if (type.view == view) {
                return type;
            }
        }
        return null;
    }

    /**
     * The entry's id is the view's scanned element_id, which ties the configured event to that
     * view; take_effect false gives a switched-off event, as used for the off button.
     */
    private String event(String name, ClickViewType type, boolean takeEffect) {
        return "{\"id\":\"" + type.element_id + "\",\"name\":\"" + name + "\",\"path\":\"p\",\"pk\":\"k\","
                + "\"cur_class_name\":\"MarsActivity\",\"app_version\":\"1\",\"take_effect\":" + takeEffect + "}";
    }

    /** The screen, scanned, with its configured and switched-off buttons defined on the Mars server. */
    private MarsActivity configuredScreen() throws Exception {
        final MarsActivity activity = Robolectric.buildActivity(MarsActivity.class).setup().get();
        waitFor(() -> scanned(activity.configured) != null);
        // Element ids exist only after the scan, so the file is written now, and the caller has to
        // fetch the configuration again to load it.
        Files.writeString(events.toPath(), "{\"events\":[" + event("buy", scanned(activity.configured), true) + ","
                + event("off", scanned(activity.off), false) + "]}");
        return activity;
    }

    @Test
    public void aClickOnAConfiguredViewIsAMarsEvent() throws Exception {
        control.startMarsConfig(app);
        MarsActivity activity = configuredScreen();
        // Second fetch now that the file names the scanned ids; both entries, including the
        // switched-off one, land in the listener list.
        control.startMarsConfig(app);
        waitFor(() -> ListenerControl.getInstance().getList().size() == 2);

        // Plain has no entry and off has take_effect false, so only the third click should become
        // a MarsEvent.
        activity.plain.performClick();
        activity.off.performClick();
        activity.configured.performClick();
        // Returns as soon as one event arrives or after 5 seconds; the size check then catches any
        // extra event.
        List<JSONObject> clicks = await(analytics, appkey, "MarsEvent", 1);
        assertEquals(1, clicks.size());
        assertEquals("buy", clicks.get(0).getJSONObject("values").getString("name"));
        assertEquals(scanned(activity.configured).element_id, clicks.get(0).getJSONObject("values").getString("id"));
        // The activity's own click listeners still ran for all three views.
        assertEquals(List.of("plain", "off", "configured"), activity.clicks);
    }

    @Test
    public void theScanFindsClickableViewsWithTheirPathsAndKeepsScrollListeners() throws Exception {
        control.startMarsConfig(app);
        ActivityController<MarsActivity> screen = Robolectric.buildActivity(MarsActivity.class).setup();
        final MarsActivity activity = screen.get();
        waitFor(() -> scanned(activity.configured) != null);

        ClickViewType configured = scanned(activity.configured);
        List<String> path = configured.element_path;
        // The path ends with the simple class names of the parent and of the view itself.
        assertEquals(List.of("LinearLayout", "Button"), path.subList(path.size() - 2, path.size()));
        assertEquals(0, (int) configured.element_index.get(configured.element_index.size() - 1));
        // One index per path level.
        assertEquals(configured.element_index.size(), path.size());
        assertEquals(60, configured.element_height);
        assertNotEquals(configured.element_id, scanned(activity.plain).element_id);
        // Ids are 32 characters long and differ between views.
        assertEquals(32, configured.element_id.length());
        assertEquals(20, scanned(activity.clipped).element_height);
        // Views that are TextViews but not Buttons never appear in the scan list.
        assertTrue(control.getCurrentCLickViewList().stream().noneMatch(t -> t.view instanceof android.widget.TextView
                && !(t.view instanceof android.widget.Button)));

        // A rescan gives the same view the same id, which configured events depend on.
        control.getAllChildViews();
        assertEquals(configured.element_id, scanned(activity.configured).element_id);

        // The scroll callback reaches the list view's own listener, which the activity records.
        control.onScrollStateChanged(activity.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(List.of(AbsListView.OnScrollListener.SCROLL_STATE_IDLE), activity.scrollStates);

        // A view added after the first scan is still picked up without an explicit rescan.
        final View added = activity.addButton("added");
        waitFor(() -> scanned(added) != null);

        // listener_map is private, so it is read by reflection; destroying the screen drops the
        // list view's entry.
        Map<?, ?> scrollListeners = ReflectionHelpers.getField(control, "listener_map");
        assertTrue(scrollListeners.containsKey(activity.listView));
        screen.pause().stop().destroy();
        assertFalse(scrollListeners.containsKey(activity.listView));
    }

    @Test
    public void marsConfigUrlAndParsing() {
        // An empty host gives no URL at all.
        assertNull(MarsConfig.getMarsConfigUrl(""));
        assertEquals("http://h:1/app/mars/marsconfig/?appkey=" + appkey + "&os=android", MarsConfig.getMarsConfigUrl("h:1"));
        // A body without an events key, or a null body, parses to an empty list.
        assertTrue(MarsConfig.parseMarsConfig("{\"other\":[]}").isEmpty());
        assertTrue(MarsConfig.parseMarsConfig(null).isEmpty());
        List<ConfigView> parsed = MarsConfig.parseMarsConfig("{\"events\":[{\"id\":\"a\",\"name\":\"n\",\"path\":\"p\",\"pk\":\"k\","
                + "\"cur_class_name\":\"C\",\"app_version\":\"1\",\"take_effect\":true},{\"id\":\"b\"}]}");
        // The second entry carries only an id and is dropped.
        assertEquals(1, parsed.size());
        assertEquals("C", parsed.get(0).getCur_class_name());
        assertTrue(parsed.get(0).getTake_effect());
    }

    @Test
    public void aShakeOpensASessionThatSendsScreensAndClicksUntilClosed() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // startMars can only register its shake listener once an accelerometer exists.
        shadowOf(sensors).addSensor(accelerometer);
        control.startMars(app);
        waitFor(() -> !shadowOf(sensors).getListeners().isEmpty());
        MarsActivity activity = configuredScreen();
        control.startMarsConfig(app);
        waitFor(() -> ListenerControl.getInstance().getList().size() == 2);

        // Four readings of 20 on the x axis make up the shake that opens the session.
        for (int i = 0; i < 4; i++) {
            SensorEvent shake = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 20, 0, 0 }).build();
            shadowOf(sensors).sendSensorEventToListeners(shake);
        }
        waitFor(mars::isConnected);
        waitFor(() -> !mars.messages("phone_connection").isEmpty());
        // The first phone_connection message carries the appkey, the screen's class name, a
        // non-empty screenshot and one entry per scanned view.
        JSONObject first = mars.messages("phone_connection").get(0).getJSONObject("data");
        assertEquals(appkey, first.getString("appkey"));
        assertEquals("MarsActivity", first.getString("cur_class_name"));
        assertFalse(first.getString("screenshot").isEmpty());
        assertEquals(control.getCurrentCLickViewList().size(), first.getJSONArray("element_list").size());

        waitFor(() -> control.isConnect);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Once connected the device vibrates for 500 ms and the shake listener is removed, so
        // shaking mid-session cannot open a second session.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        waitFor(() -> mars.messages("phone_connection").size() >= 2);

        // During a session a click on the configured view goes to the server as simulate_click
        // with its element id, not to analytics as a MarsEvent; the await therefore runs its full
        // 5 seconds.
        activity.configured.performClick();
        waitFor(() -> !mars.messages("simulate_click").isEmpty());
        assertEquals(scanned(activity.configured).element_id, mars.messages("simulate_click").get(0).getJSONObject("data").getString("element_id"));
        assertTrue(await(analytics, appkey, "MarsEvent", 1).isEmpty());

        Files.writeString(events.toPath(), "{\"events\":[" + event("buy", scanned(activity.configured), true) + "]}");
        // A configuration message makes the app fetch the file again, now with one entry.
        mars.send("{\"method\":\"configuration\"}");
        waitFor(() -> ListenerControl.getInstance().getList().size() == 1);

        // Close ends the session on both sides and registers the shake listener again.
        mars.send("{\"method\":\"close\"}");
        waitFor(() -> !control.isConnect && !mars.isConnected());
        waitFor(() -> !shadowOf(sensors).getListeners().isEmpty());
    }
}
