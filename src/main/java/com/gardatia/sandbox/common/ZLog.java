/*
 * Provides static logging and assertion entry points whose bodies are all empty, so every call
 * returns without writing output or checking anything, plus one helper that renders the current
 * thread's stack as text. The four level flags are constants fixed at false.
 */
package com.gardatia.sandbox.common;

public class ZLog {
    public static final boolean DEBUG = false;
    public static final boolean INFO = false;
    public static final boolean WARN = false;
    public static final boolean ERROR = false;

    /**
     * Builds one line per non-native frame in the form class.method(file:line), each ending in a
     * newline, with the innermost frame first; the result is an empty string only if every frame
     * is native.
     */
    public static String getStackTrace() {
        StackTraceElement[] arr = Thread.currentThread().getStackTrace();
        String retStr = "";

        for(StackTraceElement s : arr) {
            if(!s.isNativeMethod()) {
                retStr += s.getClassName() + "." + s.getMethodName() + "("+ s.getFileName() + ":" + s.getLineNumber() + ")\n";
            }
        }
        return retStr;
    }

    /**
     * Every logging and assertion overload from here down has an empty body, so arguments are
     * still evaluated by the caller but nothing is logged or checked.
     */
    public static void d(String tag, String s) {
    }

    public static void d(String tag, String s, Object ... args) {
    }

    public static void d(String tag, String s, Throwable ex) {
    }

    public static void i(String tag, String s) {
    }

    public static void w(String tag, String s) {
    }

    public static void e(String tag, String s) {
    }

    public static void w(String tag, Throwable ex) {
    }

    public static void e(String tag, Throwable ex) {
    }

    public static void w(String tag, String s, Throwable ex) {
    }

    public static void e(String tag, String s, Throwable ex) {
    }

    public static void assertEquals(long expected, long compare) {
    }

    public static void assertEquals(String expected, String compare) {
    }

    public static void assertEquals(int expected, int compare) {
    }

    public static void assertEquals(boolean expected, boolean compare) {
    }

    public static void assertTrue(boolean result) {
    }
}
