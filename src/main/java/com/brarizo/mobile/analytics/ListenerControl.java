package com.brarizo.mobile.analytics;

import android.os.Handler;

import com.brarizo.mobile.datatype.ConfigView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the view events fetched from the Mars server and tells AnalyticsControl's UI handler when
 * they change, so that the screen is scanned again and its clicks bound to them.
 */
public class ListenerControl {
	private static final ListenerControl instance = new ListenerControl();

	/**
	 * The list is never null: it starts empty and setList turns null into an empty list.
	 */
	private List<ConfigView> list = new ArrayList<ConfigView>();
	private Handler handler;

	private ListenerControl() {
	}

	public static ListenerControl getInstance() {
		return instance;
	}

	public List<ConfigView> getList() {
		return list;
	}

	public void setList(List<ConfigView> list) {
		this.list = list == null ? new ArrayList<ConfigView>() : list;
		// The handler is read once, so the check and the send use the same one. Before bindHandler
		// there is no one to tell.
		Handler current = handler;
		if (current != null) {
			current.sendEmptyMessage(0);
		}
	}

	/** Keeps the UI handler and fetches the events on a background thread. */
	public void bindHandler(Handler handler) {
		this.handler = handler;
		// The fetch runs off the caller's thread, so bindHandler returns at once.
		new Thread("mars_config") {
			@Override
			public void run() {
				MarsConfig.getMarsConfig(null);
			}
		}.start();
	}
}
