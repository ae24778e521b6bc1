/*
 * Checks how the player reports leaving and returning to the page, and how the monitor service
 * brings MainActivity back after the app goes home or quits. It also checks what disabling the
 * monitor sends, and that a forced crash is logged and a restart is scheduled. Each test starts
 * the device, then reads the broadcasts, service and activity starts, and events the device
 * records.
 */
package com.cylenor.rktv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bg.ipcrenderer2.FileUtil;

import org.junit.Before;
import org.junit.Test;

public class WatchdogTest extends AppTest {
    /**
     * Action of the broadcasts that switch the monitor on and off.
     */
    private static final String ACTIVITY_ACTION = "com.cylenor.rktv2.activity.action";

    @Before
    public void startPlayer() {
        device.start();
    }

    @Test
    public void stopAndResumeReachPageAsAppStatus() throws Exception {
        device.home();
        assertTrue(event("app_status_changed").getJSONObject("data").getBoolean("minimized"));
        device.launch();
        assertFalse(event("app_status_changed").getJSONObject("data").getBoolean("minimized"));

        device.out.clear();
        // report_window_bound must also yield an app_status_changed event, here with minimized
        // false.
        device.call("{\"evt\":\"report_window_bound\"}");
        assertFalse(event("app_status_changed").getJSONObject("data").getBoolean("minimized"));
    }

    @Test
    public void monitorRestartsAppWhenNotOnTopAndKillsItselfOnDisable() {
        device.send(ACTIVITY_ACTION, "enable_monitor");
        assertTrue(saw("service start com.cylenor.rktv2.MonitoringService"));
        assertTrue(files("logs/rktv-service.txt").isFile());

        // The 5500 ms wait gives the running monitor time to notice the app is off screen and
        // relaunch MainActivity.
        device.home().waitMs(5500);
        assertTrue(saw("activity null com.cylenor.rktv2/.MainActivity"));
        assertFalse(minimized());

        device.send(ACTIVITY_ACTION, "disable_monitor");
        assertTrue(saw("broadcast com.cylenor.rktv2.service.action name=kill_self"));
        assertTrue(saw("service stop com.cylenor.rktv2.MonitoringService"));
        assertEquals("kill", device.ended());
    }

    @Test
    public void monitorStartsAppAgainAfterItQuit() {
        device.send(ACTIVITY_ACTION, "enable_monitor");
        // After ALT+ESCAPE quits the app, ended() must still be null while the monitor relaunches
        // MainActivity.
        device.key("ALT+ESCAPE").waitMs(5500);
        assertNull(device.ended());
        assertTrue(saw("activity null com.cylenor.rktv2/.MainActivity"));
    }

    @Test
    public void disableWithoutMonitorSendsNothing() {
        device.out.clear();
        device.send(ACTIVITY_ACTION, "disable_monitor");
        // With no monitor running, the output must hold only the broadcast the test sent itself:
        // no kill_self and no service stop.
        assertEquals("[broadcast " + ACTIVITY_ACTION + " name=disable_monitor]", device.out.toString());
    }

    @Test
    public void crashIsLoggedAndAppRestarts() {
        device.call("{\"evt\":\"crash-app\"}");

        assertEquals("System.exit(0)", device.ended());
        assertTrue(FileUtil.ReadContentFromFile(files("logs/rktv.log").getPath()).contains("This is a crash"));
        // The first scheduled alarm must relaunch MainActivity through the MAIN action.
        assertTrue(device.alarms().get(0).endsWith("android.intent.action.MAIN com.cylenor.rktv2/.MainActivity"));
    }

    /**
     * Wraps the checked exception from event() in an AssertionError, so tests without a throws
     * clause can call it.
     */
    private boolean minimized() {
        try {
            return event("app_status_changed").getJSONObject("data").getBoolean("minimized");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
