/*
 * Static helpers over Android system services. They query ActivityManager for running services,
 * processes and the top task, and relaunch this app through its launcher intent. They also start
 * another app's activity, check PackageManager for installed packages, build log and data folders
 * under the external files directory, and apply brightness or grayscale to an activity's window.
 * No state is shared between calls apart from the log tag, so the methods can be called in any
 * order.
 */
package com.bg.ipcrenderer2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.List;

public class AppUtil {

    /**
     * Tag for the Log.d calls in this class; only the restart, launch, brightness and grayscale
     * methods log.
     */
    private static String TAG = "ipcrenderer2::AppUtil";

    /**
     * 判断服务是否开启
     *
     * @return
     */
    public static boolean isServiceWorked(Context context, String serviceName) {
        // Integer.MAX_VALUE asks for every running service the system will report, so the scan is
        // not cut short by a count limit.
        List<ActivityManager.RunningServiceInfo> runningService = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
        if (runningService != null && runningService.size() > 0) {
            for (int i = 0; i < runningService.size(); i++) {
                // The fully qualified class name is compared exactly, so serviceName must carry
                // the package prefix as well as the simple class name.
                if (runningService.get(i).service.getClassName().toString().equals(serviceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取前台的app的包名
     *
     * @param context
     * @return
     */
    public static String getForeground(Context context) {
        // An empty string, not null, is returned when no task is reported, so callers can compare
        // the result without a null check.
        String packageName = "";
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested, and its top activity's package is taken as the
        // foreground app.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (null != runningTaskInfos && runningTaskInfos.size() > 0) {
            ActivityManager.RunningTaskInfo componentInfo = runningTaskInfos.get(0);
            // 返回前台栈的组件名称
            ComponentName componentName = componentInfo.topActivity;
            packageName = componentName.getPackageName();
        }
        return packageName;
    }

    /***
     * 判断进程是否存在
     *
     * @param context
     * @param appInfo
     * @return
     */
    public static boolean isRunningProcess(Context context, String appInfo) {
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppPs = myManager.getRunningAppProcesses();
        if (runningAppPs != null && runningAppPs.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppPs) {
                // This is an exact match on the process name; TextUtils.equals also lets a null
                // appInfo match a process whose name is null.
                if (TextUtils.equals(processInfo.processName, appInfo)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断程序是否在包名为pkg，类名为cls的上下文中
     *
     * @param context
     * @param pkg
     * @param cls
     * @return
     */
    public static boolean isClsRunning(Context context, String pkg, String cls) {
        boolean ret = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // 只获取最近运行的一个任务栈
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // Only the single most recent task is inspected; with no task reported the answer is false.
        ActivityManager.RunningTaskInfo task = tasks.isEmpty() ? null : tasks.get(0);
        if (null != task) {
            // Both the package and the fully qualified class name of the top activity must match;
            // if either differs, the result is false.
            ret = TextUtils.equals(task.topActivity.getPackageName(), pkg) && TextUtils
                    .equals(task.topActivity.getClassName(), cls);
        }
        return ret;
    }

    /**
     * 重启整个APP
     *
     * @param context
     */
    public static void restartApp(final Context context) {
        Log.d(TAG, "restartApp");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context. The start
        // request is issued before killProcess, and the current process then ends at once.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 重启整个APP
     *
     * @param context
     */
    public static void restartApp2(final Context context) {
        Log.d(TAG, "restartApp2");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Unlike restartApp, the process is kept. FLAG_ACTIVITY_CLEAR_TOP brings the launcher
        // activity forward and finishes the activities above it in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 退出进程，2秒后由AlarmManager重新启动整个APP
     */
    public static void restartApp3(Context mContext) {
        Log.d(TAG, "restartApp3");
        Intent mStartActivity = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // The request code is fixed. With FLAG_CANCEL_CURRENT, a pending intent from an earlier
        // call with the same code is cancelled and replaced, so repeated calls leave one scheduled
        // launch.
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires at wall-clock time now plus 2000 ms. It must be set before System.exit,
        // because nothing in this process runs after that call.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);
        System.exit(0);
    }


    /**
     * 启动其他app的包名为pkgName，主入口为className的应用
     *
     * @param context
     * @param pkgName
     * @param className
     * @param bundle
     */
    public static void launchApp(Context context, String pkgName, String className, Bundle bundle) {
        Log.d(TAG, "launchApp..." + pkgName);
        // The explicit component set below decides which activity opens; ACTION_VIEW only rides
        // along. NEW_TASK is needed because the caller may not be an Activity, and extras are
        // added only when a bundle is given.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(pkgName, className);
        context.startActivity(intent);
    }

    /**
     * APP日志路径
     *
     * @param context
     * @return
     */
    public static String getAppLogDir(Context context) {
        // mkdirs runs every time and its result is ignored; when the folder already exists nothing
        // changes and the same absolute path is returned.
        File fileLogDir = new File(context.getExternalFilesDir(null), "logs");
        fileLogDir.mkdirs();
        return fileLogDir.getAbsolutePath();
    }

    /**
     * APP data路径
     *
     * @param context
     * @return
     */
    public static String getAppDataDir(Context context) {
        // Same scheme as getAppLogDir, with a data folder beside logs under the app's external
        // files directory.
        File fileDataDir = new File(context.getExternalFilesDir(null), "data");
        fileDataDir.mkdirs();
        return fileDataDir.getAbsolutePath();
    }

    /**
     * 检测应用是否被安装过检测指定包名的应用是否被安装过
     *
     * @param context 上下文
     * @param pkgName 要检测的应用包名
     * @return 是否被安装过
     */
    public static boolean checkAppInstalled(Context context, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed. The
            // catch turns that into a false result, so a stack trace is printed on every miss.
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * 另一种检测应用是否被安装过
     *
     * @param context 上下文
     * @param pkgName 要检测的应用包名
     * @return 是否被安装过
     */
    public static boolean checkAppInstalled2(Context context, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        // All installed packages are listed and scanned in order, so a miss simply returns false
        // with no exception.
        List<PackageInfo> info = packageManager.getInstalledPackages(0);
        if (info == null || info.isEmpty()) {
            return false;
        }
        for (int i = 0; i < info.size(); i++) {
            if (pkgName.equals(info.get(i).packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 另一种检测应用是否被安装过，获取app的包信息
     *
     * @param context 上下文
     * @param pkgName 要检测的应用包名
     * @return 包信息，未安装时为null
     */
    public static PackageInfo getAppInstalled2(Context context, String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return null;
        }
        List<PackageInfo> info = context.getPackageManager().getInstalledPackages(0);
        if (info == null || info.isEmpty()) {
            return null;
        }
        for (int i = 0; i < info.size(); i++) {
            // The first entry whose packageName matches is returned; null means an empty name, an
            // empty package list, or no match.
            if (pkgName.equals(info.get(i).packageName)) {
                return info.get(i);
            }
        }
        return null;
    }

    public static void updateBrightness(Activity activity, int value) {
        /**
         * 以200为最大值换算成0~1之间的窗口亮度
         */
        float mBrightness = value / 200.0f;
        // Worked example: value 100 gives 0.5, value 200 gives 1.0, and 300 gives 1.5, which is
        // capped to 1 here.
        if (mBrightness > 1) {
            mBrightness = 1;
        }
        Log.d(TAG, "updateBrightness:" + value + "->" + mBrightness);
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = mBrightness;// f >= 0.0f && f <= 1.0f
        // The attributes must be set back on the window for the new brightness to apply; editing
        // lp alone does not change the screen.
        activity.getWindow().setAttributes(lp);

    }

    public static void updateGrayscale(Activity activity, int value) {
        // The value is a percentage of gray: 30 gives 0.3, and anything over 100 is capped at 1.
        float mGrayscale = value / 100.f;
        if (mGrayscale > 1) {
            mGrayscale = 1;
        }
        Log.d(TAG, "updateGrayscale:" + value + "->" + mGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation is the complement of gray. An input of 30 gives saturation 0.7, and 100 gives
        // 0, which draws the window fully in gray; 0 leaves colours unchanged.
        float sat = (1 - mGrayscale);
        cm.setSaturation(sat);//饱和度
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        // The filter rides on the hardware layer paint of the decor view, so it covers the whole
        // window content; each call replaces the previous layer paint.
        activity.getWindow().getDecorView().setLayerType(View.LAYER_TYPE_HARDWARE, paint);

    }
}
