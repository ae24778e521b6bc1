/*
 * Manages full-screen layer views, each holding CustomViewFrame children placed one per device
 * entry. Static getters lazily create three shared layers. Only the logo layer forces content mode
 * 2 on itself and passes its flag to its children. A caller adds a layer to the activity, then
 * passes setPlaySetting a JSON object. That call stores screen and scaling values, rotates the
 * layer, moves it by new margins, and has prepareVMs discard every child and build new ones from
 * the device_vms array. Children are tracked both as child views and in a map by device id, and
 * clearAllVMs empties both.
 */
package com.bg.ipcrenderer2;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomLayerFrame extends FrameLayout {
	protected static final String TAG = "CustomLayerFrame";

	private final Logger log4android = Logger
			.getLogger(CustomLayerFrame.class);

	/**
	 * Each static slot holds one layer for the process; its getter fills it on the first call and
	 * afterwards returns it, ignoring the activity passed.
	 */
	private static CustomLayerFrame s_frame = null;
	private static CustomLayerFrame s_frameWeb = null;
	private static CustomLayerFrame s_frameLogo = null;

	/**
	 * Last rotation applied by rotateScreen; it starts at 0, so a first request for 0 degrees
	 * changes nothing.
	 */
	private int mDeg = 0;
	private int mContentMode = 2;
	int mMarginLeft = 0;
	int mMarginTop = 0;
	/**
	 * Screen size passed on to each child; setPlaySetting stores MATCH_PARENT (-1) in place of any
	 * value of zero or less.
	 */
	int mScreenWidth = 0;
	int mScreenHeight = 0;

	int mScaledWidth = 0;
	int mScaledHeight = 0;
	boolean mScaledEnabled = false;
	String mUserAgent = "";

	private boolean isLogoLayer = false;  

	/**
	 * Children by device id; a repeated id replaces the entry, though the earlier view stays a
	 * child until removeAllViews.
	 */
	private HashMap<String, CustomViewFrame> viewFrameMap = new HashMap<String, CustomViewFrame>();

	public void init() {
	}

	public void unInit() {
		clearAllVMs();
	}

	public static void initAllLayer(Activity activity) {
		getLayerFrame(activity);
		getLayerFrameWeb(activity);
		getLayerFrameLogo(activity);
	}

	public static CustomLayerFrame getLayerFrame(Activity activity) {
		if (s_frame != null) {
			return s_frame;
		} else {
			s_frame = new CustomLayerFrame(activity);
			s_frame.isLogoLayer = false;
			s_frame.init();
			return s_frame;
		}
	}

	public static CustomLayerFrame getLayerFrameWeb(Activity activity) {
		if (s_frameWeb != null) {
			return s_frameWeb;
		} else {
			s_frameWeb = new CustomLayerFrame(activity);
			s_frameWeb.isLogoLayer = false;
			s_frameWeb.init();
			return s_frameWeb;
		}
	}

	public static CustomLayerFrame getLayerFrameLogo(Activity activity) {
		if (s_frameLogo != null) {
			return s_frameLogo;
		} else {
			s_frameLogo = new CustomLayerFrame(activity);
			s_frameLogo.isLogoLayer = true;
			s_frameLogo.init();
			return s_frameLogo;
		}
	}

	/**
	 * Adds this layer to the activity's content, filling it; a view can have only one parent, so
	 * call this once per layer.
	 */
	public void addToActivity() {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(); 
		lp.copyFrom(activity.getWindow().getAttributes()); 
		lp.width = WindowManager.LayoutParams.MATCH_PARENT; 
		lp.height = WindowManager.LayoutParams.MATCH_PARENT; 
	
		activity.addContentView(this, lp); 
	}

	public void setPlaySetting(JSONObject data) {
		Log.d(TAG, "setPlaySetting...");
		try {
			int _content_mode = data.optInt("content_mode", 2);
			int _screen_width = data.optInt("screen_width", 0);
			int _screen_height = data.optInt("screen_height", 0);
			int _margin_left = data.optInt("margin_left", 0);
			int _margin_top = data.optInt("margin_top", 0);
			int _rotation = data.optInt("rotation", 0);

			int _scaled_width = data.optInt("scaled_width", 0);
			int _scaled_height = data.optInt("scaled_height", 0);
			boolean _scaled_enabled = data.optBoolean("scaled_enabled", false);
			String _user_agent = data.optString("user_agent", "");

			// Read before any field is set: if device_vms is missing, the exception skips every
			// change below, including rotation and margins.
			JSONArray deviceVMs = data.getJSONArray("device_vms");
			
			mScreenWidth = _screen_width;
            mScreenHeight = _screen_height;
            if(mScreenWidth <= 0)
            	mScreenWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            if(mScreenHeight <= 0)
            	mScreenHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            
            mScaledWidth = _scaled_width;
            mScaledHeight = _scaled_height;
            mScaledEnabled = _scaled_enabled;
            mUserAgent = _user_agent;
            
            // Rotation runs before the margin update, so it lays the layer out with the previous
            // margins; the block below reapplies new ones at the rotated size.
            rotateMe(_rotation);
            
            if(isLogoLayer) {
            	mContentMode = 2;
            }
            else
            	mContentMode = _content_mode;
           
	
			if (mMarginLeft != _margin_left || mMarginTop != _margin_top) {
				mMarginLeft = _margin_left;
				mMarginTop = _margin_top;
				_adjustViewContainer();
			}

			// Rebuilds the children from the screen and scaling values just stored, so those must
			// be set first.
			prepareVMs(deviceVMs, _rotation);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns a new list on each call, in HashMap order rather than the order the devices were
	 * added.
	 */
	public ArrayList<CustomViewFrame> getAllVM() {
		ArrayList<CustomViewFrame> arr = new ArrayList<CustomViewFrame>();

		for (Map.Entry<String, CustomViewFrame> entry : viewFrameMap.entrySet()) {
			CustomViewFrame v = entry.getValue();
			arr.add(v);
		}

		return arr;
	}

	public CustomViewFrame getVM(String device_id) {
		return viewFrameMap.get(device_id);
	}

	/**
	 * Each mapped child is cleared and uninitialised before the map is emptied and all child views
	 * are removed.
	 */
	public void clearAllVMs() {
		Log.d(TAG, "clearAllVMs...");
		log4android.debug("clearAllVMs...");

		for (Map.Entry<String, CustomViewFrame> entry : viewFrameMap.entrySet()) {
			CustomViewFrame v = entry.getValue();
			v.clear();
			v.unInit();
		}
		viewFrameMap.clear();

		removeAllViews();
	}

	private void initView() {

	}

	private Activity activity;

	public CustomLayerFrame(Activity activity) {
		super(activity);
		this.activity = activity;
		initView();
	}

	public void prepareVMs(JSONArray deviceVMs, int rotation) {
		// Starts from an empty layer, so earlier children are discarded even when the array is
		// empty.
		clearAllVMs();
		Log.d(TAG, "prepareVMs...");
		log4android.debug("prepareVMs...");
		try {
			for (int i = 0; i < deviceVMs.length(); i++) {

				JSONObject item = deviceVMs.getJSONObject(i);
				// These five keys are required; a missing one throws, keeping the children already
				// added and skipping the rest.
				String _device_id = item.getString("device_id");
				int _x_axis = item.getInt("x_axis");
				int _y_axis = item.getInt("y_axis");
				int _width = item.getInt("width");
				int _height = item.getInt("height");
				
				int content_mode = item.optInt("content_mode", 2);
				
				CustomViewFrame view = new CustomViewFrame(activity, this.isLogoLayer);
				view.init();

				view.setPlaySetting2(content_mode, mScreenWidth, mScreenHeight, rotation, mScaledWidth, mScaledHeight, mScaledEnabled, mUserAgent);

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						_width, _height);
				layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
				layoutParams.leftMargin = _x_axis;
				layoutParams.topMargin = _y_axis;
				view.setLayoutParams(layoutParams);
				addView(view);

				viewFrameMap.put(_device_id, view);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void rotateMe(int deg) {
		Context context = getContext();

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int realDeviceWidth = dm.widthPixels;
		int realDeviceHeight = dm.heightPixels;

		rotateScreen(deg, realDeviceWidth, realDeviceHeight);
	}

	public void rotateScreen(int deg, int realDeviceWidth, int realDeviceHeight) {

		if(mDeg != deg) {
			mDeg = deg;
	
			int width = realDeviceWidth;
			int height = realDeviceHeight;
	
			// Any angle other than 0 or 180 swaps width and height, e.g. a 1920x1080 display at 90
			// degrees gives a 1080x1920 layer.
			if (mDeg != 0 && mDeg != 180) {
				width = realDeviceHeight;
				height = realDeviceWidth;
			}

		int conW = width;
		int conH = height;

		// Halves use integer division before becoming float, so an odd size loses half a pixel.
		float x1 = conW / 2;
		float y1 = conH / 2;

		float x2 = y1;
		float y2 = x1;

		float offsetX = 0;
		float offsetY = 0;
		// The view rotates about its centre, so it is shifted by the gap between the two centres:
		// for 1080x1920, x1=540 and y1=960 give offsets 420 and -420, moving the centre to (960,
		// 540) on the landscape screen.
		if (mDeg != 0 && mDeg != 180) {
			offsetX = x2 - x1;
			offsetY = y2 - y1;
		}

		// The stored margins are kept with the new size.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.leftMargin = mMarginLeft;
		layoutParams.topMargin = mMarginTop;
		setLayoutParams(layoutParams);

		setTranslationX(offsetX);
		setTranslationY(offsetY);
		setRotation(mDeg);
		}
	}

	/**
	 * The layer keeps its size, which fills its parent unless rotated, shifted by the stored margins.
	 */
	private void _adjustViewContainer() {
		// Reads the current layout params, so they must already be set by addToActivity or
		// rotateScreen.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				getLayoutParams().width, getLayoutParams().height);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.leftMargin = mMarginLeft;
		layoutParams.topMargin = mMarginTop;
		setLayoutParams(layoutParams);
	}

}
