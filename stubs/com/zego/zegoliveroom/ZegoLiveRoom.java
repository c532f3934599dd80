/*
 * Stand-in for Zego's live-video SDK (a video renderer and its server), which is not served here.
 * It does no video: it keeps what the app hands it (user, business type, config, orientation, the
 * room joined) so that a caller can read it back, and initSDK answers whether a sign key was given.
 */
package com.zego.zegoliveroom;

import android.app.Application;

import com.zego.zegoliveroom.constants.ZegoAvConfig;

public class ZegoLiveRoom {
    public interface SDKContext {
        String getSoFullPath();

        String getLogPath();

        Application getAppContext();
    }

    private static String userId;
    private static String userName;
    private static int businessType;

    private boolean initialized;
    private ZegoAvConfig avConfig;
    private int appOrientation;
    private String roomId;

    public static void setSDKContext(SDKContext context) {
    }

    public static void setUser(String id, String name) {
        userId = id;
        userName = name;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getUserName() {
        return userName;
    }

    public static void requireHardwareEncoder(boolean required) {
    }

    public static void requireHardwareDecoder(boolean required) {
    }

    public static void setTestEnv(boolean testEnv) {
    }

    public static void setBusinessType(int type) {
        businessType = type;
    }

    public static int getBusinessType() {
        return businessType;
    }

    public boolean initSDK(long appId, byte[] signKey) {
        initialized = signKey != null && signKey.length > 0;
        return initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void unInitSDK() {
        initialized = false;
        roomId = null;
    }

    public void setLatencyMode(int mode) {
    }

    public void setAVConfig(ZegoAvConfig config) {
        avConfig = config;
    }

    public ZegoAvConfig getAVConfig() {
        return avConfig;
    }

    public void setAppOrientation(int orientation) {
        appOrientation = orientation;
    }

    public int getAppOrientation() {
        return appOrientation;
    }

    public boolean loginRoom(String id) {
        roomId = id;
        return initialized;
    }

    public void logoutRoom() {
        roomId = null;
    }

    public String getRoomId() {
        return roomId;
    }
}
