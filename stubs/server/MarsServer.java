/*
 * Stand-in for the Mars server, which sets up the analytics SDK's view events and commands the
 * phone; it can't be had here. On 127.0.0.1: the HTTP path /app/mars/marsconfig/ serves the events
 * from a JSON file named at its start (read on each request), and a TCP port takes a phone's
 * session: it answers the first message with {"method":"accept_connection"} and prints each message
 * it reads (each ends with the two characters \0) by method, class name and element count.
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=server.MarsServer -Dexec.args="8091 8092 events.json"
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MarsServer {
    /** Every message the phone sent, in order. */
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final HttpServer http;
    private final ServerSocket tcp;
    private volatile Socket phone;

    public MarsServer(int httpPort, int tcpPort, final File events) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/app/mars/marsconfig/", exchange -> {
            byte[] body = Files.readAllBytes(events.toPath());
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        http.start();
        tcp = new ServerSocket(tcpPort, 1, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptPhones, "mars-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    /** Whether a phone's session is open. */
    public boolean isConnected() {
        Socket current = phone;
        return current != null && !current.isClosed();
    }

    /** Sends a command to the phone, such as {"method":"close"}. */
    public void send(String json) throws IOException {
        OutputStream out = phone.getOutputStream();
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public void stop() throws IOException {
        http.stop(0);
        tcp.close();
        if (phone != null) {
            phone.close();
        }
    }

    private void acceptPhones() {
        while (!tcp.isClosed()) {
            try (Socket socket = tcp.accept()) {
                phone = socket;
                System.out.println("mars: phone connected");
                read(socket);
                System.out.println("mars: phone gone");
            } catch (IOException e) {
                System.out.println("mars: " + e);
            }
        }
    }

    private void read(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        StringBuilder pending = new StringBuilder();
        byte[] buf = new byte[8192];
        boolean first = true;
        for (int n; (n = in.read(buf)) > 0; ) {
            pending.append(new String(buf, 0, n, StandardCharsets.UTF_8));
            for (int end; (end = pending.indexOf("\\0")) >= 0; ) {
                JSONObject message = JSON.parseObject(pending.substring(0, end));
                pending.delete(0, end + 2);
                messages.add(message);
                JSONObject data = message.getJSONObject("data");
                System.out.println("mars: " + message.getString("method") + " " + (data == null ? "" : data.getString("cur_class_name") + " "
                        + (data.containsKey("element_list") ? data.getJSONArray("element_list").size() : 0) + " elements"));
                if (first) {
                    first = false;
                    send("{\"method\":\"accept_connection\"}");
                }
            }
        }
    }

    /** The messages with this method. */
    public List<JSONObject> messages(String method) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        synchronized (messages) {
            for (JSONObject message : messages) {
                if (method.equals(message.getString("method"))) {
                    found.add(message);
                }
            }
        }
        return found;
    }

    public static void main(String[] args) throws Exception {
        MarsServer server = new MarsServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("mars server: config on 127.0.0.1:" + server.getHttpPort() + ", phones on 127.0.0.1:" + server.getTcpPort());
    }
}
