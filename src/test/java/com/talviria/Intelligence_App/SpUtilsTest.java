/*
 * Exercises the SpUtils preference helpers under Robolectric, always against the test
 * application's context. The first test covers the typed put and get calls, their results for
 * missing keys, and that they share the file named "app". The second covers setParam and getParam,
 * which choose the stored type from the value passed. The third stores an object under a key, then
 * removes that key alone and finally a whole file.
 */
package com.talviria.Intelligence_App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.talviria.Intelligence_App.wxapi.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void typedValuesOnTheAppFile() {
        // With no default given, a missing string reads as "" and a missing int reads as -1.
        assertEquals("", SpUtils.getString(app, "s"));
        assertEquals(-1, SpUtils.getInt(app, "i"));
        SpUtils.putString(app, "s", "v");
        SpUtils.putInt(app, "i", 3);
        SpUtils.putLong(app, "l", 4L);
        SpUtils.putBoolean(app, "b", true);
        assertEquals("v", SpUtils.getString(app, "s", "d"));
        assertEquals(3, SpUtils.getInt(app, "i", 0));
        assertEquals(4L, SpUtils.getLong(app, "l"));
        assertEquals(true, SpUtils.getBoolean(app, "b"));
        // Reading file "app" through getParam returns the value putString wrote, so the typed
        // helpers without a file name all write to that file.
        assertEquals("v", SpUtils.getParam(app, "app", "s", ""));
    }

    @Test
    public void paramsByTheValuesType() {
        SpUtils.setParam(app, "f", "f", 1.5f);
        SpUtils.setParam(app, "f", "l", 7L);
        SpUtils.setParam(app, "f", "list", new ArrayList<String>());
        assertEquals(1.5f, SpUtils.getParam(app, "f", "f", 0f));
        assertEquals(7L, SpUtils.getParam(app, "f", "l", 0L));
        // A list handed to setParam reads back as the given default, false, when asked for with a
        // Boolean default, and as null when asked for with a list default.
        assertEquals(false, SpUtils.getParam(app, "f", "list", false));
        assertNull(SpUtils.getParam(app, "f", "list", new ArrayList<String>()));
    }

    @Test
    public void objectsSavedLoadedAndFilesCleaned() {
        // The list is copied into an ArrayList; assertEquals compares by contents, so the loaded
        // list only has to hold the same items.
        List<String> saved = new ArrayList<String>(List.of("a", "b"));
        SpUtils.saveObj2SP(app, "obj", saved, "k");
        SpUtils.setParam(app, "obj", "other", "x");
        assertEquals(saved, SpUtils.getObjFromSP(app, "obj", "k"));

        // Only key "k" is cleared; "other" in the same file keeps its value until cleanFile
        // empties the file.
        SpUtils.clearFileKey(app, "obj", "k");
        assertNull(SpUtils.getObjFromSP(app, "obj", "k"));
        assertEquals("x", SpUtils.getParam(app, "obj", "other", ""));
        SpUtils.cleanFile(app, "obj");
        assertEquals("", SpUtils.getParam(app, "obj", "other", ""));
    }
}
