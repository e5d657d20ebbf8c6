/*
 * Boots the app in Robolectric by sending BOOT_COMPLETED to its own package, so the receiver
 * declared for it runs. Each test checks whether ScreenShotDetectionService is started. It must
 * start only when both storage permissions and the overlay are granted and featureOn is not false.
 */
package com.solnono.screenshotbomber.receiver;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.solnono.screenshotbomber.service.ScreenShotDetectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootUpBroadcastReceiverTest {

    /**
     * Storage stays denied unless asked for, and the overlay flag is set on every call, so one
     * test can boot twice with different permissions.
     */
    private ShadowApplication bootWith(boolean storage, boolean overlay) {
        Application app = RuntimeEnvironment.getApplication();
        if (storage) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ShadowSettings.setCanDrawOverlays(overlay);
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Broadcasts are delivered through the main looper, so idling runs the receiver before the
        // started-service queue is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app);
    }

    @Test
    public void bootStartsServiceWhenPermitted() {
        assertEquals(ScreenShotDetectionService.class.getName(),
                bootWith(true, true).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsNothingWithoutEitherPermission() {
        assertNull(bootWith(false, true).getNextStartedService());
        // Two boots in one test; each boot must start nothing, so both reads of the
        // started-service queue are null.
        assertNull(bootWith(true, false).getNextStartedService());
    }

    @Test
    public void bootStartsNothingWhenFeatureSwitchedOff() {
        // Mode 0 is MODE_PRIVATE, and "appConfig" is the file the app reads; false blocks the
        // start even with both permissions.
        RuntimeEnvironment.getApplication().getSharedPreferences("appConfig", 0).edit().putBoolean("featureOn", false).commit();
        assertNull(bootWith(true, true).getNextStartedService());
    }
}
