package com.cylenor.rktv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bg.ipcrenderer2.CustomLayerFrame;
import com.cylenor.rktv2.host.Device;
import com.cylenor.rktv2.host.PageShadow;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class PlayerStartTest {
    private Device device = new Device();

    @After
    public void close() {
        device.close();
    }

    @Test
    public void startLoadsLaunchPageBetweenLayersAndInitialisesPlugin() {
        device.start();

        ViewGroup content = device.activity().findViewById(android.R.id.content);
        assertEquals(4, content.getChildCount());
        assertTrue(content.getChildAt(0) == CustomLayerFrame.getLayerFrame(device.activity()));
        assertEquals(100, content.getChildAt(1).getId());
        assertTrue(content.getChildAt(2) == CustomLayerFrame.getLayerFrameWeb(device.activity()));
        assertTrue(content.getChildAt(3) == CustomLayerFrame.getLayerFrameLogo(device.activity()));
        WebView page = (WebView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        assertEquals("file:///android_asset/www/index.html", device.screen().toString().replaceAll(".*url=(\\S+).*", "$1"));
        assertEquals(100, page.getSettings().getTextZoom());

        File files = device.app.getExternalFilesDir(null);
        assertTrue(new File(files, "logs/rktv.log").isFile());
        assertTrue(new File(files, "history/device.log").isFile());
        assertTrue(new File(files, "history/play.log").isFile());
        assertTrue(new File(files, "data/channel.backup").isDirectory());
        assertTrue(device.out.contains("broadcast com.cylenor.launcher.action name=start_monitor"));
    }

    @Test
    public void deniedStorageShowsToastAndLoadsNothing() {
        device.allowPermissions = false;
        device.start();

        assertTrue(device.out.contains("toast 权限申请失败，请设置后重启程序！"));
        assertEquals(null, device.webView());
    }
}
