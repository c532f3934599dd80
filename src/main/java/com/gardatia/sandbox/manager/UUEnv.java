/*
 * Holds process-wide static state for the wrapper SDK: the application context and values copied
 * from its ApplicationInfo, the sandbox mode, a lazily found provider URI and a lazily started
 * background looper. Until setContext runs, the package, uid and path getters return only their
 * defaults. UUWrapperManager calls setContext before it loads any module, and it sets the mode
 * before the module walk reads it.
 */
package com.gardatia.sandbox.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.HandlerThread;
import android.os.Looper;

public final class UUEnv {
	/**
	 * Each of these 17 names is a key in UUModuleCacher's registry and is the value callers pass
	 * to getModule.
	 */
	public static final String MODULE_SHELL = "shell";
	public static final String MODULE_MARS = "mars";
	public static final String MODULE_SANDBOX = "sandbox";
	public static final String MODULE_VPN = "vpn";
	public static final String MODULE_UPN = "upn";
	public static final String MODULE_GUARD = "guard";
	public static final String MODULE_UPNSVR = "upnsvr";
	public static final String MODULE_VPNSVR = "vpnsvr";
	public static final String MODULE_NETSVR = "netsvr";
	public static final String MODULE_DEVICEOWNER = "devowner";
	public static final String MODULE_VPNSDK = "vpnsdk";
	public static final String MODULE_SSLSVR = "sslsvr";
	public static final String MODULE_HOST_CACHER = "hostcache";
	public static final String MODULE_ENV_DETECT = "envdetect";
	public static final String MODULE_ENHANCE = "enhance";
    public static final String MODULE_UROM = "urom";
	public static final String MODULE_ZBOX = "zbox";

	/**
	 * The non-zero modes are distinct bits, so module holders test them with a bitwise AND rather
	 * than equality.
	 */
	public static final int SANDBOX_MODE_NONE = 0;
	public static final int SANDBOX_MODE_SINGLE = 1;
	public static final int SANDBOX_MODE_CONTROL = 2;
	public static final int SANDBOX_MODE_ZBOX = 4;

	/**
	 * Written only through setSandboxMode, which UUWrapperManager.attachBaseContext calls with the
	 * Builder's mode before any module holder checks isEnabled.
	 */
	private static int sandboxMode = SANDBOX_MODE_NONE;

	/**
	 * Cached only once a matching provider is found; while it is null, every call to getSandboxUri
	 * scans the providers again.
	 */
	private static String sandboxUri = null;
	private static String packageName = null;
	private static Context context = null;
	private static int uid = 0;
	private static String sourceApk = null;
	private static String dataPath = null;
	private static String libPath = null;

	/**
	 * Created on the first getThreadLooper call and then shared by every caller.
	 */
	private static Looper threadLooper = null;

	public static Context getContext() {
		return context;
	}

	public static String getDataPath() {
		return dataPath;
	}

	public static String getLibPath() {
		return libPath;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static String getProtocolAction() {
		// The result is "null.gardatia.ACTION" if setContext has not yet supplied a package name.
		return (getPackageName() + ".gardatia.ACTION");
	}

	public static int getSandboxMode() {
		return sandboxMode;
	}

	public static String getSandboxUri() {
		// Any failure, including a null context, is printed and leaves the cache null, so a later
		// call tries again.
		if (sandboxUri == null) {
			try {
				PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
						PackageManager.GET_PROVIDERS);
				if (pi.providers != null && pi.providers.length >= 0) {
					for (ProviderInfo provider : pi.providers) {
						if (provider.authority.endsWith(".gardatia.sandbox.pvdrcv")) {
							sandboxUri = ContentResolver.SCHEME_CONTENT + "://" + provider.authority;
							break;
						}
					}
				}
			} catch (Throwable e) {
				printThrowable(e);
			}
		}
		return sandboxUri;
	}

	public static String getSourceApk() {
		return sourceApk;
	}

	public static Looper getThreadLooper() {
		if (threadLooper == null) {
			// HandlerThread.getLooper blocks until the started thread has prepared its looper, so
			// the returned looper is ready for use.
			HandlerThread t = new HandlerThread("uu-sdk-thd");
			t.start();
			threadLooper = t.getLooper();
		}
		return threadLooper;
	}

	public static int getUid() {
		return uid;
	}

	/**
	 * Every catch block in UUModuleCacher reports through here, so changing this changes error
	 * reporting for all module loading.
	 */
	public static void printThrowable(Throwable e) {
		e.printStackTrace();
	}

	public static void setContext(Context ctx) {
		if (ctx == null) {
			return;
		}
		// The application context is preferred because a shorter-lived context passed in would
		// otherwise be kept for the life of the process.
		Context tmp = ctx.getApplicationContext();
		if (tmp != null) {
			ctx = tmp;
		}
		// A repeated call with the same application, as UUWrapperManager makes from both
		// attachBaseContext and onCreate, returns here without rereading ApplicationInfo.
		if (context == ctx) {
			return;
		}
		context = ctx;
		// The context is stored before these reads, so if one of them throws, the fields that
		// follow keep their earlier values.
		try {
			packageName = context.getPackageName();
			ApplicationInfo ai = context.getApplicationInfo();
			uid = ai.uid;
			sourceApk = ai.sourceDir;
			dataPath = ai.dataDir;
			libPath = ai.nativeLibraryDir;
		} catch (Throwable e) {
		}
	}

	public static void setSandboxMode(int mode) {
		sandboxMode = mode;
	}
}
