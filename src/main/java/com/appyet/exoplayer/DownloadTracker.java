package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;

import java.util.Map;

/**
 * The downloads ExoPlayer's DownloadManager knows, by media link. (issue 7)
 */
public class DownloadTracker {

    public Download getDownload(String url) {
        throw new UnsupportedOperationException("issue 7");
    }

    public Map<Uri, Download> getDownloads() {
        throw new UnsupportedOperationException("issue 7");
    }

    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        throw new UnsupportedOperationException("issue 7");
    }
}
