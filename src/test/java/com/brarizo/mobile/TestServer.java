package com.brarizo.mobile;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.brarizo.mobile.config.Configuration;

import java.util.List;
import java.util.UUID;

import server.AnalyticsServer;

/** The analytics stub server for the tests, one for the whole run, and a way to wait for it. */
public class TestServer {
    /**
     * Shared by the whole run. Tests tell their events apart by appkey.
     */
    private static AnalyticsServer server;

    public static synchronized AnalyticsServer server() throws Exception {
        if (server == null) {
            server = new AnalyticsServer(0, null);
        }
        return server;
    }

    /** Resets the settings and initialises the SDK against the server under a new appkey, which it returns. */
    public static String initAgent(Application app, AnalyticsServer server) {
        resetConfiguration();
        // A new appkey per call, so events left on the shared server by earlier tests are filtered
        // out.
        String appkey = "key-" + UUID.randomUUID();
        BfdAgent.onInit(app, appkey, "test", BfdAgent.HTTP, "127.0.0.1", String.valueOf(server.getPort()), null, false);
        return appkey;
    }

    /** The events of this appkey and name that the server has received so far. */
    public static List<JSONObject> received(AnalyticsServer server, String appkey, String name) {
        List<JSONObject> found = server.events(name);
        found.removeIf(event -> !appkey.equals(event.getString("appkey")));
        return found;
    }

    /** The events of this appkey and name once there are at least count of them, within 5 seconds. */
    public static List<JSONObject> await(AnalyticsServer server, String appkey, String name, int count) throws Exception {
        List<JSONObject> found = null;
        // Up to 100 tries, 50 ms apart (about 5 s). On timeout it returns fewer than count, so
        // callers check the size.
        for (int i = 0; i < 100; i++) {
            found = received(server, appkey, name);
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(50);
        }
        return found;
    }

    /** Resets what the tests change in the SDK's settings. */
    public static void resetConfiguration() {
        Configuration config = Configuration.getInstance();
        config.setReportNum(1);
        config.setReportInterval(30 * 1000);
        config.setCacheLimit(5000);
        config.setHost("m.api.analytics.example");
        config.setPort("");
        config.setRecHost(null);
        config.setRecPort(null);
        BfdAgent.setTrustAllCert(false);
        BfdAgent.setDebugMode(false);
    }
}
