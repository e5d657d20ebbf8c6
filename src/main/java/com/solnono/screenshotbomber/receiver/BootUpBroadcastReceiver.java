package com.solnono.screenshotbomber.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solnono.screenshotbomber.service.ScreenShotDetectionService;
import com.solnono.screenshotbomber.util.PermUtil;

/**
 * On any non-null broadcast, starts the detection service if the feature is on in the
 * "appConfig" preferences and both permission checks pass.
 */
public class BootUpBroadcastReceiver extends BroadcastReceiver
{

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (context.getSharedPreferences("appConfig", Context.MODE_PRIVATE).getBoolean("featureOn", true) == false) {
            return;
        }
        if (PermUtil.isAppPermissionGranted(context) == false) {
            return;
        }
        if (PermUtil.isDrawOverlayPermissionGranted(context) == false) {
            return;
        }

        final Intent serviceIntent = new Intent(context, ScreenShotDetectionService.class);
        context.startService(serviceIntent);
    }
}
