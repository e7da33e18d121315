/*
 * Two Robolectric shadows change framework behaviour for the app's tests. One lets a download
 * request target a public external folder the legacy way. The other records the intent of the last
 * work enqueued with the job scheduler.
 */
package com.nordanix.ifiledownloader;

import android.app.DownloadManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;

/**
 * Fixes of Robolectric's stand-ins for Android, not of the app.
 */
public class TestShadows {
    /**
     * Robolectric refuses every non-standard public folder from SDK 29 on, whatever the target.
     * Android lets an app that targets 28 take the legacy path: make the folder, set the destination.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyDownloadRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * Robolectric injects the real Request here, so the method can return it for call
         * chaining.
         */
        @RealObject
        DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            // The folder must exist before the destination is set, as on Android's legacy path.
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    /**
     * Robolectric keeps enqueued jobs but drops their work; this keeps the last work's intent, so
     * that a test can hand it to the service as the system would.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkRecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Stays null until work is enqueued, and each enqueue overwrites it, so only the latest
         * work survives.
         */
        Intent lastWork;

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            lastWork = work.getIntent();
            // The base shadow still stores the job and supplies the result code.
            return super.enqueue(job, work);
        }
    }
}
