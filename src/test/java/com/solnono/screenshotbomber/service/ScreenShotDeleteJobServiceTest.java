/*
 * Runs ScreenShotDeleteJobService.onStartJob directly on a temporary file whose path travels in
 * the job extras. TestMediaProvider is registered under the "media" authority, and a shadowed
 * MediaScannerConnection answers scans. The tests check that the file and its media row are
 * removed and that the job reports finished. They also check that the file is still deleted when
 * the scanner throws.
 */
package com.solnono.screenshotbomber.service;

import android.app.job.JobParameters;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.PersistableBundle;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenShotDeleteJobServiceTest.MediaScanner.class)
public class ScreenShotDeleteJobServiceTest {
    /**
     * Row id 7 under external images: the scanner shadow reports this uri, and the provider maps
     * it to the temporary file, so deleting it empties rows.
     */
    private static final Uri ROW = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");

    /**
     * Stands in for the system's media scanner: it reports the row of the scanned file, or fails
     * to start.
     */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * Static, so its value carries over between tests; setUp resets it.
         */
        static boolean fails;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            if (fails) {
                throw new IllegalStateException("scanner not available");
            }
            // Calls back at once on the caller's thread with the first path, so the service's
            // follow-up runs before onStartJob returns.
            callback.onScanCompleted(paths[0], ROW);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestMediaProvider media;
    private File shot;

    @Before
    public void setUp() throws Exception {
        MediaScanner.fails = false;
        // "media" is the MediaStore authority, so resolver calls on MediaStore uris reach
        // TestMediaProvider.
        media = Robolectric.setupContentProvider(TestMediaProvider.class, "media");
        shot = folder.newFile("shot.png");
        media.rows.put(ROW, shot.getPath());
    }

    private ScreenShotDeleteJobService runJob() {
        ScreenShotDeleteJobService service = Robolectric.buildService(ScreenShotDeleteJobService.class).create().get();
        PersistableBundle extras = new PersistableBundle();
        extras.putString("path", shot.getPath());
        // Built through its hidden constructor; only job id 1 and the extras carry data, and the
        // rest are null, zero or false.
        service.onStartJob(new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null));
        return service;
    }

    @Test
    public void jobDeletesFileAndMediaRow() {
        ScreenShotDeleteJobService service = runJob();

        assertFalse(shot.exists());
        assertTrue(media.rows.isEmpty());
        // True only once the service has called jobFinished.
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void jobDeletesFileWhenScanCannotStart() {
        // scanFile now throws; the file must still be removed and the job still marked finished.
        MediaScanner.fails = true;
        ScreenShotDeleteJobService service = runJob();

        assertFalse(shot.exists());
        assertTrue(shadowOf(service).getIsJobFinished());
    }
}
