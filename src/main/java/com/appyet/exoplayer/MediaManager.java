/*
 * Controls an item's download through the shared ExoDownLoadManger, always addressing it by the
 * item's id as text. It also shows or hides the mini player view handed in by setMiniPlayerView.
 * An ExoDownLoadManger must have been built before any download call, and a view must be set
 * before showing or hiding it.
 */
package com.appyet.exoplayer;

import android.net.Uri;
import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

/**
 * An item's download, and MainActivity's mini player view. Download request ids are feed item ids
 * as text (DownloadTracker.download).
 */
public class MediaManager {
    /** The stop reason a paused download carries. */
    private static final int STOP_REASON_PAUSED = 1;

    private View miniPlayerView;

    /**
     * The context argument is not kept.
     */
    public MediaManager(ApplicationContext context) {
    }

    /**
     * Looked up on every call, so it always uses the instance built last.
     */
    private DownloadManager downloadManager() {
        return ExoDownLoadManger.getSingle().downloadManager;
    }

    public void deleteDownload(FeedItem feedItem) {
        downloadManager().removeDownload(feedItem.getFeedItemId().toString());
    }

    public void pauseDownload(FeedItem feedItem) {
        // A nonzero stop reason keeps ExoPlayer from running the download. Its progress is kept,
        // so resumeDownload can continue it.
        downloadManager().setStopReason(feedItem.getFeedItemId().toString(), STOP_REASON_PAUSED);
    }

    /**
     * Adds the item's request again with no stop reason: this queues a stopped download and also
     * restarts a failed one (clearing a stop reason alone would leave a failed download as is).
     */
    public void resumeDownload(FeedItem feedItem) {
        DownloadRequest request = new DownloadRequest.Builder(feedItem.getFeedItemId().toString(), Uri.parse(feedItem.getMediaUrl())).build();
        downloadManager().addDownload(request, Download.STOP_REASON_NONE);
    }

    /**
     * MainActivity hands in its mini player view.
     */
    public void setMiniPlayerView(View view) {
        miniPlayerView = view;
    }

    public void showMiniPlayer() {
        // Throws if setMiniPlayerView has not been called yet, since the field is still null.
        miniPlayerView.setVisibility(View.VISIBLE);
    }

    public void hideMiniPlayer() {
        miniPlayerView.setVisibility(View.GONE);
    }
}
