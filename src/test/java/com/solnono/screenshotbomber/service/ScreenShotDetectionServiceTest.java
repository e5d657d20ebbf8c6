/*
 * Creates ScreenShotDetectionService with a saved delay of 3 minutes, the overlay allowed and
 * TestMediaProvider serving media queries. A new image is faked by adding a row and notifying a
 * change on its uri. Overlays are read from the shadowed window manager. The tests cover the
 * prompt and its cancel button, paths that must show nothing, the toast shown when the overlay is
 * revoked, the persisted delete job scheduled by OK and the toast shown when scheduling fails.
 */
package com.solnono.screenshotbomber.service;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.solnono.screenshotbomber.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotDetectionServiceTest {
    private static final Uri ROW = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private TestMediaProvider media;
    private ShadowWindowManagerImpl windowManager;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        // 3 minutes gives the text "delete in 3 minutes?" and 3 × 60 × 1000 = 180000 ms of
        // latency.
        app.getSharedPreferences("appConfig", Context.MODE_PRIVATE).edit().putInt("time", 3).commit();
        ShadowSettings.setCanDrawOverlays(true);
        media = Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        // Only create() is called, so whatever reacts to notifyChange has to be set up in the
        // service's onCreate.
        Robolectric.buildService(ScreenShotDetectionService.class).create();
        windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    }

    private List<View> imageAdded(File file) {
        // The row must exist before the notification so the service's query finds its name and
        // path; the 200 ms idle lets the observer and any delayed handling run.
        media.rows.put(ROW, file.getPath());
        app.getContentResolver().notifyChange(ROW, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return windowManager.getViews();
    }

    private void click(View overlay, int buttonId) {
        overlay.findViewById(buttonId).performClick();
        // The buttons start a fade-out on the content layout. The first getTransformation call
        // fixes the start time at 0, and the second, at 1000 ms, runs it to its end, as long as it
        // lasts no more than a second, so its end handling removes the overlay.
        Animation fadeOut = overlay.findViewById(R.id.content_layout).getAnimation();
        fadeOut.getTransformation(0, new Transformation());
        fadeOut.getTransformation(1000, new Transformation());
    }

    @Test
    public void screenshotShowsPromptAndCancelClosesIt() throws Exception {
        // Uses the folder spelling ScreenShots, while other tests use Screenshots, so both
        // spellings count as screenshot folders.
        File shot = new File(folder.newFolder("Pictures", "ScreenShots"), "a.png");
        shot.createNewFile();
        List<View> views = imageAdded(shot);

        assertEquals(1, views.size());
        TextView text = views.get(0).findViewById(R.id.content_textview);
        assertEquals("delete in 3 minutes?", text.getText().toString());
        click(views.get(0), R.id.cancel_button);
        assertTrue(windowManager.getViews().isEmpty());
        // Cancel must leave no deletion job pending.
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void otherImagesAndMissingFilesShowNothing() throws Exception {
        // A file outside any screenshots folder shows nothing; so does a path in a Screenshots
        // folder whose file was never created.
        assertTrue(imageAdded(folder.newFile("photo.png")).isEmpty());
        assertTrue(imageAdded(new File(folder.getRoot(), "Screenshots/gone.png")).isEmpty());
    }

    @Test
    public void revokedOverlayPermissionShowsToastInstead() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        File shot = new File(folder.newFolder("Screenshots"), "a.png");
        shot.createNewFile();

        assertTrue(imageAdded(shot).isEmpty());
        // With no overlay permission, a toast takes the place of the overlay.
        assertEquals(app.getString(R.string.overlay_is_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void okSchedulesPersistedDeletionJob() throws Exception {
        File shot = new File(folder.newFolder("Screenshots"), "a.png");
        shot.createNewFile();
        click(imageAdded(shot).get(0), R.id.ok_button);

        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(ScreenShotDeleteJobService.class.getName(), job.getService().getClassName());
        assertEquals(180000, job.getMinLatencyMillis());
        // One second past the minimum latency, so the job must run within the window from 180000
        // to 181000 ms.
        assertEquals(181000, job.getMaxExecutionDelayMillis());
        // Persisted jobs survive a reboot.
        assertTrue(job.isPersisted());
        assertEquals(shot.getPath(), job.getExtras().getString("path"));
        assertTrue(windowManager.getViews().isEmpty());
    }

    @Test
    public void failedScheduleShowsToast() throws Exception {
        ShadowJobScheduler scheduler = Shadow.extract(app.getSystemService(JobScheduler.class));
        int now = (int) (System.currentTimeMillis() / 1000);
        // The service's job id has to be the current time in seconds; failing now and now + 1, for
        // example 1000 and 1001, covers a click that crosses a second boundary.
        scheduler.failOnJob(now);
        scheduler.failOnJob(now + 1);
        File shot = new File(folder.newFolder("Screenshots"), "a.png");
        shot.createNewFile();
        click(imageAdded(shot).get(0), R.id.ok_button);

        assertEquals(app.getString(R.string.cannot_delete_screenshot), ShadowToast.getTextOfLatestToast());
        assertTrue(windowManager.getViews().isEmpty());
    }
}
