/*
 * Stand-in for Tencent's X5 WebView: a FrameLayout around the system WebView that shows the page.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {

    private final WebSettings settings;

    public WebView(Context context, android.webkit.WebView systemWebView) {
        super(context);
        this.settings = new WebSettings(systemWebView.getSettings());
        addView(systemWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public WebSettings getSettings() {
        return settings;
    }
}
