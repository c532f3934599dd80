package com.gardatia.sandbox.zbox;

import android.app.Application;
import android.content.Context;

import com.gardatia.sandbox.manager.IUUWrapperModule;
import com.gardatia.sandbox.manager.UUWrapperManager;

/** Test module under the class name that the wrapper loads for the ZBOX mode; counts its calls. */
public class ZBoxManager implements IUUWrapperModule {
    /**
     * Static, so counts carry across tests and instances until they are reset.
     */
    public static int created;
    public static int attached;
    public static int onCreated;

    @Override
    public void onCreateModule(Context context) {
        created++;
    }

    public void attachBaseContext(Application app, UUWrapperManager.Builder builder) {
        attached++;
    }

    public void onCreate(Application app) {
        onCreated++;
    }
}
