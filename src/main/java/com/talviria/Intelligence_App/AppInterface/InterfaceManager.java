/*
 * Static bridge between the web layer and the video-talk MsgService. setVideoTalkService stores
 * the bound service and registers the singleton as its message callback, and incoming messages
 * reach msgProcess, which hands them to AssertHtmlCallBack.muiMsgCallBack. The static entry points
 * forward calls to the stored service. videoTalk_Connect and isConnected dereference it directly,
 * so they need setVideoTalkService to have run first, while videoTalk_StartListener waits for it.
 * videoTalk_Connect also needs setContext, because it writes the call target into preferences that
 * MainActivity.onResume reads back.
 */
package com.talviria.Intelligence_App.AppInterface;

import android.content.Context;
import android.util.Log;

import com.ali.face.AlgManager;
import com.talviria.Intelligence_App.wxapi.SpUtils;
import com.talviria.videotalk.communication.VideoTalkMsgCallBack;
import com.talviria.videotalk.service.MsgService;

public class InterfaceManager implements VideoTalkMsgCallBack {

    final static private String TAG = "InterfaceManager";
    static private Context mContext;
    static private InterfaceManager instance;


    /**
     * Lazy singleton without its own locking. Its only caller, setVideoTalkService, is
     * synchronized.
     */
    static private InterfaceManager getInstance() {
        if (instance == null) {
            instance = new InterfaceManager();
        }
        return instance;
    }


    /**
     * Volatile, so the polling thread in videoTalk_StartListener sees the assignment made on the
     * service-connection thread.
     */
    static private volatile MsgService videoTalkService;

    static public synchronized void setVideoTalkService(MsgService videoTalkService) {

        Log.d(TAG, "setVideoTalkService");

        InterfaceManager.videoTalkService = videoTalkService;
        InterfaceManager.videoTalkService.setCallBackHandle(getInstance());
    }

    /**
     * Returns at once. A background thread checks once a second until the service has been set,
     * and only then starts the listener. If the service is never set, the thread keeps polling.
     */
    static public synchronized void videoTalk_StartListener(final String sChannelId,final String sDeviceType,
                                                            final String sIdentityType,final String sName,final String  sImgUrl) {


        Log.d(TAG, "hello videoTalk_StartListener:"+sChannelId);

        Thread t1 = new Thread() {
            public void run() {
                while(videoTalkService == null) {
                    Log.d(TAG, "videoTalk_StartListener: handle null");
                    try {
                        Thread.sleep(1*1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                videoTalkService.startListener(sChannelId,sDeviceType,sIdentityType,sName,sImgUrl);
                Log.d(TAG, "videoTalk_StartListener succ");
            }
        };
        t1.start();


    }


    static public void setContext(Context context) {
        mContext = context;
    }

    static public synchronized void videoTalk_Connect(String sTargetId,String sBusinessType,
                        String sName,String sUrl) {
        // The target id, name and URL go into the "app" preferences file, where
        // MainActivity.onResume reads them to reshow the video screen. sBusinessType is not
        // stored.
        SpUtils.putString(mContext, "sTargetId", sTargetId);
        SpUtils.putString(mContext, "sName", sName);
        SpUtils.putString(mContext, "sUrl", sUrl);

        Log.d(TAG, "sTargetId:"+sTargetId);
        Log.d(TAG, "sBusinessType:"+sBusinessType);
        Log.d(TAG, "sName:"+sName);
        Log.d(TAG, "sUrl:"+sUrl);

        // The fourth argument is the literal "11", and sUrl is only stored and logged.
        videoTalkService.startConnect(sTargetId,sBusinessType,sName,"11");
    }


    /**
     * All four parameters are only logged. The result comes solely from the service.
     */
    static public synchronized boolean isConnected(String sTargetId,String sBusinessType,
                                                  String sName,String sUrl) {
        Log.d(TAG, "sTargetId:"+sTargetId);
        Log.d(TAG, "sBusinessType:"+sBusinessType);
        Log.d(TAG, "sName:"+sName);
        Log.d(TAG, "sUrl:"+sUrl);

        return videoTalkService.isConnected();
    }


    @Override
    public void msgProcess(String sMsg) {

        Log.d(TAG, "msgProcess:"+sMsg);
        // 调用 html 函数
        AssertHtmlCallBack.muiMsgCallBack(sMsg);


    }

    static public synchronized void faceAuthentication(String  sMsg, String sTagetId) {
        AlgManager.StartSecurityBodyDet(sMsg,sTagetId);
    }

}
