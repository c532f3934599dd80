/*
 * Installs itself as the process-wide uncaught exception handler, reports each crash's text
 * through BfdAgent, then hands the crash to whichever handler was installed before.
 */
package com.brarizo.mobile.helper;

import android.content.Context;

import com.brarizo.mobile.BfdAgent;
import com.brarizo.mobile.utils.BFDUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context context;

    /**
     * Run init once per instance: a second call would store this handler as its own predecessor.
     */
    public void init(Context context) {
        this.context = context;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread,
                                  Throwable ex) {
        if (handleException(ex)) {
            BfdAgent.onKillProcess(context);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Returns true for any non-null throwable, even when no error text was produced, so
     * onKillProcess runs for every real crash.
     */
    private boolean handleException(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        String value = BFDUtils.getErrorStr(throwable);
        if (value != null) {
            BfdAgent.onReportError(context, value);
        }
        return true;
    }
}
