/*
 * Drives MainActivity through Robolectric's controllers and shadows, and records what happens as
 * lines in out. Most actions do their work through guard or on the JavaBridge thread and then call
 * settle. settle idles the main looper and, in rounds, answers permission requests, runs started
 * services and reacts to started activities until nothing is left. It then copies page events,
 * toasts and broadcasts into out. foreground and the services map are the device state that
 * updateTasks and runServices publish to ActivityManager. start must come before any action that
 * touches the activity, since those read controller, and close ends the run.
 */
package com.cylenor.rktv2.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bg.ipcrenderer2.CustomLayerFrame;
import com.bg.ipcrenderer2.CustomViewFrame;
import com.bg.ipcrenderer2.TimeUtil;
import com.cylenor.rktv2.MainActivity;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.log4j.LogManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device and the page around the app, under Robolectric: starts MainActivity from the
 * launcher intent, answers permission requests as a user would, runs the services the app starts,
 * keeps the running tasks and services that ActivityManager reports, calls the plugin from a
 * JavaBridge thread as the page's cordova.exec does, presses remote keys, and writes what the app
 * shows or sends to {@link #out}. Holds no app logic.
 */
public class Device {
    /**
     * The app's own package: the launch intent and the ComponentNames of running services are
     * built from it.
     */
    public static final String PKG = "com.cylenor.rktv2";
    /**
     * A second installed package, used as the sender of outside broadcasts and as the top task
     * while the app is in the background.
     */
    private static final String LAUNCHER = "com.cylenor.launcher";

    /**
     * Output lines in the order they happened. HostSession prints and clears this list after each
     * action, locking it while it does so.
     */
    public final List<String> out = Collections.synchronizedList(new ArrayList<String>());
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until start() runs. Most actions go through activity(), which reads it.
     */
    public ActivityController<MainActivity> controller;
    /**
     * Read on each new permission request, so changing it affects only requests answered
     * afterwards.
     */
    public boolean allowPermissions = true;

    /**
     * Stands in for the thread on which a WebView delivers cordova.exec calls. bridge() posts work
     * to its looper.
     */
    private final HandlerThread bridge = new HandlerThread("JavaBridge");
    /**
     * Live services keyed by class name. Insertion order keeps the running-services report in
     * start order, and a second start of the same name reuses the existing controller.
     */
    private final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    /**
     * The request object already answered. Robolectric keeps returning the last request, so this
     * stops it from being answered again on every settle round.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * The component reported as the top of the task. It is compared with MainActivity to decide
     * whether the app is in front.
     */
    private ComponentName foreground;
    /**
     * How far the cumulative broadcast list in Robolectric has already been copied to out.
     */
    private int broadcastsSeen;
    /**
     * How far the cumulative toast list has already been copied to out, so each toast is reported
     * once.
     */
    private int toastsSeen;
    /**
     * Counter for callback ids. The first call uses "page1", because start() uses "page0" for its
     * addEventListener.
     */
    private int callbacks;

    public Device() {
        // Makes Process.myPid() return the host JVM's real pid, so a pid the app reads belongs to
        // this process.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // From here on, System.exit or a kill command run by the app is recorded instead of ending
        // the JVM, and ended() reports it.
        ExitTrap.arm();
        // PageShadow.events is static, so events left over from an earlier Device are dropped.
        PageShadow.events.clear();
        // Lets Robolectric fire alarms on its own as its clock reaches them, instead of holding
        // them until a test fires them.
        ShadowAlarmManager.setAutoSchedule(true);
        // the device's decoder: every media file plays for 10 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Started before any call, because bridge() needs this thread's looper.
        bridge.start();
        // Installing the launcher package lets createPackageContext(LAUNCHER) in send() succeed.
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = LAUNCHER;
        shadowOf(app.getPackageManager()).installPackage(launcher);
    }

    /** The launcher starts MainActivity; the page loads and subscribes to the plugin's events. */
    public Device start() {
        // a new process: the app's singletons start empty
        ReflectionHelpers.setStaticField(CustomLayerFrame.class, "s_frame", null);
        // Each of these statics is cleared the same way as s_frame, so a second start() in the
        // same JVM finds no frames from the first.
        ReflectionHelpers.setStaticField(CustomLayerFrame.class, "s_frameWeb", null);
        ReflectionHelpers.setStaticField(CustomLayerFrame.class, "s_frameLogo", null);
        ReflectionHelpers.setStaticField(CustomViewFrame.class, "s_CustomViewFrame", null);
        ReflectionHelpers.setStaticField(CustomViewFrame.class, "s_CustomViewFrameLogo", null);
        // The TimeUtil singleton is replaced with a freshly constructed instance through
        // reflection rather than left null.
        ReflectionHelpers.setStaticField(TimeUtil.class, "g_TimeUtil", ReflectionHelpers.callConstructor(TimeUtil.class));
        // Resolved from the app's manifest the way the launcher would resolve it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(PKG);
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        // The app is the top task from the moment it is launched.
        foreground = launch.getComponent();
        // setup() takes the activity through create, start, resume and making it visible, with any
        // exception going to the app's uncaught handler.
        guard(() -> controller.setup());
        // Handles permission requests and services started during creation before the page is
        // simulated.
        settle();
        // Null when no Cordova engine view with id 100 exists. In that case there is no page load
        // and no subscription.
        CordovaWebView web = webView();
        if (web != null) {
            // The first android.webkit.WebView in the decor view is found depth-first, and
            // PageShadow has recorded the URL it last loaded.
            android.webkit.WebView page = systemWebView(activity().getWindow().getDecorView());
            String url = ((PageShadow) Shadow.extract(page)).page;
            // Robolectric runs no page load, so the WebViewClient's start and finish callbacks are
            // invoked directly with that URL.
            shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
            shadowOf(page).getWebViewClient().onPageFinished(page, url);
            // This is the page's subscription to "android.ipcRenderer" events, made on the
            // JavaBridge thread under callback id page0 as the page's JavaScript would.
            bridge(() -> web.getPluginManager().exec("broadcaster", "addEventListener", "page0", "[\"android.ipcRenderer\"]"));
        }
        settle();
        return this;
    }

    public MainActivity activity() {
        return controller.get();
    }

    public CordovaWebView webView() {
        // The Cordova engine view is looked up by the fixed id 100. Any other kind of view, or
        // none, yields null.
        View view = activity().findViewById(100);
        return view instanceof CordovaWebViewEngine.EngineView ? ((CordovaWebViewEngine.EngineView) view).getCordovaWebView() : null;
    }

    /** What the page's cordova.exec(ok, err, "ipcrenderer2", "coolMethod", [json]) does. */
    public Device call(String json) {
        CordovaWebView web = webView();
        // Runs on the JavaBridge thread and waits for it. The JSON is wrapped in brackets as the
        // single argument, and each call gets a new callback id.
        bridge(() -> web.getPluginManager().exec("ipcrenderer2", "coolMethod", "page" + (++callbacks), "[" + json + "]"));
        return settle();
    }

    /** Presses and releases a remote key such as "ALT+P", "CTRL+S", "5" or "DPAD_UP". */
    public Device key(String spec) {
        // Example: "ALT+P" gives ["ALT","P"], so the sequence is ALT down, P down, P up, ALT up.
        // "5" gives one part, so both loops are skipped and only 5 is pressed and released.
        String[] parts = spec.toUpperCase().split("\\+");
        for (int i = 0; i < parts.length - 1; i++) {
            press(KeyEvent.ACTION_DOWN, code(parts[i]));
        }
        int code = code(parts[parts.length - 1]);
        press(KeyEvent.ACTION_DOWN, code);
        press(KeyEvent.ACTION_UP, code);
        // Modifiers are released in reverse order of pressing, as a real keyboard would report
        // them.
        for (int i = parts.length - 2; i >= 0; i--) {
            press(KeyEvent.ACTION_UP, code(parts[i]));
        }
        return settle();
    }

    /** Another app's broadcast with the extra "name". */
    public Device send(String action, String name) {
        Intent intent = new Intent(action);
        // With a null name the intent carries no extras.
        if (name != null) {
            intent.putExtra("name", name);
        }
        return send(intent);
    }

    /** A broadcast from another app: the launcher, which holds none of this app's permissions. */
    public Device send(Intent intent) {
        try {
            // Sending through the launcher's package context gives the broadcast that package's
            // identity instead of the app's.
            app.createPackageContext(LAUNCHER, 0).sendBroadcast(intent);
        } catch (PackageManager.NameNotFoundException e) {
            // Happens only if the launcher package is not installed. The constructor installs it.
            throw new IllegalStateException(e);
        }
        return settle();
    }

    /** A tap on the view with that id name. */
    public Device click(String idName) {
        // The name is resolved in the app's own resources. An unknown name yields 0.
        int id = app.getResources().getIdentifier(idName, "id", PKG);
        guard(() -> activity().findViewById(id).performClick());
        return settle();
    }

    /** The browser core reports to the listener the app gave QbSdk: "progress", "download" or "install" with a code. */
    public Device core(String event, int code) {
        // Reads the listener that QbSdk holds in its private static field, which is the one the
        // app registered.
        TbsListener listener = ReflectionHelpers.getStaticField(QbSdk.class, "tbsListener");
        guard(() -> {
            // Any event other than "progress" or "download" is delivered as an install result.
            if (event.equals("progress")) {
                listener.onDownloadProgress(code);
            } else if (event.equals("download")) {
                listener.onDownloadFinish(code);
            } else {
                listener.onInstallFinish(code);
            }
        });
        return settle();
    }

    /** The user leaves the app (home key) or comes back to it from the launcher. */
    public Device home() {
        // The launcher's activity becomes the top task, so bringBack() and runActivities() treat
        // the app as backgrounded.
        foreground = new ComponentName(LAUNCHER, LAUNCHER + ".MainActivity");
        // The activity is only paused and stopped, not destroyed, so launch() can restart the same
        // instance.
        guard(() -> controller.pause().stop());
        return settle();
    }

    public Device launch() {
        // Restarts the activity only if something else is in front. Otherwise it just republishes
        // the task.
        bringBack();
        return settle();
    }

    /** Lets the clock, the main looper and the app's threads move for ms milliseconds. */
    public Device waitMs(long ms) {
        // Moves in 100 ms steps: a real sleep lets the app's own threads run, then the looper
        // clock advances by the same amount. Example: ms=250 runs the steps t=0, 100 and 200,
        // which is 300 ms. The loop stops early once the process has ended.
        for (long t = 0; t < ms && ended() == null; t += 100) {
            sleep(100);
            guard(() -> shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS));
            settle();
        }
        return settle();
    }

    /** Set when the app ended its own process (System.exit or kill). */
    public String ended() {
        // Null while the app is running.
        return ExitTrap.ended();
    }

    public List<String> alarms() {
        List<String> list = new ArrayList<>();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // "in" is the trigger time minus the current time, so an alarm that is already due
            // shows a value of zero or less.
            list.add("alarm type=" + alarm.type + " in=" + (alarm.triggerAtTime - System.currentTimeMillis()) + "ms " + describe(intent));
        }
        return list;
    }

    /** The screen as a view tree: class, id, text, visibility, size. */
    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        // Starts below the window decor at the content frame that holds the app's own views.
        tree(activity().findViewById(android.R.id.content), "", lines);
        return lines;
    }

    /** The app's process ends: its services and activity are destroyed and its logs closed. */
    public void close() {
        // Services are destroyed first, then the activity. Idling the looper afterwards runs any
        // work posted during teardown.
        for (ServiceController<?> service : services.values()) {
            guard(() -> service.destroy());
        }
        if (controller != null) {
            guard(() -> controller.pause().stop().destroy());
            guard(() -> shadowOf(Looper.getMainLooper()).idle());
        }
        // Closes the log4j appenders the app configured.
        LogManager.resetConfiguration();
        // Lets tasks already posted to the bridge thread finish before its looper quits.
        bridge.quitSafely();
        // After this, an exit call is no longer trapped.
        ExitTrap.disarm();
        // Clears the handler the app installed, so guard in a later run does not forward to it.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Runs the main looper until the app and the device have nothing left to do now. */
    public Device settle() {
        // At most 100 rounds, stopping at once if the app ends its process.
        for (int i = 0; i < 100 && ended() == null; i++) {
            guard(() -> shadowOf(Looper.getMainLooper()).idle());
            // The non-short-circuit | makes all three run every round even when an earlier one
            // already found work.
            boolean more = answerPermission() | runServices() | runActivities();
            // Stops only when the round found nothing and the looper has no message due now.
            if (!more && shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
        }
        // Runs even after the round limit or an exit, so the last events still reach out.
        collect();
        return this;
    }

    private void collect() {
        // Locked because PageShadow adds to this list from whichever thread calls loadUrl, such as
        // the JavaBridge thread.
        synchronized (PageShadow.events) {
            for (String event : PageShadow.events) {
                out.add("event " + event);
            }
            PageShadow.events.clear();
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // The counter indexes into Robolectric's cumulative list, so each toast is reported once
        // across all settle calls.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast text is read from the shadow's "text" field by reflection.
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
            // Newlines are escaped so that one toast stays on one output line.
            out.add("toast " + String.valueOf(text).replace("\n", "\\n"));
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            out.add("broadcast " + describe(broadcasts.get(broadcastsSeen)));
        }
    }

    private boolean answerPermission() {
        if (controller == null) {
            return false;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        // Compared by identity, because the same request object keeps being returned until a new
        // request replaces it.
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allowPermissions) {
                // Granting in the shadow application makes later permission checks in the app see
                // the permission.
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        out.add("permission " + String.join(",", request.requestedPermissions) + " -> " + (allowPermissions ? "allow" : "deny"));
        // Builds the result intent in the form the platform's permission dialog returns: the
        // permission names with one GRANTED or DENIED code per name.
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Delivered through the activity's result dispatch with the requestPermissions prefix,
        // which is the path the platform uses to reach onRequestPermissionsResult.
        guard(() -> shadowOf(activity()).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer));
        // Counts as work, so settle runs another round for whatever the app does next.
        return true;
    }

    private boolean runActivities() {
        boolean any = false;
        Intent intent;
        // Drains every activity start recorded since the last call.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // Not counted as work, so the dialog alone never keeps settle looping.
                continue; // the permission dialog, answered by answerPermission
            }
            any = true;
            out.add("activity " + describe(intent));
            ComponentName component = intent.getComponent();
            // An explicit start of MainActivity brings the app back to the front.
            if (component != null && component.getClassName().equals(MainActivity.class.getName())) {
                bringBack();
            } else if (controller != null && foreground.getClassName().equals(MainActivity.class.getName())) {
                foreground = component != null ? component : new ComponentName("android", intent.getAction());
                guard(() -> controller.pause().stop());
            }
        }
        // Runs even when nothing started, so a finished activity is reported on the next settle.
        updateTasks();
        return any;
    }

    private void bringBack() {
        // Needs controller to be set, since restart() runs only on an existing activity.
        if (!foreground.getClassName().equals(MainActivity.class.getName())) {
            foreground = new ComponentName(PKG, MainActivity.class.getName());
            guard(() -> controller.restart().resume());
        }
        updateTasks();
    }

    private void updateTasks() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = foreground;
        // a finished activity leaves the app with no task
        boolean finished = controller != null && activity().isFinishing();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(finished ? Collections.emptyList() : Collections.singletonList(task));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean runServices() {
        boolean any = false;
        Intent intent;
        // Relies on an explicit component: the class name is both the map key and the class to
        // load.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            String name = intent.getComponent().getClassName();
            out.add("service start " + name);
            ServiceController<?> service = services.get(name);
            if (service == null) {
                try {
                    // Loaded by name because the service class is known only from the intent.
                    service = Robolectric.buildService((Class) Class.forName(name), intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
                // create() runs once per service name. Later starts of the same name only deliver
                // onStartCommand.
                guard(service::create);
            }
            ServiceController<?> started = service;
            // The start id passed is the number of live services. For example, the first service
            // ever started gets start id 1.
            guard(() -> started.startCommand(0, services.size()));
        }
        // A stop request is logged even for a service not in the map. Only a known service is
        // destroyed.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            any = true;
            String name = intent.getComponent().getClassName();
            out.add("service stop " + name);
            ServiceController<?> service = services.remove(name);
            if (service != null) {
                guard(service::destroy);
            }
        }
        // The running-services list is rebuilt from the map every time, so ActivityManager matches
        // exactly the services still alive.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(PKG, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        return any;
    }

    /** Runs device work; an exception that escapes the app's main thread goes to its uncaught handler, as Android does. */
    private void guard(Runnable work) {
        // Once the process has ended, no more device work runs.
        if (ended() != null) {
            return;
        }
        try {
            work.run();
        } catch (Throwable t) {
            // A throwable that follows the exit trap, such as its SecurityException, is dropped,
            // because the process is already gone.
            if (ended() != null) {
                return;
            }
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            if (handler == null) {
                // With no handler installed by the app, the failure propagates to the caller.
                throw t;
            }
            out.add("uncaught " + t);
            try {
                // The app's handler often ends the process. ExitTrap then throws SecurityException
                // here, which marks the end rather than a new failure.
                handler.uncaughtException(Thread.currentThread(), t);
            } catch (SecurityException ended) {
                // the handler ended the process
            }
        }
    }

    private void bridge(Runnable work) {
        // The caller blocks until the bridge thread has run the work, or for 30 seconds at most.
        CountDownLatch done = new CountDownLatch(1);
        new Handler(bridge.getLooper()).post(() -> {
            try {
                work.run();
            } finally {
                // Counted down in finally, so an exception in the work does not leave the caller
                // waiting the full 30 seconds.
                done.countDown();
            }
        });
        try {
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private void press(int action, int code) {
        guard(() -> activity().dispatchKeyEvent(new KeyEvent(action, code)));
    }

    private static int code(String name) {
        // Modifiers map to their left-hand key codes. Every other name is looked up as "KEYCODE_"
        // + name, so "DPAD_UP" gives KEYCODE_DPAD_UP and "5" gives KEYCODE_5.
        if (name.equals("ALT")) {
            return KeyEvent.KEYCODE_ALT_LEFT;
        }
        if (name.equals("CTRL")) {
            return KeyEvent.KEYCODE_CTRL_LEFT;
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        return code;
    }

    private static android.webkit.WebView systemWebView(View view) {
        // Searches depth-first and returns the first WebView found, or null if there is none.
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.webkit.WebView found = systemWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tree(View view, String indent, List<String> lines) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            // A resource id has a non-zero package byte in its top 8 bits and is printed by entry
            // name. A plain id such as 100 gives 100>>>24 == 0 and is printed as a number.
            boolean named = (view.getId() >>> 24) != 0;
            line.append(" id=").append(named ? app.getResources().getResourceEntryName(view.getId()) : view.getId());
        }
        if (view instanceof TextView) {
            line.append(" text=\"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof android.webkit.WebView) {
            // Shows the last page URL that PageShadow recorded for this web view.
            line.append(" url=").append(((PageShadow) Shadow.extract(view)).page);
        }
        line.append(view.getVisibility() == View.VISIBLE ? " visible" : view.getVisibility() == View.GONE ? " gone" : " invisible");
        line.append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        lines.add(line.toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tree(group.getChildAt(i), indent + "  ", lines);
            }
        }
    }

    static String describe(Intent intent) {
        // The action is written first, and a missing action appears as "null". Extras follow in
        // sorted key order so output stays stable. Example: action A with name=x gives "A name=x".
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) {
            text.append(' ').append(intent.getComponent().flattenToShortString());
        }
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            List<String> keys = new ArrayList<>(extras.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }

    private static void sleep(long ms) {
        try {
            // Interrupted sleeps end early, and the interrupt flag is restored for the caller.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
