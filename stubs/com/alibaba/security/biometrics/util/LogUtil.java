/*
 * Stand-in for the verification SDK's log helper (not served here): its log tag only.
 */
package com.alibaba.security.biometrics.util;

public class LogUtil {
    public static final String TAG = "RPSDK";
}
