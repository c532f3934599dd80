package com.talviria.videotalk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.moquette.broker.Server;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/** The other side of a call: an MQTT client of the test's own, on a broker on this machine. */
public class MqttPeer {
    public static final int PORT = 61613;

    private final BlockingConnection connection;

    /** Starts the broker on 127.0.0.1 once per JVM and points the app's MQTT clients at it. */
    public static void ensureBroker() throws Exception {
        // Set before the port check so the app's clients point at this broker even when an earlier
        // test started it.
        System.setProperty("videotalk.mqtt.host", "127.0.0.1");
        // A connection that succeeds means the broker is already up in this JVM, so it is not
        // started a second time.
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return;
        } catch (Exception notRunning) {
            Properties props = new Properties();
            props.setProperty("host", "127.0.0.1");
            props.setProperty("port", String.valueOf(PORT));
            props.setProperty("allow_anonymous", "true");
            // With persistence off, sessions and queued messages live only in memory and are gone
            // after the run.
            props.setProperty("persistence_enabled", "false");
            props.setProperty("websocket_port", "disabled");
            new Server().startServer(props);
        }
    }

    /** Connects and listens on its own channel. */
    public MqttPeer(String channel) throws Exception {
        MQTT mqtt = new MQTT();
        mqtt.setHost("127.0.0.1", PORT);
        connection = mqtt.blockingConnection();
        connection.connect();
        // The subscription exists before the constructor returns, so nothing sent after that is
        // missed.
        connection.subscribe(new Topic[] { new Topic(channel, QoS.AT_LEAST_ONCE) });
    }

    public void send(String channel, String body) throws Exception {
        connection.publish(channel, body.getBytes("UTF-8"), QoS.AT_LEAST_ONCE, false);
    }

    /** Sends a call message with the fields that the app reads. */
    public void send(String channel, String sender, String cmd, String... fields) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("sSenderId", sender);
        msg.put("sCmd", cmd);
        // Fields come as key/value pairs, so an odd count throws on the last key.
        for (int i = 0; i < fields.length; i += 2) {
            msg.put(fields[i], fields[i + 1]);
        }
        send(channel, msg.toJSONString());
    }

    /** The next message with this command, or null when none comes within 5 seconds. */
    public JSONObject await(String cmd) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Each wait is the time left, so all the waits together stay within the 5 seconds.
            Message message = connection.receive(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (message == null) {
                return null;
            }
            // Messages with other commands are acked and dropped, so a later await cannot see
            // them.
            message.ack();
            JSONObject msg = JSON.parseObject(new String(message.getPayload(), "UTF-8"));
            if (cmd.equals(msg.getString("sCmd"))) {
                return msg;
            }
        }
        return null;
    }

    public void close() throws Exception {
        connection.disconnect();
    }
}
