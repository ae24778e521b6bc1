/*
 * Drives the app's content handlers through page messages and checks the replies, files and views
 * that result. Templates are zips built in the app's Download folder and unpacked beside
 * themselves into a ".temp" folder. Channel data and stats are saved, loaded and pruned by
 * channel, revision and day. Native video and web items are placed on the layer frames that
 * play_setting_in_app sets up, and the find and count helpers inspect those layers. The last test
 * uses DBTool directly, without starting the device.
 */
package com.cylenor.rktv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.bg.ipcrenderer2.CustomLayerFrame;
import com.bg.ipcrenderer2.DBTool;
import com.bg.ipcrenderer2.DownloadInfo;
import com.bg.ipcrenderer2.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class ContentTest extends AppTest {

    /**
     * Entries alternate name and content, so zip("t1.zip", "index.html", "<html></html>") writes
     * one entry. A name ending in "/" with empty content makes a folder entry, and an odd number
     * of arguments fails at entries[i + 1].
     */
    private File zip(String name, String... entries) throws Exception {
        File file = files("Download/" + name);
        // The Download folder may not exist yet, and FileOutputStream cannot create missing parent
        // folders.
        file.getParentFile().mkdirs();
        // Closing the stream writes the zip's central directory; without the try-with-resources
        // the archive could not be read back.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return file;
    }

    /**
     * Builds the tempInfo JSON that the template handlers take. For contentId 2 it gives script_id
     * "s2", content_id 2 and the zip's path as absPath, inserted without escaping.
     */
    private String template(File zip, int contentId) {
        return "{\"script_id\":\"s" + contentId + "\",\"content_id\":" + contentId + ",\"absPath\":\"" + zip.getPath() + "\"}";
    }

    @Test
    public void htmlTemplateIsUnzippedAndSentToPage() throws Exception {
        device.start();
        File zip = zip("t1.zip", "index.html", "<html></html>");
        device.call("{\"evt\":\"load_template\",\"data\":" + template(zip, 1) + "}");

        // The page must get set_template with an html_path of "//" plus the zip path plus
        // ".temp/index.html", and the file must really be unpacked at that path.
        JSONObject data = event("set_template").getJSONObject("data");
        assertEquals("html", data.getString("temp_type"));
        assertEquals("//" + zip.getPath() + ".temp/index.html", data.getString("html_path"));
        assertTrue(new File(zip.getPath() + ".temp/index.html").isFile());
    }

    @Test
    public void scriptTemplateInSubfolderAnswersForResultAndKeepsCache() throws Exception {
        device.start();
        // The "pkg/" folder entry puts the script one level down, so tempDir is expected to end in
        // ".temp/pkg" rather than at the folder root.
        File zip = zip("t2.zip", "pkg/", "", "pkg/config.json", "{\"name\":\"main\"}", "pkg/main.js", "run();");
        JSONObject real = result("load_template", template(zip, 2));
        assertEquals(0, real.getInt("code"));
        JSONObject data = real.getJSONObject("data");
        // jsDataBase64 is decoded with NO_WRAP and must give back the content of main.js exactly.
        assertEquals("run();", new String(Base64.decode(data.getString("jsDataBase64"), Base64.NO_WRAP), "UTF-8"));
        assertEquals("//" + zip.getPath() + ".temp/pkg", data.getString("tempDir"));

        // cache_template_data gets no answer of its own, so the stored text is checked by loading
        // it back for the same template.
        device.call("{\"evt\":\"cache_template_data\",\"data\":{\"tempInfo\":" + template(zip, 2) + ",\"cacheData\":\"cached\"}}");
        assertEquals("cached", result("load_template_cachedata", template(zip, 2)).getString("data"));
    }

    @Test
    public void missingTemplateAndCacheOutsideAppFilesAreRefused() throws Exception {
        device.start();
        // A zip that was never written is answered with code 1 and the msg "file not exists".
        JSONObject real = result("load_template", template(files("Download/none.zip"), 3));
        assertEquals(1, real.getInt("code"));
        assertEquals("file not exists", real.getString("msg"));

        // This zip path lies in the JVM temp folder, outside the app's external files. Its ".temp"
        // folder is created so that only the location can be the reason the cache is refused.
        File outside = new File(System.getProperty("java.io.tmpdir"), "t4.zip");
        new File(outside.getPath() + ".temp").mkdirs();
        device.call("{\"evt\":\"cache_template_data\",\"data\":{\"tempInfo\":" + template(outside, 4) + ",\"cacheData\":\"x\"}}");
        // The cache file would be named from content_id, here 4, and must not be written; loading
        // it then gives an empty string.
        assertFalse(new File(outside.getPath() + ".temp/4_cache.data").exists());
        assertEquals("", result("load_template_cachedata", template(outside, 4)).getString("data"));
    }

    @Test
    public void channelDataIsSavedLoadedAndDefaulted() throws Exception {
        device.start();
        // The channel list is stored per deviceId and comes back as the same text.
        assertEquals(0, result("save_device_channel_list", "{\"deviceId\":\"D1\",\"content\":\"[7]\"}").getInt("code"));
        assertEquals("[7]", result("load_device_channel_list", "{\"deviceId\":\"D1\"}").getString("data"));

        // Day 29991231 lies far in the future, so unlike the 20200101 backup in the next test it
        // is never cleared as a past day.
        String key = "\"channelId\":7,\"revision\":\"r2\",\"day\":\"29991231\"";
        assertEquals("no", result("exist_channel_data", "{" + key + "}").getString("data"));
        // programInfo without __stat is refused with code 1; the same data with __stat is stored
        // with code 0.
        assertEquals(1, result("save_channel_data", "{" + key + ",\"programInfo\":{\"p\":1}}").getInt("code"));
        assertEquals(0, result("save_channel_data", "{" + key + ",\"programInfo\":{\"p\":1,\"__stat\":{\"s\":1}}}").getInt("code"));
        assertEquals("yes", result("exist_channel_data", "{" + key + "}").getString("data"));
        // The program data comes back with __stat blanked to an empty string. The stat object
        // itself is kept apart and read with load_channel_stat_data.
        assertEquals("{\"p\":1,\"__stat\":\"\"}", result("load_channel_data", "{\"deviceId\":\"D1\"," + key + "}").getString("data"));
        assertEquals("{\"s\":1}", result("load_channel_stat_data", "{" + key + "}").getString("data"));
        // The new stat content is passed as a JSON string, hence the escaped quotes, and it
        // replaces {"s":1} with {"s":2}.
        assertEquals(0, result("update_channel_stat_data", "{" + key + ",\"content\":\"{\\\"s\\\":2}\"}").getInt("code"));
        assertEquals("{\"s\":2}", result("load_channel_stat_data", "{" + key + "}").getString("data"));

        // Without channelId and revision the load finds nothing until
        // update_device_channel_default records channel 7, revision r2 for D1; the same load then
        // returns that program data.
        assertEquals("", result("load_channel_data", "{\"deviceId\":\"D1\",\"day\":\"29991231\"}").getString("data"));
        device.call("{\"evt\":\"update_device_channel_default\",\"data\":{\"deviceId\":\"D1\"," + key + "}}");
        assertEquals("{\"p\":1,\"__stat\":\"\"}", result("load_channel_data", "{\"deviceId\":\"D1\",\"day\":\"29991231\"}").getString("data"));
    }

    @Test
    public void newRevisionAndPastDaysClearOldChannelBackups() throws Exception {
        // The backup folder is filled before start so the test can see the startup cleanup remove
        // a day in the past.
        File backup = files("data/channel.backup");
        backup.mkdirs();
        File pastDay = new File(backup, "channel.7.r1.data.20200101");
        FileUtil.writeContentToFile(pastDay.getPath(), "old");
        device.start();
        assertFalse(pastDay.exists());

        // Both saves are for channel 7. After the r2 save only r2's data and stat files remain, so
        // saving a new revision removes the older one.
        result("save_channel_data", "{\"channelId\":7,\"revision\":\"r1\",\"day\":\"29991231\",\"programInfo\":{\"__stat\":{}}}");
        result("save_channel_data", "{\"channelId\":7,\"revision\":\"r2\",\"day\":\"29991231\",\"programInfo\":{\"__stat\":{}}}");
        // The TreeSet sorts the file names so the expected string is fixed, with "data" before
        // "stat".
        assertEquals("[channel.7.r2.data.29991231, channel.7.r2.stat.29991231]",
                new java.util.TreeSet<>(FileUtil.getAllFiles(backup.getPath())).toString());
    }

    /**
     * Searches depth-first for the first view of the given type that is shown. A hidden match is
     * skipped but its children are still searched, and null means no visible match.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Counts every view of the type, whether hidden or shown, so it detects a player that was
     * added without replacing the old one.
     */
    private static int count(View view, Class<?> type) {
        int count = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += count(((ViewGroup) view).getChildAt(i), type);
            }
        }
        return count;
    }

    /**
     * Builds a play message for device d1 with one 320x240 item at volume 50 that plays
     * Download/v.mp4. endTime is one minute after scheduleTime, so video(1, 0, true) gives
     * scheduleTime 0 and endTime 60000.
     */
    private String video(int index, long scheduleTime, boolean autoPlay) {
        return "{\"evt\":\"prepare_or_play_video_in_app\",\"data\":{\"device_id\":\"d1\",\"play_index\":" + index
                + ",\"scheduleTime\":" + scheduleTime + ",\"endTime\":" + (scheduleTime + 60000) + ",\"auto_play\":" + autoPlay
                + ",\"items\":[{\"x\":0,\"y\":0,\"width\":320,\"height\":240,\"volume\":50,\"attach\":\"//" + files("Download/v.mp4") + "\"}]}}";
    }

    @Test
    public void nativePlayerPlaysVideoAndAppliesParameters() throws Exception {
        device.start();
        // Sets up a single 320x240 slot for d1, which the main layer must hold as one VM.
        device.call("{\"evt\":\"play_setting_in_app\",\"data\":{\"device_vms\":[{\"device_id\":\"d1\",\"x_axis\":0,\"y_axis\":0,\"width\":320,\"height\":240}]}}");
        CustomLayerFrame main = CustomLayerFrame.getLayerFrame(device.activity());
        assertEquals(1, main.getAllVM().size());

        // The 200 ms wait lets the player start before isPlaying is checked.
        device.call(video(1, 0, true)).waitMs(200);
        assertTrue(find(main, VideoView.class).isPlaying());
        device.call(video(2, 0, true)).waitMs(200);
        // Playing index 2 in the same slot must replace the first player and leave a single
        // VideoView.
        assertEquals(1, count(main, VideoView.class));
        assertTrue(find(main, VideoView.class).isPlaying());

        device.call("{\"evt\":\"play_parameter_in_app\",\"data\":{\"key\":\"brightness\",\"value\":100}}");
        // A brightness value of 100 is expected to set the window brightness to 0.5.
        assertEquals(0.5f, device.activity().getWindow().getAttributes().screenBrightness, 0.001f);
        device.call("{\"evt\":\"play_parameter_in_app\",\"data\":{\"key\":\"grayscale\",\"value\":100}}");
        // Grayscale is expected to put the decor view on a hardware layer.
        assertEquals(View.LAYER_TYPE_HARDWARE, device.activity().getWindow().getDecorView().getLayerType());
        device.call("{\"evt\":\"play_parameter_in_app\",\"data\":{\"key\":\"anchor\",\"value\":true}}");
        assertTrue(device.screen().toString().contains("text=\"textInfo...\" visible"));

        device.call("{\"evt\":\"play_action_in_app\",\"data\":{\"device_id\":\"d1\",\"action\":\"black_screen\",\"value\":true}}");
        // After black_screen, no VideoView may be shown in the main layer.
        assertNull(find(main, VideoView.class));
        // Releasing index 2 right after preparing it must leave no shown player.
        device.call(video(2, 0, true)).call("{\"evt\":\"release_video_in_app\",\"data\":{\"device_id\":\"d1\",\"play_index\":2}}");
        assertNull(find(main, VideoView.class));
    }

    @Test
    public void rotatedLayerKeepsItsSizeAndMargins() {
        device.start();
        DisplayMetrics screen = device.app.getResources().getDisplayMetrics();
        CustomLayerFrame main = CustomLayerFrame.getLayerFrame(device.activity());
        String setting = "{\"evt\":\"play_setting_in_app\",\"data\":{\"rotation\":%d,\"margin_left\":10,\"margin_top\":20,"
                + "\"device_vms\":[{\"device_id\":\"d1\",\"x_axis\":0,\"y_axis\":0,\"width\":320,\"height\":240}]}}";
        // At rotation 90 the layer takes the screen height as its width and the screen width as
        // its height. On a 320x480 screen this expects 480x320+10+20, and rotation 0 expects
        // 320x480+10+20, with the margins kept both times.
        device.call(String.format(setting, 90));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) main.getLayoutParams();
        assertEquals(screen.heightPixels + "x" + screen.widthPixels + "+10+20", params.width + "x" + params.height + "+" + params.leftMargin + "+" + params.topMargin);
        device.call(String.format(setting, 0));
        params = (FrameLayout.LayoutParams) main.getLayoutParams();
        assertEquals(screen.widthPixels + "x" + screen.heightPixels + "+10+20", params.width + "x" + params.height + "+" + params.leftMargin + "+" + params.topMargin);
    }

    @Test
    public void webItemIsShownOnWebLayer() {
        device.start();
        device.call("{\"evt\":\"play_setting_in_app\",\"data\":{\"device_vms\":[{\"device_id\":\"d1\",\"x_axis\":0,\"y_axis\":0,\"width\":320,\"height\":240}]}}");
        // format_type 3 makes the item a web page. It is expected as a visible WebView showing its
        // url, and the clear action must remove it.
        device.call("{\"evt\":\"prepare_or_play_web_in_app\",\"data\":{\"device_id\":\"d1\",\"play_index\":1,\"scheduleTime\":0,\"endTime\":0,"
                + "\"auto_play\":true,\"items\":[{\"x\":0,\"y\":0,\"width\":100,\"height\":100,\"volume\":0,\"attach\":\"http://127.0.0.1/w.html\",\"format_type\":3}]}}");
        assertTrue(device.screen().toString().contains("android.webkit.WebView url=http://127.0.0.1/w.html visible"));

        device.call("{\"evt\":\"play_action_in_app\",\"data\":{\"device_id\":\"d1\",\"action\":\"clear\"}}");
        assertFalse(device.screen().toString().contains("w.html"));
    }

    @Test
    public void scheduledPlayStartsByAlarmOnSyncedTime() {
        device.start();
        long now = System.currentTimeMillis();
        // The server clock is set one hour ahead of the local clock. A schedule that followed the
        // local clock would fall an hour late, and nothing would play within the wait.
        long serverNow = now + 3600000;
        device.call("{\"evt\":\"update_sync_time\",\"data\":{\"syncedPingTime\":" + now + ",\"syncedPongTime\":" + now
                + ",\"serverTime\":" + serverNow + ",\"adjustLapse\":0}}");
        device.call("{\"evt\":\"play_setting_in_app\",\"data\":{\"device_vms\":[{\"device_id\":\"d1\",\"x_axis\":0,\"y_axis\":0,\"width\":320,\"height\":240}]}}");
        CustomLayerFrame main = CustomLayerFrame.getLayerFrame(device.activity());
        CustomLayerFrame logo = CustomLayerFrame.getLayerFrameLogo(device.activity());

        // Neither item auto plays. The main item is due 7 s after serverNow, and the logo item,
        // marked by the inserted is_logo, is due 6 s after.
        device.call(video(1, serverNow + 7000, false));
        device.call(video(2, serverNow + 6000, false).replace("\"device_id\"", "\"is_logo\":true,\"device_id\""));
        // The timer broadcast must not start either player early, so after 300 ms nothing is
        // playing.
        device.send(new Intent("com.cylenor.rktv2.actionplay.timer")).waitMs(300);
        assertNull(find(main, VideoView.class));
        // The extra 7200 ms brings the total to at least 7.5 s after serverNow was taken, which is
        // past both schedules.
        device.waitMs(7200);
        assertTrue(find(main, VideoView.class).isPlaying());
        assertTrue(find(logo, VideoView.class).isPlaying());
    }

    @Test
    public void downloadedNamesAreStoredInMatterDb() {
        // There is no device.start here; DBTool works directly on the application context.
        DBTool db = new DBTool(device.app);
        db.insertInfo(new DownloadInfo("b.mp4", "", ""));
        db.replaceInfo(new DownloadInfo("a.mp4", "", ""));
        // Replacing a.mp4 twice still leaves two rows in total, so replace does not add a
        // duplicate name.
        db.replaceInfo(new DownloadInfo("a.mp4", "", ""));
        assertEquals("a.mp4", db.findInfo("a.mp4").getName());
        assertEquals(2, db.getInfos().size());
        // a.mp4 is expected first in getInfos even though b.mp4 was inserted first.
        assertEquals("a.mp4", db.getInfos().get(0).getName());

        db.delete("a.mp4");
        assertNull(db.findInfo("a.mp4"));
        db.closeDb();
    }
}
