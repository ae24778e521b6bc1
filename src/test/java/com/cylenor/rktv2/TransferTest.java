/*
 * Drives the player through its JSON event calls against a local SignageServer that serves a
 * temporary folder. The tests cover media downloads with their SHA-256 check, resuming from a
 * .matter partial file, servers that send neither Range nor length, download errors, deleting
 * files, uploading logs, the built-in file server and app upgrades. Before each test, 300000
 * seeded random bytes are written as a.mp4 and the device is started. Each check then reads the
 * events and results the device reports, and the files it leaves under files(...).
 */
package com.cylenor.rktv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import com.bg.ipcrenderer2.FileUtil;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Shadows;

import stubs.SignageServer;

public class TransferTest extends AppTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private SignageServer server;
    private byte[] media = new byte[300000];
    private String mediaSha256;

    @Before
    public void startServerAndPlayer() throws Exception {
        // A fixed seed gives the same bytes on every run, and 300000 bytes leave room for the
        // resume tests to preload the first 100000 as a partial file.
        new Random(7).nextBytes(media);
        Files.write(served.newFile("a.mp4").toPath(), media);
        // The digest is taken from the written file, so a download of a.mp4 carrying it must pass
        // the check.
        mediaSha256 = FileUtil.fileToSHA("SHA-256", new File(served.getRoot(), "a.mp4").getPath());
        // Port 0 lets the system pick a free port, which address() reports. The constructor
        // already starts the server, so the test only has to stop it afterwards.
        server = new SignageServer(0, served.getRoot());
        device.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The fields are pasted into the JSON without escaping, so names, URLs and hashes must hold no
     * quotes or backslashes. The size goes in as an unquoted number, so 0 and -1 are valid values.
     */
    private void download(String fileName, String url, String hash, long size) {
        device.call("{\"evt\":\"download_file\",\"data\":{\"status\":\"new\",\"url\":\"" + url + "\",\"fileName\":\""
                + fileName + "\",\"hash\":\"" + hash + "\",\"m_size\":" + size + ",\"m_title\":\"t\"}}");
    }

    @Test
    public void downloadChecksSha256AndReportsFinish() throws Exception {
        // m_size is 0 here, yet the finish event must still report the real length of 300000.
        download("a.mp4", server.address() + "/a.mp4", mediaSha256, 0);
        JSONObject fin = event("download_file_fin").getJSONObject("data");
        assertEquals("a.mp4", fin.getString("fuid"));
        assertEquals(media.length, fin.getLong("size"));
        File file = files("Download/a.mp4");
        assertTrue(Arrays.equals(media, Files.readAllBytes(file.toPath())));
        // The .matter partial file must be gone once the download has finished.
        assertFalse(new File(file.getPath() + ".matter").exists());

        JSONObject stat = result("stat_file", "{\"fileName\":\"a.mp4\"}");
        assertEquals(media.length, stat.getJSONObject("data").getLong("size"));
        device.call("{\"evt\":\"get_message_info\"}");
        // After one finished download, downloadInfo.total comes back as the string "1", not a
        // number.
        assertEquals("1", event("set_message_info").getJSONObject("data").getJSONObject("downloadInfo").getString("total"));

        device.call("{\"evt\":\"delete_file\",\"data\":[\"a.mp4\"]}");
        assertFalse(file.exists());
        // Once the file is deleted, stat_file answers with code 1 instead of its data.
        assertEquals(1, result("stat_file", "{\"fileName\":\"a.mp4\"}").getInt("code"));
    }

    @Test
    public void downloadResumesFromTempFileWithRange() throws Exception {
        // The partial file holds the first 100000 bytes. If the app asks for bytes=100000-,
        // SignageServer answers 206 with the remaining 200000 bytes. Either way, the finished file
        // must equal media byte for byte.
        File part = files("Download/a.mp4.matter");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(media, 100000));

        download("a.mp4", server.address() + "/a.mp4", mediaSha256, media.length);
        event("download_file_fin").getJSONObject("data");
        assertTrue(Arrays.equals(media, Files.readAllBytes(files("Download/a.mp4").toPath())));
    }

    @Test
    public void serverWithoutRangeOrLengthStillGivesWholeFile() throws Exception {
        // This server ignores any Range header, always answers 200 with the whole body, and sends
        // it chunked, so there is no Content-Length.
        NanoHTTPD plain = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newChunkedResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(media));
            }
        };
        plain.start();
        String url = "http://127.0.0.1:" + plain.getListeningPort() + "/a.mp4";
        // Size -1 with the correct hash: the length cannot be known from the request or from the
        // response.
        download("x.mp4", url, mediaSha256, -1);
        event("download_file_fin");
        assertTrue(Arrays.equals(media, Files.readAllBytes(files("Download/x.mp4").toPath())));

        device.out.clear();
        // Download/ already exists from the x.mp4 download, so no mkdirs is needed. The server
        // resends all 300000 bytes from byte 0. Keeping the 100000 preloaded bytes in front of
        // that body would give 400000 bytes and fail the comparison below.
        Files.write(files("Download/y.mp4.matter").toPath(), Arrays.copyOf(media, 100000));
        download("y.mp4", url, "#", media.length);
        event("download_file_fin");
        assertTrue(Arrays.equals(media, Files.readAllBytes(files("Download/y.mp4").toPath())));
        plain.stop();
    }

    @Test
    public void hashMismatchAndMissingFileAreErrors() throws Exception {
        // "00ff" cannot match the digest of the served bytes, so the finished data must be
        // rejected with errCode 2 and no b.mp4 kept.
        download("b.mp4", server.address() + "/a.mp4", "00ff", 0);
        JSONObject err = event("download_file_err").getJSONObject("data");
        assertEquals(2, err.getInt("errCode"));
        assertFalse(files("Download/b.mp4").exists());

        device.out.clear();
        // SignageServer answers 404 for missing.mp4, which must give errCode 1.
        download("c.mp4", server.address() + "/missing.mp4", "#", 10);
        assertEquals(1, event("download_file_err").getJSONObject("data").getInt("errCode"));
        JSONObject stat = result("get_matter_stat", "{}").getJSONObject("data");
        // Both failures of this test, b.mp4 and c.mp4, must be listed.
        assertEquals(2, stat.getJSONArray("failedList").length());
    }

    @Test
    public void deleteDbDeletesFinishedFile() throws Exception {
        File done = files("Download/old.mp4");
        done.getParentFile().mkdirs();
        // The file is written directly and was never downloaded, yet delete_db must still remove
        // it.
        FileUtil.writeContentToFile(done.getPath(), "x");
        device.call("{\"evt\":\"delete_db\",\"data\":[\"old.mp4\"]}");
        assertFalse(done.exists());
    }

    @Test
    public void deviceLogUploadsAndSyncDeletesUploadedHistory() throws Exception {
        device.call("{\"evt\":\"save_device_log\",\"data\":\"today line\"}");
        // SignageServer stores each upload as the request path with '/' turned into '_', then '-',
        // then the multipart file name. So /upload with device.log becomes
        // uploads/upload-device.log.
        device.call("{\"evt\":\"upload_device_log\",\"data\":{\"logType\":\"device\",\"url\":\"" + server.address()
                + "/upload\",\"headers\":{\"X-Token\":\"t\"},\"needToday\":true,\"days\":1,\"dateArr\":[]}}");
        File uploaded = new File(served.getRoot(), "uploads/upload-device.log");
        // Polls up to 50 × 100 ms = 5 s, since the upload may complete after device.call returns.
        for (int i = 0; i < 50 && !uploaded.exists(); i++) {
            device.waitMs(100);
        }
        assertEquals("today line\n", FileUtil.ReadContentFromFile(uploaded.getPath()));
        // The uploaded log has to remain under history/ after the upload.
        assertTrue(files("history/device.log").exists());

        File rolled = files("history/play.log.2026-01-02");
        FileUtil.writeContentToFile(rolled.getPath(), "played");
        device.call("{\"evt\":\"sync_device_status_play\",\"data\":{\"host\":\"" + server.address() + "\",\"headers\":{}}}");
        // By the same naming, this stored name means the rolled log was posted to host +
        // /api/v2/log/play under its own file name.
        File stored = new File(served.getRoot(), "uploads/api_v2_log_play-play.log.2026-01-02");
        // Polls until the rolled file is deleted, which happens only after a successful upload.
        for (int i = 0; i < 50 && rolled.exists(); i++) {
            device.waitMs(100);
        }
        assertEquals("played", FileUtil.ReadContentFromFile(stored.getPath()));
        assertFalse(rolled.exists());
    }

    @Test
    public void failedSyncUploadKeepsHistory() throws Exception {
        File rolled = files("history/device.log.2026-01-02");
        FileUtil.writeContentToFile(rolled.getPath(), "kept");
        // With the server stopped the upload cannot succeed. The rolled file must stay, and the
        // failure must be logged with its path.
        server.stop();
        device.call("{\"evt\":\"sync_device_status_play\",\"data\":{\"host\":\"" + server.address() + "\",\"headers\":{}}}");
        // There is no file to poll for on failure, so a fixed wait of one second is used.
        device.waitMs(1000);
        assertTrue(rolled.exists());
        assertTrue(FileUtil.ReadContentFromFile(files("logs/rktv.log").getPath()).contains("failed upload " + rolled.getPath()));
    }

    @Test
    public void fileServerServesDownloadDirAndConfigIsKeptOffline() throws Exception {
        // This local File shadows the media byte array field.
        File media = files("Download/m.txt");
        media.getParentFile().mkdirs();
        FileUtil.writeContentToFile(media.getPath(), "served");
        device.call("{\"evt\":\"set_page_attribute\",\"data\":{\"fileServerEnabled\":true}}");
        device.call("{\"evt\":\"get_rendererConfig\",\"data\":{\"server\":\"s1\"}}");
        String addr = event("set_rendererConfig").getJSONObject("data").getString("fileServerAddr");
        // Only the start of the address is pinned, so the port may be any of 8080 to 8089.
        assertTrue(addr.startsWith("http://localhost:808"));
        try (InputStream in = new URL(addr + "/m.txt").openStream()) {
            assertEquals("served", new String(in.readAllBytes(), "UTF-8"));
        }
        // A name absent from Download/ must give 404.
        assertEquals(404, ((HttpURLConnection) new URL(addr + "/none.txt").openConnection()).getResponseCode());
        // The config data sent with get_rendererConfig comes back from load_offline_config as a
        // JSON string.
        assertEquals("{\"server\":\"s1\"}", result("load_offline_config", "{}").getString("data"));

        device.call("{\"evt\":\"set_page_attribute\",\"data\":{\"fileServerEnabled\":false}}");
        device.call("{\"evt\":\"get_rendererConfig\",\"data\":{}}");
        // With the file server disabled, the address is an empty string.
        assertEquals("", event("set_rendererConfig").getJSONObject("data").getString("fileServerAddr"));
    }

    /**
     * served.newFile throws if app.apk already exists, so upgrade can run only once per test.
     * Passing false sends "00" instead of the real SHA-512 of the served bytes.
     */
    private void upgrade(boolean rightSha) throws Exception {
        File apk = served.newFile("app.apk");
        Files.write(apk.toPath(), media);
        String sha512 = rightSha ? FileUtil.fileToSHA("SHA-512", apk.getPath()) : "00";
        device.call("{\"evt\":\"upgrade-app\",\"data\":{}}");
        assertEquals("output2.json", event("prepare_upgrade").getJSONObject("data").getString("configName"));
        device.call("{\"evt\":\"return_app_upgrade\",\"data\":{\"serverVersionCode\":2,\"url\":\"" + server.address()
                + "/app.apk\",\"sha512\":\"" + sha512 + "\"}}");
        assertTrue(saw("broadcast com.cylenor.launcher.action name=stop_monitor"));
        // Waits up to 5 s, until an activity start or an error appears in the device output.
        for (int i = 0; i < 50 && !device.out.toString().contains("activity ") && !device.out.toString().contains("\"error\""); i++) {
            device.waitMs(100);
        }
    }

    @Test
    public void upgradeDownloadsCheckedApkAndAsksToInstall() throws Exception {
        upgrade(true);

        // Without the helper app, the APK is opened through the app's file provider under
        // upgrade/app.apk.
        assertTrue(saw("activity android.intent.action.VIEW content://com.cylenor.rktv2.fileprovider/upgrade/app.apk"));
        // The progress reports must reach 100 percent before verification.
        assertTrue(device.out.toString().contains("{\"tipCode\":\"downloading\",\"percent\":100}"));
        assertEquals("verifyFile", event("set_upgrade_info").getJSONObject("data").getString("tipCode"));
    }

    @Test
    public void upgradeWithWrongShaReportsError() throws Exception {
        upgrade(false);
        JSONObject info = event("set_upgrade_info").getJSONObject("data");
        assertEquals("error", info.getString("tipCode"));
        assertEquals("验证失败", info.getString("errText"));
        // A failed check must never lead to an install intent.
        assertFalse(device.out.toString().contains("activity android.intent.action.VIEW"));
    }

    @Test
    public void upgradeGoesThroughHelperAppWhenInstalled() throws Exception {
        // Registers the helper package with Robolectric's package manager, so the app finds it
        // installed with versionCode 9.
        PackageInfo helper = new PackageInfo();
        helper.packageName = "com.cylenor.helper";
        helper.versionCode = 9;
        Shadows.shadowOf(device.app.getPackageManager()).installPackage(helper);
        upgrade(true);

        // With the helper installed, the install goes to the helper's MainActivity with the
        // downloaded APK path and this app's package name.
        assertTrue(device.out.toString().contains("activity android.intent.action.VIEW com.cylenor.helper/.MainActivity action=install_apk apkPath="
                + files("upgrade/app.apk").getPath() + " pkgName=com.cylenor.rktv2"));

        // The config is itself a JSON string inside data, which is why the quotes are
        // double-escaped. It maps subcode 07 to the name h50.
        device.call("{\"evt\":\"set_app_config\",\"data\":\"{\\\"helper_platforms\\\":[{\\\"subcode\\\":\\\"07\\\",\\\"name\\\":\\\"h50\\\"}]}\"}");
        device.call("{\"evt\":\"dbg_upgrade_helper\",\"data\":\"07\"}");
        JSONObject check = event("check_app_upgrade").getJSONObject("data");
        assertEquals("output-h50.json", check.getString("configName"));
        // 9 is the versionCode of the helper package installed above.
        assertEquals(9, check.getInt("versionCode"));
    }
}
