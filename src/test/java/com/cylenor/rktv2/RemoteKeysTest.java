/*
 * Sends remote and keyboard keys to the player and checks the activities, broadcasts, page events
 * and toasts that follow. The @Before method starts the device, so every test begins with a
 * running player. Digit keys build up a code that is shown as a toast and run only after three
 * quiet seconds.
 */
package com.cylenor.rktv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class RemoteKeysTest extends AppTest {

    @Before
    public void startPlayer() {
        device.start();
    }

    @Test
    public void ctrlKeysOpenSettingsOrSendShortKeys() {
        device.key("CTRL+S");
        assertTrue(saw("activity android.settings.SETTINGS"));
        // launch brings the player back to the front after the settings screen took it, so the
        // next key reaches the player.
        device.launch().key("CTRL+W");
        assertTrue(saw("activity android.settings.WIFI_SETTINGS"));
        device.launch().key("CTRL+EQUALS");
        // CTRL+EQUALS goes out as a shortkey broadcast and reaches the page as the addSlider
        // event.
        assertTrue(saw("broadcast com.cylenor.rktv2.action.shortkey shortKey=addSlider"));
        assertTrue(saw("event android.ipcRenderer {\"evt\":\"addSlider\"}"));
    }

    @Test
    public void altKeysActInPluginOrReachPage() throws Exception {
        device.key("ALT+P");
        assertTrue(saw("event android.ipcRenderer {\"evt\":\"startstop\"}"));

        // ALT+U asks the page to prepare an upgrade with isPre false and the config output2.json.
        device.key("ALT+U");
        JSONObject upgrade = event("prepare_upgrade").getJSONObject("data");
        assertFalse(upgrade.getBoolean("isPre"));
        assertEquals("output2.json", upgrade.getString("configName"));

        device.key("ALT+8");
        assertEquals("alt+8", event("app_enable_monitor").getJSONObject("data").getString("reason"));

        // ALT+F is expected to switch to the uuid-based id, which shows as an "ADD-" prefix on the
        // next _init_device_id.
        device.key("ALT+F");
        device.call("{\"evt\":\"_init_device_id\"}");
        assertTrue(event("_set_device_id").getJSONObject("data").getString("deviceId").startsWith("ADD-"));

        device.key("ALT+ESCAPE");
        assertTrue(device.activity().isFinishing());
    }

    @Test
    public void missingSettingsScreenKeepsAppRunning() {
        // With checkActivities on, Robolectric makes starting an activity that nothing resolves
        // fail. The app must neither exit nor finish when that happens.
        shadowOf(device.app).checkActivities(true);
        device.key("CTRL+S");
        assertNull(device.ended());
        assertFalse(device.activity().isFinishing());
    }

    @Test
    public void shortKeyFromOtherAppIsIgnored() {
        // A shortkey broadcast from outside carrying alt+esc must not quit the app the way
        // ALT+ESCAPE does.
        device.send(new Intent("com.cylenor.rktv2.action.shortkey").putExtra("shortKey", "alt+esc"));
        assertFalse(device.activity().isFinishing());
    }

    @Test
    public void altBRestartsApp() {
        device.key("ALT+B");
        assertEquals("System.exit(0)", device.ended());
    }

    @Test
    public void numberCodeRunsAfterThreeQuietSeconds() {
        // Each digit extends the code and shows the code so far. 010 runs only after 3 s with no
        // key, so its event is missing at 2000 ms and present by 3500 ms.
        device.key("0").key("1").key("0");
        assertTrue(saw("toast 010"));
        device.waitMs(2000);
        assertFalse(saw("event android.ipcRenderer {\"evt\":\"showControlPanel\"}"));
        device.waitMs(1500);
        assertTrue(saw("event android.ipcRenderer {\"evt\":\"showControlPanel\"}"));

        // Code 20001 is broadcast as a shortkey and also shows a toast.
        device.key("2").key("0").key("0").key("0").key("1").waitMs(3500);
        assertTrue(saw("broadcast com.cylenor.rktv2.action.shortkey shortKey=20001"));
        assertTrue(saw("toast 支持平台："));
    }

    @Test
    public void unknownNumberCodeDoesNothing() {
        // Clearing out first lets the whole output be compared: the unknown code 55 produces only
        // the two digit toasts.
        device.out.clear();
        device.key("5").key("5").waitMs(3500);
        assertEquals("[toast 5, toast 55]", device.out.toString());
    }

    @Test
    public void dpadChangesChannelWithToast() {
        // Up and down each show a toast and send channelUp or channelNext to the page.
        device.key("DPAD_UP");
        assertTrue(saw("toast 切换上个频道"));
        assertTrue(saw("event android.ipcRenderer {\"evt\":\"channelUp\"}"));
        device.key("DPAD_DOWN");
        assertTrue(saw("toast 切换下个频道"));
        assertTrue(saw("event android.ipcRenderer {\"evt\":\"channelNext\"}"));
    }
}
