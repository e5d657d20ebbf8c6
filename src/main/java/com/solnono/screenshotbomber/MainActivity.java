/*
 * Lets the user set how many minutes a screenshot is kept and turn screenshot detection on or off,
 * saving both in the "appConfig" preferences. At the end of onCreate, and again when the switch is
 * turned on while a permission is missing, it walks a permission chain: storage permissions, then
 * overlay permission, then start ScreenShotDetectionService. Each step either moves on or shows a
 * dialog that sends the user to a settings screen. When the user comes back, onActivityResult or
 * onRequestPermissionsResult checks again and resumes the chain. The first successful start also
 * shows a one-time intro tour and a how-to dialog.
 */
package com.solnono.screenshotbomber;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.solnono.screenshotbomber.service.ScreenShotDetectionService;
import com.solnono.screenshotbomber.util.PermUtil;
import com.solnono.screenshotbomber.util.ServiceTools;
import com.shawnlin.numberpicker.NumberPicker;
import com.suke.widget.SwitchButton;

public class MainActivity extends AppCompatActivity {
    /**
     * These request codes route the results: 100 and 101 come back through onActivityResult
     * (overlay settings and app details), and 1 comes back through onRequestPermissionsResult
     * (storage runtime request).
     */
    private static final int REQ_CODE_OVERLAY_PERMISSION = 100;
    private static final int REQUEST_STORAGE_PERM = 1;
    private static final int REQ_CODE_APP_REQUIRED_PERMISSION = 101;
    /**
     * "time" and "featureOn" are also read under these exact names by ScreenShotDetectionService
     * and BootUpBroadcastReceiver, so renaming a key here breaks those readers.
     */
    private static final String PREF_KEY_TIME = "time";

    private static final String PREF_KEY_FEATURE_ON = "featureOn";

    private SharedPreferences appConfigPreference;
    private NumberPicker numberPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appConfigPreference = getSharedPreferences("appConfig", Context.MODE_PRIVATE);

        // setup deletion time(minute) selector
        numberPicker = findViewById(R.id.number_picker);
        // The picker starts at the saved value, or 1 minute if none was saved yet.
        numberPicker.setValue(getScreenShotDeleteTime());
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Every change is written at once, so the next prompt and the next scheduled
                // deletion in the service already use the new minute count.
                setScreenShotDeleteTime(newVal);
            }
        });

        // setup service on/off button
        SwitchButton switchButton = findViewById(R.id.switch_button);
        // The state is restored before the listener is attached, so setting it does not run the
        // start/stop logic.
        switchButton.setChecked(isFeatureOn());
        switchButton.setShadowEffect(true);
        switchButton.setEnableEffect(true);
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // The flag is saved first because checkPermission reads isFeatureOn to decide
                // whether to go on to the overlay step and start the service.
                setFeatureOn(isChecked);
                if (isChecked == false) {
                    stopScreenShotObserverService();
                } else if (PermUtil.isAppPermissionGranted(getApplicationContext()) &&
                        PermUtil.isDrawOverlayPermissionGranted(getApplicationContext())) {
                        startScreenShotObserverService();
                } else {
                    // With a permission missing, the chain asks for it and starts the service
                    // itself once both storage and overlay are granted.
                    checkPermission();
                }
            }
        });

        // setup permissions
        checkPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showRequireDrawOverlayPermissionDialog() {
        // The dialog cannot be dismissed with back, so the user must either leave the app or open
        // the overlay settings. Each return without the grant shows this dialog again from
        // onActivityResult.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.bomb_icon)
                .setCancelable(false)
                .setMessage(R.string.description_for_overlay_feature_required)

                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onObtainingPermissionOverlayWindow();
                    }
                }).show();
    }

    private boolean isFeatureOn() {
        // A fresh install with nothing saved counts as on.
        return appConfigPreference.getBoolean(PREF_KEY_FEATURE_ON, true);
    }

    private void setFeatureOn(boolean isOn) {
        SharedPreferences.Editor editor = appConfigPreference.edit();
        editor.putBoolean(PREF_KEY_FEATURE_ON, isOn);
        editor.apply();
    }

    private int getScreenShotDeleteTime() {
        return appConfigPreference.getInt(PREF_KEY_TIME, 1);
    }

    private void setScreenShotDeleteTime(int time) {
        SharedPreferences.Editor editor = appConfigPreference.edit();
        editor.putInt(PREF_KEY_TIME, time);
        editor.apply();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void onObtainingPermissionOverlayWindow() {
        // The URI points the overlay settings screen at this app's own entry; the result comes
        // back with code 100.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQ_CODE_OVERLAY_PERMISSION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_OVERLAY_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    // The user came back without granting overlay permission, so the dialog is
                    // shown again.
                    showRequireDrawOverlayPermissionDialog();
                } else {
                    startScreenShotObserverService();
                }
            } else {
                // Before API 23 there is no runtime overlay check, so the service is started
                // directly.
                startScreenShotObserverService();
            }
        } else if (requestCode == REQ_CODE_APP_REQUIRED_PERMISSION) {
            // On return from app details, the dialog is shown again only while permission is still
            // missing. A grant continues the permission chain.
            if (PermUtil.isAppPermissionGranted(MainActivity.this) == false) {
                showRequireAppPermissionDialog();
            } else {
                checkPermission();
            }
        }
    }

    private void showRequireAppPermissionDialog() {
        // Unlike the overlay dialog, this one can be dismissed, which ends the chain with nothing
        // started.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.bomb_icon)
                .setTitle(R.string.app_name)
                .setMessage(R.string.description_for_no_permission)
                .setCancelable(true)

                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:" + getPackageName()));

                        // The app details screen returns with code 101; onActivityResult then
                        // checks the storage grant again.
                        startActivityForResult(intent, REQ_CODE_APP_REQUIRED_PERMISSION);
                    }
                }).show();
    }

    private void checkPermission()
    {
        // The chain checks storage first and only then overlay. If the feature is off, it stops
        // once storage is granted and does not start the service.
        if (PermUtil.isAppPermissionGranted(this) == false) {
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_STORAGE_PERM);
        } else if (isFeatureOn()) {
            if (PermUtil.isDrawOverlayPermissionGranted(this)) {
                startScreenShotObserverService();
            } else {
                showRequireDrawOverlayPermissionDialog();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERM) {
            // The grant is checked again through PermUtil instead of reading grantResults. A grant
            // calls checkPermission again, which this time moves on to the overlay step.
            if (PermUtil.isAppPermissionGranted(MainActivity.this) == false) {
                showRequireAppPermissionDialog();
            } else {
                checkPermission();
            }
        }
    }

    private void startScreenShotObserverService() {
        // Starts the service only when it is not already running. The intro check below runs in
        // both cases.
        if (ServiceTools.isServiceRunning(this, ScreenShotDetectionService.class) == false) {
            Intent serviceIntent = new Intent(this, ScreenShotDetectionService.class);
            startService(serviceIntent);
        }
        if (isFirstUsage()) {
            showMaterialIntroView();
            // The flag is cleared right after the intro is shown, so the tour appears once even if
            // the user leaves before finishing it.
            appConfigPreference.edit().putBoolean("is_first_usage", false).apply();
        }
    }

    private boolean isFirstUsage() {
        return appConfigPreference.getBoolean("is_first_usage", true);
    }

    private void stopScreenShotObserverService() {
        if (ServiceTools.isServiceRunning(this, ScreenShotDetectionService.class)) {
            Intent serviceIntent = new Intent(this, ScreenShotDetectionService.class);
            stopService(serviceIntent);
        }
    }

    private void showMaterialIntroView() {
        // Highlights the minute picker with a circle on a dark, partly transparent mask. The
        // user's click on it leads to the how-to dialog through the listener below.
        new MaterialIntroView.Builder(this)
                .setMaskColor(Color.parseColor("#BB000000"))
                .setDelayMillis(100)
                .enableFadeAnimation(true)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.NORMAL)
                .setTarget(numberPicker)
                .setInfoText(getString(R.string.hint_for_deletion_time_auto_save))
                .setUsageId("number_picker") //THIS SHOULD BE UNIQUE ID
                .enableDotAnimation(false)
                .enableIcon(true)
                .performClick(true)
                .setShape(ShapeType.CIRCLE)
                .setListener(new MaterialIntroListener() {
                    @Override
                    public void onUserClicked(String materialIntroViewId) {
                        // The intro and the how-to dialog run in a set order: the dialog opens
                        // only after the user taps the highlighted picker.
                        showHowToUsageAlert();
                    }
                })
                .show();
    }

    private void showHowToUsageAlert() {
        // The OK button has a null listener, so a tap only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.description_for_how_to_use)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
