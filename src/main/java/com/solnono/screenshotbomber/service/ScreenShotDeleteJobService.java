/*
 * Runs the scheduled deletion of one screenshot, whose file path is passed in the job extras under
 * "path". It has MediaScannerConnection scan the file to get its MediaStore URI. It then deletes
 * that row and the file, and finishes the job.
 */
package com.solnono.screenshotbomber.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class ScreenShotDeleteJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        deleteAndScanImageFile(params.getExtras().getString("path"), params);
        // Returning true keeps the job open while the scan runs; jobFinished in the callback or
        // the catch ends it.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        return false;
    }

    private void deleteAndScanImageFile(final String filePath, final JobParameters params) {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (uri != null) {
                                // The MediaStore row is removed first so galleries stop listing
                                // the image; a null URI skips this and only the file is deleted.
                                getApplicationContext().getContentResolver().delete(uri, null, null);
                            }
                            File file = new File(filePath);
                            file.delete();
                            // Passing false means the job is not rescheduled, whether or not the
                            // deletes succeeded.
                            jobFinished(params, false);
                        }
                    });
        } catch (final Exception e) {
            e.printStackTrace();
            // If the scan cannot start, the file is still deleted directly and the job is ended so
            // it does not stay open.
            File file = new File(filePath);
            file.delete();
            jobFinished(params, false);
        }
    }
}
