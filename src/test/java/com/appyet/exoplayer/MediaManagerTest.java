package com.appyet.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.waitFor;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;

import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaManagerTest {
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer http;

    @After
    public void tearDown() {
        release.countDown();
        http.stop(0);
    }

    /** Serves 64 KB of audio, holding back the second half until release. */
    private String serve() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/media/", exchange -> {
            byte[] body = new byte[65536];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                release.await(15, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length / 2);
            } catch (Exception ex) {
                // the client went away
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/media/episode.mp3";
    }

    @Test
    public void downloadPausesResumesCompletesAndIsDeleted() throws Exception {
        FeedItem item = new FeedItem();
        item.setFeedItemId(7L);
        item.setEnclosureLink(serve());
        Application app = RuntimeEnvironment.getApplication();
        DownloadTracker tracker = new ExoDownLoadManger(app).getExoDownloadTracker();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MediaManager mediaManager = new MediaManager(null);

        tracker.download(null, "7", "Episode", item.getMediaUrl(), "mp4", null);
        waitFor("downloading", () -> state(tracker, item) == Download.STATE_DOWNLOADING);
        assertEquals("7", tracker.getDownload(item.getMediaUrl()).request.id);

        mediaManager.pauseDownload(item);
        waitFor("stopped", () -> state(tracker, item) == Download.STATE_STOPPED);

        mediaManager.resumeDownload(item);
        waitFor("queued again", () -> state(tracker, item) != Download.STATE_STOPPED);
        release.countDown();
        waitFor("completed", () -> state(tracker, item) == Download.STATE_COMPLETED);
        assertEquals(100f, tracker.getDownload(item.getMediaUrl()).getPercentDownloaded(), 0f);

        mediaManager.deleteDownload(item);
        waitFor("removed", () -> tracker.getDownload(item.getMediaUrl()) == null);
        assertNull(tracker.getDownloads().get(android.net.Uri.parse(item.getMediaUrl())));
    }

    private static int state(DownloadTracker tracker, FeedItem item) {
        Download download = tracker.getDownload(item.getMediaUrl());
        return download == null ? -1 : download.state;
    }
}
