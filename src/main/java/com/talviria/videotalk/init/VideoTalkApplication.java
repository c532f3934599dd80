/*
 * Keeps a per-device user identity and starts the video SDK for video talk. init() runs three
 * steps in order: it ensures a stored user ID and name exist, runs an empty crash-report hook,
 * then sets the SDK context and initializes the SDK. initZegoSDK takes the app ID and sign key
 * from a preference-selected flavor, with a default fallback. On success it builds an AV config
 * from a quality preset or from custom preference values. Static fields expose the last
 * constructed instance and its Application, and reInitZegoSDK tears the SDK down and repeats
 * setup.
 */
package com.talviria.videotalk.init;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talviria.videotalk.R;
import com.talviria.videotalk.utils.PrefUtil;
import com.talviria.videotalk.utils.TimeUtil;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.constants.ZegoAvConfig;

public class VideoTalkApplication {

    /**
     * Default app ID for flavors 0, 1 and 2, and the fallback whenever the chosen app ID is zero
     * or its sign key text is empty.
     */
    private static final long DEFAULT_ZEGO_APP_ID = 620808008L;

    /**
     * Each constructor call overwrites both static fields, so the getters return the most recently
     * built instance and its Application, and null before any construction.
     */
    static private Application mApplicationInstance;
    static private VideoTalkApplication mInstance;

    /**
     * Set only after a successful initSDK; it stays unchanged when init fails.
     */
    public ZegoAvConfig config;
    String TAG = "VideoTalk";
    public VideoTalkApplication(Application mApplicationInstance){
        mInstance = this;
        this.mApplicationInstance = mApplicationInstance;
    }
    public static Application getApplicationInstance() {
        return mApplicationInstance;
    }

    public static VideoTalkApplication getInstance() {
        return mInstance;
    }

    /**
     * initUserInfo must run before setupZegoSDK, because initZegoSDK reads the stored user ID and
     * name for setUser.
     */
    public void init(){
        initUserInfo();
        initCrashReport();
        setupZegoSDK();
    }

    private void initUserInfo() {
        String userId = PrefUtil.getInstance().getUserId();
        String userName = PrefUtil.getInstance().getUserName();
        // If either value is missing, both are regenerated from one time string; commas in the
        // device model become dots, so model "A,B" gives the name "VT_A.B_" plus that time string.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userName)) {
            String timeStr = TimeUtil.getNowTimeStr();
            userId = timeStr;
            userName = String.format("VT_%s_%s", Build.MODEL.replaceAll(",", "."), timeStr);
            PrefUtil.getInstance().setUserId(userId);
            PrefUtil.getInstance().setUserName(userName);
        }

    }

    private void initCrashReport() {
    }

    private void setupZegoSDK() {
        ZegoLiveRoom liveRoom = ZegoAppHelper.getLiveRoom();

        ZegoLiveRoom.setSDKContext(new ZegoLiveRoom.SDKContext() {
            @Override
            public String getSoFullPath() {
                return null;
            }

            @Override
            public String getLogPath() {
                return null;
            }

            @Override
            public Application getAppContext() {
                return mApplicationInstance;
            }
        });
        this.initZegoSDK(liveRoom);
        // 保存当前Zego SDK引用
        ZegoAppHelper.saveLiveRoom(liveRoom);
    }

    private void initZegoSDK(ZegoLiveRoom liveRoom) {
        ZegoLiveRoom.setUser(PrefUtil.getInstance().getUserId(), PrefUtil.getInstance().getUserName());

        // 硬编硬解设置开关需要在 setUser 和 initSDK 之间
        ZegoLiveRoom.requireHardwareEncoder(PrefUtil.getInstance().getHardwareEncode());
        ZegoLiveRoom.requireHardwareDecoder(PrefUtil.getInstance().getHardwareDecode());

        ZegoLiveRoom.setTestEnv(PrefUtil.getInstance().getTestEncode());

        long appId = 0;
        byte[] signKey = null;
        String signKeyText;
        // Flavor 3 takes a custom ID and key text from preferences. Flavor 2 also turns on the
        // WebRTC preference, then falls through to the default ID like 0 and 1. Any other flavor
        // leaves appId at 0, which the check below replaces with the default.
        int appFlavor = PrefUtil.getInstance().getCurrentAppFlavor();
        if (appFlavor == 3) {
            appId = PrefUtil.getInstance().getAppId();
            signKeyText = PrefUtil.getInstance().getAppSignKey();
        } else {

            switch (appFlavor) {
                case 2:
                    // 开启 WebRTC 后继续使用默认 AppID
                    PrefUtil.getInstance().setAppWebRtc(true);
                case 0:
                case 1:
                    appId = DEFAULT_ZEGO_APP_ID;
                    break;
            }

            // The requested key is turned into text here, so both branches share the emptiness
            // check and the parse step below.
            signKeyText = ZegoAppHelper.convertSignKey2String(ZegoAppHelper.requestSignKey(appId));
        }

        // 配置无效时回退到默认 AppID
        if (appId == 0 || TextUtils.isEmpty(signKeyText)) {
            appId = DEFAULT_ZEGO_APP_ID;
            signKey = ZegoAppHelper.requestSignKey(appId);
        } else {
            signKey = ZegoAppHelper.parseSignKeyFromString(signKeyText);
        }
        ZegoLiveRoom.setBusinessType(PrefUtil.getInstance().getBusinessType());
        boolean init = liveRoom.initSDK(appId, signKey);
        // The latency mode is applied whether or not initSDK succeeded.
        liveRoom.setLatencyMode(4);
        if (!init) {
            Toast.makeText(getApplicationInstance(), R.string.vt_toast_init_sdk_failed, Toast.LENGTH_LONG).show();
        } else {
            int liveQuality = PrefUtil.getInstance().getLiveQuality();
            // Values 0 to 5 select a built-in preset; any other value is custom: preset 3 as a
            // base, with bitrate, FPS and resolution overridden from preferences.
            if(liveQuality >= 0 && liveQuality <= 5){
                config = new ZegoAvConfig(liveQuality);
            } else {// 自定义
                config = new ZegoAvConfig(3);
                config.setVideoBitrate(PrefUtil.getInstance().getLiveQualityBitrate());
                config.setVideoFPS(PrefUtil.getInstance().getLiveQualityFps());

                int index = PrefUtil.getInstance().getLiveQualityResolution();
                String[] resolutions = getApplicationInstance().getResources().getStringArray(R.array.zg_resolutions);
                String res = resolutions[index];
                // Each entry is "WxH": "640x360" splits into width 640 and height 360, which are
                // then passed height first to both resolution setters.
                String[] widthAndHeight = res.split("x");
                int width = Integer.parseInt(widthAndHeight[0].trim());
                int height = Integer.parseInt(widthAndHeight[1].trim());
                config.setVideoEncodeResolution(height, width);
                config.setVideoCaptureResolution(height, width);



            }
            liveRoom.setAVConfig(config);
            Log.d(TAG,"ZegoSDK init succ");
        }
    }

    /***
     * 重新初始化ZegoSdk
     */
    public void reInitZegoSDK() {
        // The current SDK is uninitialized before setupZegoSDK builds a new context and
        // initializes again with the current preferences.
        ZegoAppHelper.getLiveRoom().unInitSDK();
        setupZegoSDK();
        Toast.makeText(getApplicationInstance(), R.string.zg_toast_reinit_sdk_success, Toast.LENGTH_LONG).show();
    }
}
