/*
 * Events are kept as JSON objects in an in-memory queue and posted as one array to the report
 * host's multi URL by a single background thread. A send is run on the fixed delay set in onInit,
 * once the queue reaches the report number, for a realtime event, and at onKillProcess. A failed
 * post puts the batch back at the head of the queue and writes the whole queue to a cache file,
 * which onInit reloads, and a successful post deletes that file. Recommendations are fetched on
 * their own threads and handed to a Handler. onInit must come first, since the gid and every post
 * need the context it sets.
 */
package com.brarizo.mobile.helper;

import android.content.Context;
import android.os.Handler;

import com.brarizo.mobile.BfdAgent;
import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.BFDUtils;
import com.brarizo.mobile.utils.DeviceUtils;
import com.brarizo.mobile.utils.HttpUtils;
import com.brarizo.mobile.utils.SaveUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Behind BfdAgent: turns its calls into events, which wait in memory and go out together as one
 * JSON array, and asks the recommendation server.
 */
public class MobileAgentHelper {

    /**
     * Shared-preference key of the generated gid.
     */
    private static final String GID_KEY = "bfd_gid";
    private static final String CACHE_FILE = "bfd_msg_";

    /** A recommendation: its request id and its items. */
    public static class RecommendResult {
        public String recommendRequestId;
        public JSONArray result;

        public RecommendResult(String recommendRequestId, JSONArray result) {
            this.recommendRequestId = recommendRequestId;
            this.result = result;
        }
    }

    /**
     * Oldest event first. It is guarded by its own lock, because record, send and onInit reach it
     * from different threads.
     */
    private final LinkedList<JSONObject> events = new LinkedList<JSONObject>();
    /**
     * Keyed by "type:pageName".
     */
    private final Map<String, Long> pageStarts = new HashMap<String, Long>();
    /**
     * Both timer maps are guarded by the lock on timers.
     */
    private final Map<String, Long> timerStarts = new HashMap<String, Long>();
    private final Map<String, Long> timers = new HashMap<String, Long>();
    /**
     * A single thread, so sends never overlap and run in the order they were submitted.
     */
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
    private final Runnable sendWaiting = new Runnable() {
        @Override
        public void run() {
            send();
        }
    };
    /**
     * The periodic send. It is cancelled and replaced when onInit runs again.
     */
    private ScheduledFuture<?> reports;

    private Context context;
    /**
     * Used as the URL scheme in baseUrl, replaced by a non-empty netType in onInit.
     */
    private String scheme = BfdAgent.HTTP;
    private String uid;

    private MobileAgentHelper() {
    }

    public static MobileAgentHelper createInstance() {
        return new MobileAgentHelper();
    }

    public void onInit(Context context, String appkey, String channel, String netType, String host, String port,
            String cerFileName, boolean isCatchException) {
        if (context == null) {
            BFDLog.e("your context is null");
            return;
        }
        // Prefers the application context, which lives as long as the process.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Configuration config = Configuration.getInstance();
        config.setAppkey(appkey);
        config.setChannel(channel);
        if (!BFDUtils.isEmpty(host)) {
            config.setHost(host);
        }
        if (!BFDUtils.isEmpty(port)) {
            config.setPort(port);
        }
        config.setFileName(cerFileName);
        config.setCatchUncaughtExceptions(isCatchException);
        scheme = BFDUtils.isEmpty(netType) ? BfdAgent.HTTP : netType;
        if (isCatchException) {
            new CrashHandler().init(this.context);
        }
        // A gid is made only when none is stored, so later calls to onInit keep the same one.
        if (SaveUtils.getSPString(this.context, GID_KEY) == null) {
            SaveUtils.saveString2Sp(this.context, GID_KEY, UUID.randomUUID().toString());
        }
        try {
            DeviceUtils.appVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            BFDLog.e("no version name: %s", e.toString());
        }
        // Cached events are appended after any recorded before onInit ran.
        JSONArray cached = SaveUtils.loadMessages(this.context, CACHE_FILE);
        synchronized (events) {
            for (int i = 0; i < cached.length(); i++) {
                events.add(cached.optJSONObject(i));
            }
        }
        // cancel(false) lets a send already running finish. Without it, a second onInit would
        // leave two schedules running.
        if (reports != null) {
            reports.cancel(false);
        }
        long interval = config.getReportInterval();
        // The first send comes one interval after init, and each later one comes an interval after
        // the previous one ends. With an interval of 30000, that is 30 s after init and 30 s after
        // each send.
        reports = sender.scheduleWithFixedDelay(sendWaiting, interval, interval, TimeUnit.MILLISECONDS);
    }

    public void onPageStart(Context context, String pageName, String type) {
        synchronized (pageStarts) {
            // A second start for the same key replaces the first.
            pageStarts.put(type + ":" + pageName, System.currentTimeMillis());
        }
    }

    public void onPageEnd(Context context, String pageName, String type) {
        Long start;
        synchronized (pageStarts) {
            start = pageStarts.remove(type + ":" + pageName);
        }
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("page", pageName);
        values.put("type", type);
        // For a start at 1000 ms and an end at 4500 ms the duration is 3500. An end with no start
        // reports 0.
        values.put("duration", start == null ? 0 : System.currentTimeMillis() - start);
        onEventO(context, "MPage", values);
    }

    public void onEventO(Context context, String eventName, Map<String, Object> keysValues) {
        // A null map becomes an empty object.
        onEventJSON(context, eventName, keysValues == null ? new JSONObject() : new JSONObject(keysValues));
    }

    public void onEventJSON(Context context, String eventName, JSONObject keysValues) {
        // A true REALTIME entry in the values makes the event go out at once.
        record(eventName, keysValues, keysValues != null && keysValues.optBoolean(BfdAgent.REALTIME));
    }

    public void onAddUser(Context context, String uid, Map<String, Object> extraValues) {
        // Every later event carries this uid.
        this.uid = uid;
        onEventO(context, "MAddUser", extraValues);
    }

    public void SaveError(Context context, String eventName, Map<String, Object> values) {
        // Error events always ask for an immediate send.
        record(eventName, new JSONObject(values), true);
    }

    /**
     * A begin clears the last result, so getTimer returns null while the timer runs. An end with
     * no matching begin is ignored.
     */
    public void onTimer(String name, boolean begin) {
        synchronized (timers) {
            if (begin) {
                timerStarts.put(name, System.currentTimeMillis());
                timers.remove(name);
            } else {
                Long start = timerStarts.remove(name);
                if (start != null) {
                    timers.put(name, System.currentTimeMillis() - start);
                }
            }
        }
    }

    /**
     * The elapsed milliseconds as a Long, or null when the timer has never finished.
     */
    public Object getTimer(String name) {
        synchronized (timers) {
            return timers.get(name);
        }
    }

    /** Sends what waits before the process ends, and waits for it. */
    public void onKillProcess(Context context) {
        try {
            // The send runs on the same executor, so it comes after sends already queued. The
            // caller waits up to 30 s, and a timeout or failure is only logged.
            sender.submit(sendWaiting).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            BFDLog.e("send at kill failed: %s", e.toString());
        }
    }

    /**
     * Each request gets its own thread. The handler receives a message with what 0 whose obj is a
     * RecommendResult.
     */
    public void recommend(Context context, final String scene, final JSONObject params, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("appkey", Configuration.getInstance().getAppkey());
                    body.put("gid", getGid());
                    body.put("bid", scene);
                    body.put("params", params == null ? new JSONObject() : params);
                    Configuration config = Configuration.getInstance();
                    String url = baseUrl(config.getRecHost(), config.getRecPort()) + config.getRecURL();
                    answer(HttpUtils.post(MobileAgentHelper.this.context, url, body.toString(), config.getRecFileName()), handler);
                } catch (Exception e) {
                    BFDLog.e("recommend failed: %s", e.toString());
                }
            }
        }.start();
    }

    public void recommendSearch(Context context, final String scene, final Map<String, String> params, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Configuration config = Configuration.getInstance();
                    // No port is added, and the search URL is followed directly by "appkey=", so
                    // it must end in "?" or "&". Every value is URL-encoded, and the params map is
                    // first turned into a JSON string.
                    String url = baseUrl(config.getSearchHost(), null) + config.getSearchURL()
                            + "appkey=" + encode(config.getAppkey()) + "&gid=" + encode(getGid()) + "&bid=" + encode(scene)
                            + "&params=" + encode(new JSONObject(params == null ? new HashMap<String, String>() : params).toString());
                    answer(HttpUtils.get(MobileAgentHelper.this.context, url, config.getRecFileName()), handler);
                } catch (Exception e) {
                    BFDLog.e("recommendSearch failed: %s", e.toString());
                }
            }
        }.start();
    }

    private static String encode(String value) throws Exception {
        // Null is encoded as an empty value.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * A body that is not JSON throws to the caller's catch, where it is only logged. A missing
     * "rid" gives an empty id, and a missing "data" gives a null result.
     */
    private void answer(String response, Handler handler) throws Exception {
        JSONObject json = new JSONObject(response);
        RecommendResult result = new RecommendResult(json.optString("rid"), json.optJSONArray("data"));
        handler.obtainMessage(0, result).sendToTarget();
    }

    private String baseUrl(String host, String port) {
        return scheme + "://" + host + (BFDUtils.isEmpty(port) ? "" : ":" + port);
    }

    private String getGid() {
        return context == null ? null : SaveUtils.getSPString(context, GID_KEY);
    }

    /**
     * Builds the event from the current configuration, gid and uid. A null uid or gid leaves its
     * key out, since put with a null value removes the name. An event that cannot be built is
     * logged and dropped.
     */
    private void record(String eventName, JSONObject values, boolean now) {
        try {
            Configuration config = Configuration.getInstance();
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            event.put("time", System.currentTimeMillis());
            event.put("appkey", config.getAppkey());
            event.put("channel", config.getChannel());
            event.put("gid", getGid());
            event.put("uid", uid);
            event.put("values", values == null ? new JSONObject() : values);
            int waiting;
            synchronized (events) {
                events.add(event);
                // Trimmed inside the same lock, so the size read next already respects the cache
                // limit.
                trim();
                waiting = events.size();
            }
            BFDLog.d("event " + event);
            // With a report number of 5, the fifth waiting event triggers a send; with 1, every
            // event does.
            if (now || waiting >= config.getReportNum()) {
                sender.execute(sendWaiting);
            }
        } catch (Exception e) {
            BFDLog.e("event %s not kept: %s", eventName, e.toString());
        }
    }

    /** Keeps at most the cache limit, dropping the oldest. Called holding the events' lock. */
    private void trim() {
        // With a limit of 100 and 101 events, the oldest one is dropped. A limit of 0 or less
        // empties the queue.
        while (events.size() > Configuration.getInstance().getCacheLimit()) {
            events.removeFirst();
        }
    }

    /** Sends every waiting event; what fails to go out waits for the next send. */
    private void send() {
        // Taking the batch and clearing the queue under the lock lets new events queue up while
        // the post is in flight.
        JSONArray batch = new JSONArray();
        synchronized (events) {
            for (JSONObject event : events) {
                batch.put(event);
            }
            events.clear();
        }
        if (batch.length() == 0 || context == null) {
            return;
        }
        Configuration config = Configuration.getInstance();
        try {
            HttpUtils.post(context, baseUrl(config.getHost(), config.getPort()) + config.getMultiURL(), batch.toString(), config.getFileName());
            // Everything that waited was posted, so the cache file is no longer needed.
            SaveUtils.deleteCacheFile(context, CACHE_FILE);
        } catch (Exception e) {
            BFDLog.e("send failed: %s", e.toString());
            synchronized (events) {
                // Going backwards with addFirst keeps the batch's order ahead of newer events:
                // batch [a, b] with queue [c] gives [a, b, c].
                for (int i = batch.length() - 1; i >= 0; i--) {
                    events.addFirst(batch.optJSONObject(i));
                }
                // Trimming after the re-add may drop the oldest events of the failed batch.
                trim();
                JSONArray waiting = new JSONArray();
                for (JSONObject event : events) {
                    waiting.put(event);
                }
                // The cache file is rewritten with the whole queue while the lock is held.
                SaveUtils.saveMessages(context, waiting, CACHE_FILE);
            }
        }
    }
}
