package com.talviria.videotalk.init;

import android.text.TextUtils;

import com.talviria.videotalk.utils.PrefUtil;
import com.zego.zegoliveroom.ZegoLiveRoom;

import java.util.Locale;

/**
 * Holds the Zego SDK instance and converts its sign key between bytes and text.
 */
public class ZegoAppHelper {
    private static ZegoLiveRoom sLiveRoom;

    /**
     * The instance is created lazily once; saveLiveRoom can replace it.
     */
    public static synchronized ZegoLiveRoom getLiveRoom() {
        if (sLiveRoom == null) {
            sLiveRoom = new ZegoLiveRoom();
        }
        return sLiveRoom;
    }

    public static synchronized void saveLiveRoom(ZegoLiveRoom liveRoom) {
        sLiveRoom = liveRoom;
    }

    /** The key as hex text; null gives "". */
    public static String convertSignKey2String(byte[] signKey) {
        if (signKey == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : signKey) {
            // Masking with 0xff keeps negative bytes to two digits: -1 gives "ff" and 10 gives
            // "0a".
            builder.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    /** Hex text back to the key; "" or null gives null. */
    public static byte[] parseSignKeyFromString(String signKeyText) {
        if (TextUtils.isEmpty(signKeyText)) {
            return null;
        }
        // Two characters make one byte, so "0aff" gives {10, -1}. An odd last character is
        // dropped, and non-hex text throws NumberFormatException.
        byte[] signKey = new byte[signKeyText.length() / 2];
        for (int i = 0; i < signKey.length; i++) {
            signKey[i] = (byte) Integer.parseInt(signKeyText.substring(2 * i, 2 * i + 2), 16);
        }
        return signKey;
    }

    /** The key that the settings hold for this app id, else null. */
    public static byte[] requestSignKey(long appId) {
        // The stored key is used only for the stored app id, which reads 0 when it was never set.
        if (appId != PrefUtil.getInstance().getAppId()) {
            return null;
        }
        return parseSignKeyFromString(PrefUtil.getInstance().getAppSignKey());
    }
}
