/*
 * A registry of wrapper modules keyed by the UUEnv module names; each module is loaded by class
 * name through reflection and cached in its holder after the first successful creation.
 * attachBaseContext and onCreate walk every holder, and for those whose isEnabled and shouldAttach
 * or shouldCreate allow it, they reflectively invoke the lifecycle method of the same name on the
 * module. Every other module is built only on demand by getModule. The class also reads the SDK
 * version number from a bundled asset.
 */
package com.gardatia.sandbox.manager;

import android.app.Application;

import com.gardatia.sandbox.common.ZMethod;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class UUModuleCacher {
	/**
	 * A lazy holder for one module. By default it is enabled but skipped by both lifecycle walks,
	 * so a subclass must override shouldCreate or shouldAttach to take part in them.
	 */
	abstract static class ModuleHolder<T> {
		private T instance;

		public ModuleHolder() {
			instance = null;
		}

		public abstract T createInstance();

		public final T getInstance() {
			// Locking on the holder lets concurrent callers share one instance; a null from
			// createInstance is not cached, so the next call tries to create the module again.
			synchronized (this) {
				if (instance == null) {
					instance = createInstance();
				}
				return instance;
			}
		}

		public boolean isEnabled() {
			return true;
		}

		public boolean shouldCreate() {
			return false;
		}

		public boolean shouldAttach() {
			return false;
		}
	}

	/**
	 * Filled once in the static initializer and never changed afterwards; HashMap iteration does
	 * not follow insertion order, so modules attach and are created in no fixed order.
	 */
	private static final Map<String, ModuleHolder<IUUWrapperModule>> modules = new HashMap<String, ModuleHolder<IUUWrapperModule>>();

	static {
		// One of only two holders, with zbox, that take part in the lifecycle walks; the rest use
		// the defaults and are reached only through getModule.
		modules.put(UUEnv.MODULE_SANDBOX, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() {
				return createModule("com.gardatia.sandbox.UUSandbox");
			}

			@Override
			public IUUWrapperModule createInstance() {
				return loadModule();
			}

			@Override
			public boolean isEnabled() {
				// For example, control mode 2 gives 2 & (1|2) = 2, so the sandbox is enabled,
				// while zbox mode 4 gives 4 & 3 = 0, so it is disabled.
				return (UUEnv.getSandboxMode() & (UUEnv.SANDBOX_MODE_SINGLE | UUEnv.SANDBOX_MODE_CONTROL)) != 0;
			}

			@Override
			public boolean shouldCreate() {
				return true;
			}

			@Override
			public boolean shouldAttach() {
				return true;
			}
		});
		modules.put(UUEnv.MODULE_VPN, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() {
				return createModule("com.gardatia.sandbox.vpn.UUModuleVpn");
			}

			@Override
			public IUUWrapperModule createInstance() {
				return loadModule();
			}
		});
		modules.put(UUEnv.MODULE_UPN, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() {
				return createModule("com.gardatia.sandbox.upn.UUModuleUpn");
			}

			@Override
			public IUUWrapperModule createInstance() {
				return loadModule();
			}
		});
		modules.put(UUEnv.MODULE_GUARD, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() {
				return createModule("com.gardatia.sandbox.guard.GuarderManager");
			}

			@Override
			public IUUWrapperModule createInstance() {
				return loadModule();
			}
		});
		modules.put(UUEnv.MODULE_VPNSVR, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() { return createModule("com.gardatia.sandbox.vpnsvr.UUVpnSvr");
			}
			@Override
			public IUUWrapperModule createInstance() { return loadModule();
			}
		});
		modules.put(UUEnv.MODULE_DEVICEOWNER,new ModuleHolder<IUUWrapperModule>(){
			public IUUWrapperModule loadModule(){
				return createModule("com.gardatia.sandbox.deviceowner.UUdeviceOwnerManager");
			}
			@Override
			public IUUWrapperModule createInstance(){
				return loadModule();
			}
		});
		modules.put(UUEnv.MODULE_UPNSVR, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() {
				return createModule("com.gardatia.sandbox.upnsvr.UUUpnSvr");
			}

			@Override
			public IUUWrapperModule createInstance() {
				return loadModule();
			}
		});
		modules.put(UUEnv.MODULE_NETSVR, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() {
				return createModule("com.gardatia.sandbox.netsvr.UUNetSvr");
			}

			@Override
			public IUUWrapperModule createInstance() {
				return loadModule();
			}
		});
		modules.put(UUEnv.MODULE_VPNSDK, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() {
				return createModule("com.gardatia.wrapper.sdk.vpn.UUModuleVpn");
			}

			@Override
			public IUUWrapperModule createInstance() {
				return loadModule();
			}
		});
		modules.put(UUEnv.MODULE_SSLSVR, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() {
				return createModule("com.gardatia.sandbox.sslsvr.UUSslSvr");
			}

			@Override
			public IUUWrapperModule createInstance() {
				return loadModule();
			}
		});
		modules.put(UUEnv.MODULE_HOST_CACHER, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() {
				return createModule("com.gardatia.sandbox.hostcacher.HostcacheManager");
			}

			@Override
			public IUUWrapperModule createInstance() {
				return loadModule();
			}
		});
		modules.put(UUEnv.MODULE_ENV_DETECT, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() {
				return createModule("com.gardatia.sandbox.envdetection.EnvDetectionManager");
			}

			@Override
			public IUUWrapperModule createInstance() { return loadModule();
			}
		});
		modules.put(UUEnv.MODULE_ENHANCE, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() {
				return createModule("com.gardatia.sandbox.enhance.EnhanceManager");
			}
			@Override
			public IUUWrapperModule createInstance() { return loadModule();
			}
		});
        modules.put(UUEnv.MODULE_UROM, new ModuleHolder<IUUWrapperModule>() {
            public IUUWrapperModule loadModule() { return createModule("com.gardatia.sandbox.urom.URomManager");
            }
            @Override
            public IUUWrapperModule createInstance() { return loadModule();
            }
        });
		modules.put(UUEnv.MODULE_ZBOX, new ModuleHolder<IUUWrapperModule>() {
			public IUUWrapperModule loadModule() {
				return createModule("com.gardatia.sandbox.zbox.ZBoxManager");
			}

			@Override
			public IUUWrapperModule createInstance() {
				return loadModule();
			}

			@Override
			public boolean isEnabled() {
				// For example, zbox mode 4 gives 4 & 4 = 4, so this holder is enabled, while
				// single mode 1 gives 1 & 4 = 0.
				return (UUEnv.getSandboxMode() & (UUEnv.SANDBOX_MODE_ZBOX)) != 0;
			}

			@Override
			public boolean shouldCreate() {
				return true;
			}

			@Override
			public boolean shouldAttach() {
				return true;
			}
		});
        modules.put(UUEnv.MODULE_SHELL, new ModuleHolder<IUUWrapperModule>() {
            public IUUWrapperModule loadModule() { return createModule("com.gardatia.sandbox.shell.ShellManager");
            }
            @Override
            public IUUWrapperModule createInstance() { return loadModule();
            }
        });
        modules.put(UUEnv.MODULE_MARS, new ModuleHolder<IUUWrapperModule>() {
            public IUUWrapperModule loadModule() { return createModule("com.gardatia.sandbox.uumars.UUMarsManager");
            }
            @Override
            public IUUWrapperModule createInstance() { return loadModule();
            }
        });
	}

	private UUModuleCacher() {
	}

	/**
	 * Returns null instead of throwing when the class cannot be built or does not implement
	 * IUUWrapperModule, since the cast failure is caught below.
	 */
	static IUUWrapperModule createModule(String path) {
		try {
			IUUWrapperModule w = (IUUWrapperModule) ZMethod.getDeclaredConstructor(path).newInstance();
			if (w != null) {
				// If getModule runs before UUEnv.setContext has been called, the module receives a
				// null context here.
				w.onCreateModule(UUEnv.getContext());
				return w;
			}
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * A failure in one module is printed, and the loop goes on to the next module.
	 */
	public static void attachBaseContext(Application app, UUWrapperManager.Builder builder) {
		for (final ModuleHolder<IUUWrapperModule> holder : modules.values()) {
			// Both checks must pass, so a holder that is attachable but disabled for the current
			// sandbox mode is never instantiated here.
			if (!holder.isEnabled() || !holder.shouldAttach()) {
				continue;
			}
			try {
				final IUUWrapperModule base = holder.getInstance();
				if (base != null) {
					// The module must declare attachBaseContext with exactly these two parameter
					// types; if the lookup or the call fails, it ends in the catch below.
					final Method method = ZMethod.getDeclaredMethod(base, "attachBaseContext",
							new Class<?>[] { Application.class, UUWrapperManager.Builder.class });
					method.setAccessible(true);
					method.invoke(base, new Object[] { app, builder });
				}
			} catch (Throwable e) {
				UUEnv.printThrowable(e);
			}
		}
	}

	/**
	 * Unlike the lifecycle walks, this ignores isEnabled, so asking for any registered name
	 * creates that module. An unknown name or a failed creation gives null.
	 */
	public static Object getModule(String name) {
		final ModuleHolder<IUUWrapperModule> holder = modules.get(name);
		return ((holder != null) ? holder.getInstance() : null);
	}

	/**
	 * Returns 0 when the asset is missing, empty or not a number, and 0 is also the value
	 * UUWrapperManager treats as not yet loaded.
	 */
	public static long getVersion() {
		InputStream is = null;
		try {
			is = UUEnv.getContext().getAssets().open("gardatia-wrapper-sdk.ver");
			final byte[] bs = new byte[256];
			// A single read of at most 256 bytes, so the version text must fit in that many bytes.
			final int len = is.read(bs, 0, bs.length);
			if (len > 0) {
				// Surrounding whitespace is trimmed first, so an asset holding "1024\n" parses to
				// 1024.
				return Long.parseLong(new String(bs, 0, len).trim());
			}
		} catch (Throwable e) {
			UUEnv.printThrowable(e);
		} finally {
			// Runs on every path, including when open itself failed and the stream is still null.
			ZMethod.closeQuietly(is);
		}
		return 0;
	}

	/**
	 * Builds each enabled holder that has shouldCreate set, if attachBaseContext has not built it
	 * already, then calls its public onCreate(Application).
	 */
	public static void onCreate(Application app) {
		for (final ModuleHolder<IUUWrapperModule> holder : modules.values()) {
			if (!holder.isEnabled() || !holder.shouldCreate()) {
				continue;
			}
			try {
				final Object base = holder.getInstance();
				if (base != null) {
					final Method method = ZMethod.getDeclaredMethod(base, "onCreate", Application.class);
					method.invoke(base, app);
				}
			} catch (Throwable e) {
				UUEnv.printThrowable(e);
			}
		}
	}
}
