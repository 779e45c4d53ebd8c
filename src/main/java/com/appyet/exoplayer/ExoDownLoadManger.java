/*
 * Builds ExoPlayer's download pipeline and publishes the most recently built instance through a
 * static field. The cache and the download manager share one database provider for their indexes.
 * The tracker is created before downloads resume, so its listener is in place when work starts.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The app's one ExoPlayer download manager and its tracker. Downloads go over HTTP into a cache
 * in the app's files; the download index lives in ExoPlayer's SQLite database.
 */
public class ExoDownLoadManger {
    /**
     * Set at the end of the constructor. getSingle returns null until one has been built, and each
     * later construction replaces it.
     */
    private static ExoDownLoadManger single;

    public DownloadManager downloadManager;
    private DownloadTracker downloadTracker;

    public ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never drops entries, so downloaded media stays until its download is
        // removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
        downloadTracker = new DownloadTracker(downloadManager);
        // A DownloadManager starts paused (a DownloadService would resume it); there is no such
        // service here.
        downloadManager.resumeDownloads();
        single = this;
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
