package com.cylenor.rktv2.host;

import android.app.ActivityManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The device's ActivityManager: hands out the running services as the ArrayList that Android's
 * binder call returns (Robolectric's own shadow gives another list type).
 */
@Implements(ActivityManager.class)
public class ActivityManagerShadow extends ShadowActivityManager {

    @Implementation
    @Override
    protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        return new ArrayList<>(super.getRunningServices(maxNum));
    }
}
