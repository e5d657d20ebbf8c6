/*
 * Reports whether a service of the given class is running. It scans the ActivityManager's
 * running-service list, with Integer.MAX_VALUE as the limit so no entry is cut off, and matches
 * each component's class name.
 */
package com.solnono.screenshotbomber.util;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceTools {

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
