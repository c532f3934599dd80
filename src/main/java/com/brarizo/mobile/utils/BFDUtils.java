/*
 * String helpers for the SDK: an emptiness test that treats null as empty, and a throwable's
 * printed stack trace as text.
 */
package com.brarizo.mobile.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class BFDUtils {

    /**
     * Null and "" are empty; " " is not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The throwable's stack trace as text.
     */
    public static String getErrorStr(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
