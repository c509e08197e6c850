/*
 * ExoPlayer DownloadService that runs the app's downloads as a foreground service. It gets the
 * DownloadManager and the notification helper from DownloadManagerHolder.Companion, passing itself
 * as the context. The foreground notification shows progress over the downloads list the service
 * supplies.
 */
package com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager;

import android.app.Notification;
import android.os.Build;

import com.app.sastrafilm.sastra_film_mobile_app.R;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SastraVideoDownloadManagerService extends DownloadService {

    // 1 is the id of the foreground notification.
    public SastraVideoDownloadManagerService() {
        super(1);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return DownloadManagerHolder.Companion.getOrCreateDownloadManager(this);
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        Intrinsics.checkNotNullParameter(downloads, "downloads");
        // The arguments after the context are the small status-bar icon, no content intent, no
        // message, then the downloads whose progress is shown.
        return DownloadManagerHolder.Companion.getOrCreateNotificationHelper(this).buildProgressNotification(this, R.drawable.ic_stat_name, null, null, downloads);
    }

    @Override
    protected Scheduler getScheduler() {
        // PlatformScheduler uses JobScheduler, which needs API 21 (Lollipop) or later. Below that,
        // null means no scheduler restarts downloads that wait on requirements while the service
        // is stopped. The second argument, 1, is the job id.
        return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, 1) : null;
    }
}
