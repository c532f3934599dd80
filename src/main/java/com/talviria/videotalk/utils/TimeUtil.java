/*
 * Gives the current time in the device's default zone as a fourteen-digit text stamp.
 */
package com.talviria.videotalk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /** The current time as digits, yyyyMMddHHmmss. */
    public static String getNowTimeStr() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
