/*
 * Replacement for the support library's MultiDex (not served here): the platform loads every dex
 * file itself from API 21 on, so there is nothing to install.
 */
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    /**
     * Unlike the library, this installs nothing even below API 21.
     */
    public static void install(Context context) {
    }
}
