/*
 * Checks what the player sets up when it starts. The content view must hold the main layer, the
 * Cordova web view, the web layer and the logo layer in that order, and the launch page must load.
 * Log files and the backup folder must exist, and the launcher must be told to start monitoring.
 * The other tests cover a refused storage permission and how the loading screen reacts to core
 * progress codes.
 */
package com.cylenor.rktv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bg.ipcrenderer2.CustomLayerFrame;

import org.junit.Test;

public class PlayerStartTest extends AppTest {

    @Test
    public void startLoadsLaunchPageBetweenLayersAndInitialisesPlugin() {
        device.start();

        ViewGroup content = device.activity().findViewById(android.R.id.content);
        assertEquals(4, content.getChildCount());
        assertSame(CustomLayerFrame.getLayerFrame(device.activity()), content.getChildAt(0));
        // Id 100 is the id CordovaActivity2.createViews gives the web view, which it adds on top
        // of the main layer instead of replacing it.
        assertEquals(100, content.getChildAt(1).getId());
        assertSame(CustomLayerFrame.getLayerFrameWeb(device.activity()), content.getChildAt(2));
        assertSame(CustomLayerFrame.getLayerFrameLogo(device.activity()), content.getChildAt(3));
        // The view with id 100 is a container, and the WebView is its first child.
        WebView page = (WebView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        assertTrue(device.screen().toString().contains("SystemWebView url=file:///android_asset/www/index.html"));
        assertEquals(100, page.getSettings().getTextZoom());

        assertTrue(files("logs/rktv.log").isFile());
        assertTrue(files("history/device.log").isFile());
        assertTrue(files("history/play.log").isFile());
        assertTrue(files("data/channel.backup").isDirectory());
        assertTrue(saw("broadcast com.cylenor.launcher.action name=start_monitor"));
    }

    @Test
    public void deniedStorageShowsToastAndLoadsNothing() {
        device.allowPermissions = false;
        // Permissions are refused before start, so the page never loads and no web view exists.
        device.start();

        assertTrue(saw("toast 权限申请失败，请设置后重启程序！"));
        assertNull(device.webView());
    }

    @Test
    public void loadingScreenShowsCoreProgressAndRestartsOnButton() {
        device.start().core("progress", 42);
        TextView info = device.activity().findViewById(R.id.logView1);
        View restart = device.activity().findViewById(R.id.restartBtn);
        assertEquals("下载进度(%):42", info.getText().toString());
        assertEquals(View.GONE, restart.getVisibility());

        // Download code 110 shows the error text and reveals the restart button, which stays gone
        // while progress is shown.
        device.core("download", 110);
        assertEquals("下载错误，没有需要下载的...110", info.getText().toString());
        assertEquals(View.VISIBLE, restart.getVisibility());

        device.click("restartBtn");
        assertEquals("System.exit(0)", device.ended());
        // The restart button ends the process and leaves an alarm that starts MainActivity again.
        assertTrue(device.alarms().get(0).endsWith("android.intent.action.MAIN com.cylenor.rktv2/.MainActivity"));
    }

    @Test
    public void coreInstallFinishRestartsApp() {
        // An install code of 200 restarts the app straight away.
        device.start().core("install", 200);

        assertEquals("System.exit(0)", device.ended());
    }
}
