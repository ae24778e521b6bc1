/*
 * Bridges a JavaScript renderer in Cordova to native Android services. The page calls the single
 * action "coolMethod" with a JSON message whose "evt" field _ipc_dispatcher routes to a handler.
 * Data replies go back as Bundles broadcast locally under "android.ipcRenderer", not through the
 * Cordova callback. Requests that need a matched answer arrive inside "send_for_result" with a
 * "_cbid", which is echoed back in a "send_for_result_cb" event. Manager objects built in
 * initAndroid run downloads, templates, upgrades and uploads, and their listeners emit further
 * events. Playback commands run on the UI thread against three lazily created layers: video, web
 * and logo.
 */
package com.bg.ipcrenderer2;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state every handler shares: cached directory paths, the managers, the layer frames,
 * the pending camera request and the helper platform map. pluginInitialize must complete before
 * execute dispatches anything, because handlers assume this state is in place.
 */
public class ipcrenderer2 extends CordovaPlugin {
    private static String TAG = "ipcrenderer2";
    /**
     * Package names passed to AppUtil to read installed version codes. The helper package also
     * decides, in installAPK, whether installation is delegated to that app.
     */
    private static String _launcherPkgName = "com.cylenor.launcher";  
    private static String _helperPkgName = "com.cylenor.helper";
    /**
     * Placeholder suffixes only. initBroadcastReceiver overwrites both with the running package
     * name prefixed, and AlarmBroadcastReceiver compares incoming actions against the overwritten
     * values, so they are meaningful only after that call.
     */
    private static String ALARM_ACTION_SHORTKEY = ".action.shortkey";
    private static String ALARM_ACTION_TIMER = ".action.timer";

    /**
     * Request code given to cordova.requestPermission and matched again in afterPermissionDone to
     * route the camera result.
     */
    private static final int REQUEST_CAMERA = 2;

    /**
     * Picks the upgrade metadata file name from the running package name. One of two specific
     * package names maps to "output.json" and the other to "output2.json". Any other package gets
     * an empty string, which is still sent as configName in prepare_upgrade.
     */
    private String buildAppUpgradeFileName() {
        String pkgName = _app().getPackageName();
        if(pkgName.equals("com.cylenor.rktv")){
            return "output.json";
        }else if(pkgName.equals("com.cylenor.rktv2")){
            return "output2.json";
        }
        return "";
    }

    /**
     * Describes the launcher app for the page's upgrade check. versionCode stays 0 whenever
     * getAppInstalled2 returns null for the launcher package.
     */
    private Bundle buildLauncherUpgradeInfo() {
        Bundle data = new Bundle();
        int versionCode = 0;
        PackageInfo pkgInfo = AppUtil.getAppInstalled2(_activity(), _launcherPkgName);
        if (pkgInfo != null) {
            versionCode = pkgInfo.versionCode;
        }
        data.putInt("versionCode", versionCode);
        data.putString("configName", "output-launcher.json");
        return data;
    }

    /**
     * Same shape as the launcher bundle but for the helper app, with a per-platform config name:
     * platform "h9" yields "output-h9.json".
     */
    private Bundle buildHelperUpgradeInfo(String platform) {
        Bundle data = new Bundle();
        int versionCode = 0;
        PackageInfo pkgInfo = AppUtil.getAppInstalled2(_activity(), _helperPkgName);
        if (pkgInfo != null) {
            versionCode = pkgInfo.versionCode;
        }
        data.putInt("versionCode", versionCode);
        data.putString("configName", "output-"+platform+".json");
        return data;
    }

    /**
     * All four managers are created in initAndroid during pluginInitialize. The IPC handlers
     * dereference them directly, so initialization has to finish before any event is dispatched.
     */
    private DownloadMgr downloadMgr = null;
    private TemplateMgr templateMgr = null;
    private UpgradeMgr upgradeMgr = null;
    private UploadMgr uploadMgr = null;
    /**
     * Registered in initBroadcastReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = null;
    /**
     * Set only by initAlarmContext. timerAction and uninitAlarmContext reuse the same pair to
     * re-arm or cancel that one alarm.
     */
    private AlarmManager alarmManager = null;
    private PendingIntent pendingIntent = null;
    /**
     * Created on the UI thread by _init_vpf_layer. UIRunnable maps layer type 0 to vpf_layer, 1 to
     * vpfWeb_layer and 2 to vpfLogo_layer.
     */
    private CustomLayerFrame vpf_layer = null;
    private CustomLayerFrame vpfWeb_layer = null;
    private CustomLayerFrame vpfLogo_layer = null;

    @Override
    public void pluginInitialize() {
        // initLog runs first because it resolves and caches dataDir, logDir and historyDir. Later
        // code reads some of these straight from the fields, and initLog also configures the
        // loggers the rest of start-up writes to.
        super.pluginInitialize();
        Log.d(TAG, "pluginInitialize");

        initLog();
        initBroadcastReceiver();
        initApp();
        initAndroid();

        // RKData is prepared with the data dir and its channel.backup subfolder before the
        // external monitor is enabled with reason "startup".
        RKData.prepare(getDataDir(), getChannelBackupDir());
        _do_system_action_enable_monitor("startup");
        log4android.info("程序初始化...");
    }
    @Override
    public void onDestroy() {
        // shutdownLog comes last so the exit message and the file-server stop messages are still
        // written. The layer teardown is handed to runOnUiThread, which runs it at once only when
        // called on the UI thread.
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        log4android.info("程序退出...");

        uninitBroadcastReceiver();
        _run_uninit_CustomViewFrame();
        stopFileServer();
        
        shutdownLog();
    }

    /**
     * Cordova delivers the permission outcome here. The grant count travels with the total so the
     * camera handler can require every requested permission: 1 of 1 granted is success, while 0 of
     * 1 is failure.
     */
    @Override public void onRequestPermissionResult(int requestCode, String[] permissions,int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        int grantedCount = 0;
        for (int grant : grantResults) {
            if(grant == PackageManager.PERMISSION_GRANTED) {
                grantedCount++;
            }
        }
        afterPermissionDone(requestCode, grantedCount, grantResults.length);
    }
    /**
     * Routes by request code. Only REQUEST_CAMERA is handled, and any other code is ignored.
     */
    private void afterPermissionDone(int requestCode, int grantedCount, int grantedTotal) {
        if(requestCode == REQUEST_CAMERA){
            afterCameraPermissionDone(requestCode, grantedCount, grantedTotal);
        }
    }

    /**
     * Reads an optional log level from data/log4js.json, so {"level":"debug"} replaces the default
     * "info". Unparsable JSON or an empty level keeps "info". Old daily logs are pruned before
     * log4j is configured with the log and history dirs. The named "device" and "play" loggers are
     * then looked up for save_device_log and save_play_log.
     */
    private void initLog() {
        String defLevel = "info";

        String dataDir = getDataDir();
        String log4jsPath = dataDir + File.separator + "log4js.json";
        String log4jsConf = FileUtil.ReadContentFromFile(log4jsPath);
        if(log4jsConf != ""){
            try {
                JSONObject jsConf = new JSONObject(log4jsConf);
                String level = jsConf.optString("level");
                if(level != null && !level.equals("")){
                    defLevel = level;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String logDir = getLogDir();
        String historyDir = getHistoryDir();
        ConfigureLog4J.clearDaysLog(logDir);
        ConfigureLog4J.configure_v3(defLevel, logDir, historyDir);

        log4device = Logger.getLogger("device");
        log4play = Logger.getLogger("play");
    }
    private void shutdownLog() {
        LogManager.shutdown();
    }

    /**
     * fileServerEnabled is set by set_page_attribute but acts only when updateFileServer runs from
     * get_rendererConfig. verifyHashDisabled is read once when initAndroid constructs DownloadMgr
     * and later pushed to it through switchVerifyHashEnabled.
     */
    private boolean fileServerEnabled = false;
    private FileHttpServer fileServerInst = null;
    private boolean verifyHashDisabled = false;
    /**
     * Reconciles the server with the flag. Starting does nothing when a server already exists, and
     * stopping does nothing when none does, so repeated calls change nothing further.
     */
    private void updateFileServer() {
        if(fileServerEnabled) {
            startFileServer();
        }else{
            stopFileServer();
        }
    }
    /**
     * Builds a localhost HTTP base from the running server's port. It returns an empty string when
     * no server exists, and the page receives that as fileServerAddr.
     */
    private String getFileServerAddr() {
        String fileServerAddr = "";
        if(fileServerInst != null){
            fileServerAddr = "http://localhost:"+fileServerInst.getPort();
        }
        return fileServerAddr;
    }
    /**
     * Serves the download directory on localhost and asks for port 8081. The logged and reported
     * port comes from getPort, not from the literal. On failure fileServerInst stays null, so the
     * next updateFileServer call tries again.
     */
    private void startFileServer() {
        if(fileServerInst == null) {
            String dirRoot = getDownloadDir();
            fileServerInst = FileHttpServer.CreateFileServer("localhost", 8081, 5);
            if(fileServerInst != null){
                fileServerInst.setDirRoot(dirRoot);
                Log.i(TAG, "startFileServer on: "+fileServerInst.getPort());
                log4android.info("startFileServer on:"+fileServerInst.getPort());
            }else{
                Log.e(TAG, "startFileServer failed");
                log4android.error("startFileServer failed");
            }
        }
    }
    /**
     * The reference is cleared only after stop returns normally. If stop throws, the instance is
     * kept, so a later start is skipped and a later stop tries again.
     */
    private void stopFileServer(){
        if(fileServerInst != null) {
            try {
                fileServerInst.stop();
                fileServerInst = null;

                Log.d(TAG, "stopFileServer ok");
                log4android.info("stopFileServer ok");
            } catch (Exception e) {
                e.printStackTrace();

                Log.e(TAG, "stopFileServer exception"+e.getMessage());
                log4android.error("stopFileServer exception:"+e.getMessage());
            }
        }
    }

    /**
     * log4android receives lifecycle, IPC and error messages. log4device and log4play stay null
     * until initLog assigns them, and their handlers skip writing while they are null.
     */
    private final Logger log4android = Logger.getLogger(ipcrenderer2.class);
    private Logger log4device = null;
    private Logger log4play = null;

    private String logDir = "";
    /**
     * Each directory getter resolves its path once, creates the folder with mkdirs and caches the
     * absolute path in its field. The first call yields <external files>/logs, and later calls
     * return that same cached string.
     */
    private String getLogDir() {
        if (this.logDir != "") {
            return this.logDir;
        }
        File fileLogDir = new File(_appContext().getExternalFilesDir(null), "logs");
        fileLogDir.mkdirs();
        this.logDir = fileLogDir.getAbsolutePath();

        
        return this.logDir;
    }

    private String historyDir = "";
    /**
     * Holds the history files that device and play log uploads are selected from.
     */
    private String getHistoryDir() {
        if (this.historyDir != "") {
            return this.historyDir;
        }
        File fileDir = new File(_appContext().getExternalFilesDir(null), "history");
        fileDir.mkdirs();
        this.historyDir = fileDir.getAbsolutePath();

        
        return this.historyDir;
    }

    private String dataDir = "";
    /**
     * The data folder holds log4js.json, config.data, page.json and init.json, and it is the
     * parent of channel.backup. Some readers use the dataDir field directly, which relies on this
     * getter having run first; initLog calls it.
     */
    private String getDataDir() {
        if (this.dataDir != "") {
            return this.dataDir;
        }
        File fileDataDir = new File(_appContext().getExternalFilesDir(null), "data");
        fileDataDir.mkdirs();
        this.dataDir = fileDataDir.getAbsolutePath();

        
        return this.dataDir;
    }

    private String downloadDir = "";

    /**
     * Uses the platform's standard downloads folder under external files and does not call mkdirs
     * itself. Downloads, templates, the file server and the lease subfolder all sit under it.
     */
    private String getDownloadDir() {
        if (this.downloadDir != "") {
            return this.downloadDir;
        }
        this.downloadDir = _appContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        return this.downloadDir;
    }

    private String appDownloadDir = "";
    /**
     * UpgradeMgr receives this folder at construction. The upgrade listener's downloadOk rebuilds
     * the APK path from this dir plus the file name.
     */
    private String getAppDownloadDir() {
        if (this.appDownloadDir != "") {
            return this.appDownloadDir;
        }
        File fileDir = new File(_appContext().getExternalFilesDir(null), "upgrade");
        fileDir.mkdirs();
        this.appDownloadDir = fileDir.getAbsolutePath();

        
        return this.appDownloadDir;
    }

    private void initApp() {
        
    }

    private String channelBackupDir = "";

    /**
     * Nested inside the data dir and passed to RKData.prepare at start-up.
     */
    private String getChannelBackupDir() {
        if (this.channelBackupDir != "") {
            return this.channelBackupDir;
        }
        File fileDir = new File(getDataDir()+File.separator+"channel.backup");
        fileDir.mkdirs();
        this.channelBackupDir = fileDir.getAbsolutePath();

        
        return this.channelBackupDir;
    }

    private String leaseDownloadDir = "";

    /**
     * Lives under the download dir and is reported to the page as dirConfig.leaseDir.
     */
    private String getLeaseDownloadDir() {
        if (this.leaseDownloadDir != "") {
            return this.leaseDownloadDir;
        }
        File fileDir = new File(getDownloadDir()+File.separator+"lease");
        fileDir.mkdirs();
        this.leaseDownloadDir = fileDir.getAbsolutePath();
        
        return this.leaseDownloadDir;
    }

    /**
     * All context helpers go through cordova.getActivity(), so they need the hosting activity to
     * be present.
     */
    private Activity _activity() {
        return this.cordova.getActivity();
    }
    private Application _app() {
        return this.cordova.getActivity().getApplication();
    }
    private Context _appContext() {
        return this.cordova.getActivity().getApplicationContext();
    }
    private Context _baseContext() {
        return this.cordova.getActivity().getBaseContext();
    }
    /**
     * Switched on by the alt+f shortcut or the use_uuid_as_deviceid event, and nothing here
     * switches it off. It matters only while no device id is saved in preferences.
     */
    boolean useUUID = false;

    private void _apply_uuid(){
        useUUID = true;
    }

    /**
     * A saved id always wins. Otherwise, with useUUID set, a random id such as "ADD-" plus a UUID
     * is built. Without useUUID the MAC becomes the id, so "AA:BB:CC:11:22:33" gives
     * "AD-AA-BB-CC-11-22-33". A null, empty or 02:00:00:00:00:00 MAC yields an empty id. Nothing
     * is saved here, so in UUID mode each call returns a different id until
     * _ipc_on_update_authed_device_id stores one.
     */
    private String _getDeviceId() {
        Context ctx = _appContext();
        String deviceId = _getSavedDeviceId(ctx);
        if(deviceId == null || deviceId.isEmpty()){
            if(useUUID){
                UUID uuid = UUID.randomUUID();
                deviceId = "ADD-" + uuid.toString();
            }else{
                String macAddress = getMac(ctx);
                if(macAddress != null && !macAddress.equals("") && !macAddress.equals("02:00:00:00:00:00")){
                    deviceId = "AD-"+(macAddress.replaceAll(":", "-"));
                }else{
                    deviceId = "";
                }
            }
        }
        return deviceId;
    }
    
    /**
     * Preference key under which the authenticated device id is kept in the default shared
     * preferences.
     */
    private final String uuid_keyname = "rktvidentity";
    private String _getSavedDeviceId(Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context); 
        String identity = preference.getString(uuid_keyname, null);
        return identity;
    }

    private void _updateSavedDeviceId(Context context, String identity){
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context); 
        // commit writes synchronously, so the new id is already in place for the next
        // _getSavedDeviceId call.
        preference.edit().putString(uuid_keyname, identity).commit();
    }

    /**
     * Builds the four managers and wires their listeners back to JavaScript events. downloadMgr
     * and templateMgr share the download dir, and upgradeMgr uses the upgrade dir. Hash
     * verification starts enabled because verifyHashDisabled is still false at this point.
     */
    private void initAndroid() {

        String downloadDir = getDownloadDir();
        downloadMgr = new DownloadMgr(_appContext(), downloadDir, !verifyHashDisabled, "SHA-256");
        downloadMgr.setOnDownloadListener(new DownloadMgr.OnDownloadListener() {
            public void downloadStart(String fuid, String subDir, String fileName, String url, long totalSize){
            }
            public void downloadProgress(String fuid, String subDir, String fileName, String url, long totalSize, long doneSize){
            }
            // Only completion and failure of content downloads are forwarded to the page; start
            // and progress are dropped.
            public void downloadOk(String fuid, String subDir, String fileName, String url, long totalSize){
                callDownloadFileFinInfo(fuid, subDir, fileName, url, totalSize);
            }
            public void downloadErr(String fuid, String subDir, String fileName, String url, long totalSize, int errCode, String errMsg){
                callDownloadFileErrInfo(fuid, subDir, fileName, url, totalSize, errCode, errMsg);
            }
        });

        templateMgr = new TemplateMgr(_appContext(), downloadDir);
        templateMgr.setOnLoadListener(new TemplateMgr.OnLoadListener() {
            public void loadStart(TemplateMgr.TemplateInfo tempInfo){
                Log.d(TAG, "template load start:" + tempInfo.getAbsPath());
            }
            // A non-empty cbid marks a load requested through send_for_result, so the answer goes
            // to that callback. Otherwise the result is broadcast as set_template.
            public void loadEnd(TemplateMgr.TemplateInfo tempInfo){
                Log.d(TAG, "template load end:" + tempInfo.getAbsPath());

                if(tempInfo.getCbid() != ""){
                    callTempLoadFinInfoByResult(tempInfo);
                }else{
                    callTempLoadFinInfo(tempInfo);
                }
            }
        });


        String appDownloadDir = getAppDownloadDir();
        upgradeMgr = new UpgradeMgr(_appContext(), appDownloadDir);
        upgradeMgr.setOnDownloadListener(new DownloadMgr.OnDownloadListener() {
            public void downloadStart(String fuid, String subDir, String fileName, String url, long totalSize){
                
            }
            public void downloadProgress(String fuid, String subDir, String fileName, String url, long totalSize, long doneSize){
                Bundle data = new Bundle();
                // Long integer arithmetic multiplies before dividing, so 2500 of 10000 bytes gives
                // 25.
                int percent = (int)(100 * doneSize / totalSize);
                data.putString("tipCode", "downloading");
                data.putInt("percent", percent);
                callUpgradeInfo(data);
            }
            // One Bundle is sent repeatedly with tipCode overwritten: first downloadFin, then
            // verifyFile, then error with errText when the hash does not match. On a match, no
            // further event is sent and installation starts.
            public void downloadOk(String fuid, String subDir, String fileName, String url, long totalSize){
                Bundle data = new Bundle();
                data.putString("tipCode", "downloadFin");
                callUpgradeInfo(data);

                data.putString("tipCode", "verifyFile");
                callUpgradeInfo(data);
                // The path combines the upgrade dir that UpgradeMgr was constructed with and the
                // file name given to its postTask.
                String filePath = getAppDownloadDir()+File.separator+fileName;
                boolean ok = verifyAPK(filePath);
                if(!ok){
                    data.putString("tipCode", "error");
                    data.putString("errText", "验证失败");
                    callUpgradeInfo(data);
                }else{
                    installAPK(filePath);
                }
            }
            // Every upgrade download failure is reported with the same fixed errText. The
            // manager's errCode and errMsg are not forwarded.
            public void downloadErr(String fuid, String subDir, String fileName, String url, long totalSize, int errCode, String errMsg){
                Bundle data = new Bundle();
                data.putString("tipCode", "error");
                data.putString("errText", "下载失败");
                callUpgradeInfo(data);
            }
        });

        // All upload callbacks are empty, so upload progress and outcome never reach the page.
        uploadMgr = new UploadMgr(_appContext());
        uploadMgr.setOnUploadListener(new UploadMgr.OnUploadListener() {
            public void uploadStart(String filePath, long totalSize){
                
            }
            public void uploadProgress(String filePath, long totalSize, long doneSize){
                
            }
            public void uploadOk(String filePath, long totalSize){
                
            }
            public void uploadErr(String filePath, long totalSize){
                
            }
        });

    }
    
    /**
     * Each _do wrapper logs the request and enqueues it on its manager. The manager reports back
     * through the listeners set in initAndroid.
     */
    private void _doDownload(String fuid, String subDir, String url, String fileName, String status, String hash, String m_title, long m_size){
        log4android.info("_doDownload["+ url +"-"+hash+"-"+m_size+"]");
        downloadMgr.postTask(fuid, subDir, fileName, url, status, hash, m_title, m_size);
    }

    /**
     * _cbid is empty for a plain load_template and set for a send_for_result load. loadEnd uses it
     * to choose the reply path.
     */
    private void _doLoadTemplate(String script_id, int content_id, String absPath, boolean useCache, String _cbid){
        log4android.info("_doLoadTemplate["+absPath+"]");
        templateMgr.postTask(script_id, content_id, absPath, useCache, _cbid);
    }

    /**
     * fileName is the last URL segment, and verifyAPK later looks for the APK under that name.
     */
    private void _doUpgradeApp(String url, String fileName){
        log4android.info("_doUpgradeApp["+url+"]");
        upgradeMgr.postTask(fileName, url);
    }

    /**
     * delWhenSuccess is passed through to UploadMgr. Log uploads call postTask directly with false
     * instead of going through this wrapper.
     */
    private void _doUpload(String url, String fileName, JSONObject headers, boolean delWhenSuccess){
        log4android.info("_doUpload["+url+"-"+fileName+"]");
        uploadMgr.postTask(fileName, url, headers, delWhenSuccess);
    }
    
    /**
     * Builds both action names from the package name and stores them back in the static fields for
     * AlarmBroadcastReceiver to compare. Package "a.b", for example, listens for
     * "a.b.action.timer" and "a.b.action.shortkey".
     */
    private void initBroadcastReceiver(){
        receiver = new AlarmBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();

        ALARM_ACTION_TIMER = _app().getPackageName() + ".action.timer";
        intentFilter.addAction(ALARM_ACTION_TIMER);

        ALARM_ACTION_SHORTKEY = _app().getPackageName() + ".action.shortkey";
        intentFilter.addAction(ALARM_ACTION_SHORTKEY);

        // Only senders holding the app's signature permission reach it: the app itself and its alarms.
        _activity().registerReceiver(receiver, intentFilter, _app().getPackageName() + ".permission.BROADCAST", null);
        Log.d(TAG, "initBroadcastReceiver");
    }
    private void uninitBroadcastReceiver(){
        // Skipped when no receiver was created.
        if(receiver != null) {
            _activity().unregisterReceiver(receiver);
        }
    }
    /**
     * Dispatches on the action string. registerReceiver was given no handler, so both branches run
     * on the main thread.
     */
    private class AlarmBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(final Context context, Intent intent) {
            if(ALARM_ACTION_TIMER.equals(intent.getAction())){
                timerAction(context, intent);
            }else if(ALARM_ACTION_SHORTKEY.equals(intent.getAction())){
                shortKeyAction(context, intent);
            }
        }
    }
    /**
     * Maps a shortcut string from the broadcast to an action, and a null or empty shortKey does
     * nothing. Exact keys are checked first. Keys starting with "200" then carry a helper subcode:
     * "2005" looks up "5" in platformMap, while "200" alone shows the supported-platform toast.
     * Any unrecognised key, such as "alt+x", is forwarded to JavaScript as a bare event of that
     * name.
     */
    private void shortKeyAction(Context context, Intent intent){
        Log.d(TAG, "shortKeyAction coming...");
        String shortKey = intent.getStringExtra("shortKey");
        if(shortKey != null && !shortKey.equals("")) {
            // alt+esc finishes the activity and alt+b restarts the app. alt+u and cmd+u send
            // prepare_upgrade with isPre false and true respectively. alt+7, alt+8 and alt+9 send
            // the refresh, enable and disable monitor events to the page.
            if(shortKey.equals("alt+esc")) {
                _activity().finish();
            } else if(shortKey.equals("alt+b")) {
                AppUtil.restartApp3(_baseContext());
            }else if(shortKey.equals("alt+u")) {
                _send_upgrade_info(false);
            }else if(shortKey.equals("cmd+u")) {
                _send_upgrade_info(true);
            }else if(shortKey.equals("alt+7")){
                _send_app_refresh_monitor();
            }else if(shortKey.equals("alt+8")){
                _send_app_enable_monitor();
            }else if(shortKey.equals("alt+9")){
                _send_app_disable_monitor();
            }else if(shortKey.equals("alt+f")){
                _apply_uuid();
            }else if(shortKey.equals("upgrade_helper_h9")){
                _try_prepare_upgrade_helper("h9");
            }else if(shortKey.equals("upgrade_helper_h50")){
                _try_prepare_upgrade_helper("h50");
            }else if(shortKey.startsWith("200")){
                String subCode = shortKey.substring(3);
                _try_prepare_upgrade_helper_common(subCode);
            }else if(shortKey.equals("app_onPause")) {
                appMinimized = true;
                _notify_app_status_changed();
            }else if(shortKey.equals("app_onResume")) {
                appMinimized = false;
                _notify_app_status_changed();
            }else{
                sendToJavascript(shortKey);
            }
        }
    }
    private void taskComing(){
        
    }
    /**
     * Fires the first timer broadcast immediately. On KITKAT and later the alarm is one-shot and
     * timerAction re-arms it every 2000 ms. Older releases use setRepeating, so no re-arming is
     * needed there. The alarmManager and pendingIntent are kept for timerAction and
     * uninitAlarmContext.
     */
    private void initAlarmContext(){
        alarmManager = (AlarmManager) _baseContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_ACTION_TIMER);
        pendingIntent= PendingIntent.getBroadcast(_activity(), 0, intent, 0);

        final int timer_interval = 2000;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
        } else{
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), timer_interval, pendingIntent);
        }
        Log.d(TAG, "initAlarmContext");
    }
    /**
     * Cancels by the stored PendingIntent, so it has an effect only after initAlarmContext has
     * run.
     */
    private void uninitAlarmContext(){
        if(pendingIntent != null){
            alarmManager.cancel(pendingIntent);
        }
        Log.d(TAG, "uninitAlarmContext");
    }
    /**
     * Re-arms the next tick 2000 ms from now after taskComing. Below KITKAT it does not re-arm,
     * because the repeating alarm is still active. It needs initAlarmContext to have set
     * alarmManager and pendingIntent.
     */
    private void timerAction(Context context, Intent intent){
        Log.d(TAG, "timer task coming...");
        taskComing();

        final int timer_interval = 2000;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timer_interval, pendingIntent);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timer_interval, pendingIntent);
        }
    }

    /**
     * Returns null when the package manager cannot resolve this app's own package, and callers
     * then fall back to version code 0.
     */
    private PackageInfo _getPackageInfo(){
        PackageInfo packageInfo = null;
        try {
            packageInfo = _activity().getPackageManager().getPackageInfo(_app().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * Holds the expected SHA-512 from the page's upgrade reply, set just before the download
     * starts. verifyAPK compares it with the file digest as exact strings, so the hex case must
     * match as well.
     */
    private String upgradeApksha512;
    private boolean verifyAPK(String filePath){
        String h = FileUtil.fileToSHA("SHA-512", filePath);
        return h.equals(upgradeApksha512);
    }

    /**
     * When the helper app is installed, installation is delegated by launching its MainActivity
     * with action "install_apk", the APK path and this package name. Otherwise the standard
     * package installer intent is used.
     */
    private void installAPK(String filePath){
        boolean helperInstalled = AppUtil.checkAppInstalled2(_activity(), _helperPkgName);
        if(!helperInstalled) {
            runInstallAPKNormal(filePath);
        }else{
            Bundle bundle = new Bundle();
            bundle.putString("action", "install_apk");
            bundle.putString("apkPath", filePath);
            String pkgName = _app().getPackageName();
            bundle.putString("pkgName", pkgName);
            AppUtil.launchApp(_activity(), _helperPkgName, "com.cylenor.helper.MainActivity", bundle);
        }
    }

    /**
     * From Android N on, the APK is exposed through this app's FileProvider authority (package
     * name plus ".fileprovider") with read access granted, because plain file URIs are refused
     * there. Earlier releases accept a file URI. setFlags replaces any flags, so the read grant is
     * added after it.
     */
    private void runInstallAPKNormal(String filePath){
        File savedFile = new File(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(_activity(), _app().getPackageName()+".fileprovider", savedFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //兼容版本大于24
            Log.d(TAG, "auto update >= 7");
        }else {
            uri = Uri.fromFile(savedFile);
            Log.d(TAG, "auto update < 7");
        }
        intent.setDataAndType(uri,"application/vnd.android.package-archive");
        _activity().startActivity(intent);
    }

    /**
     * Wraps a typed payload as evt "_messageInfo" with data {type, data}. get_systeminfo sends it
     * with type "systemInfo".
     */
    private void callMessageInfo(String type, Bundle data){
        try {
            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "_messageInfo");
            Bundle obj = new Bundle();
            obj.putString("type", type);
            obj.putBundle("data", data);
            outMessage.putBundle("data", obj);

            sendToJavascript(outMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a finished content download to the page. isFile is always true, and size is the
     * total the manager reported.
     */
    private void callDownloadFileFinInfo(String fuid, String subDir, String fileName, String url, long size) {
        try {
            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "download_file_fin");

            Bundle obj = new Bundle();
            obj.putString("fuid", fuid);
            obj.putString("subDir", subDir);
            obj.putString("fileName", fileName);
            obj.putString("url", url);
            obj.putBoolean("isFile", true);
            obj.putLong("size", size);

            outMessage.putBundle("data", obj);

            sendToJavascript(outMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Error counterpart of download_file_fin. It carries the manager's errCode and errMsg but not
     * the size.
     */
    private void callDownloadFileErrInfo(String fuid, String subDir, String fileName, String url, long size, int errCode, String errMsg) {
        try {
            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "download_file_err");

            Bundle obj = new Bundle();
            obj.putString("fuid", fuid);
            obj.putString("subDir", subDir);
            obj.putString("fileName", fileName);
            obj.putString("url", url);
            obj.putInt("errCode", errCode);
            obj.putString("errMsg", errMsg);

            outMessage.putBundle("data", obj);

            sendToJavascript(outMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All upgrade progress goes out as set_upgrade_info, with the tipCode bundle passed through
     * unchanged.
     */
    private void callUpgradeInfo(Bundle obj){
        try {
            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "set_upgrade_info");
            outMessage.putBundle("data", obj);

            sendToJavascript(outMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcast path for loads without a callback id. Only a code of 0 with data reaches the page;
     * any other result is just logged and the page receives nothing.
     */
    private void callTempLoadFinInfo(TemplateMgr.TemplateInfo tempInfo) {
        try {
            int code = tempInfo.getCode();
            Bundle tempData = tempInfo.getTempData();
            if(code == 0 && tempData != null) {
                Bundle outMessage = new Bundle();
                outMessage.putString("evt", "set_template");
                outMessage.putBundle("data", tempData);

                sendToJavascript(outMessage);
            }else{
                Log.e(TAG, "load temp err:"+tempInfo.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Callback path, which always answers: data is included when code is 0 and msg otherwise. The
     * error log also fires when data is missing.
     */
    private void callTempLoadFinInfoByResult(TemplateMgr.TemplateInfo tempInfo) {
        try {
            int code = tempInfo.getCode();
            String msg = tempInfo.getMsg();
            Bundle tempData = tempInfo.getTempData();
            if(code != 0 || tempData == null) {
                Log.e(TAG, "load temp err:"+msg);
            }
            
            Bundle real = new Bundle();
            real.putInt("code", code);
            if(code == 0){
                real.putBundle("data", tempData);
            }else{
                real.putString("msg", msg);
            }

            String cbid = tempInfo.getCbid();
            _ipc_send_for_result_cb(cbid, "load_template", real);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sendBroadcastSync delivers to every local receiver for "android.ipcRenderer" before
     * returning, so listeners see events in the order they were sent. Nothing leaves the process.
     */
    private void sendToJavascript(Bundle message){
        Intent intent = new Intent("android.ipcRenderer");
        intent.putExtras(message);
        LocalBroadcastManager.getInstance(_activity()).sendBroadcastSync(intent);
    }
    /**
     * Sends a bare event with no data, as used for forwarded shortcuts.
     */
    private void sendToJavascript(String evt){
        Bundle message = new Bundle();
        message.putString("evt", evt);
        sendToJavascript(message);
    }
    /**
     * Accepts only "coolMethod"; other actions return false, which Cordova reports as an invalid
     * action. args[0] must be an object with a string evt, or a JSONException reaches Cordova.
     * Handler exceptions are logged and swallowed, and success(evt) is still sent, so the callback
     * only acknowledges receipt.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            JSONObject message = args.getJSONObject(0);
            String evt = message.getString("evt");
            try {
                _ipc_dispatcher(evt, message);
            } catch (Exception e) {
                e.printStackTrace();

                log4android.error("coolMethod["+evt+"], exception:"+e.getMessage());
            }
            callbackContext.success(evt);
            return true;
        }
        return false;
    }

    /**
     * Matches evt as an exact string, and unknown events fall through silently. Playback events
     * also pass evt so UIRunnable can dispatch again on the UI thread. return_upgrade_meta and
     * return_app_upgrade go to handlers with identical bodies.
     */
    private void _ipc_dispatcher(String evt, JSONObject message) {
        if("_init_device".equals(evt)){
            _ipc_on_init_device(message);
        }else if("_init_device_id".equals(evt)){
            _ipc_on_init_device_id(message);
        }else if("use_uuid_as_deviceid".equals(evt)){
            _ipc_on_use_uuid_as_deviceid(message);
        }else if("update_authed_device_id".equals(evt)){
            _ipc_on_update_authed_device_id(message);
        }else if("get_device_status".equals(evt)){
            _ipc_on_get_device_status(message);
        }else if("reboot".equals(evt)){
            _ipc_on_reboot(message);
        }else if("quit-app".equals(evt)){
            _ipc_on_quit_app(message);
        }else if("upgrade-app".equals(evt)){
            _ipc_on_upgrade_app(message);
        }else if("crash-app".equals(evt)){
            _ipc_on_crash_app(message);
        }else if("return_upgrade_meta".equals(evt)){
            _ipc_on_return_upgrade_info(message);
        }else if("return_app_upgrade".equals(evt)){
            _ipc_on_return_app_upgrade(message);
        }else if("send_message_load".equals(evt)){
            _ipc_on_send_message_load(message);
        }else if("send_log".equals(evt)){
            _ipc_on_send_log(message);
        }else if("save_device_log".equals(evt)){
            _ipc_on_save_device_log(message);
        }else if("save_play_log".equals(evt)){
            _ipc_on_save_play_log(message);
        }else if("download_file".equals(evt)){
            _ipc_on_download_file(message);
        }else if("get_message_info".equals(evt)){
            _ipc_on_get_message_info(message);
        }else if("delete_file".equals(evt)){
            _ipc_on_delete_file(message);
        }else if("delete_db".equals(evt)){
            _ipc_on_delete_db(message);
        }else if("get_rendererConfig".equals(evt)){
            _ipc_on_get_rendererConfig(message);
        }else if("load_template".equals(evt)){
            _ipc_on_load_template(message);
        }else if("cache_template_data".equals(evt)){
            _ipc_on_cache_template_data(message);
        }else if("update_device_channel_default".equals(evt)){
            _ipc_update_device_channel_default(message);
        }else if("read_pagesettings".equals(evt)){
            _ipc_read_pagesettings(message);
        }else if("save_pagesettings".equals(evt)){
            _ipc_save_pagesettings(message);
        }else if("save_initsettings".equals(evt)){
            _ipc_save_initsettings(message);
        }else if("set_page_attribute".equals(evt)){
            _ipc_set_page_attribute(message);
        }else if("send_for_result".equals(evt)){
            _ipc_send_for_result(message);
        }else if("_do_system_action".equals(evt)){
            _ipc_on_do_system_action(message);
        }else if("update_sync_time".equals(evt)){
            _ipc_on_update_sync_time(message);
        }else if("prepare_or_play_video_in_app".equals(evt)){
            _ipc_on_prepare_or_play_video_in_app(evt, message);
        }else if("prepare_or_play_web_in_app".equals(evt)){
            _ipc_on_prepare_or_play_web_in_app(evt, message);
        }else if("play_video_in_app".equals(evt)){
            _ipc_on_play_video_in_app(evt, message);
        }else if("release_video_in_app".equals(evt)){
            _ipc_on_release_video_in_app(evt, message);
        }else if("play_setting_in_app".equals(evt)){
            _ipc_on_play_setting_in_app(evt, message);
        }else if("play_parameter_in_app".equals(evt)){
            _ipc_on_play_parameter_in_app(evt, message);
        }else if("play_action_in_app".equals(evt)){
            _ipc_on_play_action_in_app(evt, message);
        }else if("set_app_config".equals(evt)){
            _ipc_on_set_app_config(message);
        }else if("dbg_upgrade_helper".equals(evt)){
            _ipc_on_dbg_upgrade_helper(message);
        }else if("upload_device_log".equals(evt)){
            _ipc_on_upload_device_log(message);
        }else if("sync_device_status_play".equals(evt)){
            _ipc_on_sync_device_status_play(message);
        }else if("report_window_bound".equals(evt)){
            _ipc_on_report_window_bound(message);
        }else if("get_systeminfo".equals(evt)){
            _ipc_on_get_systeminfo(message);
        }
    }

    /**
     * Chooses log files by logType: "device" and "play" read the history dir, and anything else,
     * including a missing logType, reads the live log dir. url, headers, days and dateArr are
     * required, and an empty dateArr becomes a null array. Each selected file is queued as its own
     * upload to the same url with delWhenSuccess false, so local copies are kept.
     */
    private void _ipc_on_upload_device_log(JSONObject message) {
        try {
            JSONObject data = message.getJSONObject("data");
            String logType = data.optString("logType", "");
            String url = data.getString("url");
            JSONObject headers = data.getJSONObject("headers");
            boolean needToday = data.optBoolean("needToday", false);
            int days = data.getInt("days");
            JSONArray dateArr = data.getJSONArray("dateArr");
            long[] array = null;
            if(dateArr != null && dateArr.length() > 0) {
                array = new long[dateArr.length()];
                for (int i = 0; i < dateArr.length(); i++) {
                    array[i] = dateArr.getLong(i);
                }
            }
            String[] logPaths = null;
            if(logType.equals("device")){
                String historyDir = getHistoryDir();
                logPaths = ConfigureLog4J.getLastDayDevicePaths(historyDir, needToday, days, array);
            }else if(logType.equals("play")){
                String historyDir = getHistoryDir();
                logPaths = ConfigureLog4J.getLastDayPlayPaths(historyDir, needToday, days, array);
            }else {
                String logDir = getLogDir();
                logPaths = ConfigureLog4J.getLastDayLogPaths(logDir, needToday, days, array);
            }
            if(logPaths != null){
                for (String logPath : logPaths){
                    uploadMgr.postTask(logPath, url, headers, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads historyDir straight from the field, relying on initLog having resolved it. Device and
     * play log paths go to UploadMgr as one combined task for the given host.
     */
    private void _ipc_on_sync_device_status_play(JSONObject message) {
        try {
            JSONObject data = message.getJSONObject("data");
            String host = data.getString("host");
            JSONObject headers = data.getJSONObject("headers");
            String[] deviceLogPaths = ConfigureLog4J.getAllDeviceLoggerPaths(historyDir);
            String[] playLogPaths = ConfigureLog4J.getAllPlayLoggerPaths(historyDir);
            uploadMgr.postLogTask(deviceLogPaths, playLogPaths, host, headers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every playback handler follows the same pattern: it wraps evt and message in a UIRunnable
     * and posts it, because the layer frames are created from the activity and driven on the UI
     * thread.
     */
    private void _ipc_on_play_setting_in_app(String evt, JSONObject message) {
        Runnable runnable = new UIRunnable(evt, message);
        _activity().runOnUiThread(runnable);
    }
    private void _ipc_on_play_parameter_in_app(String evt, JSONObject message) {
        Runnable runnable = new UIRunnable(evt, message);
        _activity().runOnUiThread(runnable);
    }
    private void _ipc_on_play_action_in_app(String evt, JSONObject message) {
        Runnable runnable = new UIRunnable(evt, message);
        _activity().runOnUiThread(runnable);
    }
    private void _ipc_on_prepare_or_play_video_in_app(String evt, JSONObject message) {
        Runnable runnable = new UIRunnable(evt, message);
        _activity().runOnUiThread(runnable);
    }
    private void _ipc_on_prepare_or_play_web_in_app(String evt, JSONObject message) {
        Runnable runnable = new UIRunnable(evt, message);
        _activity().runOnUiThread(runnable);
    }
    private void _ipc_on_play_video_in_app(String evt, JSONObject message) {
        Runnable runnable = new UIRunnable(evt, message);
        _activity().runOnUiThread(runnable);
    }
    private void _ipc_on_release_video_in_app(String evt, JSONObject message) {
        Runnable runnable = new UIRunnable(evt, message);
        _activity().runOnUiThread(runnable);
    }
    /**
     * Same posting pattern for any evt. UIRunnable.run acts only on the evts it lists.
     */
    private void _ipc_on_common_run_in_app(String evt, JSONObject message) {
        Runnable runnable = new UIRunnable(evt, message);
        _activity().runOnUiThread(runnable);
    }
    /**
     * Posts "uninit" with a null message. run() checks for that evt before anything reads message.
     */
    private void _run_uninit_CustomViewFrame() {
        Runnable runnable = new UIRunnable("uninit", null);
        _activity().runOnUiThread(runnable);
    }
    /**
     * Carries one IPC request onto the UI thread. The message is read only inside the run_
     * methods.
     */
    private class UIRunnable implements Runnable {
        String evt = "";
        JSONObject message = null;
        public UIRunnable(String evt, JSONObject message) {
            this.evt = evt;
            this.message = message;
        }
        /**
         * Layer type 2 selects the logo layer, 1 the web layer and any other value the video
         * layer. The layers must already exist, which run() ensures by calling _init_vpf_layer
         * first. The per-device frame can be null, so every caller checks it.
         */
        private CustomViewFrame get_vpf(int layerType, String device_id) {
            CustomLayerFrame clf;
            if(layerType == 2){
                clf = vpfLogo_layer;
            }else if(layerType == 1){
                clf = vpfWeb_layer;
            }else{
                clf = vpf_layer;
            }
            return clf.getVM(device_id);
        }
        /**
         * Uses the same layer selection but returns every frame of that layer, for broadcasts such
         * as a volume change with no device id.
         */
        private ArrayList<CustomViewFrame> get_vpf_all(int layerType) {
            CustomLayerFrame clf;
            if(layerType == 2){
                clf = vpfLogo_layer;
            }else if(layerType == 1){
                clf = vpfWeb_layer;
            }else{
                clf = vpf_layer;
            }
            return clf.getAllVM();
        }
        /**
         * Every evt except "uninit" first creates any missing layer, so the layers appear with the
         * first playback command.
         */
        @Override
        public void run() {
            if("uninit".equals(evt)){
                _unInit_vpf_layer();
            }else{
                _init_vpf_layer();

                if("play_setting_in_app".equals(evt)){
                    run_play_setting_in_app();
                }else if("prepare_or_play_video_in_app".equals(evt)){
                    run_prepare_or_play_video_in_app();
                }else if("prepare_or_play_web_in_app".equals(evt)){
                    run_prepare_or_play_web_in_app();
                }else if("play_video_in_app".equals(evt)){
                    run_play_video_in_app();
                }else if("play_parameter_in_app".equals(evt)){
                    run_play_parameter_in_app();
                }else if("play_action_in_app".equals(evt)){
                    run_play_action_in_app();
                }else if("release_video_in_app".equals(evt)){
                    run_release_video_in_app();
                }
            }
        }
        /**
         * Settings go to all three layers identically.
         */
        private void run_play_setting_in_app() {
            try {
                JSONObject data = message.getJSONObject("data");
                vpf_layer.setPlaySetting(data);
                vpfWeb_layer.setPlaySetting(data);
                vpfLogo_layer.setPlaySetting(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Targets the logo layer when is_logo is true and the video layer otherwise. device_id,
         * play_index, scheduleTime, endTime and items are required; a missing one throws a
         * JSONException that the catch swallows, so the command is dropped.
         */
        private void run_prepare_or_play_video_in_app() {
            try {
                JSONObject data = message.getJSONObject("data");
                String device_id = data.getString("device_id");
                boolean is_logo = data.optBoolean("is_logo", false);
                int play_index = data.getInt("play_index");
                long scheduleTime = data.getLong("scheduleTime");
                long endTime = data.getLong("endTime");
                boolean auto_play = data.optBoolean("auto_play", false);
                JSONArray items = data.getJSONArray("items");
                CustomViewFrame vpf = get_vpf(is_logo ? 2:0, device_id);
                if(vpf != null){
                    vpf.prepareOrPlay(play_index, scheduleTime, endTime, auto_play, items);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Web counterpart of the video prepare: it always uses layer 1, with no is_logo choice.
         */
        private void run_prepare_or_play_web_in_app() {
            try {
                JSONObject data = message.getJSONObject("data");
                String device_id = data.getString("device_id");
                int play_index = data.getInt("play_index");
                long scheduleTime = data.getLong("scheduleTime");
                long endTime = data.getLong("endTime");
                boolean auto_play = data.optBoolean("auto_play", false);
                JSONArray items = data.getJSONArray("items");
                CustomViewFrame vpfWeb = get_vpf(1, device_id);
                if(vpfWeb != null){
                    vpfWeb.prepareOrPlay(play_index, scheduleTime, endTime, auto_play, items);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Starts play_index on the video or logo frame and also on the web frame of the same
         * device, so both layers switch together.
         */
        private void run_play_video_in_app() {
            try {
                JSONObject data = message.getJSONObject("data");
                String device_id = data.getString("device_id");
                boolean is_logo = data.optBoolean("is_logo", false);
                int play_index = data.getInt("play_index");
                CustomViewFrame vpf = get_vpf(is_logo ? 2:0, device_id);
                if(vpf != null){
                    vpf.play(play_index);
                }
                CustomViewFrame vpfWeb = get_vpf(1, device_id);
                if(vpfWeb != null){
                    vpfWeb.play(play_index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * brightness and grayscale apply to the activity. volume applies to video and logo frames,
         * either for one device or, when device_id is absent or empty, to every frame of both
         * layers. anchor toggles every video frame. Web frames receive neither volume nor anchor,
         * and unknown keys do nothing.
         */
        private void run_play_parameter_in_app() {
            try {
                JSONObject data = message.getJSONObject("data");
                String key = data.getString("key");
                if("brightness".equals(key)){
                    int value = data.getInt("value");
                    AppUtil.updateBrightness(_activity(), value);
                }else if("grayscale".equals(key)){
                    int value = data.getInt("value");
                    AppUtil.updateGrayscale(_activity(), value);
                }else if("volume".equals(key)){
                    int value = data.getInt("value");
                    String device_id = data.optString("device_id", "");
                    if(device_id != null && !device_id.isEmpty()) {
                        CustomViewFrame vpf = get_vpf(0, device_id);
                        if (vpf != null) {
                            vpf.updateVideoVolume(value);
                        }
                        CustomViewFrame vpfLogo = get_vpf(2, device_id);
                        if(vpfLogo != null){
                            vpfLogo.updateVideoVolume(value);
                        }
                    }else{
                        ArrayList<CustomViewFrame> arr = get_vpf_all(0);
                        ArrayList<CustomViewFrame> arrLogo = get_vpf_all(2);
                        int i;
                        for(i = 0; i < arr.size(); i++){
                            CustomViewFrame vpf = arr.get(i);
                            vpf.updateVideoVolume(value);
                        }
                        for(i = 0; i < arrLogo.size(); i++){
                            CustomViewFrame vpfLogo = arrLogo.get(i);
                            vpfLogo.updateVideoVolume(value);
                        }
                    }
                }else if("anchor".equals(key)){
                    boolean value = data.optBoolean("value", false);
                    ArrayList<CustomViewFrame> arr = get_vpf_all(0);
                    for(int i = 0; i < arr.size(); i++){
                        CustomViewFrame vpf = arr.get(i);
                        vpf.toggleAnchor(value);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * black_screen and clear reach the same device on all three layers, skipping any layer
         * that has no frame for it. Other actions are ignored.
         */
        private void run_play_action_in_app() {
            try {
                JSONObject data = message.getJSONObject("data");
                String device_id = data.getString("device_id");
                String action = data.getString("action");
                if("black_screen".equals(action)){
                    boolean value = data.optBoolean("value", false);
                    CustomViewFrame vpf = get_vpf(0, device_id);
                    if(vpf != null){
                        vpf.blackScreen(value);
                    }
                    CustomViewFrame vpfWeb = get_vpf(1, device_id);
                    if(vpfWeb != null){
                        vpfWeb.blackScreen(value);
                    }
                    CustomViewFrame vpfLogo = get_vpf(2, device_id);
                    if(vpfLogo != null){
                        vpfLogo.blackScreen(value);
                    }
                }else if("clear".equals(action)){
                    CustomViewFrame vpf = get_vpf(0, device_id);
                    if(vpf != null){
                        vpf.clear();
                    }
                    CustomViewFrame vpfWeb = get_vpf(1, device_id);
                    if(vpfWeb != null){
                        vpfWeb.clear();
                    }
                    CustomViewFrame vpfLogo = get_vpf(2, device_id);
                    if(vpfLogo != null){
                        vpfLogo.clear();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Releases play_index on the chosen video or logo frame and on the web frame, mirroring
         * run_play_video_in_app.
         */
        private void run_release_video_in_app(){
            try {
                JSONObject data = message.getJSONObject("data");
                String device_id = data.getString("device_id");
                boolean is_logo = data.optBoolean("is_logo", false);
                int play_index = data.getInt("play_index");
                CustomViewFrame vpf = get_vpf(is_logo ? 2:0, device_id);
                if(vpf != null){
                    vpf.release(play_index);
                }
                CustomViewFrame vpfWeb = get_vpf(1, device_id);
                if(vpfWeb != null){
                    vpfWeb.release(play_index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Creates only the missing layers from the activity and keeps existing ones, so each call
     * after the first costs three null checks.
     */
    private void _init_vpf_layer() {
        if(vpf_layer == null){
            vpf_layer = CustomLayerFrame.getLayerFrame(_activity());
        }
        if(vpfWeb_layer == null){
            vpfWeb_layer = CustomLayerFrame.getLayerFrameWeb(_activity());
        }
        if(vpfLogo_layer == null){
            vpfLogo_layer = CustomLayerFrame.getLayerFrameLogo(_activity());
        }
    }
    /**
     * Tears down whichever of the three layers exist.
     */
    private void _unInit_vpf_layer() {
        if(vpf_layer != null) {
            vpf_layer.unInit();
        }
        if(vpfWeb_layer != null) {
            vpfWeb_layer.unInit();
        }
        if(vpfLogo_layer != null) {
            vpfLogo_layer.unInit();
        }
    }
    /**
     * Hands the page's time-sync data to the shared TimeUtil instance.
     */
    private void _ipc_on_update_sync_time(JSONObject message) {
            try {
                JSONObject data = message.getJSONObject("data");
                TimeUtil.g_TimeUtil.sync(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Unwraps {data: {_cbid, real: {evt, data}}} and routes on real.evt. Most branches answer
         * at once through _ipc_send_for_result_cb. load_template answers later from TemplateMgr's
         * loadEnd, and plugin:request_camera may answer only after the permission dialog. An
         * unknown real.evt, or a parse failure at this level, sends no reply.
         */
        private void _ipc_send_for_result(JSONObject message) {
            try {
                JSONObject data = message.getJSONObject("data");
                String _cbid = data.getString("_cbid");
                JSONObject real = data.getJSONObject("real");
                String real_evt = real.getString("evt");
                JSONObject real_data = real.getJSONObject("data");
                if(real_evt.equals("load_template")) {
                    boolean cache = real_data.optBoolean("cache", false);
                    String script_id = real_data.getString("script_id");
                    int content_id = real_data.getInt("content_id");
                    String absPath = real_data.getString("absPath");
                    _doLoadTemplate(script_id, content_id, absPath, cache, _cbid);
                }else if(real_evt.equals("get_matter_stat")) {
                    // Replies with the same download statistics bundle that get_message_info
                    // broadcasts.
                    Bundle downloadInfo = _func_get_download_stat();
                    Bundle res_real = new Bundle();
                    res_real.putInt("code", 0);
                    res_real.putBundle("data", downloadInfo);
                    _ipc_send_for_result_cb(_cbid, "get_matter_stat", res_real);
                }else if(real_evt.equals("load_template_cachedata")) {
                    _ipc_load_template_cachedata(real_evt, _cbid, real_data);
                }else if(real_evt.equals("save_device_channel_list")) {
                    _ipc_save_device_channel_list(real_evt, _cbid, real_data);
                }else if(real_evt.equals("exist_channel_data")) {
                    _ipc_exist_channel_data(real_evt, _cbid, real_data);
                }else if(real_evt.equals("save_channel_data")) {
                    _ipc_save_channel_data(real_evt, _cbid, real_data);
                }else if(real_evt.equals("load_device_channel_list")) {
                    _ipc_load_device_channel_list(real_evt, _cbid, real_data);
                }else if(real_evt.equals("load_channel_data")) {
                    _ipc_load_channel_data(real_evt, _cbid, real_data);
                }else if(real_evt.equals("load_channel_stat_data")) {
                    _ipc_load_channel_stat_data(real_evt, _cbid, real_data);
                }else if(real_evt.equals("update_channel_stat_data")) {
                    _ipc_update_channel_stat_data(real_evt, _cbid, real_data);
                }else if(real_evt.equals("stat_file")) {
                    _ipc_stat_file(real_evt, _cbid, real_data);
                }else if(real_evt.equals("load_offline_config")) {
                    _ipc_load_offline_config(real_evt, _cbid, real_data);
                }else if(real_evt.equals("plugin:request_camera")) {
                    _ipc_plugin_request_camera(real_evt, _cbid, real_data);
                }
            } catch (Exception e) {
                e.printStackTrace();

                log4android.error("_ipc_send_for_result:["+e.getMessage()+"]");
            }
        }
        /**
         * Reply envelope: evt "send_for_result_cb" with _cbid, the original evt and the real
         * result. Every caller in this class sets code 0 for success and 1 for failure.
         */
        private void _ipc_send_for_result_cb(String cbid, String evt, Bundle real) {
            try {
                Bundle outMessage = new Bundle();
                outMessage.putString("evt", "send_for_result_cb");

                Bundle obj = new Bundle();
                obj.putString("_cbid", cbid);
                obj.putString("evt", evt);
                obj.putBundle("real", real);

                outMessage.putBundle("data", obj);

                sendToJavascript(outMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Uniform failure reply with code 1 and msg "exception". The result handlers send it from
         * their catch blocks, so a thrown error still answers the callback.
         */
        private void _ipc_send_for_result_cb_by_exception(String cbid, String evt) {
            try {
                Bundle real = new Bundle();
                real.putInt("code", 1);
                real.putString("msg", "exception");

                _ipc_send_for_result_cb(cbid, evt, real);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only one camera request is tracked at a time; a new request replaces whatever is
         * pending.
         */
        private String camera_evt = "";
        private String camera_cbid = "";

        /**
         * Success needs at least one result with all of them granted. 1 of 1 gives code 0, while 0
         * of 1 or an empty result array gives 1. A toast shows the outcome before the callback is
         * answered.
         */
        private void afterCameraPermissionDone(int requestCode, int grantedCount, int grantedTotal) {
            int code = grantedTotal > 0 && grantedCount == grantedTotal ? 0:1;

            if(code == 0){
                Toast.makeText(_appContext(), "申请摄像头权限成功", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(_appContext(), "申请摄像头权限失败", Toast.LENGTH_LONG).show();
            }
            callback_ipc_plugin_request_camera(code, "");


        }
        /**
         * Remembers evt and cbid first. It answers at once when the camera permission is already
         * held; otherwise it asks Cordova, and the answer arrives through
         * onRequestPermissionResult.
         */
        private void _ipc_plugin_request_camera(String _evt, String _cbid, JSONObject real_data) {
            camera_evt = _evt;
            camera_cbid = _cbid;
            
            if (cordova.hasPermission( Manifest.permission.CAMERA )) {
                callback_ipc_plugin_request_camera(0, "");
            }else{
                cordova. requestPermission(this, REQUEST_CAMERA, Manifest.permission.CAMERA);
            }
        }
        /**
         * Replies only while a request is pending and clears that state afterwards, so a late or
         * repeated permission result produces no second reply.
         */
        private void callback_ipc_plugin_request_camera(int code, String msg) {
            if(camera_evt != null && !camera_evt.equals("") && camera_cbid != null && !camera_cbid.equals("")){
                Bundle real = new Bundle();
                real.putInt("code", code);
                real.putString("msg", msg);
                _ipc_send_for_result_cb(camera_cbid, camera_evt, real);

                camera_evt = "";
                camera_cbid = "";
            }
        }
        /**
         * Update with no reply. Only deviceId is required; channelId defaults to 0, and revision
         * and day default to empty strings.
         */
        private void _ipc_update_device_channel_default(JSONObject message) {
            try {
                JSONObject data = message.getJSONObject("data");
                String deviceId = data.getString("deviceId");
                long channelId = data.optLong("channelId");
                String revision = data.optString("revision", "");
                String day = data.optString("day", "");
                RKData.try_update_device_channel_default(deviceId, channelId, revision, day);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Stores a device's channel list text and answers code 0 when RKData reports the write
         * succeeded, 1 otherwise.
         */
        private void _ipc_save_device_channel_list(String _evt, String _cbid, JSONObject real_data) {
            try {
                String deviceId = real_data.getString("deviceId");
                String content = real_data.getString("content");
                boolean ok = RKData.save_device_channel_list(deviceId, content);

                Bundle real = new Bundle();
                real.putInt("code", ok ? 0:1);
                
                _ipc_send_for_result_cb(_cbid, _evt, real);
            } catch (Exception e) {
                e.printStackTrace();

                log4android.error("_ipc_send_for_result:["+_evt+":"+e.getMessage()+"]");
                _ipc_send_for_result_cb_by_exception(_cbid, _evt);
            }
        }
        /**
         * Answers code 0 with RKData's string result whenever the lookup runs; channelId, revision
         * and day are all required.
         */
        private void _ipc_exist_channel_data(String _evt, String _cbid, JSONObject real_data) {
            try {
                long channelId = real_data.getLong("channelId");
                String revision = real_data.getString("revision");
                String day = real_data.getString("day");
                String exist = RKData.exist_channel_data(channelId, revision, day);

                Bundle real = new Bundle();
                real.putInt("code", 0);
                real.putString("data", exist);
                _ipc_send_for_result_cb(_cbid, _evt, real);
            } catch (Exception e) {
                e.printStackTrace();

                log4android.error("_ipc_send_for_result:["+_evt+":"+e.getMessage()+"]");
                _ipc_send_for_result_cb_by_exception(_cbid, _evt);
            }
        }
        /**
         * programInfo must be an object, and the code mirrors RKData's boolean.
         */
        private void _ipc_save_channel_data(String _evt, String _cbid, JSONObject real_data) {
            try {
                long channelId = real_data.getLong("channelId");
                String revision = real_data.getString("revision");
                String day = real_data.getString("day");
                JSONObject programInfo = real_data.getJSONObject("programInfo");
                boolean ok = RKData.save_channel_data(channelId, revision, day, programInfo);

                Bundle real = new Bundle();
                real.putInt("code", ok ? 0:1);
                
                _ipc_send_for_result_cb(_cbid, _evt, real);
            } catch (Exception e) {
                e.printStackTrace();

                log4android.error("_ipc_send_for_result:["+_evt+":"+e.getMessage()+"]");
                _ipc_send_for_result_cb_by_exception(_cbid, _evt);
            }
        }
        /**
         * Returns the stored list text as data with code 0.
         */
        private void _ipc_load_device_channel_list(String _evt, String _cbid, JSONObject real_data) {
            try {
                String deviceId = real_data.getString("deviceId");
                String content = RKData.load_device_channel_list(deviceId);

                Bundle real = new Bundle();
                real.putInt("code", 0);
                real.putString("data", content);
                _ipc_send_for_result_cb(_cbid, _evt, real);
            } catch (Exception e) {
                e.printStackTrace();

                log4android.error("_ipc_send_for_result:["+_evt+":"+e.getMessage()+"]");
                _ipc_send_for_result_cb_by_exception(_cbid, _evt);
            }
        }
        /**
         * channelId defaults to 0 and revision to an empty string, while deviceId and day are
         * required.
         */
        private void _ipc_load_channel_data(String _evt, String _cbid, JSONObject real_data) {
            try {
                String deviceId = real_data.getString("deviceId");
                long channelId = real_data.optLong("channelId", 0);
                String revision = real_data.optString("revision", "");
                String day = real_data.getString("day");
                String content = RKData.load_channel_data(deviceId, channelId, revision, day);

                Bundle real = new Bundle();
                real.putInt("code", 0);
                real.putString("data", content);
                _ipc_send_for_result_cb(_cbid, _evt, real);
            } catch (Exception e) {
                e.printStackTrace();

                log4android.error("_ipc_send_for_result:["+_evt+":"+e.getMessage()+"]");
                _ipc_send_for_result_cb_by_exception(_cbid, _evt);
            }
        }
        /**
         * Same defaults as load_channel_data, without a device id.
         */
        private void _ipc_load_channel_stat_data(String _evt, String _cbid, JSONObject real_data) {
            try {
                long channelId = real_data.optLong("channelId", 0);
                String revision = real_data.optString("revision", "");
                String day = real_data.getString("day");
                String content = RKData.load_channel_stat_data(channelId, revision, day);

                Bundle real = new Bundle();
                real.putInt("code", 0);
                real.putString("data", content);
                _ipc_send_for_result_cb(_cbid, _evt, real);
            } catch (Exception e) {
                e.printStackTrace();

                log4android.error("_ipc_send_for_result:["+_evt+":"+e.getMessage()+"]");
                _ipc_send_for_result_cb_by_exception(_cbid, _evt);
            }
        }
        /**
         * All four fields are required, and the code mirrors RKData's boolean.
         */
        private void _ipc_update_channel_stat_data(String _evt, String _cbid, JSONObject real_data) {
            try {
                long channelId = real_data.getLong("channelId");
                String revision = real_data.getString("revision");
                String day = real_data.getString("day");
                String content = real_data.getString("content");
                boolean ok = RKData.update_channel_stat_data(channelId, revision, day, content);

                Bundle real = new Bundle();
                real.putInt("code", ok ? 0:1);
                
                _ipc_send_for_result_cb(_cbid, _evt, real);
            } catch (Exception e) {
                e.printStackTrace();

                log4android.error("_ipc_send_for_result:["+_evt+":"+e.getMessage()+"]");
                _ipc_send_for_result_cb_by_exception(_cbid, _evt);
            }
        }
        /**
         * subDir defaults to empty. A null from statFile becomes code 1 with no data key.
         */
        private void _ipc_stat_file(String _evt, String _cbid, JSONObject real_data) {
            try {
                String subDir = real_data.optString("subDir", "");
                String fileName = real_data.getString("fileName");
                Bundle info = downloadMgr.statFile(subDir, fileName);
    
                Bundle real = new Bundle();
                real.putInt("code", info != null ? 0: 1);
                if(info != null){
                    real.putBundle("data", info);
                }
                _ipc_send_for_result_cb(_cbid, _evt, real);
            } catch (Exception e) {
                e.printStackTrace();

                log4android.error("_ipc_send_for_result:["+_evt+":"+e.getMessage()+"]");
                _ipc_send_for_result_cb_by_exception(_cbid, _evt);
            }
        }
        /**
         * Returns the config that get_rendererConfig last saved to data/config.data; real_data is
         * ignored.
         */
        private void _ipc_load_offline_config(String _evt, String _cbid, JSONObject real_data) {
            try {
                String configData = _func_ipc_load_offline_config();
                Bundle real = new Bundle();
                real.putInt("code", 0);
                real.putString("data", configData);

                _ipc_send_for_result_cb(_cbid, _evt, real);
            } catch (Exception e) {
                e.printStackTrace();

                log4android.error("_ipc_send_for_result:["+_evt+":"+e.getMessage()+"]");
                _ipc_send_for_result_cb_by_exception(_cbid, _evt);
            }
        }

        /**
         * Previous /proc/stat busy and idle totals for getCpuUsed. _initcpu records that a
         * baseline exists.
         */
        private long _idle1 = 0;
        private long _cpu1 = 0;
        private boolean _initcpu = false;

        /**
         * Sent, then incremented, so the first _init_device in a process reports 0 and later ones
         * report 1, 2 and so on.
         */
        private int pageInitCount = 0;
        /**
         * Answers the page's start-up handshake with one _set_device event. It holds the directory
         * paths, device facts, download state, device id, and the saved page and init settings.
         * Standby and failed downloads are cleared before getAllAndUndone is read.
         */
        private void _ipc_on_init_device(JSONObject message) {
            Context context = _appContext();
            
            downloadMgr.clearStandbyAndFailed();

            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "_set_device");

            Bundle obj = new Bundle();
            
            Bundle dirConfig = new Bundle();
            Bundle shebeiConfig = new Bundle();
            Bundle downloadConfig = new Bundle();
            
            //dirConfig
            dirConfig.putString("dataDir", getDataDir());
            dirConfig.putString("downloadDir", getDownloadDir());
            dirConfig.putString("leaseDir", getLeaseDownloadDir());
            //shebeiConfig
            long startTime = System.currentTimeMillis();
            shebeiConfig.putLong("startTime", startTime);

            // remoteIp is always sent empty.
            String remoteIp = "";
            String macAddress = getMac(context);
            if(macAddress == null){
                macAddress = "";
            }
            int versionCode = 0;
            PackageInfo pkgInfo = _getPackageInfo();
            if(pkgInfo != null){
                versionCode = pkgInfo.versionCode;
            }

            shebeiConfig.putString("remoteIp", remoteIp);
            shebeiConfig.putString("mac", macAddress);
            shebeiConfig.putString("osType", "android-"+Build.VERSION.RELEASE);
            shebeiConfig.putString("software", "RKTV AD");
            shebeiConfig.putString("cpu", getCpuName());
            shebeiConfig.putInt("appVersionCode", versionCode);

            long totalMem = getTotalMemory();
            // Whole gigabytes, truncated. 2,048,000 kB from /proc/meminfo is 2,097,152,000 bytes,
            // which divides to 1.95 and is sent as "1G".
            shebeiConfig.putString("mem", (int)(totalMem/1024/1024/1024)+ "G");
            
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            Bundle screen = new Bundle();
            screen.putInt("width", screenWidth);
            screen.putInt("height", screenHeight);
            shebeiConfig.putBundle("screen", screen);


            //downloadConfig
            TupleN allAndUndoneFileInfo = downloadMgr.getAllAndUndone();
            // The casts rely on the tuple order: element 0 is a JSONArray of all files, sent as
            // text, and element 1 is the list of undone ones.
            downloadConfig.putString("allInfo", ((JSONArray) allAndUndoneFileInfo.getN(0)).toString());
            ArrayList<String> undone = (ArrayList<String>)allAndUndoneFileInfo.getN(1);
            downloadConfig.putStringArrayList("undone", undone);
            
            String deviceId = _getDeviceId();

            obj.putInt("pageInitCount", pageInitCount++);
            obj.putString("deviceId", deviceId);
            obj.putBundle("dirConfig", dirConfig);
            obj.putBundle("shebeiConfig", shebeiConfig);
            obj.putBundle("downloadConfig", downloadConfig);

            // Both settings are read through the dataDir field, which initLog filled.
            String pageSettingsContent = _func_ipc_load_page_data();
            obj.putString("pageSettings", pageSettingsContent);
            
            String initSettingsContent = _func_ipc_load_init_data();
            obj.putString("initSettings", initSettingsContent);

            outMessage.putBundle("data", obj);
            sendToJavascript(outMessage);
        }

        /**
         * Lightweight variant that returns only the device id. The id is empty when none is saved
         * and no usable MAC is found.
         */
        private void _ipc_on_init_device_id(JSONObject message) {
            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "_set_device_id");

            Bundle obj = new Bundle();
            
            String deviceId = _getDeviceId();
            obj.putString("deviceId", deviceId);

            outMessage.putBundle("data", obj);
            sendToJavascript(outMessage);
        }

        private void _ipc_on_use_uuid_as_deviceid(JSONObject message) {
            try {
                _apply_uuid();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Persists the page-supplied id, which from then on takes precedence over MAC or UUID
         * derivation in _getDeviceId.
         */
        private void _ipc_on_update_authed_device_id(JSONObject message) {
            try {
                JSONObject data = message.getJSONObject("data");
                String authedDeviceId = data.getString("deviceId");
                Context ctx = _appContext();
                _updateSavedDeviceId(ctx, authedDeviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        
        /**
         * Shows the raw data string as a long toast.
         */
        private void _ipc_on_send_message_load(JSONObject message) {
            try {
                String data = message.getString("data");

                Toast.makeText(_appContext(), data, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Maps the page's level names onto log4android, and a message with an unknown level is
         * dropped.
         */
        private void _ipc_on_send_log(JSONObject message) {
            try {
                JSONObject data = message.getJSONObject("data");
                String level = data.getString("level");
                String msg = data.getString("message");
                if("trace".equals(level)){
                    log4android.trace(msg);
                }else if("debug".equals(level)){
                    log4android.debug(msg);
                }else if("info".equals(level)){
                    log4android.info(msg);
                }else if("warn".equals(level)){
                    log4android.warn(msg);
                }else if("error".equals(level)){
                    log4android.error(msg);
                }else if("fatal".equals(level)){
                    log4android.fatal(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Device and play entries are written at info level to their own loggers. Until initLog
         * assigns those loggers, the messages are dropped.
         */
        private void _ipc_on_save_device_log(JSONObject message) {
            if(log4device != null){
                try {
                    String msg = message.getString("data");
                    log4device.info(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        private void _ipc_on_save_play_log(JSONObject message) {
            if(log4play != null){
                try {
                    String msg = message.getString("data");
                    log4play.info(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * status, url, fileName and hash are required. fuid joins subDir and fileName without a
         * separator, so "img/" and "a.png" give "img/a.png", and with no subDir the fuid equals
         * fileName.
         */
        private void _ipc_on_download_file(JSONObject message) {
            try {
                JSONObject data = message.getJSONObject("data");
                String status = data.getString("status");
                String url = data.getString("url");
                String fileName = data.getString("fileName");
                String hash = data.getString("hash");
                String m_title = data.optString("m_title", "");
                long m_size = data.optLong("m_size", 0);
                String subDir = data.optString("subDir", "");
                String fuid = subDir + fileName;

                _doDownload(fuid, subDir, url, fileName, status, hash, m_title, m_size);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Counts are sent as strings while the lists stay parcelable. storage is omitted when
         * statting the filesystem fails.
         */
        private Bundle _func_get_download_stat() {
            Bundle downloadInfo = new Bundle();
            downloadInfo.putBoolean("verifyHashEnabled", downloadMgr.getTaskInfo_verifyHashEnabled());
            downloadInfo.putString("total", ""+downloadMgr.getTaskInfo_total());
            downloadInfo.putString("left", ""+downloadMgr.getTaskInfo_left());
            downloadInfo.putString("fixed", ""+downloadMgr.getTaskInfo_fixed());
            downloadInfo.putString("wait", ""+downloadMgr.getTaskInfo_wait());
            downloadInfo.putString("ing", ""+downloadMgr.getTaskInfo_ing());
            downloadInfo.putParcelableArrayList("waitList", downloadMgr.getTaskInfo_waitList());
            downloadInfo.putParcelableArrayList("ingList", downloadMgr.getTaskInfo_ingList());
            downloadInfo.putParcelableArrayList("failedList", downloadMgr.getTaskInfo_failedList());
            
            Bundle storage = _func_get_storage();
            if(storage != null) {
                downloadInfo.putBundle("storage", storage);
            }

            return downloadInfo;
        }
        /**
         * Reports block counts rather than bytes, together with the block size: 1,000,000 total
         * blocks of 4096 bytes mean about 4 GB. mounted is a fixed "/". Any exception, such as a
         * missing external dir, returns null.
         */
        private Bundle _func_get_storage() {
            Bundle bundle;
            try {
                bundle = new Bundle();
                File extDir = _appContext().getExternalFilesDir(null);
                String extDirPath = extDir.getPath();

                @SuppressWarnings("deprecation")
                StatFs stat = new StatFs(extDirPath);
                long blockSize = stat.getBlockSize();

                long totalBlocks = stat.getBlockCountLong();
                long availableBlocks = stat.getAvailableBlocksLong();

                bundle.putString("filesystem", extDirPath);
                bundle.putLong("size", totalBlocks);
                bundle.putLong("free", availableBlocks);
                bundle.putLong("blocksize", blockSize);
                bundle.putString("mounted", "/");
            } catch (Exception e) {
                e.printStackTrace();
                bundle = null;
            }
            return bundle;
        }

        /**
         * Broadcasts the same download statistics under set_message_info.
         */
        private void _ipc_on_get_message_info(JSONObject message) {
            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "set_message_info");

            Bundle obj = new Bundle();
            Bundle downloadInfo = _func_get_download_stat();
            obj.putBundle("downloadInfo", downloadInfo);

            outMessage.putBundle("data", obj);
            sendToJavascript(outMessage);
        }

        /**
         * Each entry is treated as a file name and passed to delMatter.
         */
        private void _ipc_on_delete_file(JSONObject message) {
            Log.d(TAG, "_ipc_on_delete_file");

            try {
                JSONArray data = message.getJSONArray("data");
                for (int i = 0; i < data.length(); i++){
                    String fuid = data.getString(i);
                    String fileName = fuid;
                    downloadMgr.delMatter(fileName);
                    Log.d(TAG, fileName+" is delete");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Like delete_file, but calls clearMatter with each fuid.
         */
        private void _ipc_on_delete_db(JSONObject message) {
            Log.d(TAG, "_ipc_on_delete_db");
            
            try {
                JSONArray data = message.getJSONArray("data");
                for (int i = 0; i < data.length(); i++){
                    String fuid = data.getString(i);
                    downloadMgr.clearMatter(fuid);
                    Log.d(TAG, fuid+" is delete by db");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Restarts through AppUtil.restartApp3 with the base context, the same path the alt+b
         * shortcut takes.
         */
        private void _ipc_on_reboot(JSONObject message) {
            try {
                AppUtil.restartApp3(_baseContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The monitor is disabled with reason "quit" before the activity finishes, so it is
         * already off when the activity ends.
         */
        private void _ipc_on_quit_app(JSONObject message) {
            _do_system_action_disable_monitor("quit");
            try {
                _activity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends prepare_upgrade with the package-specific metadata name and the launcher's
         * installed version. Both the alt+u/cmd+u shortcuts and the upgrade-app event use it.
         */
        private void _send_upgrade_info(boolean isPre) {
            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "prepare_upgrade");

            Bundle obj = new Bundle();
            obj.putBoolean("isPre", isPre);
            obj.putString("configName", buildAppUpgradeFileName());
            obj.putBundle("launcherInfo", buildLauncherUpgradeInfo());
            

            outMessage.putBundle("data", obj);
            sendToJavascript(outMessage);
        }
        /**
         * Asks the page to check a helper upgrade for the given platform. The payload is the
         * helper's version code and output-<platform>.json.
         */
        private void _try_prepare_upgrade_helper(String platform) {
            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "check_app_upgrade");

            Bundle obj = buildHelperUpgradeInfo(platform);

            outMessage.putBundle("data", obj);
            sendToJavascript(outMessage);
        }
        /**
         * Resolves a subcode through platformMap, which set_app_config fills. An empty subcode or
         * an unknown mapping shows the supported list instead. With {"5":"h50"}, code "5" checks
         * h50 and "6" shows the toast.
         */
        private void _try_prepare_upgrade_helper_common(String subCode) {
            if(subCode == null || subCode.isEmpty()){
                _show_app_config();
            }else {
                String platform = platformMap.get(subCode);
                if (platform == null || platform.isEmpty()) {
                    _show_app_config();
                } else {
                    _try_prepare_upgrade_helper(platform);
                }
            }
        }
        private void _ipc_on_dbg_upgrade_helper(JSONObject message) {
            try {
                String helperCode = message.getString("data");
                _try_prepare_upgrade_helper_common(helperCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void _ipc_on_set_app_config(JSONObject message) {
            try {
                String contentData = message.getString("data");
                _parse_app_config(contentData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Maps helper subcodes to platform names from the last set_app_config, and stays empty
         * until one arrives.
         */
        private HashMap<String, String> platformMap = new HashMap<String, String>();
        /**
         * Empty input keeps the previous map. Otherwise the map is cleared before parsing, so a
         * failure partway leaves only the entries read so far. Items missing a subcode or name are
         * skipped, and a repeated subcode keeps the last name.
         */
        private void _parse_app_config(String appConfigData){
            if(appConfigData == null || appConfigData.isEmpty()){
                
            }else{
                platformMap.clear();
                try {
                    JSONObject json = new JSONObject(appConfigData);
                    JSONArray helperPlatforms = json.optJSONArray("helper_platforms");
                    if(helperPlatforms != null) {
                        for (int i = 0; i < helperPlatforms.length(); i++) {
                            JSONObject item = helperPlatforms.getJSONObject(i);
                            String subCode = item.optString("subcode", "");
                            String name = item.optString("name", "");
                            if (subCode.isEmpty() || name.isEmpty()) {
                                continue;
                            }
                            platformMap.put(subCode, name);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        /**
         * The header is never empty, so each entry starts on a new line: one entry "5"/"h50"
         * appends a newline and "5:h50". HashMap iteration gives no fixed order.
         */
        private void _show_app_config(){
            String tips = "支持平台：";
            for (Map.Entry<String, String> entry : platformMap.entrySet()) {
                String subCode = entry.getKey();
                String name = entry.getValue();
                if(!tips.isEmpty()){
                    tips += "\n";
                }
                tips += subCode + ":" + name;
            }
            Toast.makeText(_appContext(), tips, Toast.LENGTH_LONG).show();
        }

        /**
         * Last known minimized state, set by the app_onPause and app_onResume shortcuts and
         * reported by _notify_app_status_changed.
         */
        boolean appMinimized = false;

        /**
         * isPre defaults to false when data or the flag is missing, and the upgrade prompt is sent
         * either way.
         */
        private void _ipc_on_upgrade_app(JSONObject message) {
            boolean isPre = false;
            try {
                isPre = message.getJSONObject("data").optBoolean("isPre", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            _send_upgrade_info(isPre);
        }

        /**
         * Throws on the UI thread, outside execute's try block, so no handler in this class
         * catches it. execute has still reported success.
         */
        private void _ipc_on_crash_app(JSONObject message) {
            _activity().runOnUiThread(new Runnable (){
                public void run(){
                    throw new RuntimeException("This is a crash");
                }
            });
        }

        /**
         * Starts the verified upgrade download. It disables the monitor and requires
         * serverVersionCode, url and sha512. It stores the hash and takes the file name after the
         * last '/', so "x/y/app-2.apk" gives "app-2.apk". A URL with no '/' starts nothing and
         * reports nothing. A parse failure reports errText through set_upgrade_info.
         */
        private void _ipc_on_return_upgrade_info(JSONObject message) {
            try {
                _do_system_action_disable_monitor("upgrade");

                JSONObject data = message.getJSONObject("data");
                int serverVersionCode = data.getInt("serverVersionCode");
                String url = data.getString("url");
                String sha512 = data.getString("sha512");
                int index = url.lastIndexOf('/');
                if(index >= 0){
                    String fileName = url.substring(index+1, url.length());
                    upgradeApksha512 = sha512;
                    _doUpgradeApp(url, fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();

                Bundle data = new Bundle();
                data.putString("tipCode", "error");
                data.putString("errText", "启动失败");
                callUpgradeInfo(data);
            }
        }
        /**
         * Same body as _ipc_on_return_upgrade_info, so both event names run one flow.
         */
        private void _ipc_on_return_app_upgrade(JSONObject message) {
            try {
                _do_system_action_disable_monitor("upgrade");

                JSONObject data = message.getJSONObject("data");
                int serverVersionCode = data.getInt("serverVersionCode");
                String url = data.getString("url");
                String sha512 = data.getString("sha512");
                int index = url.lastIndexOf('/');
                if(index >= 0){
                    String fileName = url.substring(index+1, url.length());
                    upgradeApksha512 = sha512;
                    _doUpgradeApp(url, fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();

                Bundle data = new Bundle();
                data.putString("tipCode", "error");
                data.putString("errText", "启动失败");
                callUpgradeInfo(data);
            }
        }

        /**
         * Persists the whole data object as the offline config and applies the fileServerEnabled
         * flag. It then replies with the server address, which is empty when the server is off or
         * failed to start.
         */
        private void _ipc_on_get_rendererConfig(JSONObject message) {
            try {
                JSONObject data = message.getJSONObject("data");

                String configData = data.toString();
                _func_ipc_save_offline_config(configData);

                Bundle outMessage = new Bundle();
                outMessage.putString("evt", "set_rendererConfig");

                Bundle obj = new Bundle();

                updateFileServer();
                String fileServerAddr = getFileServerAddr();
                obj.putString("fileServerAddr", fileServerAddr);

                outMessage.putBundle("data", obj);
                sendToJavascript(outMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * CPU usage is a delta since the previous getCpuUsed call, so the first request reports 0.
         * Memory usage is the used fraction of the total: 2048 MB total with 512 MB available
         * gives 0.75, sent as 75.
         */
        private void _ipc_on_get_device_status(JSONObject message) {
            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "set_device_status");

            Bundle obj = new Bundle();
            
            float cpuUsage = getCpuUsed();
            long totalMem = getTotalMemory();
            long availMem = getAvailMemory();
            float memUsage = (float)(totalMem - availMem)/(float)totalMem;
            obj.putInt("cpuUsage", (int)(cpuUsage*100));
            obj.putInt("memUsage", (int)(memUsage*100));
            
            outMessage.putBundle("data", obj);
            sendToJavascript(outMessage);
        }

        /**
         * Broadcast-path template load: the empty cbid makes loadEnd answer with set_template.
         */
        private void _ipc_on_load_template(JSONObject message) {
            try {
                JSONObject data = message.getJSONObject("data");
                boolean cache = data.optBoolean("cache", false);
                String script_id = data.getString("script_id");
                int content_id = data.getInt("content_id");
                String absPath = data.getString("absPath");

                _doLoadTemplate(script_id, content_id, absPath, cache, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes cache data next to the template as <absPath>.temp/<content_id>_cache.data, so
         * absPath "/t/a.html" and id 7 give "/t/a.html.temp/7_cache.data". The write happens only
         * when that .temp folder already exists inside the external files dir; otherwise the data
         * is dropped silently.
         */
        private void _ipc_on_cache_template_data(JSONObject message) {
            try {
                JSONObject data = message.getJSONObject("data");
                JSONObject tempInfo = data.getJSONObject("tempInfo");
                String cacheData = data.getString("cacheData");
                int content_id = tempInfo.getInt("content_id");
                String absPath = tempInfo.getString("absPath");

                String absTempDir = absPath+".temp";
                if(_isInAppFilesDir(absTempDir) && FileUtil.existDirPath(absTempDir)){
                    String absCachePath = absTempDir+File.separator+content_id+"_cache.data";
                    FileUtil.writeContentToFile(absCachePath, cacheData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        private void _ipc_load_template_cachedata(String _evt, String _cbid, JSONObject real_data) {
            try {
                int content_id = real_data.getInt("content_id");
                String absPath = real_data.getString("absPath");
                String cacheData = _func_ipc_load_template_cachedata(content_id, absPath);

                Bundle real = new Bundle();
                real.putInt("code", 0);
                real.putString("data", cacheData);
                _ipc_send_for_result_cb(_cbid, _evt, real);
            } catch (Exception e) {
                e.printStackTrace();
                log4android.error("_ipc_send_for_result:["+_evt+":"+e.getMessage()+"]");
                _ipc_send_for_result_cb_by_exception(_cbid, _evt);
            }
        }
        /**
         * Reads from the same path the cache writer uses. A folder outside the external files dir
         * returns an empty string without reading.
         */
        private String _func_ipc_load_template_cachedata(int content_id, String absPath) {
            String absTempDir = absPath+".temp";
            if(!_isInAppFilesDir(absTempDir)){
                return "";
            }
            String absCachePath = absTempDir+File.separator+content_id+"_cache.data";

            return FileUtil.ReadContentFromFile(absCachePath);
        }

        /**
         * Compares canonical paths, so ".." segments and symlinks are resolved before the check.
         * It requires the base path plus a separator, so the base itself and a sibling such as
         * ".../files2" are rejected, while ".../files/x" passes.
         */
        private boolean _isInAppFilesDir(String path) {
            try {
                File baseDir = _appContext().getExternalFilesDir(null);
                if(baseDir == null || path == null){
                    return false;
                }
                String basePath = baseDir.getCanonicalPath();
                String targetPath = new File(path).getCanonicalPath();
                return targetPath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Builds a human-readable summary with unit suffixes, so 536,870,912 available bytes
         * becomes "512(MB)". The app figures come from the JVM Runtime rather than the system.
         */
        private void _ipc_on_get_systeminfo(JSONObject message) {
            Bundle data = new Bundle();

            long totalMem = getTotalMemory();
            long availMem = getAvailMemory();
            float memUsage = (float)(totalMem - availMem)/(float)totalMem;
            float cpuUsage = getCpuUsed();
            data.putString("cpuUsage", (int)(cpuUsage*100)+"(%)");
            data.putString("totalMem", (int)(totalMem/1024/1024)+"(MB)");
            data.putString("availMem", (int)(availMem/1024/1024)+"(MB)");
            data.putString("memUsage", (int)(memUsage*100)+"(%)");
            
            int appMaxMemory = (int)(Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
            int appTotalMemory = (int)(Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
            int appFreeMemory = (int)(Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));
            data.putString("appMaxMemory", appMaxMemory+"(MB)");
            data.putString("appTotalMemory", appTotalMemory+"(MB)");
            data.putString("appFreeMemory", appFreeMemory+"(MB)");

            callMessageInfo("systemInfo", data);
        }

        /**
         * action and reason are required, and only the three monitor actions call into RKTVBridge.
         */
        private void _ipc_on_do_system_action(JSONObject message) {
            try {
                JSONObject data = message.getJSONObject("data");
                String action = data.getString("action");
                String reason = data.getString("reason");
                Log.d(TAG, "system action="+action+",reason="+reason);

                if(action.equals("restartapp")){

                }else if(action.equals("gc")){
                    
                }else if(action.equals("refresh_monitor")){
                    _do_system_action_refresh_monitor(reason);
                }else if(action.equals("enable_monitor")){
                    _do_system_action_enable_monitor(reason);
                }else if(action.equals("disable_monitor")){
                    _do_system_action_disable_monitor(reason);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        

        /**
         * Replies with the raw page.json text as data, read through the dataDir field.
         */
        private void _ipc_read_pagesettings(JSONObject message) {
            try {
                String pageData = _func_ipc_load_page_data();
                Bundle outMessage = new Bundle();
                outMessage.putString("evt", "set_pagesettings");
                outMessage.putString("data", pageData);
                sendToJavascript(outMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Overwrites page.json with the data string; the result of the write is not reported back.
         */
        private void _ipc_save_pagesettings(JSONObject message) {
            try {
                String contentData = message.getString("data");
                _func_ipc_save_page_data(contentData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        private void _ipc_save_initsettings(JSONObject message) {
            try {
                String contentData = message.getString("data");
                _func_ipc_save_init_data(contentData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Both flags default to false when absent. Hash checking is switched on the live download
         * manager at once. The file server flag takes effect only at the next get_rendererConfig.
         */
        private void _ipc_set_page_attribute(JSONObject message){
            try {
                JSONObject data = message.getJSONObject("data");
                verifyHashDisabled = data.optBoolean("verifyHashDisabled", false);
                if(downloadMgr != null) {
                    downloadMgr.switchVerifyHashEnabled(!verifyHashDisabled);
                }
                fileServerEnabled = data.optBoolean("fileServerEnabled", false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Each monitor shortcut event tells the page which key triggered it through reason.
         */
        private void _send_app_refresh_monitor() {
            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "app_refresh_monitor");

            Bundle obj = new Bundle();
            obj.putString("reason", "alt+7");

            outMessage.putBundle("data", obj);
            sendToJavascript(outMessage);
        }

        private void _send_app_enable_monitor() {
            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "app_enable_monitor");

            Bundle obj = new Bundle();
            obj.putString("reason", "alt+8");

            outMessage.putBundle("data", obj);
            sendToJavascript(outMessage);
        }

        private void _send_app_disable_monitor() {
            Bundle outMessage = new Bundle();
            outMessage.putString("evt", "app_disable_monitor");

            Bundle obj = new Bundle();
            obj.putString("reason", "alt+9");

            outMessage.putBundle("data", obj);
            sendToJavascript(outMessage);
        }

        /**
         * Monitor control is delegated to RKTVBridge with the activity, and each call is logged
         * with its reason first.
         */
        private void _do_system_action_refresh_monitor(String reason) {
            log4android.info("refresh_monitor,reason="+reason);
            RKTVBridge.refreshMonitor2(_activity());
        }

        private void _do_system_action_enable_monitor(String reason) {
            log4android.info("enable_monitor,reason="+reason);
            RKTVBridge.enableMonitor2(_activity());
        }

        private void _do_system_action_disable_monitor(String reason) {
            log4android.info("disable_monitor,reason="+reason);
            RKTVBridge.disableMonitor2(_activity());
        }

        /**
         * Parses the aggregate first line of /proc/stat, split on single spaces: the double space
         * after "cpu" leaves toks[1] empty, and toks[2..8] hold user, nice, system, idle, iowait,
         * irq and softirq. Usage is the busy delta over the total delta, so busy 1000→1100 with
         * idle 3000→3300 gives 100/400 = 0.25. The first call only stores the baseline and returns
         * 0.
         */
        public float getCpuUsed() {
            try {
                RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
                String load = reader.readLine();
                reader.close();
                String[] toks = load.split(" ");
    
                long idle1 = Long.parseLong(toks[5]);
                long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                        + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
    
                if(!_initcpu){
                    _idle1 = idle1;
                    _cpu1 = cpu1;
                    _initcpu = true;
                    return 0;
                }else{
                    float usage = (float)(cpu1 - _cpu1)/(float)((cpu1 + idle1)-(_cpu1 + _idle1));
                    _idle1 = idle1;
                    _cpu1 = cpu1;
                    return usage;
                }
            } catch (FileNotFoundException e) {
                Log.d(TAG, "/proc/stat 不存在或者没有权限");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        /**
         * Takes the number from the first /proc/meminfo line, MemTotal in kB, and returns bytes:
         * 2048000 kB becomes 2,097,152,000. An IOException leaves the result at 0.
         */
        public static long getTotalMemory() {
            String memInfoPath = "/proc/meminfo";
            long memTotalKb = 0;
            try {
                FileReader fileReader = new FileReader(memInfoPath);
                BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
                String[] memTotalFields = bufferedReader.readLine().split("\\s+");
                memTotalKb = Integer.valueOf(memTotalFields[1]).intValue();
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return memTotalKb * 1024L;
        }

        public long getAvailMemory() { // 获取系统可用内存大小
            // MemoryInfo.availMem is already in bytes, so it pairs directly with getTotalMemory.
            ActivityManager am = (ActivityManager) _appContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.availMem;
        }
        /**
         * Returns the value after the colon on the first /proc/cpuinfo line, so "Processor : X"
         * gives "X". A line without a colon followed by whitespace, or a read failure, gives "--".
         */
        private static String getCpuName() {
            try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                String text = br.readLine();
                String[] array = text.split(":\\s+", 2);
                if (array.length > 1)
                    return array[1];
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "--";
        }
        /**
         * Chooses the MAC source by API level: WifiManager below M, the wlan0 sysfs file from M up
         * to N, and NetworkInterface from N on. The result may be null or empty, and callers treat
         * either as no MAC.
         */
        private static String getMac(Context context) {
            String mac = "";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mac = getMacDefault(context);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mac = getMacAddress();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mac = getMacFromHardware();
            }
            return mac;
        }
        /**
         * Android  6.0 之前(不包括6.0)
         */
        public static String getMacDefault(Context context) {
            String mac = "";
            if (context == null) {
                return mac;
            }



            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = null;
            try {
                info = wifi.getConnectionInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns null rather than empty when no connection info is available, and uppercases
            // a non-empty address.
            if (info == null) {
                return null;
            }
            mac = info.getMacAddress();
            if (!TextUtils.isEmpty(mac)) {
                mac = mac.toUpperCase(Locale.ENGLISH);
            }
            return mac;
        }
        /**
         * Android 6.0-Android 7.0 获取mac地址
         */
        public static String getMacAddress() {
            String macSerial = null;
            String str = "";
            try {
                // Runs cat on the wlan0 address file and keeps the first output line, trimmed. No
                // output or an I/O error returns null.
                Process pp = Runtime.getRuntime().exec(new String[]{"cat", "/sys/class/net/wlan0/address"});
                InputStreamReader ir = new InputStreamReader(pp.getInputStream());
                LineNumberReader input = new LineNumberReader(ir);

                for (; null != str; ) {
                    str = input.readLine();
                    if (str != null) {
                        macSerial = str.trim();// 去空格
                        break;
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return macSerial;
        }
        /**
         * 7.0实现 通过NetworkInterface
         */
        public static String getMacFromHardware() {
            // Falls back to eth0 when wlan0 is absent or has no hardware address.
            String mac = getMacFromHardwareByName("wlan0");
            if (mac.isEmpty()) {
                mac = getMacFromHardwareByName("eth0");
            }
            return mac;
        }
        /**
         * Matches the interface name case-insensitively. It formats each byte as two uppercase hex
         * digits plus a colon, then drops the trailing colon, so bytes 0x0A and 0x1B give "0A:1B".
         * A missing interface, a null address or an exception gives an empty string.
         */
        public static String getMacFromHardwareByName(String name) {
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (nif.getName().toLowerCase().equals(name)) {
                        byte[] macBytes = nif.getHardwareAddress();
                        if (macBytes == null) {
                            return "";
                        }

                        StringBuilder macText = new StringBuilder();
                        for (Byte b : macBytes) {
                            macText.append(String.format("%02X:", b));
                        }

                        if (!TextUtils.isEmpty(macText)) {
                            macText.deleteCharAt(macText.length() - 1);
                        }
                        return macText.toString();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        
        /**
         * An empty config is not written but still counts as success; otherwise the write result
         * is returned.
         */
        private boolean _func_ipc_save_offline_config(String configData) {
            String _dataDir = getDataDir();
            if(!configData.equals("")) {
                String absConfigPath = _dataDir + File.separator + offline_config_filename;
                boolean ok = FileUtil.writeContentToFile(absConfigPath, configData);
                if(!ok){
                    return ok;
                }
            }
            return true;
        }

        private String _func_ipc_load_offline_config() {
            String _dataDir = getDataDir();
            String absConfigPath = _dataDir + File.separator + offline_config_filename;
            return FileUtil.ReadContentFromFile(absConfigPath);
        }
        private final String offline_config_filename ="config.data";

        /**
         * Reads the dataDir field directly rather than through getDataDir, so it relies on that
         * field having been filled earlier, which initLog does.
         */
        private String _func_ipc_load_page_data() {
            String absPath = dataDir+ File.separator + page_filename;
            return FileUtil.ReadContentFromFile(absPath);
        }
        private final String page_filename ="page.json";

        /**
         * Returns whether FileUtil reported a successful write.
         */
        private boolean _func_ipc_save_page_data(String content) {
            String dataDir = getDataDir();
            String absPath = dataDir + File.separator + page_filename;
            boolean ok = FileUtil.writeContentToFile(absPath, content);
            if(ok){
                return true;
            }else{
                return false;
            }
        }
        private String _func_ipc_load_init_data() {
            String absPath = dataDir+ File.separator +init_filename;
            return FileUtil.ReadContentFromFile(absPath);
        }
        private final String init_filename ="init.json";

        private boolean _func_ipc_save_init_data(String content) {
            String dataDir = getDataDir();
            String absPath = dataDir + File.separator+ init_filename;
            boolean ok = FileUtil.writeContentToFile(absPath, content);
            if(ok){
                return true;
            }else{
                return false;
            }
        }

        /**
         * A window-bound report only resends the current minimized state, and its payload is not
         * read.
         */
        private void _ipc_on_report_window_bound(JSONObject message) {
            _notify_app_status_changed();
        }

        /**
         * Sends app_status_changed with the current appMinimized flag.
         */
        private void _notify_app_status_changed() {
            try {
                Bundle outMessage = new Bundle();
                outMessage.putString("evt", "app_status_changed");

                Bundle obj = new Bundle();
                obj.putBoolean("minimized", appMinimized);

                outMessage.putBundle("data", obj);
                sendToJavascript(outMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
}
