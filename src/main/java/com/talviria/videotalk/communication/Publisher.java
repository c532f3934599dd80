/*
 * Publishes string messages to one MQTT topic over a blocking future connection. The constructor
 * sets the topic, configures the client, and waits until connected. If the connect fails, the
 * connection is cleared to null. SendMsg publishes UTF-8 text at AT_LEAST_ONCE without the retain
 * flag. Stop waits for the disconnect to finish.
 */
package com.talviria.videotalk.communication;

import android.util.Log;

import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.FutureConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;

public class Publisher{
    private String TAG          = "Mqtt Publisher";
    private String user         = "admin";
    private String password     = "MQTT_PASSWORD_PLACEHOLDER";
    private String host         = System.getProperty("videotalk.mqtt.host", "203.0.113.10");
    private int    port         = 61613;
    private String destination  = "demo_channel";


    private FutureConnection connection     = null;

    public Publisher(String sChannelId){
        try{
            destination = sChannelId;

            //connect Mqtt
            Log.d(TAG,"init start:" + destination);
            MQTT mqtt = new MQTT();
            mqtt.setHost(host,port);
            mqtt.setUserName(user);
            mqtt.setPassword(password);
            mqtt.setConnectAttemptsMax(0);

            connection = mqtt.futureConnection();
            // Blocks the constructing thread until the connect completes or throws.
            this.connection.connect().await();

            Log.d(TAG,"init succ");
        }catch (Exception e){
            e.printStackTrace();
            // With a null connection, later SendMsg and Stop calls fail inside their catch blocks
            // and only print the error.
            connection = null;
        }
    }

    public void SendMsg(String sContent){
        try{
            Log.d(TAG,"SendMsg:" + sContent);
            UTF8Buffer msg = new UTF8Buffer(sContent);
            UTF8Buffer topic = new UTF8Buffer(destination);
            // The returned future is not awaited, so the success log means the publish was queued,
            // not that it was confirmed.
            connection.publish(topic, msg, QoS.AT_LEAST_ONCE, false);
            Log.d(TAG,"SendMsg succ");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void Stop(){
        try{
            Log.d(TAG,"Stop");
            // Blocks until the disconnect finishes.
            connection.disconnect().await();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
