/*
 * Runs as a sticky background watchdog. Every five seconds it checks whether MainActivity is
 * running or the app's package is in the foreground, and if neither is true it starts MainActivity
 * in a new task. It sets up log4j from an optional "level" in log4js.json in the app data dir
 * before any log4android call, and shuts logging down on destroy. A receiver on
 * '<package>.service.action' ends the service and its process when it gets the name "kill_self",
 * which MainActivity.disableMonitor sends.
 */
package com.cylenor.rktv2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.bg.ipcrenderer2.AppUtil;
import com.bg.ipcrenderer2.ConfigureLog4J;
import com.bg.ipcrenderer2.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class MonitoringService extends Service {

    private final static String TAG = "ipcrenderer2:MonitoringService";

    @Override
    public void onCreate(){
        super.onCreate();
        Log.d(TAG, "onCreate~");
        // Configured before the first log4android call, so that message already goes to the file
        // at the chosen level.
        initLog();
        log4android.info("onCreate~");

        // Set before registering, so the receiver's equals check compares against the full action
        // rather than the initial empty string.
        this.ACTION_NAME = this.getPackageName() + ".service.action";
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NAME);
        this.registerReceiver(broadcastReceiver, intentFilter);

        // The first check runs at once (delay 0), then every 5000 ms on the Timer's own thread,
        // not the main thread.
        this.timer.schedule(this.task, 0, 5*1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Log.d(TAG, "onStartCommand~");
        log4android.info("onStartCommand~");
        // START_STICKY asks the system to recreate the service after its process is killed. The
        // start intent itself is not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent){
        Log.d(TAG, "onBind~");
        log4android.warn("onBind~");
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d(TAG, "onDestroy~");
        log4android.info("onDestroy~");

        // The receiver, task and timer are all released here so no check runs after destroy.
        unregisterReceiver(this.broadcastReceiver);

        if (this.task != null) {
            this.task.cancel();
        }
        if (this.timer != null) {
            this.timer.cancel(); // 不需要的时候可以停止计时器
        }
        shutdownLog();
    }

    private String ACTION_NAME = "";

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive:" + action);
            log4android.info("onReceive:" + action);

            if (ACTION_NAME.equals(action)) {
                String name = intent.getStringExtra("name");
                if (name != null && !name.equals("")) {
                    if ("kill_self".equals(name)) {
                        action_killMyselfPid();
                    }
                }
            }
        }
    };

    /**
     * Stops the service, then runs "kill -9" on its own pid through Runtime.exec and calls
     * System.exit(0) without waiting for that command. If exec throws, the error is printed and
     * the process keeps running after the stop request.
     */
    private void action_killMyselfPid() {
        Log.d(TAG, "action_killMyselfPid!!!");
        log4android.warn("action_killMyselfPid!!!");

        int pid = android.os.Process.myPid();

        String cmd = "kill -9 " + pid;
        Log.e(TAG, "killMyselfPid: " + cmd);

        Intent sintent = new Intent(this, MonitoringService.class);
        stopService(sintent);

        try {
            Runtime.getRuntime().exec(cmd);
            System.exit(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            checkIsAlive();
        }
    };

    private Timer timer = new Timer();

    private void checkIsAlive() {
        // The timestamp is used only in the debug log line.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String time = sdf.format(new Date());
        Log.d(TAG, "checkIsAlive once: " + time);

        String pkgName = this.getApplication().getPackageName();
        boolean mainActivityOnTop = AppUtil.isClsRunning(this, pkgName, pkgName + ".MainActivity");
        String topPkgName = AppUtil.getForeground(this);
        boolean appOnTop = topPkgName.equals(pkgName);

        // The app counts as alive if either test passes. For example, the activity still running
        // behind another app gives true, false, so no relaunch happens.
        boolean isAlive = mainActivityOnTop || appOnTop;
        Log.d(TAG, "alive info:" + mainActivityOnTop + "--" + appOnTop + ":" + pkgName + "-" + topPkgName);

        if (!isAlive) {
            log4android.info("alive info:" + mainActivityOnTop + "--" + appOnTop + ":" + pkgName + "-" + topPkgName);
            Log.e(TAG, "start app");
            log4android.error("start app");

            Intent intent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context, not from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
        }
    }

    private final Logger log4android = Logger.getLogger(MonitoringService.class);

    private void initLog() {
        // The level defaults to "info" and is replaced only by a non-empty "level" string from the
        // file. A parse error or missing key is printed, and the default is kept.
        String defLevel = "info";

        String appPath = AppUtil.getAppDataDir(this);
        final String fileFullPath = appPath + File.separator + "log4js.json";
        String content = FileUtil.ReadContentFromFile(fileFullPath);

        if (content != "") {
            try {
                JSONObject jsonObject = new JSONObject(content);
                String level = jsonObject.getString("level");
                if (level != null && !level.equals("")) {
                    defLevel = level;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String logPath = AppUtil.getAppLogDir(this);
        // Service logs go to rktv-service.txt in the app's log dir at the chosen level.
        ConfigureLog4J.configure(defLevel, logPath, "rktv-service.txt");
    }

    private void shutdownLog() {
        // Flushes and closes the log4j appenders opened by initLog.
        LogManager.shutdown();
    }
}
