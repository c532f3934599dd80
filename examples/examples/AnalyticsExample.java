/*
 * Runs one Robolectric test that initialises the agent, reports a page visit, an order, a user and
 * three feedbacks, then asks for a recommendation and ends with the process-kill flush. Each step
 * prints what it did and nothing is asserted. The recommendation is read by polling the main
 * looper, because its callback arrives there.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brarizo.mobile.BfdAgent;
import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.TBuyList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * An app using the analytics SDK against the analytics server on this machine
 * (ANALYTICS_SERVER, host:port, default 127.0.0.1:8090).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {
    @Test
    public void run() throws Exception {
        String[] server = System.getenv().getOrDefault("ANALYTICS_SERVER", "127.0.0.1:8090").split(":");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        BfdAgent.onInit(BfdAgent.getConfigInstance(activity).setAppkey("example-app").setChannel("example")
                .setHost(server[0]).setPort(server[1]).setRecHost(server[0]).setRecPort(server[1]).setCatchException(true));
        // Set after onInit. A report number of 1 asks for a send as soon as one event waits,
        // instead of waiting for the timed report.
        Configuration.getInstance().setReportNum(1);
        System.out.println("onInit: gid " + BfdAgent.getGid(activity));

        BfdAgent.onResume(activity);
        BfdAgent.onPause(activity);
        System.out.println("page reported: " + activity.getClass().getSimpleName());

        Map<String, Object> order = new HashMap<String, Object>();
        order.put("list", new TBuyList(new String[] { "book-1", "pen-2" }, new double[] { 12.5, 1.2 }, new int[] { 1, 3 }).getValue());
        BfdAgent.userAction(activity, "order", order);
        BfdAgent.onAddUser(activity, "user-1");
        BfdAgent.onFeedback(activity, "rid-0", "book-1");
        BfdAgent.onFeedback(activity, "rid-0", "book-1");
        BfdAgent.onFeedback(activity, "rid-0", "pen-2");
        System.out.println("user action, user and feedback reported");
        // Events are posted from another thread, so the test waits a second before moving on to
        // the recommendation.
        Thread.sleep(1000);

        // A one-element array lets the anonymous callback store its answer, since a captured local
        // must stay effectively final.
        final String[] answer = { null };
        BfdAgent.recommend(activity, "home", new HashMap<String, String>(), new BfdAgent.Runnable() {
            @Override
            public void run(String recommendId, JSONArray result) {
                answer[0] = "recommendation " + recommendId + ": " + result;
            }
        });
        // Polls at most 100 times with 50 ms sleeps, about five seconds in all. Each idle runs the
        // tasks waiting on the main looper, where the callback is delivered, and the loop ends
        // early once an answer is stored.
        for (int i = 0; i < 100 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println(answer[0] == null ? "no recommendation: is the server running?" : answer[0]);

        // Sends whatever events still wait before the test ends.
        BfdAgent.onKillProcess(activity);
        System.out.println("onKillProcess: done");
    }
}
