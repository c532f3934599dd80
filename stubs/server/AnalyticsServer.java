/*
 * Stand-in for the analytics SDK's analytics and recommendation server, which can't be had here: a
 * small working replacement on a port of this machine. It keeps each event POSTed to either multi
 * URL and prints it, one line each; /rec and /2.0/Search.do answer with the item ids ("iid" values)
 * seen most often in the events received for the request's appkey, most first, under a new rid.
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=server.AnalyticsServer -Dexec.args="8090"
 * (https: -Dexec.args="8443 keystore.p12 password").
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AnalyticsServer {
    /** Every event received, in order. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final HttpServer server;

    /** Serves on 127.0.0.1; with an SSL context, over https. */
    public AnalyticsServer(int port, SSLContext ssl) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (ssl == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/2.0/multi", this::receive);
        server.createContext("/probes/2.0/multiInput/UserAction", this::receive);
        server.createContext("/rec", exchange -> recommend(exchange, JSON.parseObject(read(exchange)).getString("appkey")));
        server.createContext("/2.0/Search.do", exchange -> recommend(exchange, query(exchange, "appkey")));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The events received with this name. */
    public List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        synchronized (events) {
            for (JSONObject event : events) {
                if (name.equals(event.getString("event"))) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    private void receive(HttpExchange exchange) throws IOException {
        JSONArray batch = JSON.parseArray(read(exchange));
        for (int i = 0; i < batch.size(); i++) {
            JSONObject event = batch.getJSONObject(i);
            events.add(event);
            System.out.println("event " + event.getString("appkey") + " " + event.getString("event") + " " + event.get("values"));
        }
        reply(exchange, "{\"ok\":true}");
    }

    private void recommend(HttpExchange exchange, String appkey) throws IOException {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        synchronized (events) {
            for (JSONObject event : events) {
                JSONObject values = event.getJSONObject("values");
                if (values != null && values.containsKey("iid") && String.valueOf(appkey).equals(event.getString("appkey"))) {
                    counts.merge(values.getString("iid"), 1, Integer::sum);
                }
            }
        }
        List<String> items = new ArrayList<String>(counts.keySet());
        items.sort((a, b) -> counts.get(b) - counts.get(a));
        JSONObject answer = new JSONObject();
        answer.put("rid", UUID.randomUUID().toString());
        answer.put("data", items);
        reply(exchange, answer.toJSONString());
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** An SSL context serving the key in a PKCS12 keystore. */
    public static SSLContext ssl(String keystore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        AnalyticsServer server = new AnalyticsServer(port, args.length > 2 ? ssl(args[1], args[2]) : null);
        System.out.println("analytics server on 127.0.0.1:" + server.getPort());
    }
}
