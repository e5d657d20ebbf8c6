/*
 * Runs in the background and watches MediaStore images for a newly added screenshot. For each
 * change notification whose URI has no query string, it looks up the file path. About 200 ms later
 * it checks that the file exists and lies under a path containing "screenshots". If so, it shows a
 * full-screen overlay prompt over other apps, with an ad banner. OK schedules
 * ScreenShotDeleteJobService to delete the file after the configured number of minutes; Cancel
 * only closes the prompt. onStartOverlay and the OK click share screenShotFilePath, so the path
 * saved last is the one that gets scheduled.
 */
package com.solnono.screenshotbomber.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solnono.screenshotbomber.R;

import java.io.File;
import java.util.Date;

public class ScreenShotDetectionService extends Service
{
    /**
     * Delayed path checks are posted here on the main thread; onDestroy clears them so no prompt
     * appears after the service stops.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Context context;

    private WindowManager windowManager;
    private View overlayView;
    private View overlayContentView;

    /**
     * Set each time the prompt opens, and read when OK is tapped to pass the path to the deletion
     * job.
     */
    private String screenShotFilePath;


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started and stopped.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed. The intent, which
        // may then be null, is not used here.
        return START_STICKY;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The view is inflated without a parent because it is attached later through
        // WindowManager.addView. One inflated view is reused for every prompt.
        overlayView = LayoutInflater.from(context).inflate(R.layout.view_screenshop_bomb_prompt_overlay, null, false);

        overlayContentView = overlayView.findViewById(R.id.content_layout);

        // setup ad-banner
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(getString(R.string.admob_ad_banner_id));

        LinearLayout adLayout = overlayView.findViewById(R.id.ad_layout);
        // The banner is added to the overlay once and stays with it through every show and hide.
        adLayout.addView(mAdView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        mAdView.loadAd(adRequestBuilder.build());

        initViewClickListeners();

        // Listeners are set before the observer is registered, so the prompt's buttons work when
        // it first appears.
        startScreenShotDetection();
    }

    private void bindViewData() {
        final int afterDeleteTime = getRemoveTime();
        final TextView contentTextView = overlayContentView.findViewById(R.id.content_textview);
        // The minute count is read again on every prompt, so a change made in the picker shows up
        // on the next screenshot.
        contentTextView.setText(getString(R.string.confirm_delete_screenshot_reservation, "" + afterDeleteTime));
    }

    private void initViewClickListeners() {
        overlayContentView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFadeOutOverlay();
            }
        });

        overlayContentView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The job id is the current time in whole seconds, for example 5,400 ms gives id
                // 5.
                final int jobScheduleId = (int)(new Date().getTime()/1000);
                JobScheduler jobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
                JobInfo.Builder builder = new JobInfo.Builder(
                        jobScheduleId,
                        new ComponentName(getPackageName(), ScreenShotDeleteJobService.class.getName()));
                // The minutes are turned into milliseconds: for 3 minutes, 3 × 60 × 1000 = 180,000
                // ms minimum latency, and the deadline is 181,000 ms.
                long removeDelayTime = getRemoveTime() * 60 * 1000;
                builder.setMinimumLatency(removeDelayTime);
                builder.setOverrideDeadline(removeDelayTime + 1000);
                // A persisted job is kept across device reboots, so a deletion already scheduled
                // still runs.
                builder.setPersisted(true);
                builder.setRequiresCharging(false);
                // With no network or charging requirement, the job depends only on the latency
                // window.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);

                // pass path parameter via PersistableBundle
                final PersistableBundle persistableBundle = new PersistableBundle();
                persistableBundle.putString("path", screenShotFilePath);
                builder.setExtras(persistableBundle);

                // If scheduling fails, a toast tells the user; the overlay closes in either case.
                final int result = jobScheduler.schedule(builder.build());
                if (result != JobScheduler.RESULT_SUCCESS) {
                    Toast.makeText(context, R.string.cannot_delete_screenshot, Toast.LENGTH_SHORT).show();
                }
                animateFadeOutOverlay();
            }
        });
    }

    private int getRemoveTime() {
        // Reads the same "appConfig"/"time" value the activity's picker writes, with the same
        // default of 1 minute.
        return getSharedPreferences("appConfig", MODE_PRIVATE).getInt("time", 1);
    }

    private void startScreenShotDetection() {
        // Passing true for notifyForDescendants delivers changes on single-image URIs below the
        // images collection, which onChange needs in order to query one row.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    /**
     * The Handler is created when the service is constructed, so observer callbacks run on that
     * thread.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Only the URI overload acts; notifications without a URI are ignored.
            if (uri == null) {
                return;
            }

            // A URI with a query string is skipped; only plain item URIs are looked up.
            if (TextUtils.isEmpty(uri.getQuery())) { // uri is not include query string.
                final String path = getFilePathFromContentResolver(context, uri);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (isScreenShotPath(path)) {
                            onStartOverlay(path);
                        }
                    }
                };
                // The path is looked up now, but the screenshot test, including whether the file
                // exists, runs 200 ms later on the main thread.
                handler.postDelayed(r, 200);
            }
        }
    };

    private boolean isScreenShotPath(String path) {
        // The match ignores case, so "/sdcard/Pictures/Screenshots/a.png" passes. A null path or a
        // file no longer on disk is rejected.
        return path != null && new File(path).exists() && path.toLowerCase().contains("screenshots");
    }

    private String getFilePathFromContentResolver(Context context, Uri uri) {
        String filePath = null;
        try {
            // Only the DATA column of the first row is used as the path.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (IllegalStateException e) {}
        // Null when the cursor is null or empty, or when the query threw IllegalStateException.
        return filePath;
    }

    private void onStartOverlay(final String path) {
        // From API 23, overlay permission is checked again, since it can be revoked while the
        // service runs; without it the user gets a toast instead of the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                showAlertOverlayFeatureIsDisabled();
                return;
            }
        }

        // The path is saved before the text is bound and the view is shown. If the prompt is
        // already visible, the path and text update without adding a second window.
        screenShotFilePath = path;
        bindViewData();
        animateFadeInOverlay();
    }

    private void showAlertOverlayFeatureIsDisabled() {
        Toast.makeText(context, R.string.overlay_is_disabled, Toast.LENGTH_SHORT).show();
    }

    private void animateFadeInOverlay() {
        // The view is added only when it has no parent, which keeps WindowManager from being asked
        // to add a view that is already attached.
        if (overlayView == null || overlayView.getParent() == null) {
            final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSPARENT);

            windowParams.gravity = Gravity.START | Gravity.TOP;
            windowParams.x = 0;
            windowParams.y = 0;

            windowManager.addView(overlayView, windowParams);

            // The content grows from 80% to 100% around its center over 200 ms.
            final ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1, 0.8f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setInterpolator(new DecelerateInterpolator());
            scaleAnimation.setDuration(200);

            overlayContentView.startAnimation(scaleAnimation);
        }
    }

    private void animateFadeOutOverlay() {
        // With true, the set's decelerate interpolator is shared by both child animations.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new DecelerateInterpolator());

        // The content shrinks to 20% over 200 ms while fading out over 150 ms, so it is invisible
        // before the scale ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.2f, 1, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        animationSet.addAnimation(scaleAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(150);
        animationSet.addAnimation(alphaAnimation);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The window is removed only when the longer animation ends, so the fade-out plays
                // before the view is detached.
                closeOverlay();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        overlayContentView.startAnimation(animationSet);
    }

    private void closeOverlay() {
        windowManager.removeView(overlayView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending path checks are dropped first, so none can open the overlay after the service
        // has stopped.
        handler.removeCallbacksAndMessages(null);
        context.getContentResolver().unregisterContentObserver(contentObserver);
        // A prompt still shown when the service stops is removed with it.
        if (overlayView.getParent() != null) {
            windowManager.removeView(overlayView);
        }
    }
}
