/*
 * Stand-in for DCloud's runtime access (HTML5+ runtime, not served here): the host's live list of
 * open pages. The host adds the pages it opens to the list that obtainAllIWebview returns.
 */
package io.dcloud.feature.internal.sdk;

import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;

public class SDK {
    private static final ArrayList<IWebview> webviews = new ArrayList<IWebview>();

    public static ArrayList<IWebview> obtainAllIWebview() {
        return webviews;
    }
}
