/*
 * Records an uncaught exception with its stack trace in both Android's log and log4j at fatal
 * level, then restarts the app through AppUtil.restartApp3 using the context given at
 * construction.
 */
package com.bg.ipcrenderer2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.apache.log4j.Logger;

/**
 * The app's crash handler: logs the uncaught exception with its stack, then restarts the app.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ipcrenderer2::MyExceptionHandler";
    private final Logger log4android = Logger.getLogger(MyExceptionHandler.class);

    private Context context;

    public MyExceptionHandler(Context context, Activity activity) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaughtException in " + thread.getName(), ex);
        log4android.fatal("uncaughtException in thread " + thread.getName(), ex);

        // Runs only after both log writes, so the crash is on record before the restart begins.
        AppUtil.restartApp3(context);
    }
}
