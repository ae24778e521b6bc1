/*
 * Keeps a server-synchronised clock. sync stores the server time, the local time of the pong and a
 * lapse correction, and each read adds the local time elapsed since that pong. When no sync has
 * succeeded, the local clock is used. adjustedMilliseSecond is added in both cases.
 */
package com.bg.ipcrenderer2;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

public class TimeUtil {
	
	protected static final String LOG_TAG = "TimeUtil";
	static TimeUtil g_TimeUtil = new TimeUtil();
	
	protected TimeUtil() {
	}
	
	
	private long syncedPingTime = 0;
	private long syncedPongTime = 0;
	private long serverTime = 0;
	private long adjustLapse = 0;
	private long adjustedMilliseSecond = 0;
	
	
	public void sync(JSONObject obj) {
    	Log.v(LOG_TAG, "sync once...");

		try {
			syncedPingTime = obj.getLong("syncedPingTime");
			
			syncedPongTime = obj.getLong("syncedPongTime");

			serverTime = obj.getLong("serverTime");
			
			adjustLapse = obj.getLong("adjustLapse");
			
			adjustedMilliseSecond = obj.optLong("adjustedMilliseSecond", 0);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed sync zeroes serverTime so reads fall back to local time, but fields read
			// before the failure keep their new values.
			serverTime = 0;
		}
		

    	Log.v(LOG_TAG, "serverTime..."+serverTime+",adjustLapse="+adjustLapse + ",adjustedMilliseSecond=" + adjustedMilliseSecond);
		
	}
	
	
	/**
	 * Example: serverTime 1000, adjustLapse 50, syncedPongTime 400, local now 700 gives 1000 + 50
	 * + 300 = 1350, plus adjustedMilliseSecond.
	 */
	public long getNowTick() {
		long localTime = (new Date()).getTime();
		long tick = 0;
		if(serverTime == 0) {
			tick = _humanAdjust(localTime);
		}
		else {
			long walked = localTime - syncedPongTime; // 已经走过的时间 
			tick = _humanAdjust(serverTime + adjustLapse + walked);
		}
		return tick;
	}
	
	public Date getNowDate() {
		long localTime = (new Date()).getTime();
		if(serverTime == 0) {
			return new Date(_humanAdjust(localTime));
		}
		else {
			long walked = localTime - syncedPongTime; // 已经走过的时间 
			long nowTick = _humanAdjust(serverTime + adjustLapse + walked);
			return new Date(nowTick);
		}
	}
	
	private long _humanAdjust(long t) {
		return adjustedMilliseSecond + t;
	}
	
	
}
