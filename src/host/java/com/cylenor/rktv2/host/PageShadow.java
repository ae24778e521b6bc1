package com.cylenor.rktv2.host;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's part in Robolectric, which runs no JavaScript: records each event that the
 * broadcaster plugin fires into the page (window.broadcaster.fireEvent(name, data)).
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    private static final String FIRE = "javascript:window.broadcaster.fireEvent( '";

    static final List<String> events = new ArrayList<>();
    /** The last page this web view loaded. */
    String page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url != null && !url.startsWith("javascript:")) {
            page = url;
        }
        if (url != null && url.startsWith(FIRE)) {
            int start = url.indexOf("', ", FIRE.length());
            synchronized (events) {
                events.add(url.substring(FIRE.length(), start) + " " + url.substring(start + 3, url.lastIndexOf(" );")));
            }
        }
        super.loadUrl(url);
    }
}
