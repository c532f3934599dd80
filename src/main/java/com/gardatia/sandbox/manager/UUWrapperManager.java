/*
 * The public entry point for the host Application: attachBaseContext records the context and the
 * Builder's mode and then lets enabled modules attach, onCreate forwards the create step, and
 * getModule and getVersion delegate to UUModuleCacher.
 */
package com.gardatia.sandbox.manager;

import android.app.Application;

public final class UUWrapperManager {
	/**
	 * Holds a single mode value, not a set of bits, so each enableMode call replaces the previous
	 * one and only the last one applies.
	 */
	public static class Builder {
		private Object target = null;
		private String chId = null;
		private int mode = UUEnv.SANDBOX_MODE_NONE;

		public Builder enableModeControl() {
			mode = UUEnv.SANDBOX_MODE_CONTROL;
			return this;
		}

		public Builder enableModeSingle() {
			mode = UUEnv.SANDBOX_MODE_SINGLE;
			return this;
		}

		public Builder enableModeZBox() {
			mode = UUEnv.SANDBOX_MODE_ZBOX;
			return this;
		}

		public String getChID() {
			return chId;
		}

		public int getMode() {
			return mode;
		}

		public Object getTarget() {
			return target;
		}

		public Builder setChID(String id) {
			chId = id;
			return this;
		}

		public Builder setTarget(Object o) {
			target = o;
			return this;
		}
	}

	/**
	 * 0 doubles as the not-loaded marker, so after a failed read every getVersion call reads the
	 * asset again.
	 */
	private static long version = 0;

	private UUWrapperManager() {
	}

	public static void attachBaseContext(Application app, Builder builder) {
		// The context must be set first so that modules created in the walk below get it in
		// onCreateModule.
		UUEnv.setContext(app);
		// The mode must be recorded before the walk, because each holder's isEnabled reads it.
		UUEnv.setSandboxMode(builder.getMode());
		UUModuleCacher.attachBaseContext(app, builder);
	}

	public static Object getModule(String name) {
		return UUModuleCacher.getModule(name);
	}

	public static long getVersion() {
		if (0 == version) {
			version = UUModuleCacher.getVersion();
		}
		return version;
	}

	public static void onCreate(Application app) {
		// Sets the context again in case attachBaseContext was skipped; setContext returns early
		// when the application is unchanged.
		UUEnv.setContext(app);
		UUModuleCacher.onCreate(app);
	}
}
