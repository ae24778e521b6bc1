/*
 * Stand-in for the third-party X5 Cordova engine that config.xml's "webview" preference names:
 * runs Cordova's SystemWebViewEngine, and its view is the X5 WebView around that system WebView.
 */
package org.apache.cordova.x5engine;

import android.content.Context;
import android.view.View;

import com.tencent.smtt.sdk.WebView;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebViewEngine;

public class X5WebViewEngine extends SystemWebViewEngine {

    private final X5EngineView x5View;

    public X5WebViewEngine(Context context, CordovaPreferences preferences) {
        super(context, preferences);
        x5View = new X5EngineView(context, webView);
    }

    @Override
    public View getView() {
        return x5View;
    }

    private class X5EngineView extends WebView implements CordovaWebViewEngine.EngineView {
        X5EngineView(Context context, android.webkit.WebView systemWebView) {
            super(context, systemWebView);
        }

        @Override
        public CordovaWebView getCordovaWebView() {
            return X5WebViewEngine.this.getCordovaWebView();
        }
    }
}
