package com.appyet.exoplayer;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

/**
 * An item's download, and MainActivity's mini player view. (issue 7)
 */
public class MediaManager {
    public MediaManager(ApplicationContext context) {
    }

    public void deleteDownload(FeedItem feedItem) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void pauseDownload(FeedItem feedItem) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void resumeDownload(FeedItem feedItem) {
        throw new UnsupportedOperationException("issue 7");
    }

    /**
     * MainActivity hands in its mini player view.
     */
    public void setMiniPlayerView(View view) {
    }

    public void showMiniPlayer() {
    }

    public void hideMiniPlayer() {
    }
}
