/*
 * Checks the device-level page messages: the _init_device report with its folders, device id and
 * stored settings, and how the device id is chosen. It also covers status and system info, the log
 * files and their cleanup, system actions, and the camera permission. Each test starts the device
 * and then reads page events or the lines collected in device.out.
 */
package com.cylenor.rktv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bg.ipcrenderer2.FileUtil;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class DeviceTest extends AppTest {

    @Test
    public void initDeviceReportsDirsDeviceAndSettings() throws Exception {
        device.start();
        // Both settings are sent as JSON text rather than objects, and both must come back
        // unchanged in the _set_device data.
        device.call("{\"evt\":\"save_pagesettings\",\"data\":\"{\\\"page\\\":1}\"}");
        device.call("{\"evt\":\"save_initsettings\",\"data\":\"{\\\"init\\\":2}\"}");

        device.call("{\"evt\":\"_init_device\"}");
        JSONObject data = event("_set_device").getJSONObject("data");
        assertEquals(files("data").getPath(), data.getJSONObject("dirConfig").getString("dataDir"));
        assertTrue(new File(data.getJSONObject("dirConfig").getString("leaseDir")).isDirectory());
        assertTrue(data.getString("deviceId").startsWith("AD-"));
        assertEquals("RKTV AD", data.getJSONObject("shebeiConfig").getString("software"));
        assertEquals("{\"page\":1}", data.getString("pageSettings"));
        assertEquals("{\"init\":2}", data.getString("initSettings"));
        // pageInitCount counts the earlier _init_device calls: 0 on the first call and 1 on the
        // second.
        assertEquals(0, data.getInt("pageInitCount"));
        device.call("{\"evt\":\"_init_device\"}");
        assertEquals(1, event("_set_device").getJSONObject("data").getInt("pageInitCount"));
    }

    @Test
    public void deviceIdComesFromUuidThenFromAuthedId() throws Exception {
        device.start();
        // After use_uuid_as_deviceid the id must start with "ADD-" instead of the "AD-" of the
        // default id.
        device.call("{\"evt\":\"use_uuid_as_deviceid\"}").call("{\"evt\":\"_init_device_id\"}");
        assertTrue(event("_set_device_id").getJSONObject("data").getString("deviceId").startsWith("ADD-"));

        // Once an authed id is set, _init_device_id reports that id.
        device.call("{\"evt\":\"update_authed_device_id\",\"data\":{\"deviceId\":\"AD-AUTHED\"}}");
        device.call("{\"evt\":\"_init_device_id\"}");
        assertEquals("AD-AUTHED", event("_set_device_id").getJSONObject("data").getString("deviceId"));
    }

    @Test
    public void statusAndSystemInfoReachPage() throws Exception {
        device.start();
        device.call("{\"evt\":\"get_device_status\"}");
        JSONObject status = event("set_device_status").getJSONObject("data");
        // The test only checks that cpuUsage is present and that memUsage is not negative.
        assertTrue(status.has("cpuUsage") && status.getInt("memUsage") >= 0);

        device.call("{\"evt\":\"get_systeminfo\"}");
        JSONObject info = event("_messageInfo").getJSONObject("data");
        assertEquals("systemInfo", info.getString("type"));
        assertTrue(info.getJSONObject("data").getString("totalMem").endsWith("(MB)"));
    }

    @Test
    public void logsGoToTheirFilesAndOldLogsAreCleared() {
        // The old log has a past date in its name and a modified time 31 days back, so it must go
        // whichever the startup cleanup reads. The 2999 file has a current modified time and must
        // stay.
        File old = files("logs/rktv.log.2020-01-01");
        File recent = files("logs/rktv.log.2999-01-01");
        old.getParentFile().mkdirs();
        FileUtil.writeContentToFile(old.getPath(), "old");
        FileUtil.writeContentToFile(recent.getPath(), "recent");
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        device.start();
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // A warn-level send_log lands in logs/rktv.log under the ipcrenderer2 logger name, while
        // the debug line is filtered out.
        device.call("{\"evt\":\"send_log\",\"data\":{\"level\":\"warn\",\"message\":\"warn line\"}}");
        device.call("{\"evt\":\"send_log\",\"data\":{\"level\":\"debug\",\"message\":\"debug line\"}}");
        // Device and play logs each go to their own history file, one line per call ending in a
        // newline.
        device.call("{\"evt\":\"save_device_log\",\"data\":\"device line\"}");
        device.call("{\"evt\":\"save_play_log\",\"data\":\"play line\"}");
        String log = FileUtil.ReadContentFromFile(files("logs/rktv.log").getPath());
        assertTrue(log.contains("WARN  [ipcrenderer2.ipcrenderer2]") && log.contains("warn line"));
        assertFalse(log.contains("debug line"));
        assertEquals("device line\n", FileUtil.ReadContentFromFile(files("history/device.log").getPath()));
        assertEquals("play line\n", FileUtil.ReadContentFromFile(files("history/play.log").getPath()));
    }

    @Test
    public void systemActionsBroadcastToLauncherAndQuitOrReboot() {
        device.start();
        device.call("{\"evt\":\"_do_system_action\",\"data\":{\"action\":\"disable_monitor\",\"reason\":\"test\"}}");
        assertTrue(saw("broadcast com.cylenor.launcher.action name=stop_monitor"));
        device.call("{\"evt\":\"_do_system_action\",\"data\":{\"action\":\"refresh_monitor\",\"reason\":\"test\"}}");
        assertTrue(saw("broadcast com.cylenor.launcher.action name=refresh_monitorpkg"));

        // quit-app only finishes the activity, while reboot must end the process with
        // System.exit(0), as device.ended() reports.
        device.call("{\"evt\":\"quit-app\"}");
        assertTrue(device.activity().isFinishing());

        device.call("{\"evt\":\"reboot\"}");
        assertEquals("System.exit(0)", device.ended());
    }

    @Test
    public void cameraRequestIsAnsweredAfterPermission() throws Exception {
        device.start();
        // The request is answered with code 0 once camera permission is granted, and a toast is
        // shown.
        JSONObject granted = result("plugin:request_camera", "{}");
        assertEquals(0, granted.getInt("code"));
        assertTrue(saw("permission android.permission.CAMERA -> allow"));
        assertTrue(saw("toast 申请摄像头权限成功"));
    }

    @Test
    public void deniedCameraIsAnsweredWithError() throws Exception {
        device.start();
        // Permissions are refused only after start, so startup still succeeds and just the camera
        // request fails with code 1.
        device.allowPermissions = false;
        assertEquals(1, result("plugin:request_camera", "{}").getInt("code"));
        assertTrue(saw("toast 申请摄像头权限失败"));
    }

    @Test
    public void messageLoadShowsToast() {
        // The data of send_message_load is shown unchanged as a toast.
        device.start().call("{\"evt\":\"send_message_load\",\"data\":\"新消息\"}");
        assertTrue(saw("toast 新消息"));
    }
}
