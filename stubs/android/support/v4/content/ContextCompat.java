/*
 * Replacement for the support library's ContextCompat (not served here): the called member only,
 * through the platform's own call.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Unlike the library, a null permission is not rejected here.
        return context.checkSelfPermission(permission);
    }
}
