/*
 * Robolectric tests that start MainActivity through the launcher intent and drive it through its
 * switch, number picker, permission dialogs and first-use tour. The activity and these tests share
 * state through the "appConfig" shared preferences, shadowed permissions, the overlay setting and
 * the shadowed ActivityManager service list. setUp makes every test start from a usable state:
 * tour already seen, storage granted and overlay allowed. Each test then takes away only what it
 * probes. Started and stopped services are read from the application shadow's queues, and each
 * getNext call removes the entry it returns.
 */
package com.solnono.screenshotbomber;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;
import com.solnono.screenshotbomber.service.ScreenShotDetectionService;
import com.suke.widget.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;

import co.mobiwise.materialintro.view.MaterialIntroView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Order matters: assertArrayEquals compares this array element by element with the permissions
     * the activity requested.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    private SharedPreferences appConfig;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        appConfig = app.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is in place before launch reads it; false
        // keeps the tour out of tests that do not ask for it.
        appConfig.edit().putBoolean("is_first_usage", false).commit();
        shadowOf(app).grantPermissions(STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts the activity that the launcher starts. */
    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the launcher entry points at MainActivity, so the test also covers how the
        // activity is started.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Advances the main looper clock by 100 ms and runs what falls due in that window, such as
        // the tour the stub adds with postDelayed; anything delayed longer stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static CharSequence message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the button posts, such as dismissing the dialog, before the test looks at
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ScreenShotDetectionService.class);
        // ServiceTools.isServiceRunning reads this list: one entry naming
        // ScreenShotDetectionService makes it report running, and an empty list makes it report
        // stopped.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(
                running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    private void toggle(MainActivity activity) {
        ((SwitchButton) activity.findViewById(R.id.switch_button)).toggle();
        // Advances one second so work the switch's change listener posts or delays runs before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pickerShowsSavedDelayAndSavesEachChange() {
        // 7 is saved before launch, so the picker can only show 7 if it reads the saved value.
        appConfig.edit().putInt("time", 7).commit();
        NumberPicker picker = launch().findViewById(R.id.number_picker);

        assertEquals(7, picker.getValue());
        // Calls the picker's private setter with its notify flag set to true so the value-change
        // listener fires, as it does on a user scroll.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, 9), ClassParameter.from(boolean.class, true));
        // The default of 1 differs from 9, so the assert passes only if the listener saved the new
        // value.
        assertEquals(9, appConfig.getInt("time", 1));
    }

    @Test
    public void switchStopsAndStartsTheService() {
        MainActivity activity = launch();
        assertEquals(ScreenShotDetectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The service must be reported as running for the toggle to turn the feature off and stop
        // it.
        setServiceRunning(true);
        toggle(activity);
        // The default true would hide a missing write, so false proves the switch stored the off
        // state.
        assertFalse(appConfig.getBoolean("featureOn", true));
        assertEquals(ScreenShotDetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        setServiceRunning(false);
        toggle(activity);
        assertTrue(appConfig.getBoolean("featureOn", false));
        assertEquals(ScreenShotDetectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deniedStoragePermissionShowsSettingsDialogUntilGranted() {
        shadowOf(app).denyPermissions(STORAGE);
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        assertArrayEquals(STORAGE, shadow.getLastRequestedPermission().requestedPermissions);

        // Request code 1 with two denials; the denial must bring up the settings dialog.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.description_for_no_permission), message(dialog).toString());
        // Unlike the overlay dialog, this one can be dismissed.
        assertTrue(shadowOf(dialog).isCancelable());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Peeking leaves the request in place so receiveResult below can answer it; the data uri
        // is package: followed by the app id.
        Intent details = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        // Result code 0 is RESULT_CANCELED; with storage still denied a new dialog must appear and
        // no service may start.
        shadow.receiveResult(details, 0, null);
        assertNotSame(dialog, latestDialog());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(STORAGE);
        // Coming back after the grant starts the service.
        shadow.receiveResult(details, 0, null);
        assertEquals(ScreenShotDetectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button of the dialog that is still showing ends the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchOnWithoutOverlayPermissionAsksForItUntilGranted() {
        // The feature is off, so launch neither starts the service nor asks for the overlay, and
        // the dialog check below can pass.
        appConfig.edit().putBoolean("featureOn", false).commit();
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch();
        assertNull(ShadowDialog.getLatestDialog());

        // Turning the feature on is what needs the overlay permission.
        toggle(activity);
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.description_for_overlay_feature_required), message(dialog).toString());
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity shadow = shadowOf(activity);
        Intent overlaySettings = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());

        // Returning while the overlay is still denied shows a fresh dialog and starts nothing; its
        // positive button opens the overlay settings again.
        shadow.receiveResult(overlaySettings, 0, null);
        assertNotSame(dialog, latestDialog());
        assertNull(shadowOf(app).getNextStartedService());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted, answering the pending settings request starts the
        // service.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, 0, null);
        assertEquals(ScreenShotDetectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tourHighlightsPickerOnceAndOpensHowTo() {
        appConfig.edit().putBoolean("is_first_usage", true).commit();
        ViewGroup decor = (ViewGroup) launch().getWindow().getDecorView();
        // The tour is the last child added to the decor view; launch's 100 ms idle lets the
        // delayed add run.
        MaterialIntroView tour = (MaterialIntroView) decor.getChildAt(decor.getChildCount() - 1);

        tour.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stub removes itself on click, and the listener must then open the how-to dialog.
        assertNull(tour.getParent());
        assertEquals(app.getString(R.string.description_for_how_to_use), message(latestDialog()).toString());

        // A second launch in the same test must add no tour, so the first run has to record that
        // the tour was seen.
        decor = (ViewGroup) launch().getWindow().getDecorView();
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof MaterialIntroView);
    }
}
