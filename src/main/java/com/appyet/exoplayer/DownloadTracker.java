/*
 * Mirrors ExoPlayer's download list in a map keyed by each request's media Uri. The constructor
 * registers its listener before reading the stored index, so changes made after that point also
 * reach the map. getDownload looks entries up by link text, so callers must pass the same link the
 * request was built with. download adds a request whose id and Uri must match what MediaManager
 * later uses to pause, resume or remove it.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.util.ErrorLogger;

/**
 * The downloads ExoPlayer's DownloadManager knows, by media link: loaded from its index, then
 * kept in step by its listener on the main looper. The map is concurrent because the article
 * list reads it from its background task.
 */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    /**
     * Keyed by request Uri, so two requests with the same link share one entry, whichever was
     * written last.
     */
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                // Replaces the stored Download with the newest one reported, so readers see the
                // latest state and progress.
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        // Loads downloads stored before this tracker existed. An IOException is logged, and the
        // map then holds only what the listener reports.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
    }

    public Download getDownload(String url) {
        // Uri.parse does not normalize, so the text must equal the request Uri's text. Returns
        // null when there is no entry.
        return downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map itself, so later changes show through to the caller.
        return downloads;
    }

    /**
     * Starts downloading url as a progressive stream, under request id id (the feed item id as
     * text). The fragment manager, title, extension and renderers factory are not needed for that.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url)).build());
    }
}
