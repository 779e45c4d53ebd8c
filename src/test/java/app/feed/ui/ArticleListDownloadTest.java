/*
 * Serves FeedSite from a JDK HttpServer on a free loopback port, points the app at it through a
 * system property, then drives MainActivity's Media module: long-press an episode, tap a download
 * entry in the item dialog, and poll the snackbar, the row's download text and the
 * ExoDownLoadManger tracker's state. A filter on /media/ responses writes half of each chunk and
 * then waits on the shared static latch. The latch starts at count zero so responses run straight
 * through, one test swaps in a latch of one to catch a download mid-flight, and each test ends by
 * counting down whichever latch is current.
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.waitFor;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.biryani.recipes.malayalam.R;
import com.google.android.exoplayer2.offline.Download;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.feed.ui.adapter.FeedItemAdapter;
import standin.FeedSite;

/**
 * Media downloads from the article list's item menu, against the stand-in feed site; the site
 * can hold an audio body halfway, so a download stays in progress until the test lets it go.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleListDownloadTest {
    private static final String EPISODE = "Episode 2: The Onam Sadya";
    private static HttpServer site;
    /**
     * Volatile because server worker threads read it while test threads replace it; a zero count
     * makes await return at once.
     */
    private static volatile CountDownLatch hold = new CountDownLatch(0);
    private MainActivity activity;

    @BeforeClass
    public static void startSite() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the property.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new FeedSite()).getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                if (exchange.getRequestURI().getPath().startsWith("/media/")) {
                    // Passing null keeps the request stream as it is and only wraps the response
                    // body.
                    exchange.setStreams(null, new FilterOutputStream(exchange.getResponseBody()) {
                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            // Example: an 8192-byte write sends 4096 bytes and flushes them, so
                            // the client sees the download start, then waits; the other 4096
                            // follow once released. A 1-byte write sends nothing before the wait.
                            out.write(b, off, len / 2);
                            out.flush();
                            try {
                                // The await result is ignored: after 20 seconds without release
                                // the rest is written anyway.
                                hold.await(20, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                // An interrupt fails the exchange with an IOException rather than
                                // sending the second half.
                                throw new IOException(e);
                            }
                            out.write(b, off + len / 2, len - len / 2);
                        }
                    });
                }
                // Runs after the stream swap, so FeedSite writes through the holding stream.
                chain.doFilter(exchange);
            }

            @Override
            public String description() {
                return "holds audio halfway";
            }
        });
        // Each exchange gets its own thread, so a held media response cannot stall the feed
        // requests.
        site.setExecutor(Executors.newCachedThreadPool());
        site.start();
        // Set before any test builds MainActivity; state() rebuilds the download URL from the same
        // value.
        System.setProperty(ApplicationContext.SERVER_PROPERTY, "http://127.0.0.1:" + site.getAddress().getPort());
    }

    @AfterClass
    public static void stopSite() {
        site.stop(0);
    }

    @After
    public void release() {
        // Releases a response still held by the test's latch; on a zero-count latch this does
        // nothing.
        hold.countDown();
    }

    /** Starts the app on a validated network (downloads wait for one), in the Media module. */
    private void openMedia() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Marks the active network as validated and broadcasts the change, so waiting downloads
        // can proceed before the module opens.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        activity.openModule("Media", 2L, "module-podcast", false, false);
        // row() is null until the episode's view holder is bound, so this also waits for layout.
        waitFor("the podcast items", () -> row(EPISODE) != null);
    }

    private List<String> listed() {
        RecyclerView recycler = activity.findViewById(R.id.feeditem_recycler);
        List<String> titles = new ArrayList<>();
        // A missing recycler or adapter yields an empty list, and null entries in the adapter's
        // items are skipped.
        for (FeedItem item : recycler == null || recycler.getAdapter() == null ? new ArrayList<FeedItem>() : ((FeedItemAdapter) recycler.getAdapter()).getItems()) {
            if (item != null) titles.add(item.getTitle());
        }
        return titles;
    }

    private View row(String title) {
        RecyclerView recycler = activity.findViewById(R.id.feeditem_recycler);
        FeedItemAdapter adapter = recycler == null ? null : (FeedItemAdapter) recycler.getAdapter();
        // Only positions with a bound view holder count, so an episode without one is reported as
        // null.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            FeedItem item = adapter.getItem(i);
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            if (item != null && item.getTitle().equals(title) && holder != null) return holder.itemView;
        }
        return null;
    }

    private static List<TextView> texts(View view, List<TextView> found) {
        // Depth-first, so TextViews are collected in layout order.
        if (view instanceof TextView) found.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static List<String> titles(List<TextView> views) {
        List<String> titles = new ArrayList<>();
        for (TextView view : views) titles.add(view.getText().toString());
        return titles;
    }

    /** Waits until the episode's row, kept in step once a second, shows the download text. */
    private void waitForRow(int text) {
        waitFor(activity.getString(text), () -> {
            // Each poll advances the main looper a second, letting the row's periodic refresh run
            // before its text is compared.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return activity.getString(text).equals(((TextView) row(EPISODE).findViewById(R.id.feeditem_download)).getText().toString());
        });
    }

    /** Long-presses the episode; returns the item menu's download entries. */
    private List<TextView> menu() {
        row(EPISODE).performLongClick();
        // Takes every TextView in the newest dialog and keeps only the four download titles, so
        // the list follows the dialog's order and drops other entries.
        List<TextView> entries = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        entries.removeIf(entry -> !titles(R.string.download, R.string.pause_download, R.string.resume_download,
                R.string.delete_download).contains(entry.getText().toString()));
        return entries;
    }

    private List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) titles.add(activity.getString(id));
        return titles;
    }

    private void tap(List<TextView> entries, int title) {
        // indexOf gives -1 for a title the menu lacks, so get throws and the test fails there.
        entries.get(titles(entries).indexOf(activity.getString(title))).performClick();
    }

    private int state() {
        String url = System.getProperty(ApplicationContext.SERVER_PROPERTY) + "/media/onam-sadya.wav";
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(url);
        // -1 means the tracker knows no download for the URL; otherwise an ExoPlayer Download
        // state constant.
        return download == null ? -1 : download.state;
    }

    @Test
    public void downloadFromTheItemMenuCompletes() {
        openMedia();
        List<TextView> menu = menu();
        // With the latch at zero nothing is held, and a fresh item offers only Download.
        assertEquals(titles(R.string.download), titles(menu));
        tap(menu, R.string.download);
        // The snackbar's text is found by scanning every TextView under the coordinator layout.
        waitFor("the snackbar", () -> titles(texts(activity.findViewById(R.id.main_coordinator_layout), new ArrayList<>())).contains("Downloading: " + EPISODE));
        waitForRow(R.string.download_done);
    }

    @Test
    public void theDownloadListShowsTheDownloadedItems() {
        openMedia();
        tap(menu(), R.string.download);
        waitForRow(R.string.download_done);

        ListView panel = activity.findViewById(R.id.navigation_list);
        // The panel's last entry, which the wait below expects to list exactly the downloaded
        // episode.
        panel.performItemClick(null, panel.getCount() - 1, 0);
        waitFor("the Download list", () -> listed().equals(Arrays.asList(EPISODE)));
    }

    @Test
    public void pauseResumeAndDeleteActAndTheMenuFollowsTheState() {
        // Set before the activity starts, so the episode's body stalls halfway and the download
        // stays in the downloading state.
        hold = new CountDownLatch(1);
        openMedia();
        tap(menu(), R.string.download);
        waitFor("the download under way", () -> state() == Download.STATE_DOWNLOADING);

        List<TextView> menu = menu();
        // While downloading, the menu offers pause and delete but not download.
        assertEquals(titles(R.string.pause_download, R.string.delete_download), titles(menu));
        tap(menu, R.string.pause_download);
        waitForRow(R.string.download_paused);

        menu = menu();
        assertEquals(titles(R.string.resume_download, R.string.delete_download), titles(menu));
        tap(menu, R.string.resume_download);
        // Released only after resuming, so the resumed transfer can complete.
        hold.countDown();
        waitForRow(R.string.download_done);

        menu = menu();
        // A finished download offers only delete.
        assertEquals(titles(R.string.delete_download), titles(menu));
        tap(menu, R.string.delete_download);
        waitFor("the download removed", () -> state() == -1);
        // Once removed, the item is back to offering a fresh download.
        assertEquals(titles(R.string.download), titles(menu()));
    }
}
