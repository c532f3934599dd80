/*
 * Callback interface whose onShot receives a long image id.
 */
package com.gardatia.sandbox.enhance.screenshoot;

public interface ScreenShotListener {
	public void onShot(long imgId);
}
