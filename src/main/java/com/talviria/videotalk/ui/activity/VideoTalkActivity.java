/*
 * Shows a video call from the extras it is started with: sessionId is the room to join, sName is
 * the caller shown, and joinChannal set to true joins at once. Accepting logs into the room and
 * hides both answer buttons. Refusing or hanging up reports to MsgService and closes the screen.
 * MsgService finds the live screen through getInstance and pushes call events through SendMsg, and
 * onDestroy logs out of the room on every close.
 */
package com.talviria.videotalk.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talviria.videotalk.R;
import com.talviria.videotalk.init.ZegoAppHelper;
import com.talviria.videotalk.service.MsgService;

/**
 * The call screen that MsgService opens: it joins the call's room and tells the service what the
 * user did.
 */
public class VideoTalkActivity extends Activity {

    /**
     * Set in onCreate. It is cleared in onDestroy only while it still points at this activity, so
     * a newer call screen created before an older one is destroyed stays reachable.
     */
    private static VideoTalkActivity sInstance;

    private String sessionId;
    private View acceptView;
    private View refuseView;

    public static VideoTalkActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.activity_video_talk);
        sessionId = getIntent().getStringExtra("sessionId");
        ((TextView) findViewById(R.id.vt_name)).setText(getIntent().getStringExtra("sName"));
        acceptView = findViewById(R.id.vt_accept);
        refuseView = findViewById(R.id.vt_refuse);

        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinRoom();
                tellService("MSG_VIDEOTALK_CONNECT_SUCC");
            }
        });
        refuseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tellService("MSG_VIDEOTALK_REFUSE_CONNECT");
                finish();
            }
        });
        findViewById(R.id.vt_hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tellService("MSG_VIDEOTALK_CLOSE");
                finish();
            }
        });

        if (getIntent().getBooleanExtra("joinChannal", false)) {
            joinRoom();
        }
    }

    private void joinRoom() {
        ZegoAppHelper.getLiveRoom().loginRoom(sessionId);
        acceptView.setVisibility(View.GONE);
        refuseView.setVisibility(View.GONE);
    }

    /**
     * When MsgService is not running, getInstance gives null and the message is dropped.
     */
    private void tellService(String msg) {
        MsgService service = MsgService.getInstance();
        if (service != null) {
            service.reciveActivityMsg(msg);
        }
    }

    /** Called by MsgService from its own threads; acts on the UI thread. */
    public void SendMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int toast;
                // msg_disConnect closes without a toast and answers DISCONNECT_SUCC. The refuse,
                // busy and business-refuse replies each toast their text, report CLOSE_TALKING and
                // close. Any other message is ignored and the screen stays open.
                switch (msg) {
                    case "msg_disConnect":
                        tellService("MSG_VIDEOTALK_DISCONNECT_SUCC");
                        finish();
                        return;
                    case "msg_refuseConnect":
                        toast = R.string.vt_toast_refuse_connect;
                        break;
                    case "msg_busyResponse":
                        toast = R.string.vt_toast_busy;
                        break;
                    case "msg_businessRefuseResponse":
                        toast = R.string.vt_toast_business_refuse;
                        break;
                    default:
                        return;
                }
                Toast.makeText(VideoTalkActivity.this, toast, Toast.LENGTH_LONG).show();
                tellService("MSG_VIDEOTALK_CLOSE_TALKING");
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This runs however the screen closes, including a refusal before any room was joined.
        ZegoAppHelper.getLiveRoom().logoutRoom();
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
