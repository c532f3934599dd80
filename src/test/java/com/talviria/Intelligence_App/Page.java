package com.talviria.Intelligence_App;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.ArrayList;
import java.util.List;

/** An open page of the host, which keeps the script run in it. */
public class Page implements IWebview {
    public final List<String> scripts = new ArrayList<String>();
    private final String url;

    private Page(String url) {
        this.url = url;
    }

    /** Opens a page as the host does: it joins the host's list. */
    public static Page open(String url) {
        Page page = new Page(url);
        // Joining the host's list lets code that walks every open page reach this one.
        SDK.obtainAllIWebview().add(page);
        return page;
    }

    @Override
    public String getOriginalUrl() {
        return "file:///android_asset/apps/www/" + url + "?from=test";
    }

    @Override
    public String obtainUrl() {
        return url;
    }

    @Override
    public void evalJS(String js) {
        // Scripts are recorded, not run, so a test can read what reached the page.
        scripts.add(js);
    }
}
