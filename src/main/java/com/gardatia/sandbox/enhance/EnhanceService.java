/*
 * Background service that watches the phone's call state and turns ringing and idle transitions
 * into activity launches. EnhanceManager starts it with an intent carrying two action strings; the
 * service registers its listener and stores them, and stopping the service removes the listener in
 * onDestroy. The inCall flag pairs one launch with lock flag false when a call starts ringing with
 * one launch with lock flag true when the phone goes idle again.
 */
package com.gardatia.sandbox.enhance;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.gardatia.sandbox.manager.UUEnv;

public class EnhanceService extends Service {

    public static void stopCallService() {
        final Context context = UUEnv.getContext();
        final Intent it = new Intent(context, EnhanceService.class);
        context.stopService(it);
    }

    /**
     * True from a handled ringing event until the next idle event; because only ringing sets it,
     * the off-hook launch happens only for calls that rang while a lock-task action was set, not
     * for calls placed from this device.
     */
    private boolean inCall = false;
    private String lockTaskAction;
    private String offHookAction;

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            onPhoneStateChanged(state, incomingNumber);
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // LISTEN_NONE removes the call-state listener so no callbacks reach the service after it
        // is destroyed.
        TelephonyManager tm = (TelephonyManager) UUEnv.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    private void onPhoneStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (!TextUtils.isEmpty(offHookAction) && inCall) {
                    launchActivity(offHookAction);
                }
                break;
            // Only the first ringing event of a call acts; repeats while inCall is true are
            // ignored until idle resets it.
            case TelephonyManager.CALL_STATE_RINGING:
                if (!TextUtils.isEmpty(lockTaskAction) && !inCall) {
                    inCall = true;
                    sendLockFlag(false);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (!TextUtils.isEmpty(lockTaskAction) && inCall) {
                    inCall = false;
                    sendLockFlag(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null intent, which Android passes when it restarts a sticky service, is ignored, as are
     * intents with no action or any other action.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;
        switch (action) {
            case "com.gardatia.sandbox.enhance.ACTION_UUCALL_STATE":
                startListening(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Calling this again with new extras replaces both actions; a missing extra becomes null,
     * which turns off that part of onPhoneStateChanged.
     */
    private void startListening(Intent intent) {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        lockTaskAction = intent.getStringExtra("EXTRA_LOCK_TASK");
        offHookAction = intent.getStringExtra("EXTRA_OFF_HOOK");
    }

    private void sendLockFlag(boolean flag) {
        // The action is launched as an activity in a new task, which a service needs because it
        // has no task of its own; the boolean travels under LOCK_FLAG.
        Intent intent = new Intent(lockTaskAction);
        intent.putExtra(EnhanceManager.LOCK_FLAG, flag);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launchActivity(String action) {
        Intent intent = new Intent(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Both action strings travel as extras of an explicit intent; calling again while the service
     * runs delivers the new intent to onStartCommand instead of creating a second instance.
     */
    public static void startCallStateTracking(String flagAction, String callAction) {
        Context context = UUEnv.getContext();
        Intent intent = new Intent(context, EnhanceService.class);
        intent.setAction("com.gardatia.sandbox.enhance.ACTION_UUCALL_STATE");
        intent.putExtra("EXTRA_LOCK_TASK", flagAction);
        intent.putExtra("EXTRA_OFF_HOOK", callAction);
        context.startService(intent);
    }
}
