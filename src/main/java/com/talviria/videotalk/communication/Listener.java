/*
 * Subscribes to one MQTT topic over an asynchronous callback connection and passes each received
 * message body to MsgService.reciveMsg. The constructor stores the service and topic, configures
 * the client's host, port and credentials, then calls Start. Start registers the event listener
 * and begins connecting. The subscription is sent only after the connect succeeds. Stop
 * disconnects the same connection field that Start created. Failures at every stage are only
 * printed and logged, never thrown to the caller.
 */
package com.talviria.videotalk.communication;

import android.util.Log;

import com.talviria.videotalk.service.MsgService;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

public class Listener {
    private String TAG          = "Mqtt Listener";
    private String user         = "admin";
    private String password     = "MQTT_PASSWORD_PLACEHOLDER";
    /**
     * Read once per instance from the videotalk.mqtt.host system property, falling back to the
     * built-in default when the property is unset.
     */
    private String host         = System.getProperty("videotalk.mqtt.host", "203.0.113.10");
    private int    port         = 61613;
    private String mChannelId   = "demo_channel";


    private MQTT mqtt               = null;
    private CallbackConnection connection     = null;
    /**
     * Must be non-null once messages arrive, because onPublish calls it for every delivery.
     */
    MsgService m_context            = null;

    public Listener(MsgService context,String sChannelId){
        try{
            Log.d(TAG,"init start sChannelId:"+sChannelId);
            this.m_context = context;
            // Replaces the default topic before Start runs, so the subscription uses the caller's
            // channel.
            mChannelId = sChannelId;

            mqtt = new MQTT();
            mqtt.setHost(host,port);
            mqtt.setUserName(user);
            mqtt.setPassword(password);

            // Called last because Start builds its connection from the mqtt instance configured
            // above.
            Start();
            Log.d(TAG,"init succ");
        }catch (Exception e){
            // A failure is only printed, so the caller still gets an object whose connection may
            // be null.
            e.printStackTrace();
        }
    }

    private void Start(){
        try{
            Log.d(TAG,"hello start");
            connection = mqtt.callbackConnection();
            // The listener is attached before connect is called, so publish and state callbacks
            // are already in place when the link comes up.
            connection.listener(new org.fusesource.mqtt.client.Listener() {
                @Override
                public void onConnected() {
                    Log.d(TAG,"listener onConnected");
                }

                @Override
                public void onDisconnected() {
                    Log.d(TAG,"listener onDisconnected");
                }

                @Override
                public void onFailure(Throwable throwable) {
                    throwable.printStackTrace();
                    Log.d(TAG,"listener Failure");
                }

                @Override
                public void onPublish(UTF8Buffer topic, Buffer payload, Runnable ack) {
                    // The payload is decoded as UTF-8 before logging and forwarding.
                    String body = payload.utf8().toString();
                    Log.d(TAG,"onPublish topic:" + topic.toString() + " body:" + body);
                    m_context.reciveMsg(topic.toString(),body);
                    // The acknowledgement runs only after reciveMsg returns, so an at-least-once
                    // delivery is acknowledged after it has been processed.
                    ack.run();
                }


            });

            connection.connect(new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG,"connect succ");
                    // Subscribing happens here, after the connect succeeds. It covers only
                    // mChannelId at AT_LEAST_ONCE, so the same message may be delivered more than
                    // once.
                    Topic[] topic = {new Topic(mChannelId, QoS.AT_LEAST_ONCE)};
                    connection.subscribe(topic, new Callback<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {
                            Log.d(TAG,"subscribe succ");
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            throwable.printStackTrace();
                            Log.d(TAG,"subscribe failed");
                        }
                    });
                }

                @Override
                public void onFailure(Throwable throwable) {
                    throwable.printStackTrace();
                    Log.d(TAG,"connect failed");
                }
            });
            // Logged as soon as connect has been requested, not when it completes, because the
            // connect is asynchronous.
            Log.d(TAG,"start succ");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void Stop(){
        try{
            Log.d(TAG,"stop");
            // If Start never created a connection, this throws and the catch below only prints the
            // error. The disconnect outcome is reported only through the callback logs.
            connection.disconnect(new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG,"stop succ");
                }

                @Override
                public void onFailure(Throwable throwable) {
                    throwable.printStackTrace();
                    Log.d(TAG,"stop failed");
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
