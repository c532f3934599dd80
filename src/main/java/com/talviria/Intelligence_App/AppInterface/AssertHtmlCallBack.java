/*
 * Sends one message string to a web page by running the page's JavaScript function
 * videoTalkCallBack. muiMsgCallBack walks every webview the SDK reports and picks the first one
 * whose URL exactly equals one of seven page names. escapeJsString rewrites the message so it can
 * sit inside the single-quoted literal of that call without closing it or breaking the line.
 */
package com.talviria.Intelligence_App.AppInterface;

import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AssertHtmlCallBack {

    public static void muiMsgCallBack (String sMsg)
    {
        ArrayList<IWebview> list = SDK.obtainAllIWebview();
        Log.e("hello"," size="+list.size());

        Map<String, String> map = new HashMap<String, String>();

        for (int i = 0; i < list.size(); i++) {
            Log.e("hello"," forxunhuan--");
            // The match is exact equality on obtainUrl, not a substring test. A URL with a path or
            // query string does not match.
            if (list.get(i).obtainUrl().equals("wj_wait_handle.html") ||
                    list.get(i).obtainUrl().equals("wj_appoint_detail.html") ||
                    list.get(i).obtainUrl().equals("HuiJian_Tab_2.html") ||
                    list.get(i).obtainUrl().equals("HuiJian_Tab_2_SP.html") ||
                    list.get(i).obtainUrl().equals("HuiJian_Info.html") ||
                    list.get(i).obtainUrl().equals("HuiJian_Info_SP.html") ||
                    list.get(i).obtainUrl().equals("tab-top-subpage-6.html")) {
                Log.d("videoTalkCallBack", list.get(i).toString() + list.get(i).getOriginalUrl());
                Log.e("hello"," AssertHtmlCallBack i="+i);
                Log.e("hello"," page="+list.get(i).obtainUrl());
                // Because of the break below, only the first matching page runs the callback, even
                // when several listed pages are open. If no page matches, the message is dropped.
                list.get(i).evalJS("javascript:videoTalkCallBack('" + escapeJsString(sMsg) + "')");
                break;
            }
        }


    }

    /**
     * String.valueOf turns a null message into the text "null". For example, the input it's"x
     * becomes it\'s\"x.
     */
    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>' || c == '%') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

}
