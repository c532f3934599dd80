/*
 * Builds the JSON strings this SDK sends for element reports, simulated clicks and heartbeats,
 * plus a small parameter map for a tapped element. Each string method wraps its payload in an
 * object with "method", "timestamp" in epoch milliseconds and a nested "data" object. The appkey
 * comes from the Configuration singleton, and device fields are read from DeviceUtils static
 * fields as they stand at call time. Any exception while building makes a string method return
 * null, so callers must handle a null result.
 */
package com.brarizo.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.ClickViewType;
import com.brarizo.mobile.datatype.ConfigView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * json转换
 */
public class MarsJsonUtil {

    /**
     *
     * 将传入的数据封装成json格式返回
     *
     * @return
     */
    public static String getJsonStrig(Activity activity, List<ClickViewType> list , String method , String screenshot ,boolean isLocation){
        // The whole body is inside the try, so a null activity, list or element path gives null
        // rather than partial JSON.
        try {
            // 创建json对象
            JSONObject json = new JSONObject();
            json.put("method", method);
            json.put("timestamp", System.currentTimeMillis());
            // 开始填充json数据
            JSONObject jsonData  = new JSONObject();
            // When isLocation is false, "data" carries only the time, screenshot, resolution,
            // class name and element list, with no appkey or device identity.
            if(isLocation){
                jsonData.put("appkey", Configuration.getInstance().getAppkey());
                jsonData.put("os", "android");
                jsonData.put("os_version", DeviceUtils.osversion);
                jsonData.put("dev", DeviceUtils.model);
                jsonData.put("wifi_ssid", getWiFiName(activity));
                jsonData.put("app_version", DeviceUtils.appVersion);
            }
            // ctime reads the clock separately from the outer timestamp, so the two values can
            // differ by a few milliseconds.
            jsonData.put("ctime", System.currentTimeMillis());
            jsonData.put("screenshot", screenshot);
            DisplayMetrics dm = new DisplayMetrics();
            // getMetrics fills dm in place, and resolution is sent as "width*height", for example
            // "1080*1920".
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int w_screen = dm.widthPixels;
            int h_screen = dm.heightPixels;
            jsonData.put("resolution", w_screen + "*" + h_screen);
            // Only the simple name is sent, so activities with the same simple name in different
            // packages report the same value.
            jsonData.put("cur_class_name", activity.getClass().getSimpleName());
            // 创建数组
            JSONArray jsonArr = new JSONArray();
            // 开始给数组添加数据
            for(int i=0;i<list.size();i++){
                JSONObject json2 = new JSONObject();
                ClickViewType clickView = list.get(i);
                json2.put("element_id", clickView.element_id);
                json2.put("element_x", clickView.element_x);
                json2.put("element_y", clickView.element_y);
                json2.put("element_width", clickView.element_width);
                json2.put("element_height", clickView.element_height);
                json2.put("element_alpha", clickView.element_alpha);
                json2.put("element_visible", clickView.element_visible);
                List<String> element_path = clickView.element_path;

                // 添加之前把集合先装换成字符串
                StringBuffer allPath = new StringBuffer();
                // Joins path segments with "/" and leaves no trailing slash, so ["a","b","c"]
                // becomes "a/b/c" and an empty list becomes "".
                for(int j=0;j<element_path.size();j++){
                    if(j==element_path.size()-1){
                        allPath.append(element_path.get(j));
                    }else{
                        allPath.append(element_path.get(j) + "/");
                    }
                }
                json2.put("element_path", allPath.toString());
                jsonArr.put(json2);
            }
            jsonData.put("element_list", jsonArr);
            json.put("data", jsonData);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     *
     * 将点击事件传入的控件封装成json返回
     *
     * @return
     */
    public static String getSimulateStrig(Activity activity, ConfigView clickView , String method , ClickViewType type){
        // Unlike the element report, "data" here always carries the appkey along with the element
        // id and name from the ConfigView.
        try {
            // 创建json对象
            JSONObject json = new JSONObject();
            json.put("method", method);
            json.put("timestamp", System.currentTimeMillis());
            // 开始填充json数据
            JSONObject jsonData  = new JSONObject();
            jsonData.put("appkey", Configuration.getInstance().getAppkey());
            jsonData.put("element_id", clickView.getId());
            jsonData.put("name", clickView.getName());
            json.put("data", jsonData);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     *
     * 获取wifiname<br/>
     *
     * @param activity
     * @return
     */
    public static String getWiFiName(Activity activity){
        // There is no try here, so a failure propagates to the caller; inside getJsonStrig it is
        // caught and turns the result into null.
        WifiManager wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // On Android, a decodable SSID comes back wrapped in double quotes.
        return wifiInfo.getSSID();
    }

    /**
     * 封装控件的参数
     *
     * @param activity
     * @param clickView
     * @param type
     * @return
     */
    public static HashMap<String,Object> getMarsParams(Activity activity, ConfigView clickView , ClickViewType type){
        // HashMap accepts null values, so a null name or id is stored as is under its key.
        HashMap<String,Object> elements = new HashMap<String,Object>();
        elements.put("name", clickView.getName());
        elements.put("id", clickView.getId());
        return elements;
    }

    /**
     * heart params
     * @param method
     * @return
     */
    public static String getHeartStrig(String method){
        // The heartbeat carries only the method, the timestamp and the appkey.
        try {
            // 创建json对象
            JSONObject json = new JSONObject();
            json.put("method", method);
            json.put("timestamp", System.currentTimeMillis());
            // 开始填充json数据
            JSONObject jsonData  = new JSONObject();
            jsonData.put("appkey", Configuration.getInstance().getAppkey());
            json.put("data", jsonData);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
