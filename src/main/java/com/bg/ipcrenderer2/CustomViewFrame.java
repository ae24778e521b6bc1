/*
 * Plays a scheduled signage layout: the frame keeps two ViewContainer children, so one item can be
 * preloaded while another plays, and swaps them by play index. prepareOrPlay builds a container
 * from a JSON array of regions, each becoming a player chosen by format and rotation. play(index)
 * shows the prepared container and releases the other one, and an elapsed-realtime alarm can call
 * play when a preloaded item's schedule time falls due. Players prepared for immediate play seek
 * to the time elapsed since their schedule time, so playback lines up with TimeUtil's clock.
 * Settings stored by setPlaySetting or setPlaySetting2 (content mode, screen and scaled sizes,
 * rotation, user agent) and updateVideoVolume are read by the inner players when they lay out or
 * set volume. init must run before any alarm is set, and with the anchor flag set a one-second
 * loop refreshes the debug text.
 */
package com.bg.ipcrenderer2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomViewFrame extends FrameLayout {

	protected static final String TAG = "CustomViewFrame";
	private final Logger log4android = Logger.getLogger(CustomViewFrame.class);

	/**
	 * Cached instances returned by getViewFrame and getViewFrameLogo; once set, later calls reuse
	 * them and ignore the Activity passed in.
	 */
	private static CustomViewFrame s_CustomViewFrame = null;
	private static CustomViewFrame s_CustomViewFrameLogo = null;

	/**
	 * Lead-time threshold in ms for tryStartAppTimer: an alarm is set only when the schedule time
	 * is more than this far ahead. It is not the debug refresh period, which is 1000 ms.
	 */
	private static final int TIMER_INTERVAL = 5000; // 5s
	/**
	 * Bound to the looper of the thread that constructs the frame; runnable reschedules itself on
	 * it every second until stopRunnable removes it.
	 */
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable(){
		public void run() {
			doRunnable();

			// Reposting from inside run keeps the one-second refresh going; startRunnable removes
			// any pending copy first, so repeated starts never stack two loops.
			handler.postDelayed(runnable, 1000);
		}
	};

	/**
	 * Static, so every frame shares one action string; initBroadcastReceiver rewrites it with the
	 * package name before registering.
	 */
	private static String ALARM_ACTION_TIMER = ".actionplay.timer";
	private BroadcastReceiver receiver = null;
	private AlarmManager alarmManager = null;
	private PendingIntent pendingIntent = null;

	/**
	 * Index waiting for the alarm, or -1 when none; scheduleTime and endTime bound the window in
	 * which timerAction will still play it.
	 */
	private int preparePlayIndex = -1;
	private long scheduleTime = -1L;
	private long endTime = -1L;
	/**
	 * Index most recently asked to play; updateTextInfo compares the containers' indices against
	 * it.
	 */
	private int currentPlayIndex = -1;

	private Activity activity;
	/**
	 * The two alternating containers; one whose getPlayIndex is -1 is free, and prepareOrPlay
	 * fills vc1 first when it is.
	 */
	private ViewContainer vc1, vc2;

	private ImageView logoImageView;

	private TextView textViewInfo = null;

	/**
	 * While true, play returns at once; blackScreen sets it and prepareOrPlay clears it.
	 */
	private boolean isBlackScreen = false;

	//////////////////////////////////
	private boolean bAnchor = false;
	/**
	 * Global gain from 0.0 to 1.0, set by updateVideoVolume and multiplied by each player's
	 * itemVolume/100.
	 */
	private float mVolume = 1.0f;
	/**
	 * Rotation in degrees; any non-zero value makes buildPlayer choose the TextureView player.
	 */
	private int mDeg = 0;
	/**
	 * Layout rule for _buildVideoViewShowRect: 1 stretches the video to its region, any other
	 * value fits it keeping aspect ratio. The logo layer always gets 2.
	 */
	private int mContentMode = 2;
	//////////////////////////////////
	int mMarginLeft = 0;
	/**
	 * Offset of both containers inside the frame, applied by _adjustViewContainer.
	 */
	int mMarginTop = 0;
	/**
	 * Content size in px from the settings; zero or less becomes MATCH_PARENT (-1), which the >0
	 * checks in the scaling helpers then treat as "no scaling" on that axis.
	 */
	int mScreenWidth = 0;
	int mScreenHeight = 0;
	/**
	 * Size the content coordinates are mapped to when mScaledEnabled is true; the factor per axis
	 * is scaled/screen.
	 */
	int mScaledWidth = 0;
	int mScaledHeight = 0;
	boolean mScaledEnabled = false;

	/**
	 * User agent for new web players; an empty string keeps the WebView default.
	 */
	String mUserAgent = "";
	////////////////////////////////////
	boolean isLogoLayer = false;

	/**
	 * The child views exist as soon as this returns, but no receiver or alarm exists until init
	 * runs.
	 */
	public CustomViewFrame(Activity activity, boolean isLogoLayer) {
		super(activity);

		this.activity = activity;
		this.isLogoLayer = isLogoLayer;

		initView();
	}

	private void startRunnable() {
		stopRunnable();

		// Posts the first tick only when the anchor overlay is on; otherwise the call just cancels
		// any running loop.
		if (bAnchor) {
			handler.postDelayed(runnable, 1000);
		}
	}

	private void stopRunnable() {
		handler.removeCallbacks(runnable);
	}

	private void doRunnable() {
		updateDbgInfo();
	}

	/**
	 * 计划播放
	 */
	private class AlarmBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The "frame" extra is compared with this frame's hashCode, so when several frames
			// share the action only the frame that set the alarm reacts; an intent without the
			// extra reads as 0.
			if (ALARM_ACTION_TIMER.equals(action) && intent.getIntExtra("frame", 0) == CustomViewFrame.this.hashCode()) {
				timerAction(context, intent);
			}
		}
	}

	private void initBroadcastReceiver() {
		receiver = new AlarmBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// The action is made package-specific and stored in the static field that onReceive
		// compares against, so all frames share it. Each frame's PendingIntent carries its own
		// request code and "frame" extra, so each frame keeps its own alarm and acts only on it.
		// Only senders holding the app's signature permission reach the receiver.
		ALARM_ACTION_TIMER = activity.getApplication().getPackageName() + ".actionplay.timer";
		intentFilter.addAction(ALARM_ACTION_TIMER);
		// Registered against the activity context, so unInitBroadcastReceiver has to run to pair
		// this registration.
		activity.registerReceiver(receiver, intentFilter, activity.getApplication().getPackageName() + ".permission.BROADCAST", null);

		alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		// The same PendingIntent is reused by every startAlarmContext call, so a new alarm
		// replaces this frame's previous one, and cancelAlarmContext cancels whichever is pending.
		pendingIntent = PendingIntent.getBroadcast(activity, hashCode(), new Intent(ALARM_ACTION_TIMER).putExtra("frame", hashCode()), 0);

		Log.d(TAG, "initBroadcastReceiver");
	}

	private void unInitBroadcastReceiver() {
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}

		Log.d(TAG, "unInitBroadcastReceiver");
	}

	/**
	 * Fires misec ms from now on the elapsed-realtime clock, which keeps counting during sleep and
	 * ignores wall-clock changes. API 23+ uses the exact, allowed-while-idle call so Doze does not
	 * defer it; API 19 to 22 use setExact; older releases use set, which is exact there.
	 */
	private void startAlarmContext(long misec) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + misec, pendingIntent);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + misec, pendingIntent);
		}
		else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + misec, pendingIntent);
		}

		Log.d(TAG, "initAlarmContext");
	}

	private void cancelAlarmContext() {
		// pendingIntent and alarmManager are both created by init, so this does nothing before
		// init; cancelling an alarm that already fired has no effect.
		if (pendingIntent != null) {
			alarmManager.cancel(pendingIntent);
		}

		Log.d(TAG, "uninitAlarmContext");
	}

	/**
	 * Plays the waiting index only if the alarm arrives inside [scheduleTime, endTime) on
	 * TimeUtil's clock. Example: schedule 10000, end 40000; a tick of 9990 or of 40000 skips
	 * playback. The index is cleared either way, so a second alarm cannot play it.
	 */
	private void timerAction(Context context, Intent intent) {
		if (preparePlayIndex != -1) {
			long t = TimeUtil.g_TimeUtil.getNowTick();
			if (t >= scheduleTime && t < endTime) {
				play(preparePlayIndex);
			}

			preparePlayIndex = -1;
		}
	}

	/**
	 * Remembers the index even when no alarm is set. Example: schedule 12000 ms ahead gives
	 * interval 12000 > 5000 and an alarm at elapsedRealtime + 12000; 3000 ms ahead, or in the
	 * past, sets none, and the item shows only if play(playIndex) is called. The gap is measured
	 * on TimeUtil's clock but scheduled on elapsedRealtime, so both are taken to advance at the
	 * same rate.
	 */
	private void tryStartAppTimer(int playIndex, long scheduleTime, long endTime) {
		preparePlayIndex = playIndex;
		this.scheduleTime = scheduleTime;
		this.endTime = endTime;

		long t = TimeUtil.g_TimeUtil.getNowTick();
		long interval = scheduleTime - t;
		if (interval > TIMER_INTERVAL) {
			startAlarmContext(interval);
		}
	}

	/**
	 * 初始化入口
	 */
	public void init() {
		//设置计时器
		initBroadcastReceiver();
	}

	/**
	 * 释放入口
	 */
	public void unInit() {
		//释放闹钟
		cancelAlarmContext();
		//释放广播
		unInitBroadcastReceiver();
	}

	// 获取单看板视图画面
	public static CustomViewFrame getViewFrame(Activity activity) {
		// Lazily creates the content frame and calls init, so its alarm receiver is registered on
		// first use; later calls return the same instance whatever Activity is passed.
		if (s_CustomViewFrame != null) {
			return s_CustomViewFrame;
		}

		s_CustomViewFrame = new CustomViewFrame(activity, false);
		s_CustomViewFrame.isLogoLayer = false;
		s_CustomViewFrame.init();

		return s_CustomViewFrame;
	}

	// 获取单看板视图LOGO层
	public static CustomViewFrame getViewFrameLogo(Activity activity) {
		if (s_CustomViewFrameLogo != null) {
			return s_CustomViewFrameLogo;
		}

		// Built with false and then flagged as the logo layer; the flag is set before init and
		// before any player is built, which is when it is read.
		s_CustomViewFrameLogo = new CustomViewFrame(activity, false);
		s_CustomViewFrameLogo.isLogoLayer = true;
		s_CustomViewFrameLogo.init();

		return s_CustomViewFrameLogo;
	}

	/**
	 * 添加到父亲容器
	 */
	public void addToActivity() {
		// Copies the activity window's attributes, overrides the size to MATCH_PARENT and adds the
		// frame above the existing content. A view can have only one parent, so a second call
		// throws.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(activity.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		activity.addContentView(this, lp);
	}

	/**
	 * 播放Logo
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param path
	 */
	public void playLogoView(int x, int y, int width, int height, int content_mode, String path) {
		// Creates the logo ImageView lazily, positions it with buildLogoLayout, makes it visible
		// and loads the file. Two leading slashes are stripped so the rest is read as a file path.
		// Failures while building or loading the URI are logged, and the view stays visible.
		log4android.info("playLogoView:" + path);
		initLogoView();
		// 设置背景
		FrameLayout.LayoutParams layoutParams = buildLogoLayout(x, y, width, height, content_mode);
		logoImageView.setLayoutParams(layoutParams);

		if (logoImageView.getVisibility() != VISIBLE) {
			logoImageView.setVisibility(VISIBLE);
		}
		if (path.startsWith("//")) {
			path = path.substring(2);
		}

		try {
			Uri uri = Uri.fromFile(new File(path));
			logoImageView.setImageURI(uri);
		}
		catch (Exception e) {
			e.printStackTrace();
			log4android.error("playLogoView err:" + path);
		}
	}

	/**
	 * Only hides the view; the ImageView and its image stay attached for the next playLogoView.
	 */
	public void releaseLogoView() {
		log4android.info("releaseLogoView...");
		if (logoImageView != null && logoImageView.getVisibility() == VISIBLE) {
			logoImageView.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Added once at 100x100 and hidden; every playLogoView replaces its size and position.
	 */
	private void initLogoView() {
		if (logoImageView == null) {
			logoImageView = new ImageView(activity);
			logoImageView.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
			logoImageView.setVisibility(INVISIBLE);
			this.addView(logoImageView);
		}
	}

	/**
	 * The margins measure from the corner content_mode selects. Example: mode 12 with x=20, y=30
	 * puts the logo 20 px from the right edge and 30 px from the bottom; an unknown mode such as 2
	 * falls back to top-left.
	 */
	private FrameLayout.LayoutParams buildLogoLayout(int x, int y, int width, int height, int content_mode) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

		if (content_mode == 10) {
			//右上
			layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			layoutParams.rightMargin = x;
			layoutParams.topMargin = y;
		}
		else if (content_mode == 11) {
			//左下
			layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			layoutParams.leftMargin = x;
			layoutParams.bottomMargin = y;
		}
		else if (content_mode == 12) {
			//右下
			layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			layoutParams.rightMargin = x;
			layoutParams.bottomMargin = y;
		}
		else {
			//左上
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.leftMargin = x;
			layoutParams.topMargin = y;
		}
		return layoutParams;
	}

	/**
	 * 获取设置数据
	 */
	public void setPlaySetting(JSONObject data) {
		// Each key is read with a default, so a missing key resets the stored value (no
		// scaled_enabled turns scaling off). Rotation goes through rotateMe, unlike
		// setPlaySetting2. Any exception is printed and the remaining steps are skipped.
		Log.d(TAG, "setPlaySetting...");
		try {
			int content_mode = data.optInt("content_mode", 2);
			int screen_width = data.optInt("screen_width", 0);
			int screen_height = data.optInt("screen_height", 0);
			int margin_left = data.optInt("margin_left", 0);
			int margin_top = data.optInt("margin_top", 0);

			int rotation = data.optInt("rotation", 0);
			int scaled_width = data.optInt("scaled_width", 0);
			int scaled_height = data.optInt("scaled_height", 0);
			boolean scaled_enabled = data.optBoolean("scaled_enabled", false);

			/////////////////////////////////////////
			mScreenWidth = screen_width;
			mScreenHeight = screen_height;
			// A non-positive width means fill the parent: MATCH_PARENT is -1, so later >0 checks
			// skip scaling on that axis.
			if (mScreenWidth <= 0) {
				mScreenWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			if (mScreenHeight <= 0) {
				mScreenHeight = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			mScaledWidth = scaled_width;
			mScaledHeight = scaled_height;
			mScaledEnabled = scaled_enabled;

			rotateMe(rotation);
			if (isLogoLayer) {
				mContentMode = 2;
			}
			else {
				mContentMode = content_mode;
			}

			// Containers are re-laid only when a margin changed; on that path _adjustViewContainer
			// also applies the current screen size, so a change of screen size alone does not
			// resize them here.
			if (mMarginLeft != margin_left || mMarginTop != margin_top) {
				mMarginLeft = margin_left;
				mMarginTop = margin_top;

				_adjustViewContainer(vc1);
				_adjustViewContainer(vc2);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the same settings without touching layout: mDeg is assigned directly with no
	 * rotateScreen, so a later rotateScreen with the same degree returns early without rotating.
	 * The values take effect in players built afterwards.
	 */
	public void setPlaySetting2(int content_mode, int screen_width, int screen_height, int rotation, int scaled_width, int scaled_height, boolean scaled_enabled, String user_agent) {
		Log.d(TAG, "setPlaySetting2..." + content_mode + "," +
			screen_width + "," + screen_height + "," + rotation + "," +
			scaled_width + "," + scaled_height + "," + scaled_enabled + "," + user_agent
		);
		mScreenWidth = screen_width;
		mScreenHeight = screen_height;
		if (mScreenWidth <= 0) {
			mScreenWidth = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		if (mScreenHeight <= 0) {
			mScreenHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		mScaledWidth = scaled_width;
		mScaledHeight = scaled_height;
		mScaledEnabled = scaled_enabled;
		mUserAgent = user_agent;

		mDeg = rotation;
		if (isLogoLayer) {
			mContentMode = 2;
		}
		else {
			mContentMode = content_mode;
		}
	}

	/**
	 * 预加载/准备播放
	 * @param playIndex
	 * @param autoPlay	true:准备播放，false:只预加载
	 */
	public void prepareOrPlay(int playIndex, long scheduleTime, long endTime, boolean autoPlay, JSONArray items) {
		// Fills the free container: vc1 when its index is -1, otherwise vc2, which build releases
		// first. Example: vc1 plays 4 and vc2 is free; prepareOrPlay(5, ..., false) builds vc2
		// hidden, play(5) later shows it and releases vc1, and vc1 then takes 6.
		Log.v(TAG, "prepareOrPlay:" + playIndex + (autoPlay ? "-play" : "-prepare"));
		log4android.debug("prepareOrPlay:" + playIndex + (autoPlay ? "-play" : "-prepare"));
		// Any new prepare lifts a black screen, so play can proceed again.
		isBlackScreen = false;

		ViewContainer vFree, vOther;
		if (vc1.getPlayIndex() == -1) {
			vFree = vc1;
			vOther = vc2;
		}
		else {
			vFree = vc2;
			vOther = vc1;
		}

		vFree.build(playIndex, scheduleTime, autoPlay, items);
		if (autoPlay) {
			currentPlayIndex = playIndex;

			// With autoPlay the new container is shown and the old one released at once, and the
			// debug loop is restarted.
			showViewContainer(vFree);
			hideViewContainer(vOther);
			vOther.release();

			//启动定时器
			startRunnable();
		}
		else {
			//启动应用计时器
			tryStartAppTimer(playIndex, scheduleTime, endTime);

			// A preload keeps the currently showing container in front and builds the new one
			// hidden behind it.
			showViewContainer(vOther);
			hideViewContainer(vFree);
		}

		if (bAnchor) {
			updateTextInfo();
		}
	}

	/**
	 * 播放指定索引的音视频
	 * @param playIndex
	 */
	public void play(int playIndex) {
		// Looks the index up in both containers; if neither holds it (never prepared, or already
		// released), only currentPlayIndex changes. Releasing the other container frees it for the
		// next prepareOrPlay.
		if (isBlackScreen) {
			return;
		}

		ViewContainer vPlay, vOther;
		currentPlayIndex = playIndex;
		if (vc1.getPlayIndex() == playIndex) {
			vPlay = vc1;
			vOther = vc2;
		}
		else if (vc2.getPlayIndex() == playIndex) {
			vPlay = vc2;
			vOther = vc1;
		}
		else {
			return;
		}

		// Shown before play so the container is visible when its players start; each player starts
		// now if prepared, otherwise in onPrepared.
		showViewContainer(vPlay);
		vPlay.play();
		hideViewContainer(vOther);
		vOther.release();

		if (bAnchor) {
			startRunnable();
			updateTextInfo();
		}
	}

	/**
	 * 释放指定索引的音视频
	 * @param playIndex
	 */
	public void release(int playIndex) {
		// Frees the container holding this index (its index becomes -1) and hides it; unknown
		// indices are ignored.
		ViewContainer vRelease;
		if (vc1.getPlayIndex() == playIndex) {
			vRelease = vc1;
		}
		else if (vc2.getPlayIndex() == playIndex) {
			vRelease = vc2;
		}
		else {
			return;
		}

		hideViewContainer(vRelease);
		vRelease.release();
	}

	/**
	 * 黑屏
	 * @param enabled
	 */
	public void blackScreen(boolean enabled) {
		// Both containers are released whichever way enabled goes; with false the flag is only
		// cleared and the screen stays empty until the next prepareOrPlay.
		this.isBlackScreen = enabled;

		hideViewContainer(vc1);
		vc1.release();

		hideViewContainer(vc2);
		vc2.release();
	}

	/**
	 * 旋转屏幕
	 * @param deg
	 * @param realDeviceWidth
	 * @param realDeviceHeight
	 */
	public void rotateScreen(int deg, int realDeviceWidth, int realDeviceHeight) {
		// Sizes the frame to the rotated screen and shifts it back, because setRotation turns the
		// view about its centre. Example: a 1920x1080 device at 90° gives a 1080x1920 frame,
		// fL=540, fT=960, translation (420, -420); the rotated 1920x1080 box centred at (540, 960)
		// would start at (-420, 420), and the shift moves it to (0, 0). At 0° or 180° no shift is
		// applied.
		if (mDeg != deg) {
			mDeg = deg;
			{
				int width = realDeviceWidth;
				int height = realDeviceHeight;
				if (mDeg != 0 && mDeg != 180) {
					width = realDeviceHeight;
					height = realDeviceWidth;
				}

				int conW = width;
				int conH = height;
				// Integer division happens before the float conversion, so an odd size loses its
				// half pixel.
				float fL = conW / 2;
				float fT = conH / 2;
				float toLeft = fT;
				float toTop = fL;

				float translationX = 0f;
				float translationY = 0f;
				if (mDeg != 0 && mDeg != 180) {
					translationX = toLeft - fL;
					translationY = toTop - fT;
				}

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
				setLayoutParams(layoutParams);

				//转屏的时候是以中心点为原点，所以要手动矫正一下位置
				setTranslationX(translationX);
				setTranslationY(translationY);

				setRotation(mDeg);
			}
		}
	}

	/**
	 * 清空
	 */
	public void clear() {
		// Hides the logo and releases both containers; the alarm, the receiver and the debug loop
		// are left as they are.
		releaseLogoView();

		hideViewContainer(vc1);
		vc1.release();
		hideViewContainer(vc2);
		vc2.release();
	}

	/**
	 * 切换定位点
	 * @param enabled
	 */
	public void toggleAnchor(boolean enabled) {
		// Shows or hides the bottom status line and every player's debug overlay at once; the
		// refresh loop itself is started by startRunnable from play or an autoPlay prepare, not
		// here.
		this.bAnchor = enabled;

		textViewInfo.setVisibility(this.bAnchor ? VISIBLE : INVISIBLE);
		vc1.showDbgView();
		vc2.showDbgView();
	}

	/**
	 * 设置音量
	 * @param value
	 */
	public void updateVideoVolume(int value) {
		// Percent to gain: 40 gives 0.4, and 150 is capped at 1.0. Each player multiplies this by
		// its own item volume.
		this.mVolume = value / 100.0f;
		if (mVolume > 1.0f) {
			mVolume = 1.0f;
		}

		Log.d(TAG, "updateVideoVolume:" + value + "->" + mVolume);
		log4android.info("updateVideoVolume:" + value + "->" + mVolume);
		vc1.updateVolume();
		vc2.updateVolume();
	}

	/**
	 * 更新的调试信息
	 */
	public void updateDbgInfo() {
		// Called each second by the runnable; each player refreshes only while it is playing.
		vc1.updateDbgInfo();
		vc2.updateDbgInfo();
	}

	/**
	 * Child order sets drawing order: vc1, vc2, then the status text on top; the logo ImageView,
	 * added later by initLogoView, draws above all of them.
	 */
	private void initView() {
		this.setKeepScreenOn(true);
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		vc1 = buildViewContainer("vc1");
		vc2 = buildViewContainer("vc2");
		this.addView(vc1);
		this.addView(vc2);

		textViewInfo = new TextView(activity);
		textViewInfo.setVisibility(INVISIBLE);
		textViewInfo.setText("textInfo...");
		textViewInfo.setBackgroundColor(Color.argb(200, 0, 0, 0));
		textViewInfo.setTextColor(Color.argb(255, 255, 255, 255));
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM;
		textViewInfo.setLayoutParams(layoutParams);
		this.addView(textViewInfo);
	}

	private ViewContainer buildViewContainer(String tag) {
		ViewContainer vNew = new ViewContainer(activity, tag);
		vNew.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return vNew;
	}

	/**
	 * Finds the container holding currentPlayIndex and checks whether the other one holds the next
	 * index. Example: current 3 in vc1 with vc2 built for 4 reads as ready; vc2 holding 7 or
	 * nothing reads as not loaded. When neither holds the current index the line is prefixed with
	 * "...".
	 */
	private void updateTextInfo() {
		String info = "";
		ViewContainer vOther = null;

		if (vc1.getPlayIndex() == currentPlayIndex) {
			vOther = vc2;
		}
		else if (vc2.getPlayIndex() == currentPlayIndex) {
			vOther = vc1;
		}
		else {
			info = "...";
		}
		info += "当前播放:" + currentPlayIndex;

		if (vOther != null && vOther.getPlayIndex() == currentPlayIndex + 1) {
			info += ",下一个: 已就绪";
		}
		else {
			info += ",下一个: 未加载";
		}

		this.textViewInfo.setText(info);
	}

	/**
	 * Takes the display metrics' width and height, in the current orientation, as the device size.
	 */
	private void rotateMe(int deg) {
		Context context = this.getContext();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int realDeviceWidth = dm.widthPixels;
		int realDeviceHeight = dm.heightPixels;

		rotateScreen(deg, realDeviceWidth, realDeviceHeight);
	}

	/**
	 * Visibility is changed only when it differs; INVISIBLE keeps the container's layout space, so
	 * swapping containers causes no relayout.
	 */
	private void showViewContainer(ViewContainer vc) {
		if (vc.getVisibility() != VISIBLE) {
			vc.setVisibility(VISIBLE);
		}
	}

	private void hideViewContainer(ViewContainer vc) {
		if (vc.getVisibility() == VISIBLE) {
			vc.setVisibility(INVISIBLE);
		}
	}

	//////////////////////////////////
	private void _adjustViewContainer(ViewContainer vc) {
		// Gives a container the stored screen size (MATCH_PARENT when unset) offset from the
		// top-left by the margins.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mScreenWidth, mScreenHeight);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.leftMargin = mMarginLeft;
		layoutParams.topMargin = mMarginTop;
		vc.setLayoutParams(layoutParams);
	}

	/**
	 * Fits media inside the region keeping aspect ratio and centres it: the axis with the larger
	 * media/region ratio is filled, and the other gets the proportional length. Example: region
	 * 1000x1000, media 1920x1080: ratios 1.92 and 1.08, width kept at 1000, height 1080/1.92 =
	 * 562.5, top 218.75, giving Rect(0, 218, 1000, 781). The choice is the same whether media is
	 * larger or smaller than the region, so small media is scaled up.
	 */
	private Rect _defaultCalcFunc(float divW, float divH, float mW, float mH) {
		float _width, _height, _marginLeft, _marginTop;

		float _wRatio = mW / divW;
		float _hRatio = mH / divH;
		float _whMaxRatio = _wRatio > _hRatio ? _wRatio : _hRatio;

		boolean _keepW;
		if (_whMaxRatio > 1) {
			_keepW = _wRatio > _hRatio;
		}
		else {
			_keepW = _wRatio > _hRatio;
		}
		//保持宽的情况，高等比例缩放
		if (_keepW) {
			_width = divW;
			_height = mH / _wRatio;
		}
		else {
			_height = divH;
			_width = mW / _hRatio;
		}

		_marginTop = (divH - _height) / 2;
		_marginLeft = (divW - _width) / 2;

		return new Rect((int)_marginLeft, (int)_marginTop, (int)(_marginLeft + _width), (int)(_marginTop + _height));
	}

	//分屏容器显示区域
	private Rect _buildContainerViewShowRect(int l, int t, int w, int h) {
		// Maps a region from content coordinates to scaled ones. Example: screen 1920x1080 scaled
		// to 1280x720 gives factors of about 0.667; region l=960, t=0, w=960, h=540 becomes
		// Rect(640, 0, 1280, 360). An axis whose screen or scaled size is not positive keeps
		// factor 1.
		boolean wScaled = false;
		boolean hScaled = false;
		float sw = 1f;
		float sh = 1f;
		if (mScaledEnabled) {
			if (mScreenWidth > 0 && mScaledWidth > 0) {
				wScaled = true;
				sw = (float)mScaledWidth / (float)mScreenWidth;
			}
			if (mScreenHeight > 0 && mScaledHeight > 0) {
				hScaled = true;
				sh = (float)mScaledHeight / (float)mScreenHeight;
			}
		}

		if (!wScaled && !hScaled) {
			return new Rect(l, t, l + w, t + h);
		}
		else {
			return new Rect((int)(l * sw), (int)(t * sh), (int)((l + w) * sw), (int)((t + h) * sh));
		}
	}

	//视频容器显示区域
	private Rect _buildVideoViewShowRect(int divW, int divH, int mediaWidth, int mediaHeight) {
		// Mode 1 stretches to the whole region; any other mode fits with _defaultCalcFunc. With
		// scaling on, the media size is first multiplied by the same factors, so the fit keeps the
		// scaled content's aspect ratio. Example: mode 2, region 640x360, media 1920x1080
		// unscaled: both ratios are 3, giving Rect(0, 0, 640, 360).
		Rect rect;

		if (mContentMode == 1) {
			rect = new Rect(0, 0, divW, divH);
		}
		else if (mContentMode == 2) {
			boolean wScaled = false;
			boolean hScaled = false;
			float sw = 1f;
			float sh = 1f;
			if (mScaledEnabled) {
				if (mScreenWidth > 0 && mScaledWidth > 0) {
					wScaled = true;
					sw = (float)mScaledWidth / (float)mScreenWidth;
				}
				if (mScreenHeight > 0 && mScaledHeight > 0) {
					hScaled = true;
					sh = (float)mScaledHeight / (float)mScreenHeight;
				}
			}

			if (!wScaled && !hScaled) {
				//默认按规则来
				rect = _defaultCalcFunc(divW, divH, mediaWidth, mediaHeight);
			}
			else {
				rect = _defaultCalcFunc(divW, divH, (int)(mediaWidth * sw), (int)(mediaHeight * sh));
			}
		}
		else {
			//只针对标准缩放
			boolean wScaled = false;
			boolean hScaled = false;
			float sw = 1f;
			float sh = 1f;
			if (mScaledEnabled) {
				if (mScreenWidth > 0 && mScaledWidth > 0) {
					wScaled = true;
					sw = (float)mScaledWidth / (float)mScreenWidth;
				}
				if (mScreenHeight > 0 && mScaledHeight > 0) {
					hScaled = true;
					sh = (float)mScaledHeight / (float)mScreenHeight;
				}
			}

			if (!wScaled && !hScaled) {
				//默认按规则来
				rect = _defaultCalcFunc(divW, divH, mediaWidth, mediaHeight);
			}
			else {
				rect = _defaultCalcFunc(divW, divH, (int)(mediaWidth * sw), (int)(mediaHeight * sh));
			}
		}

		return rect;
	}
	/////////////////////////////////////

	/**
	 * 定点显示窗口
	 */
	private class AnchorView extends View {
		/**
		 * Draws a 1 px red dashed outline (6 px on, 6 px off) around its bounds, marking each
		 * player's region while debug mode is on.
		 */
		private Paint paint = new Paint();
		public AnchorView(Context context) {
			super(context);

			paint.setStrokeWidth(1.0f);
			paint.setStyle(Paint.Style.STROKE);
			paint.setPathEffect(new DashPathEffect(new float[]{6, 6}, 0));
			paint.setColor(Color.argb(255, 255, 0, 0));
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawRect(0, 0, this.getRight(), this.getBottom(), paint);
		}
	}

	/**
	 * 播放器容器基类
	 */
	public class PlayerFrameLayout extends FrameLayout {

		/**
		 * Base for every region player; each method is empty here and the subclasses override the
		 * ones they need. itemVolume is the item's percent (default 100), divided by 100 in every
		 * volume formula. The five-argument constructor uses only the context.
		 */
		protected int itemVolume = 100;

		public PlayerFrameLayout(Context c, long scheduleTime, boolean autoPlay, String path, Rect rt) {
			super(c);
		}

		public PlayerFrameLayout(Context c) {
			super(c);
		}

		public void setItemVolume(int volume) {
			this.itemVolume = volume;
		}

		/**
		 * 开始播放
		 */
		public void play() {}

		/**
		 * 释放
		 */
		public void release() {}

		/**
		 * 设置音量
		 */
		public void updateVolume() {}

		/**
		 * 显示调试窗口
		 */
		public void showDbgView() {}

		/**
		 * 更新的调试信息
		 */
		public void updateDbgInfo() {}
	}

	/**
	 * Web播放器容器
	 */
	private class WebViewContainer extends PlayerFrameLayout {

		/**
		 * Shows a URL in a WebView; play and updateVolume only log, so the page runs from
		 * construction until release.
		 */
		private WebView playerView;

		public WebViewContainer(Context c, String path) {
			super(c);

			this.setBackgroundColor(Color.argb(255, 0, 0, 0));
			initView(path);
		}

		/**
		 * 开始播放
		 */
		public void play() {
			Log.v(TAG, "play!!!");
		}

		/**
		 * 显示调试窗口
		 */
		public void showDbgView() {}

		/**
		 * 设置音量
		 */
		public void updateVolume() {
			Log.d(TAG, "setVolume!!!");
		}

		/**
		 * 释放
		 */
		public void release() {
			// Loads an empty document and clears history before destroy; nulling playerView makes
			// a second release only remove views.
			Log.d(TAG, "release!!!");
			if (playerView != null) {
				playerView.loadDataWithBaseURL(null,"","text/html", "utf-8",null);
				playerView.clearHistory();

				playerView.destroy();
				playerView = null;
			}

			this.removeAllViews();
		}

		/**
		 * 更新的调试信息
		 */
		public void updateDbgInfo() {
		}

		private void initView(String path) {
			playerView = new WebView(this.getContext());

			initWebViewSettings(playerView);

			WebSettings webSettings = playerView.getSettings();
			// Reads the frame's user agent at build time, so a later setPlaySetting2 affects only
			// web players built after it.
			if (!CustomViewFrame.this.mUserAgent.isEmpty()) {
				webSettings.setUserAgentString(CustomViewFrame.this.mUserAgent);
			}

			playerView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every link is loaded in this same WebView and true is returned, so
					// navigation stays inside the region.
					view.loadUrl(url);
					return true;
				}
			});

			playerView.loadUrl(path);

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			playerView.setLayoutParams(layoutParams);
			this.addView(playerView);
		}

		/**
		 * JavaScript and playback without a user gesture are on, cross access from file URLs is
		 * off, and the database, geolocation database and app cache all use the app's private
		 * "database" directory, with the app cache capped at 5 MB.
		 */
		@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })  //设置api允许的范围
		private void initWebViewSettings(WebView webView ) {

			// Scale 0 leaves the initial zoom to the WebView default.
			webView.setInitialScale(0);
			webView.setVerticalScrollBarEnabled(false);
			WebSettings settings = webView.getSettings();

			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			settings.setSaveFormData(false);
			settings.setSavePassword(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setAllowFileAccessFromFileURLs(false);

			//自动播放视频。。
			settings.setMediaPlaybackRequiresUserGesture(false);

			String databasePath = webView.getContext().getApplicationContext().getDir("database", 0).getPath();
			settings.setDatabaseEnabled(true);
			settings.setDatabasePath(databasePath);
			settings.setGeolocationDatabasePath(databasePath);
			settings.setDomStorageEnabled(true);
			settings.setGeolocationEnabled(true);
			settings.setAppCacheMaxSize(5 * 1024 * 1024);
			settings.setAppCachePath(databasePath);
			settings.setAppCacheEnabled(true);
		}
	}

	/**
	 * 播放器容器(VideoView)
	 */
	private class VideoPlayerContainer extends PlayerFrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

		/**
		 * Region player built on VideoView. The constructor starts loading; onPrepared sizes the
		 * view, sets volume and looping, then either seeks to the scheduled position and starts or
		 * pauses. play() sets needPlayed, so a prepared player starts at once and an unprepared
		 * one starts in onPrepared.
		 */
		private CustomerVideoView videoView;
		private boolean needPlayed = false;
		private boolean isPrepared = false;
		private int mediaWidth = 0;
		private int mediaHeight = 0;
		/**
		 * TimeUtil tick at which the item is meant to be at position 0; used for the start seek
		 * and the debug drift.
		 */
		private long scheduleTime = 0;
		/**
		 * Debug timestamps, each set once while bAnchor is on and shown by updateTextView.
		 */
		private String preparedTime = "";
		private String startTime = "";
		private String testInfo = "";

		private Rect vrt;
		/**
		 * Region size with origin (0, 0) in which the video is fitted; vrt holds the fitted
		 * rectangle.
		 */
		private Rect rt;
		private TextView textView;
		private AnchorView anchorView;
		public VideoPlayerContainer(Context c, long scheduleTime, boolean autoPlay, String path, Rect rt) {
			super(c);

			this.setBackgroundColor(Color.argb(255, 0, 0, 0));
			this.scheduleTime = scheduleTime;
			this.needPlayed = autoPlay;
			this.rt = rt;

			initVideo(path);

			textView = new TextView(c);
			anchorView = new AnchorView(c);

			textView.setBackgroundColor(Color.argb(200, 0, 0, 0));
			textView.setTextColor(Color.rgb(255, 255, 255));
			textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			anchorView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			addView(textView);
			addView(anchorView);
			showDbgView();
		}

		/**
		 * 开始播放
		 */
		public void play() {
			// No seek happens here: a preloaded item started this way plays from its paused
			// position, not from the scheduled one.
			Log.v(TAG, "play!!!");
			needPlayed = true;
			if (isPrepared) {
				tryPlay();
			}
		}

		/**
		 * 显示调试窗口
		 */
		public void showDbgView() {
			// Follows the frame's bAnchor; the constructor calls it so new players match the
			// current debug state, and toggleAnchor calls it through the containers.
			if (CustomViewFrame.this.bAnchor) {
				if (textView.getVisibility() != VISIBLE) {
					textView.setVisibility(VISIBLE);
				}
				if (anchorView.getVisibility() != VISIBLE) {
					anchorView.setVisibility(VISIBLE);
				}
			}
			else {
				if (textView.getVisibility() == VISIBLE) {
					textView.setVisibility(INVISIBLE);
				}
				if (anchorView.getVisibility() == VISIBLE) {
					anchorView.setVisibility(INVISIBLE);
				}
			}
		}

		/**
		 * 设置音量
		 */
		public void updateVolume() {
			// VideoView has no volume setter, so its private mMediaPlayer field is read by
			// reflection. Any failure, including a player that does not exist yet, is printed and
			// ignored. Example: mVolume 0.5 and itemVolume 80 give 0.4 on both channels.
			Log.d(TAG, "setVolume!!!");
			try {
				Field field = Class.forName("android.widget.VideoView").getDeclaredField("mMediaPlayer");
				field.setAccessible(true);
				MediaPlayer mMediaPlayer = (MediaPlayer)field.get(videoView);
				float volume = CustomViewFrame.this.mVolume * this.itemVolume / 100.0f;
				mMediaPlayer.setVolume(volume, volume);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 释放
		 */
		public void release() {
			Log.d(TAG, "release!!!");
			if (videoView.isPlaying()) {
				videoView.stopPlayback();
			}

			// Listeners are cleared so a late callback cannot act on a released item; suspend then
			// releases the VideoView's media player.
			videoView.setOnPreparedListener(null);
			videoView.setOnCompletionListener(null);
			videoView.setOnErrorListener(null);
			videoView.suspend();
			removeAllViews();
		}

		/**
		 * 更新的调试信息
		 */
		public void updateDbgInfo() {
			// Drift is time since schedule minus playback position; 10000 ms since schedule at
			// position 9850 shows "10000/9850/150", 150 ms behind. Looping resets the position, so
			// the shown delay grows by one duration per loop.
			if (videoView.isPlaying()) {
				long t = TimeUtil.g_TimeUtil.getNowTick();
				int position = videoView.getCurrentPosition();
				int duration = videoView.getDuration();

				long walkedTime = t - scheduleTime;
				long delay = walkedTime - position;
				testInfo = "[" + duration + "] " + walkedTime + "/" + position + "/" + delay;

				updateTextView();
			}
		}

		/**
		 * Loading starts immediately; start() before preparation makes VideoView begin as soon as
		 * it is prepared, and onPrepared undoes that for a preload.
		 */
		private void initVideo(String path) {
			videoView = new CustomerVideoView(this.getContext());

			// On the logo layer the video surface is a media overlay, so it draws above the
			// content frame's video surfaces.
			if (CustomViewFrame.this.isLogoLayer) {
				videoView.setZOrderMediaOverlay(true);
			}

			//此处容器透明，不显示
			videoView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
			// Kept at 1x1 until onPrepared knows the video size and updateLayout applies the
			// fitted rectangle.
			this.addView(videoView);
			videoView.setMediaController(null);
			videoView.setOnPreparedListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);
			videoView.setVideoPath(path);
			videoView.start();
		}

		private void buildPosition() {
			// A zero size, for example audio-only media, leaves vrt null, so updateLayout keeps
			// the 1x1 view.
			if (mediaWidth == 0 || mediaHeight == 0) {
				return;
			}

			int _divW = rt.width();
			int _divH = rt.height();
			vrt = CustomViewFrame.this._buildVideoViewShowRect(_divW, _divH, mediaWidth, mediaHeight);

			Log.d(TAG, "buildPosition=" + _divW + "," + _divH + "-" + vrt.left + "," + vrt.top + "," + vrt.width() + "," + vrt.height());
		}

		private void updateLayout() {
			if (vrt != null) {
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(vrt.width(), vrt.height());
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				layoutParams.leftMargin = vrt.left;
				layoutParams.topMargin = vrt.top;
				videoView.setLayoutParams(layoutParams);
			}
		}

		private void updateTextView() {
			String info = "就绪：" + preparedTime + "，播放：" + startTime + ", 进度：" + testInfo;
			textView.setText(info);
		}

		/**
		 * Starts only when not already playing, so repeated play calls change nothing; startTime
		 * keeps the first start only.
		 */
		private void tryPlay() {
			if (!videoView.isPlaying()) {
				videoView.start();

				if (CustomViewFrame.this.bAnchor && startTime == "") {
					Date d = TimeUtil.g_TimeUtil.getNowDate();
					startTime = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(d);
					updateTextView();
				}
			}
		}

		/**
		 * Returning true marks the error as handled, so the completion listener is not called and
		 * VideoView shows no error dialog.
		 */
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "MediaPlayer.onError(" + what + ", " + extra + ")");
			log4android.error("MediaPlayer.onError(" + what + ", " + extra + ")");
			return true;
		}

		/**
		 * Order matters: size and layout first, then volume and looping, then isPrepared, so a
		 * play() arriving later goes straight to tryPlay. With needPlayed the position is the
		 * elapsed time since scheduleTime: scheduled 2500 ms ago gives seekTo(2500), joining the
		 * loop mid-run.
		 */
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d(TAG, "MediaPlayer prepared");
			log4android.debug("MediaPlayer prepared");

			if (CustomViewFrame.this.bAnchor && preparedTime == "") {
				Date d = TimeUtil.g_TimeUtil.getNowDate();
				preparedTime = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(d);
				updateTextView();
			}

			mediaWidth = mp.getVideoWidth();
			mediaHeight = mp.getVideoHeight();
			//计算视频显示位置
			buildPosition();
			//更新显示位置
			updateLayout();
			//调整音量等
			float volume = CustomViewFrame.this.mVolume * this.itemVolume / 100.0f;
			mp.setVolume(volume, volume);
			mp.setLooping(true);
			isPrepared = true;

			if (needPlayed) {
				long t = TimeUtil.g_TimeUtil.getNowTick();
				long walkedTime = t - scheduleTime;
				videoView.seekTo((int)walkedTime);

				if (CustomViewFrame.this.bAnchor && startTime == "") {
					Date d = TimeUtil.g_TimeUtil.getNowDate();
					startTime = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(d);
					updateTextView();
				}

				tryPlay();
			}
			else {
				// Cancels the start() issued in initVideo, so a preloaded item waits for play().
				videoView.pause();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "MediaPlayer completed");
		}
	}

	/**
	 * 自定义videoview
	 */
	private class CustomerVideoView extends VideoView {

		public CustomerVideoView(Context context) {
			super(context);
		}

		public CustomerVideoView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CustomerVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		/**
		 * getDefaultSize with 0 returns the spec size for EXACTLY and AT_MOST and 0 for
		 * UNSPECIFIED, so the view takes the size from its layout params instead of VideoView's
		 * aspect-based measuring; the fitted rectangle from buildPosition is what keeps the
		 * aspect.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// 通知父亲，不要限制我播放的宽高，让我可以根据视频的宽高来。
			int width = getDefaultSize(0, widthMeasureSpec);
			int height = getDefaultSize(0, heightMeasureSpec);

			setMeasuredDimension(width, height);
		}
	}

	/**
	 * 播放器容器(MediaPlayer+SurfaceView)
	 */
	private class VideoPlayerContainer_surface extends PlayerFrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

		/**
		 * Region player driving a MediaPlayer on a SurfaceView. Preparation starts only once the
		 * surface exists, in surfaceCreated; volume and looping are set before that, and a
		 * preloaded item is left unstarted rather than paused.
		 */
		private SurfaceView surfaceView;

		private MediaPlayer player;
		private boolean needPlayed = false;
		private boolean isPrepared = false;
		private int mediaWidth = 0;
		private int mediaHeight = 0;
		private long scheduleTime = 0;
		private String preparedTime = "";
		private String startTime = "";
		private String testInfo = "";

		private Rect vrt;
		private Rect rt;
		private TextView textView;
		private AnchorView anchorView;

		public VideoPlayerContainer_surface(Context c, long scheduleTime, boolean autoPlay, String path, Rect rt) {
			super(c);

			this.setBackgroundColor(Color.argb(255, 0, 0, 0));
			this.scheduleTime = scheduleTime;
			this.needPlayed = autoPlay;
			this.rt = rt;

			initVideo(path);

			textView = new TextView(c);
			anchorView = new AnchorView(c);

			textView.setBackgroundColor(Color.argb(200, 0, 0, 0));
			textView.setTextColor(Color.rgb(255, 255, 255));
			textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			anchorView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			addView(textView);
			addView(anchorView);
			showDbgView();
		}

		/**
		 * 开始播放
		 */
		public void play() {
			Log.v(TAG, "play!!!");

			needPlayed = true;
			if (isPrepared) {
				tryPlay();
			}
		}

		/**
		 * 显示调试窗口
		 */
		public void showDbgView() {
			if (bAnchor) {
				if (textView.getVisibility() != VISIBLE) {
					textView.setVisibility(VISIBLE);
				}
				if (anchorView.getVisibility() != VISIBLE) {
					anchorView.setVisibility(VISIBLE);
				}
			}
			else {
				if (textView.getVisibility() == VISIBLE) {
					textView.setVisibility(INVISIBLE);
				}
				if (anchorView.getVisibility() == VISIBLE) {
					anchorView.setVisibility(INVISIBLE);
				}
			}
		}

		/**
		 * 设置音量
		 */
		public void updateVolume() {
			Log.d(TAG, "setVolume!!!");
			// Same product as elsewhere, applied straight to this player's MediaPlayer.
			float volume = CustomViewFrame.this.mVolume * this.itemVolume / 100.0f;
			player.setVolume(volume, volume);
		}

		/**
		 * 释放
		 */
		public void release() {
			// Stops, clears listeners, resets and releases in that order; an IllegalStateException
			// from a player in a bad state is logged and the views are still removed. player
			// becomes null, so a later release only removes views.
			Log.d(TAG, "release!!!");
			try {
				if (player != null) {
					if (player.isPlaying()) {
						player.stop();
					}

					player.setOnPreparedListener(null);
					player.setOnCompletionListener(null);
					player.setOnErrorListener(null);

					player.reset();
					player.release();

					player = null;
				}
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e(TAG, "release IllegalStateException");
			}

			this.removeAllViews();
		}

		/**
		 * 更新的调试信息
		 */
		public void updateDbgInfo() {
			if (player.isPlaying()) {
				long t = TimeUtil.g_TimeUtil.getNowTick();
				int position = player.getCurrentPosition();
				int duration = player.getDuration();

				long walkedTime = t - scheduleTime;
				long delay = walkedTime - position;
				testInfo = "[" + duration + "] " + walkedTime + "/" + position + "/" + delay;

				updateTextView();
			}
		}

		/**
		 * If setDataSource throws, the method returns before the SurfaceView exists, so nothing is
		 * added, onPrepared never runs, and the region shows only its black background and debug
		 * views.
		 */
		private void initVideo(String path) {
			this.player = new MediaPlayer();
			//注册监听
			this.player.setOnPreparedListener(this);
			this.player.setOnCompletionListener(this);
			this.player.setOnErrorListener(this);
			//设置数据源
			try {
				this.player.setDataSource(path);
			}
			catch (Exception e) {
				return;
			}
			//音量
			float volume = CustomViewFrame.this.mVolume * this.itemVolume / 100.0f;
			this.player.setVolume(volume, volume);
			//循环播放
			this.player.setLooping(true);

			// SCALE_TO_FIT stretches frames to the surface; the surface is sized in onPrepared to
			// the fitted rectangle, so the picture is stretched only in content mode 1.
			this.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

			this.surfaceView = new SurfaceView(this.getContext());
			if (CustomViewFrame.this.isLogoLayer) {
				this.surfaceView.setZOrderMediaOverlay(true);
			}

			SurfaceHolder mHolder = surfaceView.getHolder();
			mHolder.setKeepScreenOn(true);
			mHolder.addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					Log.d(TAG, "surfaceCreated!!!");

					// The display is attached before prepareAsync so the video has a target. A
					// repeated surfaceCreated calls prepareAsync on an already prepared player,
					// which throws IllegalStateException, and the empty catch absorbs it.
					player.setDisplay(holder);
					//准备
					try{
						player.prepareAsync();
					}
					catch ( Exception e) {
					}
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					Log.d(TAG, "surfaceDestroyed!!!");
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
					Log.d(TAG, "surfaceChanged!!!" + width + "-" + height);
				}
			});
			//此处容器透明，不显示
			surfaceView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
			this.addView(surfaceView);
		}

		/**
		 * Same fitting as the VideoView player, with the result applied to the SurfaceView.
		 */
		private void buildPosition() {
			if (mediaWidth == 0 || mediaHeight == 0) {
				return;
			}

			int _divW = rt.width();
			int _divH = rt.height();
			vrt = CustomViewFrame.this._buildVideoViewShowRect(_divW, _divH, mediaWidth, mediaHeight);

			Log.d(TAG, "buildPosition=" + _divW + "," + _divH + "-" + vrt.left + "," + vrt.top + "," + vrt.width() + "," + vrt.height());
		}

		private void updateLayout() {
			if (vrt != null) {
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(vrt.width(), vrt.height());
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				layoutParams.leftMargin = vrt.left;
				layoutParams.topMargin = vrt.top;
				surfaceView.setLayoutParams(layoutParams);
			}
		}

		private void updateTextView() {
			String info = "就绪：" + preparedTime + "，播放：" + startTime + ", 进度：" + testInfo;
			textView.setText(info);
		}

		private void tryPlay() {
			try {
				if (!player.isPlaying()) {
					player.start();

					if (CustomViewFrame.this.bAnchor && startTime == "") {
						Date d = TimeUtil.g_TimeUtil.getNowDate();
						startTime = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(d);
						updateTextView();
					}
				}
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e(TAG, "play IllegalStateException");
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "MediaPlayer.onError(" + what + ", " + extra + ")");
			log4android.error("MediaPlayer.onError(" + what + ", " + extra + ")");
			return true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d(TAG, "MediaPlayer prepared");
			log4android.debug("MediaPlayer prepared");

			if (CustomViewFrame.this.bAnchor && preparedTime == "") {
				Date d = TimeUtil.g_TimeUtil.getNowDate();
				preparedTime = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(d);
				updateTextView();
			}

			mediaWidth = mp.getVideoWidth();
			mediaHeight = mp.getVideoHeight();
			//计算视频显示位置
			buildPosition();
			//更新显示位置
			updateLayout();
			isPrepared = true;

			if (needPlayed) {
				long t = TimeUtil.g_TimeUtil.getNowTick();
				long walkedTime = t - scheduleTime;
				// Seeks relative to scheduleTime, as the VideoView player does, before starting.
				mp.seekTo((int)walkedTime);

				if (CustomViewFrame.this.bAnchor && startTime == "") {
					Date d = TimeUtil.g_TimeUtil.getNowDate();
					startTime = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(d);
					updateTextView();
				}

				tryPlay();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "MediaPlayer completed");
		}
	}

	/**
	 * 播放器容器(MediaPlayer+TextureView)
	 */
	private class VideoPlayerContainer_texture extends PlayerFrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

		/**
		 * Region player drawing a MediaPlayer into a TextureView. buildPlayer picks it whenever
		 * the frame is rotated, since a TextureView is drawn with the view hierarchy and so
		 * follows setRotation. Preparation starts when the SurfaceTexture becomes available.
		 */
		private TextureView textureView;
		/**
		 * Wraps the TextureView's SurfaceTexture for the player; created when the texture becomes
		 * available and released when it is destroyed.
		 */
		private Surface mSurface;

		private MediaPlayer player;
		private boolean needPlayed = false;
		private boolean isPrepared = false;
		private int mediaWidth = 0;
		private int mediaHeight = 0;
		private long scheduleTime = 0;
		private String preparedTime = "";
		private String startTime = "";
		private String testInfo = "";

		private Rect vrt;
		private Rect rt;
		private TextView textView;
		private AnchorView anchorView;

		public VideoPlayerContainer_texture(Context c, long scheduleTime, boolean autoPlay, String path, Rect rt) {
			super(c);

			this.setBackgroundColor(Color.argb(255, 0, 0, 0));
			this.scheduleTime = scheduleTime;
			this.needPlayed = autoPlay;
			this.rt = rt;

			initVideo(path);

			textView = new TextView(c);
			anchorView = new AnchorView(c);

			textView.setBackgroundColor(Color.argb(200, 0, 0, 0));
			textView.setTextColor(Color.rgb(255, 255, 255));
			textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			anchorView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			addView(textView);
			addView(anchorView);
			showDbgView();
		}

		/**
		 * 开始播放
		 */
		public void play() {
			Log.v(TAG, "play!!!");

			needPlayed = true;
			if (isPrepared) {
				tryPlay();
			}
		}

		/**
		 * 显示调试窗口
		 */
		public void showDbgView() {
			if (bAnchor) {
				if (textView.getVisibility() != VISIBLE) {
					textView.setVisibility(VISIBLE);
				}
				if (anchorView.getVisibility() != VISIBLE) {
					anchorView.setVisibility(VISIBLE);
				}
			}
			else {
				if (textView.getVisibility() == VISIBLE) {
					textView.setVisibility(INVISIBLE);
				}
				if (anchorView.getVisibility() == VISIBLE) {
					anchorView.setVisibility(INVISIBLE);
				}
			}
		}

		/**
		 * 设置音量
		 */
		public void updateVolume() {
			Log.d(TAG, "setVolume!!!");
			float volume = CustomViewFrame.this.mVolume * this.itemVolume / 100.0f;
			player.setVolume(volume, volume);
		}

		/**
		 * 释放
		 */
		public void release() {
			Log.d(TAG, "release!!!");
			try {
				if (player != null) {
					if (player.isPlaying()) {
						player.stop();
					}

					player.setOnPreparedListener(null);
					player.setOnCompletionListener(null);
					player.setOnErrorListener(null);

					player.reset();
					player.release();

					player = null;
				}
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e(TAG, "release IllegalStateException");
			}

			this.removeAllViews();
		}

		/**
		 * 更新的调试信息
		 */
		public void updateDbgInfo() {
			if (player.isPlaying()) {
				long t = TimeUtil.g_TimeUtil.getNowTick();
				int position = player.getCurrentPosition();
				int duration = player.getDuration();

				long walkedTime = t - scheduleTime;
				long delay = walkedTime - position;
				testInfo = "[" + duration + "] " + walkedTime + "/" + position + "/" + delay;

				updateTextView();
			}
		}

		private void initVideo(String path) {
			this.player = new MediaPlayer();
			//注册监听
			this.player.setOnPreparedListener(this);
			this.player.setOnCompletionListener(this);
			this.player.setOnErrorListener(this);
			//设置数据源
			try {
				this.player.setDataSource(path);
			}
			catch (Exception e) {
				return;
			}
			//音量
			float volume = CustomViewFrame.this.mVolume * this.itemVolume / 100.0f;
			this.player.setVolume(volume, volume);
			//循环播放
			this.player.setLooping(true);

			this.player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

			this.textureView = new TextureView(this.getContext());
			this.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
					Log.d(TAG, "onSurfaceTextureAvailable!!!" + width + "-" + height);
					// A new Surface is made on each availability; one from an earlier texture was
					// released in onSurfaceTextureDestroyed.
					mSurface = new Surface(surface);
					player.setSurface(mSurface);
					//准备
					try{
						player.prepareAsync();
					}
					catch (Exception e) {
					}
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
					Log.d(TAG, "onSurfaceTextureSizeChanged!!!" + width + "-" + height);
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					Log.d(TAG, "onSurfaceTextureDestroyed!!!");
					// The player is released before its views are removed. The Surface is released
					// here, and returning true lets the TextureView release the SurfaceTexture.
					mSurface.release();
					return true;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}
			});
			//此处容器透明，不显示
			textureView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
			this.addView(textureView);
		}

		private void buildPosition() {
			if (mediaWidth == 0 || mediaHeight == 0) {
				return;
			}

			int _divW = rt.width();
			int _divH = rt.height();
			vrt = CustomViewFrame.this._buildVideoViewShowRect(_divW, _divH, mediaWidth, mediaHeight);

			Log.d(TAG, "buildPosition=" + _divW + "," + _divH + "-" + vrt.left + "," + vrt.top + "," + vrt.width() + "," + vrt.height());
		}

		private void updateLayout() {
			if (vrt != null) {
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(vrt.width(), vrt.height());
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				layoutParams.leftMargin = vrt.left;
				layoutParams.topMargin = vrt.top;
				textureView.setLayoutParams(layoutParams);
			}
		}

		private void updateTextView() {
			String info = "就绪：" + preparedTime + "，播放：" + startTime + ", 进度：" + testInfo;
			textView.setText(info);
		}

		private void tryPlay() {
			try {
				if (!player.isPlaying()) {
					player.start();

					if (CustomViewFrame.this.bAnchor && startTime == "") {
						Date d = TimeUtil.g_TimeUtil.getNowDate();
						startTime = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(d);
						updateTextView();
					}
				}
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e(TAG, "play IllegalStateException");
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "MediaPlayer.onError(" + what + ", " + extra + ")");
			log4android.error("MediaPlayer.onError(" + what + ", " + extra + ")");
			return true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d(TAG, "MediaPlayer prepared");
			log4android.debug("MediaPlayer prepared");

			if (CustomViewFrame.this.bAnchor && preparedTime == "") {
				Date d = TimeUtil.g_TimeUtil.getNowDate();
				preparedTime = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(d);
				updateTextView();
			}

			mediaWidth = mp.getVideoWidth();
			mediaHeight = mp.getVideoHeight();
			//计算视频显示位置
			buildPosition();
			//更新显示位置
			updateLayout();
			isPrepared = true;

			if (needPlayed) {
				long t = TimeUtil.g_TimeUtil.getNowTick();
				long walkedTime = t - scheduleTime;
				// Position is relative to scheduleTime, as in the other players.
				mp.seekTo((int)walkedTime);

				if (CustomViewFrame.this.bAnchor && startTime == "") {
					Date d = TimeUtil.g_TimeUtil.getNowDate();
					startTime = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(d);
					updateTextView();
				}

				tryPlay();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "MediaPlayer completed");
		}
	}

	/**
	 * 分屏容器
	 */
	private class ViewContainer extends FrameLayout {

		/**
		 * One program for one play index: the region players built from an item list, laid out in
		 * this container. playIndex -1 marks the container free; only build and release change it.
		 */
		private String tag;
		private int playIndex = -1;
		private ArrayList<PlayerFrameLayout> videoArr = new ArrayList<PlayerFrameLayout>();

		public ViewContainer(Context context, String tag) {
			super(context);

			this.tag = tag;
		}

		public int getPlayIndex() {
			return playIndex;
		}

		/**
		 * 分屏预准备
		 * @param playIndex
		 * @param scheduleTime 计划播放时间(ms)
		 * @param autoPlay	true:准备播放，false:只预加载
		 * @param items
		 */
		public void build(int playIndex, long scheduleTime, boolean autoPlay, JSONArray items) {
			// Releases the previous program first, so a container never mixes two indices. Each
			// item needs x, y, width, height, volume and attach, and format_type defaults to 0. A
			// missing key throws JSONException, the loop stops, and the players built so far stay
			// with playIndex already set.
			release();

			Log.d(TAG, "[" + tag + "]build:" + playIndex);
			this.playIndex = playIndex;

			try {
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);

					int _x = item.getInt("x");
					int _y = item.getInt("y");
					int _width = item.getInt("width");
					int _height = item.getInt("height");
					int _volume = item.getInt("volume");
					String attach = item.getString("attach");
					int _format_type = item.optInt("format_type", 0);

					//////////////////////////////
					Rect rtScaled = CustomViewFrame.this._buildContainerViewShowRect(_x, _y, _width, _height);
					// Position and size come from the scaled rectangle; the log line below prints
					// the unscaled input.
					int x = rtScaled.left;
					int y = rtScaled.top;
					int width = rtScaled.width();
					int height = rtScaled.height();

					Log.d(TAG, "build=" + _x + "," + _y + "-" + _width + "," + _height);
					//////////////////////////////

					Rect rt = new Rect(0, 0, width, height);
					// The player gets a rectangle at origin (0, 0) with the scaled size: its video
					// is fitted inside its own frame, and the frame is positioned by the margins
					// below.
					PlayerFrameLayout view = buildPlayer(_format_type, this.getContext(), scheduleTime, autoPlay, attach, rt);
					// Set after construction, so it counts only in volume computed later, in
					// onPrepared or updateVolume.
					view.setItemVolume(_volume);

					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
					layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
					layoutParams.leftMargin = x;
					layoutParams.topMargin = y;

					view.setLayoutParams(layoutParams);
					this.addView(view);
					videoArr.add(view);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * 播放
		 */
		public void play() {
			// Starts every region player; any not yet prepared start themselves in onPrepared.
			Log.d(TAG, "[" + tag + "]play:" + playIndex);

			for (int i = 0; i < videoArr.size(); i++) {
				PlayerFrameLayout v = videoArr.get(i);
				v.play();
			}
		}

		/**
		 * 释放
		 */
		public void release() {
			// Each player releases its media before removal; clearing the list and resetting
			// playIndex to -1 is what makes the container free for prepareOrPlay.
			Log.d(TAG, "[" + tag + "]release:" + playIndex);

			for (int i = 0; i < videoArr.size(); i++) {
				PlayerFrameLayout v = videoArr.get(i);
				v.release();

				this.removeView(v);
			}

			videoArr.clear();
			playIndex = -1;
		}

		/**
		 * 设置音量
		 */
		public void updateVolume() {
			// Recomputes each player's volume from the frame's current mVolume.
			Log.d(TAG, "[" + tag + "]updateVolume:" + playIndex);

			for (int i = 0; i < videoArr.size(); i++) {
				PlayerFrameLayout v = videoArr.get(i);
				v.updateVolume();
			}
		}

		/**
		 * 显示调试窗口
		 */
		public void showDbgView() {
			Log.d(TAG, "[" + tag + "]showDbgView:" + playIndex);

			for (int i = 0; i < videoArr.size(); i++) {
				PlayerFrameLayout v = videoArr.get(i);
				v.showDbgView();
			}
		}

		/**
		 * 更新的调试信息
		 */
		public void updateDbgInfo() {
			for (int i = 0; i < videoArr.size(); i++) {
				PlayerFrameLayout v = videoArr.get(i);
				v.updateDbgInfo();
			}
		}

		/**
		 * 构造播放器
		 * @param formatType
		 * @param c
		 * @param scheduleTime
		 * @param autoPlay
		 * @param path
		 * @param rt
		 * @return
		 */
		private PlayerFrameLayout buildPlayer(int formatType, Context c, long scheduleTime, boolean autoPlay, String path, Rect rt) {
			PlayerFrameLayout layout;
			if (formatType == 3) {
				layout = new WebViewContainer(c, path);
			}
			else {
				if (path.toUpperCase().startsWith("RTMP://")) {
					layout = new PlayerFrameLayout(c, scheduleTime, autoPlay, path, rt);
				}
				else {
					if (path.startsWith("//")) {
						path = path.substring(2);
					}

					if (CustomViewFrame.this.mDeg != 0) {
						layout = new VideoPlayerContainer_texture(c, scheduleTime, autoPlay, path, rt);
					}
					else {
						layout = new VideoPlayerContainer(c, scheduleTime, autoPlay, path, rt);
					}
				}
			}
			return layout;
		}
	}

}
