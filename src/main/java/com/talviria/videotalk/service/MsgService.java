/*
 * Runs a foreground service that does the signalling for one-to-one video calls. It exchanges JSON
 * commands with peers through a Listener on this device's channel ID and a short-lived Publisher
 * per target topic. A caller uses startConnect, which opens the call screen and resends a connect
 * request until a response arrives. reciveMsg answers incoming requests, sets the connect state
 * from responses and forwards disconnect and refuse commands to the activity. reciveActivityMsg
 * turns activity events into callbacks and outgoing replies. sTargetId, iConnectState and
 * blResponseState are shared between the listener path, the activity path and background sender
 * threads.
 */
package com.talviria.videotalk.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.videotalk.R;
import com.talviria.videotalk.bean.VideoTalkMsg;
import com.talviria.videotalk.communication.Listener;
import com.talviria.videotalk.communication.Publisher;
import com.talviria.videotalk.communication.VideoTalkMsgCallBack;
import com.talviria.videotalk.init.VideoTalkApplication;
import com.talviria.videotalk.init.ZegoAppHelper;
import com.talviria.videotalk.ui.activity.VideoTalkActivity;

import java.util.UUID;

public class MsgService extends Service {

    private static MsgService sInstance;
    private String TAG = "MsgService";
    private Context mContext;
    private Listener msgListener = null;
    private String sChannelId = null;
    private String sTargetId; //当前连接ID
    private VideoTalkMsgCallBack msgCallBackHandle;
    private VideoTalkApplication videoTalkApplication;
    private String stName = null;
    private String stUrl = null;
    private String sDeviceType = null;
    private String sIdentityType = null;
    /**
     * Set by reciveMsg when a connect response arrives. The startConnect sender thread polls it to
     * stop resending, so both flags are volatile.
     */
    private volatile boolean blResponseState = false;
    private volatile int iConnectState = 0; //0, 连接超时,无响应;  1:成功; 2:对方正在通话中; 3:业务拒绝


    /**
     * Local binder that hands bound clients this same service instance.
     */
    public class Binder extends android.os.Binder {
        public MsgService getMsgService() {
            return MsgService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new MsgService.Binder();
    }

    @Override
    public void onCreate() {
        Log.d("hello", "onCreate:");
        // The video SDK is set up here, before any listener or call can use the live room.
        videoTalkApplication = new VideoTalkApplication(getApplication());
        videoTalkApplication.init();
        super.onCreate();
        // onStartCommand reaches the NotificationManager through getInstance(), so the static
        // instance must already be set here.
        sInstance = this;
        mContext = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("hello", "onStartCommand:");
        String CHANNEL_ONE_ID = "123456";
        String CHANNEL_ONE_NAME = "学习明法";
        NotificationManager notificationManager = (NotificationManager) MsgService.getInstance().getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and above a channel must exist before its notification can be posted, and the
        // service is promoted to the foreground with it. Earlier versions skip both. START_STICKY
        // asks the system to recreate the service after it is killed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(getApplicationContext(),CHANNEL_ONE_ID).build();
            startForeground(111111, notification);
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e("hello", "onDestroy: 1111111111111111111111111");
        // The listener is stopped before the static instance is cleared, so incoming messages stop
        // reaching this object.
        stopListener();
        super.onDestroy();
        sInstance = null;
    }

    public static MsgService getInstance() {
        return sInstance;
    }

    public void setCallBackHandle(VideoTalkMsgCallBack cb) {
        msgCallBackHandle = cb;
    }

    /**
     * Without a registered callback the message is silently dropped.
     */
    private void sendCallBackMsg(String sMsg) {
        if (msgCallBackHandle != null) {
            Log.d("hello", "sendCallBackMsg:" + sMsg);
            msgCallBackHandle.msgProcess(sMsg);
        }
    }

    /**
     * Any running listener is stopped first, so a new channel ID replaces the old subscription.
     * Device type, identity type, name and URL are kept for later outgoing connect requests.
     */
    public void startListener(String channelId, String sDeviceType, String sIdentityType, String name, String url) {
        if (msgListener != null) {
            stopListener();
        }

        if (msgListener == null) {
            sChannelId = channelId;
            this.sDeviceType = sDeviceType;
            this.sIdentityType = sIdentityType;
            stName = name;
            stUrl = url;
            Log.d("hello", "startListener ChannelId:" + sChannelId + " sDeviceType:" + this.sDeviceType + " sIdentityType:" + this.sIdentityType);
            msgListener = new Listener(this,channelId);
        }
        else {
            Log.d("hello", "startListener already listen ChannelId:" + sChannelId);
        }
    }

    /**
     * Name and URL are not cleared here; only the channel and the two type fields are reset.
     */
    public void stopListener() {
        if (msgListener != null) {
            msgListener.Stop();
            msgListener = null;
            sChannelId = null;
            sDeviceType = null;
            sIdentityType = null;
        }
    }

    public void reciveMsg(String sTopicId, String sBody) {
        Log.e("hello", "reciveMsg 00000000000000000000000000000000  sBody= "+sBody);
        if (TextUtils.isEmpty(sBody)) {
            Log.d("hello", "reciveMsg null");
            return;
        }

        try {
            // A bare "test" body starts a sample outgoing call, but only when the app is
            // debuggable.
            if (sBody != null && sBody.equals("test") && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                startConnect("sampletest",  "test", "123", "");
                return;
            }

            JSONObject jo = JSON.parseObject(sBody);
            String sCmd = jo.getString("sCmd");
            String sSenderId = jo.getString("sSenderId");
            // An incoming request while the call activity exists gets code "1000" if it is from
            // another peer. The current peer's repeated requests, sent up to three times, are
            // ignored.
            if (sCmd != null && sCmd.equals("VIDEOTALK_CONNECT_REQ")) {
                if (VideoTalkActivity.getInstance() != null) {
                    if(!sSenderId.equals(sTargetId)){
                        Log.d("hello", "VIDEOTALK_CONNECT_REQ already connect!");
                        responseConnect(sSenderId, sChannelId,"1000");
                    }
                    else {
                        Log.d("hello", "VIDEOTALK_CONNECT_REQ is connected for you!");
                    }
                } else {
                    String sBusinessType = jo.getString("sBusinessType");
                    Log.d("hello", "VIDEOTALK_CONNECT_REQ,  sDeviceType:" +  sDeviceType + " sIdentityType:" + sIdentityType);
                    // Only the combination of a PHONE device, NOMAL identity and QUANSHIKONG
                    // business is refused silently. Any other request opens the activity without
                    // joining the channel, replies "0" and makes the sender the current target.
                    if (("PHONE".equals(sDeviceType)) && ("NOMAL".equals(sIdentityType)) && ("QUANSHIKONG".equals(sBusinessType))) {
                        Log.d("hello", "VIDEOTALK_CONNECT_REQ DeviceType:" + sDeviceType + " IdentityType:" + sIdentityType + " BusinessType:" + sBusinessType + " don't connect!");
                    } else {
                        Log.e("hello", "VideoTalkActivity  show 44444444444444444444444444444444444444 ");
                        showVideoActivity(false, jo.getString("sRTCChannelId"), jo.getString("sName"), jo.getString("sUrl"));
                        responseConnect(sSenderId, sChannelId, "0");
                        sTargetId = sSenderId;
                    }
                }
            } else if (sTargetId != null && sTargetId.equals(sSenderId)) {
                if (sCmd != null && sCmd.equals("VIDEOTALK_CONNECT_RSP")) {
                    String sErrorCode = jo.getString("sErrorCode");
                    // A missing code or any code other than "0" counts as a failure: "1001" maps
                    // to state 3, all others to 2. blResponseState then stops the resend loop in
                    // startConnect.
                    if (sErrorCode == null || !sErrorCode.equals("0")) {
                        Log.d("hello", "VIDEOTALK_CONNECT_RSP sErrorCode:" + sErrorCode);
                        blResponseState = true;
                        if ("1001".equals(sErrorCode)) {
                            iConnectState = 3;
                        } else {
                            iConnectState = 2;
                        }

                    } else {
                        iConnectState = 1;
                        blResponseState = true;
                    }
                } else if (sCmd != null && sCmd.equals("VIDEOTALK_DISCONNECT_REQ")) {
                    notifyVideoActivity("msg_disConnect");
                } else if (sCmd != null && sCmd.equals("VIDEOTALK_DISCONNECT_RSP")) {

                } else if (sCmd != null && sCmd.equals("VIDEOTALK_CONNECT_REFUSE")) {
                    notifyVideoActivity("msg_refuseConnect");
                } else {
                    Log.d("hello", "unknown cmd:" + sCmd);
                }
            } else {
                Log.d("hello", "reciveMsg not talking with you, do not process:" + sSenderId);
            }
        } catch (Exception e) {
            Log.e("hello", "reciveMsg Exception: " + sBody);
            e.printStackTrace();
        }
    }

    public void reciveActivityMsg(String sMsg) {  //收到视频界面发送的挂断等信息
        Log.e("hello", "reciveActivityMsg =    "+sMsg);
        // The disconnect, refuse and close events reset the target and the connect state, so a new
        // call can start. MSG_VIDEOTALK_CLOSE also sends a disconnect request to the peer.
        // MSG_VIDEOTALK_CLOSE_TALKING only reports MSG_VIDEOTALK_CLOSE to the callback and keeps
        // the target.
        switch (sMsg) {
            case "MSG_VIDEOTALK_CONNECT_SUCC":
                sendCallBackMsg(sMsg);
                break;
            case "MSG_VIDEOTALK_DISCONNECT_SUCC":
                sendCallBackMsg(sMsg);
                sTargetId = null;
                iConnectState = 0;
                break;
            case "MSG_VIDEOTALK_REFUSE_CONNECT":
                responseConnect_refuse(sTargetId, sChannelId,"0");
                sTargetId = null;
                iConnectState = 0;
                break;
            case "MSG_VIDEOTALK_CLOSE":
                sendCallBackMsg(sMsg);
                responseConnect_disconnect(sTargetId, sChannelId,"0");
                sTargetId = null;
                iConnectState = 0;
                break;
                case "MSG_VIDEOTALK_CLOSE_TALKING":
                    Log.e("hello", "999999999999999999999999999999999 sendCallBackMsg" );
                    sendCallBackMsg("MSG_VIDEOTALK_CLOSE");

                    break;
            default:
                break;
        }
    }

    /**
     * Returns at once when a call activity already exists. Otherwise all work runs on a new
     * thread, because the resend loop sleeps.
     */
    public void startConnect(final String sTargetId, final String sBusinessType, final String sName, final String sUrl) {
        Log.d("hello", "sTargetIdParam:"+sTargetId);
        Log.d("hello", "sBusinessType:"+sBusinessType);
        Log.d("hello", "sName:"+sName);
        Log.d("hello", "sUrl:"+sUrl);
        if (VideoTalkActivity.getInstance() != null) {
            Log.d("hello", "startConnect already connect!");
            return;
        }

        Thread thread = new Thread() {
            public void run() { //最多发送3次请求,收到响应即停止
                Log.d("hello", "startConnect");
                String sRtcChannelId = UUID.randomUUID().toString();
                Log.e("hello", "VideoTalkActivity  show 5555555555555555555555555555555555 ");
                // The caller joins a fresh random RTC channel. The ID goes to the peer in the
                // request, and the peer opens the same channel.
                showVideoActivity(true, sRtcChannelId, sName, sUrl);
                iConnectState = 0;
                blResponseState = false;
                // The parameter shadows the field; the field is set so reciveMsg accepts responses
                // from this target.
                MsgService.this.sTargetId = sTargetId;

                // The sender field carries this device's listener channel ID, and the peer replies
                // to that topic.
                VideoTalkMsg msg = new VideoTalkMsg(sChannelId, "VIDEOTALK_CONNECT_REQ");
                msg.sRTCChannelId = sRtcChannelId;
                msg.sDeviceType = sDeviceType;
                msg.sBusinessType = sBusinessType;
                msg.sIdentityType = sIdentityType;
                msg.sName = stName;
                msg.sUrl = stUrl;

                Publisher publisher = new Publisher(MsgService.this.sTargetId);
                int iTimes = 3;
                // Up to three sends one second apart. If a response lands after the first send,
                // the loop exits after one sleep. With no response it sends three times, about
                // three seconds in all, and state 0 stays.
                while (iTimes-- > 0 && !blResponseState) {
                    Log.d("hello", "startConnect VIDEOTALK_CONNECT_REQ" + JSON.toJSONString(msg));
                    publisher.SendMsg(JSON.toJSONString(msg));
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // State 1 needs no notice, and state 0 is only logged; busy and business refusal
                // are forwarded so the activity can react.
                if (0 == iConnectState) {
                    Log.d("hello", "startConnect no response, close");
                } else if (2 == iConnectState) {
                    notifyVideoActivity("msg_busyResponse");
                    Log.d("hello", "startConnect busy, close");
                } else if (3 == iConnectState) {
                    notifyVideoActivity("msg_businessRefuseResponse");
                    Log.d("hello", "startConnect business Refuse, close");
                } else {
                    Log.d("hello", "startConnect succ");
                }

                publisher.Stop();
            }
        };

        thread.start();
    }

    private void responseConnect(final String sTopicId, final String sMyId, final String sErrorCode) {
        responseSend(sTopicId, sMyId, sErrorCode, "VIDEOTALK_CONNECT_RSP");
    }

    private void responseConnect_refuse(final String sTopicId, final String sMyId, final String sErrorCode) {
        responseSend(sTopicId, sMyId, sErrorCode, "VIDEOTALK_CONNECT_REFUSE");
    }
    private void responseConnect_disconnect(final String sTopicId, final String sMyId, final String sErrorCode) {
        responseSend(sTopicId, sMyId, sErrorCode, "VIDEOTALK_DISCONNECT_REQ");
    }

    /**
     * Unlike startConnect, this always sends three copies one second apart on its own thread, and
     * a response is not awaited. The peer's filter on sender ID lets it accept the repeats.
     */
    private void responseSend(final String sTopicId, final String sMyId, final String sErrorCode, final String sCmd) {
        Thread thread = new Thread() {
            public void run() { //重复发送3次,间隔1秒
                VideoTalkMsg msg = new VideoTalkMsg(sMyId, sCmd);
                msg.sErrorCode = sErrorCode;

                Publisher publisher = new Publisher(sTopicId);
                int iTimes = 3;
                while (iTimes-- > 0) {
                    Log.e("hello", "responseSend:" + sCmd+" msg="+JSON.toJSONString(msg));
                    publisher.SendMsg(JSON.toJSONString(msg));
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                publisher.Stop();
            }
        };

        thread.start();
    }

    private void sendMsg() {
        Publisher publisher = new Publisher("");
        publisher.SendMsg("test");
        publisher.Stop();
    }

    /**
     * True only after a "0" connect response has been seen for the current outgoing call; activity
     * close events reset it.
     */
    public boolean isConnected() {
        return (1 == iConnectState);
    }

    public void reShowVideoActivity(boolean blJoinChannel, String sessionID, String sName, String sUrl) {
        Log.e("hello", "VideoTalkActivity  show 7777777777777777777777777777777777777777777 " );
        showVideoActivity(blJoinChannel,sessionID,sName,sUrl);
    }

    /**
     * Reads the current display rotation, passes it to the live room and also puts it in the
     * intent. Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
     */
    private void showVideoActivity(final boolean blJoinChannel, final String sRTCChannelId, final String sName, final String sUrl) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                ZegoAppHelper.getLiveRoom().setAppOrientation(rotation);

                if (sRTCChannelId.length() > 0) {

                    Log.e("hello", "VideoTalkActivity  show 33333333333333333333333333333 ");
                    Intent intent = new Intent(mContext, VideoTalkActivity.class);
                    intent.putExtra("joinChannal",blJoinChannel);
                    intent.putExtra("sessionId", sRTCChannelId.trim());
                    intent.putExtra("orientation", rotation);
                    intent.putExtra("sName", sName);
                    intent.putExtra("sUrl", sUrl);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    mContext.startActivity(intent);

                } else {
                    // An empty channel ID opens nothing. The toast is posted to the main looper,
                    // because this code runs on a plain background thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, R.string.vt_hint_input_session_id, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * Messages are dropped when no call activity exists.
     */
    private void notifyVideoActivity(String sMsg){
            VideoTalkActivity talkActivity = VideoTalkActivity.getInstance();
            if (talkActivity != null) {
                talkActivity.SendMsg(sMsg);
            }
    }
}
