package com.brarizo.mobile.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import java.util.Iterator;
import java.util.Map;

/**
 * Follows the resumed activity for AnalyticsControl, which scans it, and lets go of a destroyed
 * one's views.
 */
public class AnalyticsActivityLifeCycle implements Application.ActivityLifecycleCallbacks {

	@Override
	public void onActivityResumed(Activity activity) {
		AnalyticsControl control = AnalyticsControl.getInstance();
		control.activity = activity;
		// The resumed activity replaces the previous one before the NORMAL message asks the UI
		// handler to scan, so the scan sees the activity in front.
		control.mHandler.sendEmptyMessage(AnalyticsControl.NORMAL);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// The screen's views leave the maps that keep their earlier delegates and scroll listeners.
		AnalyticsControl control = AnalyticsControl.getInstance();
		release(control.map, activity);
		release(control.listener_map, activity);
	}

	private static void release(Map<? extends View, ?> views, Activity activity) {
		// Entries are removed through the iterator, because removing from the map itself during
		// the walk breaks the iteration of the standard maps.
		Iterator<? extends View> it = views.keySet().iterator();
		while (it.hasNext()) {
			View view = it.next();
			// A view belongs to the destroyed activity if its context is that activity or if it
			// hangs under the activity's decor view.
			if (view.getContext() == activity || view.getRootView() == activity.getWindow().peekDecorView()) {
				it.remove();
			}
		}
	}
}
