/*
 * Reads and writes the video-talk settings in the app's private preference file, one key per
 * setting. pref() looks the file up through the application instance on every call, so the getters
 * work once that instance exists. Setters use apply, which updates the in-memory values at once
 * and writes to disk later.
 */
package com.talviria.videotalk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talviria.videotalk.init.VideoTalkApplication;

/**
 * The video-talk settings, kept in one SharedPreferences file of the application.
 */
public class PrefUtil {
    public static final String PREF_NAME = "videotalk_pref";

    private static PrefUtil sInstance;

    private PrefUtil() {
    }

    public static synchronized PrefUtil getInstance() {
        if (sInstance == null) {
            sInstance = new PrefUtil();
        }
        return sInstance;
    }

    private SharedPreferences pref() {
        return VideoTalkApplication.getApplicationInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getUserId() {
        // Gives null until setUserId has stored an id.
        return pref().getString("user_id", null);
    }

    public void setUserId(String userId) {
        pref().edit().putString("user_id", userId).apply();
    }

    public String getUserName() {
        return pref().getString("user_name", null);
    }

    public void setUserName(String userName) {
        pref().edit().putString("user_name", userName).apply();
    }

    public boolean getHardwareEncode() {
        return pref().getBoolean("hardware_encode", false);
    }

    public boolean getHardwareDecode() {
        return pref().getBoolean("hardware_decode", false);
    }

    /**
     * Reads the test_env flag, which is false when unset.
     */
    public boolean getTestEncode() {
        return pref().getBoolean("test_env", false);
    }

    public int getCurrentAppFlavor() {
        return pref().getInt("app_flavor", 0);
    }

    /**
     * Gives 0 when unset, and ZegoAppHelper.requestSignKey compares this against the app id it is
     * given.
     */
    public long getAppId() {
        return pref().getLong("app_id", 0);
    }

    public String getAppSignKey() {
        return pref().getString("app_sign_key", null);
    }

    public void setAppWebRtc(boolean webRtc) {
        pref().edit().putBoolean("app_web_rtc", webRtc).apply();
    }

    public int getBusinessType() {
        return pref().getInt("business_type", 0);
    }

    public int getLiveQuality() {
        // Unlike the other quality values, this defaults to 3 rather than 0 when unset.
        return pref().getInt("live_quality", 3);
    }

    public int getLiveQualityBitrate() {
        return pref().getInt("live_quality_bitrate", 0);
    }

    public int getLiveQualityFps() {
        return pref().getInt("live_quality_fps", 0);
    }

    public int getLiveQualityResolution() {
        return pref().getInt("live_quality_resolution", 0);
    }
}
