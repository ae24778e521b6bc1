/*
 * Hosts a Cordova web page in an activity that first gets storage permission, then prepares the X5
 * web engine through QbSdk, and loads the launch URL only once that engine reports success. Engine
 * callbacks are posted through postMessage to mHandler, which drives a status layout with a text
 * line and a restart button; the layout is inflated only when first needed. Key presses become
 * named shortcut strings, sent as ordered broadcasts on '<package>.action.shortkey'. They come
 * either from Ctrl/Alt chords or from digit codes, which run once three seconds pass with no new
 * digit. A receiver on '<package>.activity.action' starts or stops MonitoringService on request.
 */
package com.cylenor.rktv2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bg.ipcrenderer2.AppUtil;
import com.bg.ipcrenderer2.CustomLayerFrame;
import com.bg.ipcrenderer2.MyExceptionHandler;
import com.bg.ipcrenderer2.RKTVBridge;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import org.apache.cordova.CordovaActivity2;

public class MainActivity extends CordovaActivity2
{
    /**
     * Request code that links requestPermissions here to the matching branch in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Both permissions are requested together, but verifyStoragePermissions only checks the write
     * permission to decide whether to ask.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    /**
     * Returns true only when write permission is already granted. Otherwise it opens the system
     * prompt and returns false, so the caller must wait for onRequestPermissionsResult with
     * REQUEST_EXTERNAL_STORAGE before going on.
     */
    public static boolean verifyStoragePermissions(Activity activity)
    {
        boolean check = false;
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
        else {
            check = true;
        }

        return check;
    }
    /**
     * Guards setContentView, so the status layout is inflated once, by whichever of updateInfoView
     * or showRestartBtn runs first.
     */
    private boolean loadingViewInited = false;
    private TextView infoView = null;
    private Button restartBtn = null;
    /**
     * Set in onStop and cleared in onResume, so app_onResume is broadcast only when coming back
     * from a stop and not on the first resume after onCreate.
     */
    private boolean isPaused = false;

    /**
     * Filled in by initBroadcastReceiver as '<package>.activity.action'; while it is empty the
     * receiver's check matches no real action.
     */
    private String App_BroadcastReceiverAction = "";
    private BroadcastReceiver receiver = null;

    /**
     * Acts only on broadcasts whose action is App_BroadcastReceiverAction and whose "name" extra
     * is exactly "enable_monitor" or "disable_monitor". A missing, empty or other name is ignored.
     */
    private class AlarmBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (App_BroadcastReceiverAction.equals(intent.getAction()))
            {
                String name = intent.getStringExtra("name");
                if (name != null && !name.equals("")) {
                    if (name.equals("enable_monitor")) {
                        enableMonitor();
                    }
                    else if (name.equals("disable_monitor")) {
                        disableMonitor();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // Registered before the permission branch, so monitor requests are handled even while the
        // permission dialog is still open.
        initBroadcastReceiver();

        // Verify that all required permissions have been granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, afterPermissionDone may be deferred until the user answers the
            // prompt. Below that it runs at once.
            boolean haspermission = verifyStoragePermissions(this);
            if (haspermission) {
                this.afterPermissionDone();
            }
        }
        else {
            this.afterPermissionDone();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // cancelCountdown stops a pending digit code from firing runActionText after the activity
        // is destroyed.
        uninitBroadcastReceiver();
        cancelCountdown();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Pause is reported from onStop rather than onPause, so the page hears of it only once the
        // activity is no longer visible.
        sendShortKey("app_onPause");

        isPaused = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (isPaused) {
            sendShortKey("app_onResume");
        }

        isPaused = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Goes on only if every entry is granted and the array is non-empty, since Android returns
        // empty arrays when a request is interrupted. Example: {GRANTED, DENIED} gives isok 1
        // against length 2, so the toast shows instead. Nothing retries the request after that.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            int isok = 0;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    isok++;
                }
            }

            if (grantResults.length > 0 && isok == grantResults.length) { //当所有权限都授权了
                this.afterPermissionDone();
            } else {
                Toast.makeText(this, "权限申请失败，请设置后重启程序！", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Real startup after permissions: installs a global uncaught-exception handler, calls
     * RKTVBridge.enableMonitor2, and routes engine events to mHandler. Message codes: 0 download
     * progress, 1 download finished, 2 install finished, 3 X5 loaded, 4 X5 failed, 5 core init
     * finished. mHandler has no branch for 5.
     */
    private void afterPermissionDone()
    {
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, this));

        RKTVBridge.enableMonitor2(this);

        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadProgress(int stateCode) {
                // Posting through mHandler moves the work onto the main looper, where the status
                // views may be touched.
                postMessage(0, stateCode);
            }

            @Override
            public void onInstallFinish(int stateCode) {
                postMessage(2, stateCode);
            }

            @Override
            public void onDownloadFinish(int stateCode) {
                postMessage(1, stateCode);
            }
        });

        //x5内核初始化接口
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                //x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败
                if (isX5Core == true) {
                    postMessage(3, 0);
                }
                else {
                    postMessage(4, 0);
                }
            }

            @Override
            public void onCoreInitFinished() {
                postMessage(5, 0);
            }
        };

        // When a download is needed, initX5Environment is not called on this run. The
        // install-finish message (2) restarts the app instead, and the restart is what leads back
        // to this check.
        boolean need = TbsDownloader.needDownload(this, TbsDownloader.DOWNLOAD_OVERSEA_TBS);
        if (need) {
            updateInfoView("需重新下载内核，请稍后...");
            TbsDownloader.startDownload(this);
        }
        else {
            QbSdk.initX5Environment(getApplicationContext(), cb);
        }
    }

    private void initBroadcastReceiver()
    {
        this.receiver = new AlarmBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The same string is kept in App_BroadcastReceiverAction for the action check in
        // AlarmBroadcastReceiver.
        this.App_BroadcastReceiverAction = this.getPackageName() + ".activity.action";
        intentFilter.addAction(this.App_BroadcastReceiverAction);
        this.registerReceiver(receiver, intentFilter);
    }

    private void uninitBroadcastReceiver()
    {
        // The receiver is set in onCreate; the null check covers a destroy before that assignment.
        if (this.receiver != null) {
            this.unregisterReceiver(receiver);
        }
    }

    private void enableMonitor()
    {
        // Starts the service only if AppUtil does not report '<package>.MonitoringService' as
        // running, so repeated enable requests do not start it again.
        boolean isworked = AppUtil.isServiceWorked(this, this.getPackageName() + ".MonitoringService");
        if (!isworked) {
            Intent wpintent = new Intent(this, MonitoringService.class);
            // MonitoringService.onStartCommand does not read the intent, so this action and flag
            // have no effect on what the service does.
            wpintent.setAction("android.intent.action.RESPOND_VIA_MESSAGE");

            wpintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startService(wpintent);
        }
    }

    /**
     * Does not call stopService. It sends "kill_self" on '<package>.service.action', which
     * MonitoringService's own receiver handles by stopping itself and ending its process.
     */
    private void disableMonitor()
    {
        boolean isworked = AppUtil.isServiceWorked(this, this.getPackageName() + ".MonitoringService");
        if (isworked) {
            String ACTION_NAME = this.getPackageName() + ".service.action";

            Intent intent = new Intent();
            intent.setAction(ACTION_NAME);

            intent.putExtra("name", "kill_self");
            this.sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * Created on the activity's thread, so messages run on the main looper. msg.what picks the
     * branch and arg1 carries the SDK state code.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        int msgwhat = msg.what;
        int msgcode = msg.arg1;

        if (msgwhat == 0)
        {
            updateInfoView("下载进度(%):" + msgcode);
        }
        else if (msgwhat == 1)
        {
            updateInfoView("下载完成，等待安装..." + msgcode);
            // A download-finish with code 110 replaces the waiting text with an error line and
            // shows the restart button. Any other code leaves only the "waiting to install" text.
            if (msgcode == 110) {
                updateInfoView("下载错误，没有需要下载的..." + msgcode);
                showRestartBtn();
            }
        }
        else if (msgwhat == 2)
        {
            updateInfoView("安装完成，重新启动..." + msgcode);
            // After the kernel installs, the app restarts rather than continuing, so startup runs
            // again from onCreate.
            restartApp();
        }
        else if (msgwhat == 3)
        {
            // The X5-loaded message is the only path to loadWeb, so the page never loads while the
            // engine is failing or downloading.
            loadWeb();
        }
        else if (msgwhat == 4)
        {
            updateInfoView("加载失败，点击按钮以重新启动");
            showRestartBtn();
        }
    }
};

    /**
     * Message.obtain takes a pooled message. whatDo becomes msg.what for the handler's branch and
     * code becomes arg1.
     */
    private void postMessage(int whatDo, int code)
    {
        Message msg = Message.obtain();
        msg.what = whatDo;
        msg.arg1 = code;
        mHandler.sendMessage(msg);
    }

    private void initLoadingView()
    {
        if (!loadingViewInited)
        {
            // Replaces the activity's whole content view with the status layout. The two views may
            // still come back null, which the callers check.
            setContentView(R.layout.activity_main);

            infoView = (TextView) findViewById(R.id.logView1);

            restartBtn = (Button)findViewById(R.id.restartBtn);
            if (restartBtn != null) {
                restartBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restartApp();
                    }
                });
            }

            loadingViewInited = true;
        }
    }

    private void showRestartBtn()
    {
        initLoadingView();

        if (restartBtn != null) {
            restartBtn.setVisibility(View.VISIBLE);
        }
    }

    private void updateInfoView(String text)
    {
        initLoadingView();

        if (infoView != null) {
            infoView.setText(text);
        }
    }

    private void restartApp()
    {
        Context context = getBaseContext();
        // Shared by the restart button and the install-finished message.
        AppUtil.restartApp3(context);
    }

    private void loadWeb()
    {
        // Layers are set up and the base frame is added before the URL loads. The web and logo
        // frames are added only after loadUrl.
        CustomLayerFrame.initAllLayer(this);

        CustomLayerFrame.getLayerFrame(this).addToActivity();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // With "cdvStartInBackground" set, the task moves to the back, but the page below
            // still loads.
            boolean background = bundle.getBoolean("cdvStartInBackground", false);
            if (background) {
                moveTaskToBack(true);
            }
        }

        loadUrl(launchUrl);
        CustomLayerFrame.getLayerFrameWeb(this).addToActivity();
        CustomLayerFrame.getLayerFrameLogo(this).addToActivity();

        // Text zoom at 100 keeps page text at its own size regardless of the system font scale.
        disableWebViewTextZoom();
    }

    private void disableWebViewTextZoom()
    {
        try {
            // The cast expects the engine's view to be the X5 WebView. Any exception, including a
            // failed cast, is printed and the zoom is left unchanged.
            WebView webView = (WebView) this.appView.getEngine().getView();
            WebSettings setting = webView.getSettings();
            setting.setTextZoom(100);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set on a modifier's down event and cleared on its up event. The chord tables below then act
     * on the up event of the other key while the modifier is still held.
     */
    boolean isCtrlDown = false;
    boolean isAltDown = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();

        if ((keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            isCtrlDown = true;
        }
        else if ((keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT)
                && event.getAction() == KeyEvent.ACTION_UP) {
            isCtrlDown = false;
        }

        if ((keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            isAltDown = true;
        }
        else if ((keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT)
                && event.getAction() == KeyEvent.ACTION_UP) {
            isAltDown = false;
        }

        // Fires on the letter's up event, for example Ctrl down, S down, S up opens system
        // settings. If Ctrl and Alt are both held, a key can match in both tables.
        if (isCtrlDown && event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_S) {
                callSettingsActivity(Settings.ACTION_SETTINGS); //系统设置
            }
            else if (keyCode == KeyEvent.KEYCODE_M) {
                callSettingsActivity(Settings.ACTION_HOME_SETTINGS); //主屏幕设置
            }
            else if (keyCode == KeyEvent.KEYCODE_W) {
                callSettingsActivity(Settings.ACTION_WIFI_SETTINGS); //WIFI设置
            }
            else if (keyCode == KeyEvent.KEYCODE_MINUS) {
                sendShortKey("reduceSlider");
            }
            else if (keyCode == KeyEvent.KEYCODE_EQUALS) {
                sendShortKey("addSlider");
            }
            else if (keyCode == KeyEvent.KEYCODE_1) {
                sendShortKey("toggleSlider");
            }
            else if (keyCode == KeyEvent.KEYCODE_2) {
                sendShortKey("scaleVmScreen");
            }
            else if (keyCode == KeyEvent.KEYCODE_3 || keyCode == KeyEvent.KEYCODE_4) {
                // ctrl+3 / ctrl+4 are reserved and do nothing
            }
            else if (keyCode == KeyEvent.KEYCODE_5) { // 切换到时间页面
                sendShortKey("toggleTimePage");
            }
            else if (keyCode == KeyEvent.KEYCODE_U) {
                sendShortKey("cmd+u");
            }
        }

        // Alt chords map mostly to page shortcuts. Alt+Up and Alt+Down switch channel here without
        // clearing actionText, unlike the plain arrow keys.
        if (isAltDown && event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                sendShortKey("alt+esc");
            }
            else if (keyCode == KeyEvent.KEYCODE_B) {
                sendShortKey("alt+b");
            }
            else if (keyCode == KeyEvent.KEYCODE_1) {
                // alt+1 is reserved and does nothing
            }
            else if (keyCode == KeyEvent.KEYCODE_7) { //alt+7
                sendShortKey("alt+7");
            }
            else if (keyCode == KeyEvent.KEYCODE_8) {
                sendShortKey("alt+8");
            }
            else if (keyCode == KeyEvent.KEYCODE_9) {
                sendShortKey("alt+9");
            }
            else if (keyCode == KeyEvent.KEYCODE_EQUALS || keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_GRAVE) {
                // reserved, does nothing
            }
            else if (keyCode == KeyEvent.KEYCODE_C) {
                sendShortKey("showChannel");
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                sendShortKey("channelNext");
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                sendShortKey("channelUp");
            }
            else if (keyCode == KeyEvent.KEYCODE_Z) {
                sendShortKey("zaibei");
            }
            else if (keyCode == KeyEvent.KEYCODE_P) { //pause or play
                sendShortKey("startstop");
            }
            else if (keyCode == KeyEvent.KEYCODE_R) {
                sendShortKey("reload_window");
            }
            else if (keyCode == KeyEvent.KEYCODE_N) {
                sendShortKey("showNotifyLight");
            }
            else if (keyCode == KeyEvent.KEYCODE_M) {
                sendShortKey("showMessageInfo");
            }
            else if (keyCode == KeyEvent.KEYCODE_J) {
                sendShortKey("showMatterInfo");
            }
            else if (keyCode == KeyEvent.KEYCODE_K) {
                sendShortKey("showBackupChannelInfo");
            }
            else if (keyCode == KeyEvent.KEYCODE_E) {
                sendShortKey("showReleaseInfo");
            }
            else if (keyCode == KeyEvent.KEYCODE_L) {
                sendShortKey("showChannelProgramInfo");
            }
            else if (keyCode == KeyEvent.KEYCODE_A) {
                sendShortKey("showScreenDotLine");
            }
            else if (keyCode == KeyEvent.KEYCODE_H) {
                sendShortKey("showControlPanel");
            }
            else if (keyCode == KeyEvent.KEYCODE_U) {
                sendShortKey("alt+u");
            }
            else if (keyCode == KeyEvent.KEYCODE_D) {
                sendShortKey("showWindowRuler");
            }
            else if (keyCode == KeyEvent.KEYCODE_S) {
                sendShortKey("showPageSettings");
            }
            else if (keyCode == KeyEvent.KEYCODE_F) {
                sendShortKey("alt+f");
            }
        }

        // Without modifiers, digits add to the pending code, and Up/Down drop any pending code
        // before switching channel.
        if (!isCtrlDown && !isAltDown  && event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) { // 0 - 9
                // For the 0–9 keycodes, getUnicodeChar gives the digit character, so KEYCODE_7
                // appends "7".
                char ch = (char)event.getUnicodeChar();
                actionText += Character.toString(ch);

                handleActionText();
            }
            else {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { //切换上一频道
                    actionText = "";
                    Toast.makeText(this, "切换上个频道", Toast.LENGTH_SHORT).show();
                    sendShortKey("channelUp");
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { //切换下一频道
                    actionText = "";
                    Toast.makeText(this, "切换下个频道", Toast.LENGTH_SHORT).show();
                    sendShortKey("channelNext");
                }
            }
        }

        // Every event still reaches super, so none of these shortcuts consumes its key.
        return super.dispatchKeyEvent(event);
    }

    /**
     * actionText collects typed digits until runActionText clears it. countDownTimer holds the one
     * pending timer.
     */
    String actionText = "";
    CountDownTimer countDownTimer = null;

    /**
     * Each digit restarts a 3000 ms timer (its 1000 ms ticks do nothing) and shows the code typed
     * so far. Typing 0, 1, 0 within three seconds of each other runs "010" three seconds after the
     * last 0.
     */
    private void handleActionText()
    {
        startCountdown(3000, 1000);

        Toast.makeText(this, actionText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Exact codes map to settings screens or shortcut names. Any code starting with "200" is sent
     * as is, so "20015" broadcasts "20015". Codes have no length limit, so "0101" matches nothing.
     * actionText is cleared whether or not a code matched.
     */
    private void runActionText()
    {
        if (!actionText.isEmpty()) {
            if ("000".equals(actionText)) {
                callSettingsActivity(Settings.ACTION_SETTINGS);
            }
            else if ("001".equals(actionText)) {
                callSettingsActivity(Settings.ACTION_HOME_SETTINGS);
            }
            else if ("002".equals(actionText)) {
                callSettingsActivity(Settings.ACTION_WIFI_SETTINGS);
            }
            else if ("010".equals(actionText)) {
                sendShortKey("showControlPanel");
            }
            else if ("011".equals(actionText)) {
                sendShortKey("showChannel");
            }
            else if ("012".equals(actionText)) {
                sendShortKey("showChannelProgramInfo");
            }
            else if ("060".equals(actionText)) {
                sendShortKey("showNotifyLight");
            }
            else if ("061".equals(actionText)) {
                sendShortKey("showMessageInfo");
            }
            else if ("062".equals(actionText)) {
                sendShortKey("showReleaseInfo");
            }
            else if ("063".equals(actionText)) {
                sendShortKey("showScreenDotLine");
            }
            else if ("064".equals(actionText)) {
                sendShortKey("showWindowRuler");
            }
            else if ("065".equals(actionText)) {
                sendShortKey("showPageSettings");
            }
            else if ("067".equals(actionText)) {
                sendShortKey("showMatterInfo");
            }
            else if ("068".equals(actionText)) {
                sendShortKey("toggleTimePage");
            }
            else if ("069".equals(actionText)) {
                sendShortKey("showBackupChannelInfo");
            }
            else if ("070".equals(actionText)) {
                sendShortKey("zaibei");
            }
            else if ("071".equals(actionText)) {
                sendShortKey("startstop");
            }
            else if ("087".equals(actionText)) {
                sendShortKey("alt+7");
            }
            else if ("088".equals(actionText)) {
                sendShortKey("alt+8");
            }
            else if ("089".equals(actionText)) {
                sendShortKey("alt+9");
            }
            else if ("090".equals(actionText)) {
                sendShortKey("alt+u");
            }
            else if ("091".equals(actionText)) {
                sendShortKey("alt+esc");
            }
            else if ("092".equals(actionText)) {
                sendShortKey("alt+b");
            }
            else if ("093".equals(actionText)) {
                sendShortKey("reload_window");
            }
            else if ("094".equals(actionText)) {
                sendShortKey("alt+f");
            }
            else if ("100".equals(actionText)) {
                sendShortKey("upgrade_helper_h9");
            }
            else if ("101".equals(actionText)) {
                sendShortKey("upgrade_helper_h50");
            }
            else if (actionText.startsWith("200")) {
                sendShortKey(actionText);
            }

            actionText = "";
        }
    }

    private void cancelCountdown()
    {
        // Cancelling and nulling the timer lets startCountdown replace it without two timers both
        // calling runActionText.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void startCountdown(long countdownMillis, long countdownInterval)
    {
        cancelCountdown();

        countDownTimer = new CountDownTimer(countdownMillis, countdownInterval) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                runActionText();
            }
        }.start();
    }

    private void callSettingsActivity(String action)
    {
        Intent intent = new Intent(action);
        // A settings screen missing on the device only prints the stack trace; no message is shown
        // to the user.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every shortcut is an ordered broadcast on '<package>.action.shortkey' with the name in the
     * "shortKey" extra and no receiver permission.
     */
    private void sendShortKey(String key)
    {
        String ACTION_NAME = this.getPackageName() + ".action.shortkey";

        Intent intent = new Intent();
        intent.setAction(ACTION_NAME);

        intent.putExtra("shortKey", key);
        this.sendOrderedBroadcast(intent, null);
    }
}
