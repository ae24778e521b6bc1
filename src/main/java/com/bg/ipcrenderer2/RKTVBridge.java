/*
 * Sends ordered broadcasts with one shared action string to ask a launcher to start, stop or
 * refresh its monitor; the command is chosen by the "name" extra. The null permission means
 * receivers need none, and no result is read back.
 */
package com.bg.ipcrenderer2;

import android.app.Activity;
import android.content.Intent;

public class RKTVBridge {

	private static String TAG = "ipcrenderer2::RKTVBridge";
	
	public static void enableMonitor2(Activity activity) {
		String action = "com.cylenor.launcher.action";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("name", "start_monitor");
		activity.sendOrderedBroadcast(intent, null);
	}
	
	public static void disableMonitor2(Activity activity) {
		String action = "com.cylenor.launcher.action"; 
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("name", "stop_monitor");
		activity.sendOrderedBroadcast(intent, null);
	}
	
	public static void refreshMonitor2(Activity activity) {
		String action = "com.cylenor.launcher.action"; 
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("name", "refresh_monitorpkg");
		activity.sendOrderedBroadcast(intent, null);
	}
	
	
}
