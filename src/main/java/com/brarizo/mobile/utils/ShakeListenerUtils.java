/*
 * Detects a shake from accelerometer events and posts AnalyticsControl.SHAKE_SUCCESS to the given
 * handler. onSensorChanged treats any axis reading above 16 as a spike and passes it to shake.
 * shake counts spikes and reports when the fourth spike arrives within 10 seconds of the first,
 * provided ScreemShotUtils reports the app in the foreground and the screen unlocked.
 * startVibrator gives optional feedback.
 */
package com.brarizo.mobile.utils;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Vibrator;

import com.brarizo.mobile.analytics.AnalyticsControl;

/**
 *
 * 摇一摇类<br/>
 *
 */
public class ShakeListenerUtils implements SensorEventListener {

    private Handler handler;

    private Context context;

    private Vibrator vibrator = null;

    /**
     * Time of the first spike in the current series, or 0 when no series is in progress.
     */
    private long lastTime = 0;

    /**
     * Number of spikes counted in the current series.
     */
    private int count = 0;

    public ShakeListenerUtils(Context context,Handler handler){
        this.context = context;
        this.handler = handler;
        // Without the VIBRATE permission, vibrator stays null and startVibrator does nothing.
        if(PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(Manifest.permission.VIBRATE,context.getPackageName())){
            vibrator = (Vibrator) this.context.getSystemService(Service.VIBRATOR_SERVICE);
        }
    }

    /**
     *
     * 传感器数据发生变化方法<br/>
     *
     * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // Readings are in m/s², and resting gravity is about 9.8, so only a sharp movement
            // exceeds 16 on any one axis.
            if (Math.abs(values[0]) > 16 || Math.abs(values[1]) > 16|| Math.abs(values[2]) > 16) {
                shake();
            }
        }
    }

    /**
     *
     * 检测摇一摇<br/>
     *
     */
    private void shake() {
        if(count == 0){
            lastTime = System.currentTimeMillis();
        }else{
            // For example, spikes at 0, 200, 400 and 600 ms fire on the fourth; if the fourth
            // arrives after 10000 ms, the series is dropped without a message.
            if(count >= 3){
                long currentTime = System.currentTimeMillis();
                if(currentTime - lastTime < 10000 && handler != null && !ScreemShotUtils.isBackground(this.context) && !ScreemShotUtils.isClockScreem(context)){
                    // 摇一摇消息码
                    this.handler.sendEmptyMessage(AnalyticsControl.SHAKE_SUCCESS);
                }
                // The series resets whether or not a message was sent, and the checking spike does
                // not start a new series.
                count = 0;
                lastTime = 0;
                return;
            }
        }
        count ++;
    }

    /**
     *
     * 设备震动<br/>
     *
     */
    public void startVibrator() {
        if(vibrator != null){
            // Vibrates for 500 ms.
            vibrator.vibrate(500);
        }
    }


    /**
     *
     * 传感器精度发生变化方法<br/>
     *
     * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
