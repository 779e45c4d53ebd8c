package com.appyet.exoplayer;

import android.content.Context;

/**
 * The app's one ExoPlayer download manager and its tracker. (issue 7)
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    public ExoDownLoadManger(Context context) {
        single = this;
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        throw new UnsupportedOperationException("issue 7");
    }
}
