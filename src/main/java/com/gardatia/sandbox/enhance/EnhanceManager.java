/*
 * Module that exposes device-control features to the sandbox: lock task on an activity, a
 * watermark overlay, screenshot monitoring, call-state tracking through EnhanceService, sending an
 * app allow list to a separate management service, and ending calls through the hidden telephony
 * interface. The holder-service part keeps a static service name, a static Binder token and a
 * broadcast receiver; registering stores the name and sends it with the Binder to a content
 * provider in the package named by UUEnv.getPackageName, and the receiver sends them again
 * whenever a protocol broadcast of type 1 arrives. Provider calls use a URI found once by scanning
 * that package's providers and then cached.
 */
package com.gardatia.sandbox.enhance;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.gardatia.sandbox.common.ZMethod;
import com.gardatia.sandbox.enhance.screenshoot.ScreenShotListener;
import com.gardatia.sandbox.enhance.screenshoot.ScreenShotMonitor;
import com.gardatia.sandbox.enhance.watermark.WatermarkManager;
import com.gardatia.sandbox.manager.IUUWrapperModule;
import com.gardatia.sandbox.manager.UUEnv;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class EnhanceManager implements IUUWrapperModule {
    /**
     * Extra key under which EnhanceService sends a boolean with its lock-task action: false when a
     * call starts ringing, true when the phone is idle again.
     */
    public static final String LOCK_FLAG = "lock_flag";

    /**
     * Static, so the holder state is shared by every instance; unregisteHolderService clears the
     * name and the receiver but the Binder is kept and reused on the next registration.
     */
    private static String holderServiceName;
    private static IBinder holderBinder;
    private static BroadcastReceiver holderReceiver;

    private static String providerUri;

    /**
     * Set only in onCreateModule; while it is false the lock-task methods return at once, so they
     * do nothing before the module is created or below Lollipop.
     */
    private boolean lockTaskSupported = false;

    private EnhanceManager() {
    }

    @Override
    public void onCreateModule(final Context context) {
        lockTaskSupported = Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT;
    }

    // BEGIN EXTENDS
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startLockTask(final Activity act) {
        if (!lockTaskSupported) {
            return;
        }
        // Any exception is printed and swallowed, so the caller gets no signal that lock task did
        // not start.
        try {
            act.startLockTask();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopLockTask(final Activity act) {
        if (!lockTaskSupported) {
            return;
        }
        try {
            act.stopLockTask();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void showWaterMark(final Context context, final String text, final int textSize, final int marginPx,
                              final String textColorHex, final String shadowColorHex, final int rotation, final int stampMode) {
        // config runs before show so the overlay is drawn with the new text, size, colors,
        // rotation and mode.
        WatermarkManager.getInstance().config(context, text, textSize, marginPx,
                textColorHex, shadowColorHex, rotation, stampMode);
        WatermarkManager.getInstance().show();
    }

    public void hideWaterMark(final Context context) {
        WatermarkManager.getInstance().remove(context);
    }

    public void startMonitorScreenshot(final Context context) {
        ScreenShotMonitor.getInstance(context).start();
    }

    public void stopMonitorScreenshot(final Context context) {
        ScreenShotMonitor.getInstance(context).stop();
    }

    public void setScreenShotListener(final Context context, final ScreenShotListener callback) {
        ScreenShotMonitor.getInstance(context).setListener(callback);
    }
    // END EXTENDS

    // BEGIN MISSION
    public void registHolderService(final String component) {
        // Empty names are ignored, and registering the name already held returns early without
        // pushing the binder again.
        if (TextUtils.isEmpty(component)) {
            return;
        }
        if (TextUtils.equals(holderServiceName, component)) {
            return;
        }
        holderServiceName = component;
        // The Binder and the receiver are each created once; a later call with a different name
        // only replaces the name and pushes again.
        if (holderBinder == null) {
            holderBinder = new Binder();
        }
        if (holderReceiver == null) {
            holderReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    try {
                        // type 1 asks for the holder binder to be pushed again
                        if (1 == intent.getIntExtra("bdk_typ", 0)) {
                            pushHolderBinder();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            };
            try {
                // The receiver listens for UUEnv's protocol action on the sandbox context rather
                // than on a caller's context.
                UUEnv.getContext().registerReceiver(holderReceiver, new IntentFilter(UUEnv.getProtocolAction()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        pushHolderBinder();
    }

    /**
     * Unregisters the receiver first, then clears the name and pushes once more, so the provider
     * receives the Binder without a bdk_svr entry.
     */
    public void unregisteHolderService() {
        if (holderReceiver != null) {
            try {
                UUEnv.getContext().unregisterReceiver(holderReceiver);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                holderReceiver = null;
            }
        }
        if (holderServiceName != null) {
            holderServiceName = null;
            pushHolderBinder();
        }
    }
    // END MISSION

    public void registUUCallState(final String flagAction, final String callAction) {
        EnhanceService.startCallStateTracking(flagAction, callAction);
    }

    /**
     * Stopping the service runs its onDestroy, which removes the call-state listener.
     */
    public void unregistUUCallState() {
        EnhanceService.stopCallService();
    }

    /**
     * Sends the list in chunks of 200, option 0 on the first chunk and 1 on each later one. For
     * 450 entries i runs 0 to 2, giving ranges 0-200, 200-400 and 400-450. With an exact multiple
     * such as 400, the last pass has start and end both 400 and sends an empty chunk with option
     * 1. A null or empty list sends one empty chunk with option 0.
     */
    public void setWhiteList(final ArrayList<String> whiteList) {
        if (whiteList == null) {
            sendWhiteList(new ArrayList<String>(), 0);
            return;
        }
        final int whiteListSize = whiteList.size();
        final int SPLIT = 200;
        for (int i = 0; i <= whiteListSize / SPLIT; i++) {
            final int start = i * SPLIT;
            int end = (i + 1) * SPLIT;
            final ArrayList<String> list = new ArrayList<String>();
            if (end > whiteListSize) {
                end = whiteListSize;
            }
            list.addAll(whiteList.subList(start, end));
            sendWhiteList(list, i == 0 ? 0 : 1);
        }
    }

    /**
     * Starts a fixed service component in a separate management package, passing the chunk under
     * LIST and its option under OPTION; the service is started, not bound, so this returns before
     * the chunk is handled.
     */
    private void sendWhiteList(final ArrayList<String> whiteList, final int option) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.gardatia.emm.android", "com.gardatia.emm.android.service.EmmClientService"));
        intent.setAction("com.gardatia.emm.android.action.SET_EMM_WHITE_LIST");
        intent.putStringArrayListExtra("LIST", whiteList);
        intent.putExtra("OPTION", option);
        UUEnv.getContext().startService(intent);

    }

    /**
     * Gets the telephony binder through the hidden ServiceManager.checkService and wraps it with
     * ITelephony.Stub.asInterface, both by reflection; any failure, such as a hidden class being
     * absent, is printed and gives null.
     */
    private static Object getTelephonyService() {
        try {
            //ServiceManager
            Method getService = ZMethod.getDeclaredMethod("android.os.ServiceManager", "checkService", String.class);
            Object mRemote = getService.invoke(null, Context.TELEPHONY_SERVICE);

            Method asInterface = ZMethod.getDeclaredMethod("com.android.internal.telephony.ITelephony$Stub", "asInterface", IBinder.class);
            return asInterface.invoke(null, mRemote);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null telephony object or a missing endCall method makes the code inside the try throw,
     * which is reported and turned into false; the result is true only when the remote call
     * returns Boolean true.
     */
    public static boolean endCall() {
        Object telephony = getTelephonyService();
        try {
            Method endCall = ZMethod.getDeclaredMethod(telephony, "endCall");
            Object end = endCall.invoke(telephony);
            if (end != null) {
                return (Boolean) end;
            }
        } catch (Throwable e) {
            UUEnv.printThrowable(e);
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void pushHolderBinder() {
        if (holderBinder == null) {
            return;
        }
        try {
            final Bundle args = new Bundle();
            args.putInt("bdk_typ", 2);
            if (!TextUtils.isEmpty(holderServiceName)) {
                args.putString("bdk_svr", holderServiceName);
            }
            args.putBinder("bdk_bnd", holderBinder);
            callProvider(args);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the package name under a2upkg and calls method "6" on the provider; any failure,
     * including a null provider URI that makes Uri.parse throw, is printed and gives null.
     */
    private static Bundle callProvider(final Bundle extra) {
        try {
            extra.putString("a2upkg", UUEnv.getPackageName());
            return UUEnv.getContext().getContentResolver().call(Uri.parse(getProviderUri()), "6", "", extra);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getProviderUri() {
        if (providerUri == null) {
            try {
                final PackageManager packageManager = UUEnv.getContext().getPackageManager();
                final PackageInfo packageInfo = packageManager.getPackageInfo(UUEnv.getPackageName(), PackageManager.GET_PROVIDERS);
                if (packageInfo == null || packageInfo.providers == null) {
                    return providerUri;
                }
                for (ProviderInfo providerInfo : packageInfo.providers) {
                    if (providerInfo.authority.endsWith(".gardatia.sandbox.pvdrcv")) {
                        providerUri = ContentResolver.SCHEME_CONTENT + "://" + providerInfo.authority;
                        break;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return providerUri;
    }
}
