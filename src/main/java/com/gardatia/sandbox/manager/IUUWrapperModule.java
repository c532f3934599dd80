/*
 * Contract for the modules UUModuleCacher builds, where onCreateModule runs right after
 * construction with UUEnv's context.
 */
package com.gardatia.sandbox.manager;

import android.content.Context;

public interface IUUWrapperModule {
	public void onCreateModule(Context context);
}
