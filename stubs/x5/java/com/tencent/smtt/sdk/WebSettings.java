/*
 * Stand-in for Tencent's X5 WebSettings: hands each setting to the system WebView's settings.
 */
package com.tencent.smtt.sdk;

public class WebSettings {

    private final android.webkit.WebSettings systemSettings;

    WebSettings(android.webkit.WebSettings systemSettings) {
        this.systemSettings = systemSettings;
    }

    public void setTextZoom(int textZoom) {
        systemSettings.setTextZoom(textZoom);
    }
}
