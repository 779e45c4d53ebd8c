/*
 * Drives MainActivity under Robolectric against a local HTTP server to check which feeds a pull to
 * refresh, a full sync and a view intent fetch and store. Each sync test first starts the app with
 * the server stopped, waits for that start's sync to finish empty, then restarts the server on the
 * same port, so whatever the list and repository hold afterwards came from the sync under test.
 * The server and its port are static state shared by every test, and startWhileSiteIsDown replaces
 * the server instance. Before reading the repository, a test waits for the app's sync count to
 * reach zero, and the list's contents are read from the FeedItemAdapter behind the RecyclerView.
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.TestSupport.waitFor;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.biryani.recipes.malayalam.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.feed.ui.adapter.FeedItemAdapter;
import standin.StandInServer;

/**
 * Pull to refresh and Preview, against the stand-in feed site.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleListSyncTest {
    /**
     * startWhileSiteIsDown reassigns this field, so stopServer stops whichever instance was
     * started last.
     */
    private static StandInServer server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port. The port it chose is read back so that later
        // restarts reuse it and the base URL stays the same.
        server = StandInServer.start(0);
        // The regex drops everything up to the last colon, so a base URL ending ":41234" gives
        // 41234. This only works while baseUrl ends in the port, with no path after it.
        port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        // The property is set before any activity in this class is built, so every app start in
        // these tests is given this server's base URL.
        System.setProperty(ApplicationContext.SERVER_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Starts the app while the site is down, so the start's own sync stores nothing, then brings
     * the site back: what the list then shows came from the pull to refresh.
     */
    private static MainActivity startWhileSiteIsDown() throws Exception {
        // With the site down, the sync that the activity's start triggers cannot fetch anything.
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        // The server must stay down until that failed sync has ended; otherwise the sync could
        // still reach the site and store items that the assertions would then credit to the
        // refresh.
        waitFor("the start's sync", () -> app.getSyncCount() == 0);
        // Reusing the saved port keeps the base URL already in the system property pointing at the
        // new instance.
        server = StandInServer.start(port);
        return activity;
    }

    private static ArticleListFragment list(MainActivity activity) {
        // This returns null until the opened module's fragment has been added under this tag,
        // which is why the waits check for null first.
        return (ArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    private static List<FeedItem> items(MainActivity activity) {
        List<FeedItem> items = new ArrayList<>();
        RecyclerView recycler = activity.findViewById(R.id.feeditem_recycler);
        // Before the list is drawn there may be no recycler or no adapter yet, and the method then
        // returns an empty list instead of throwing, so waitFor can poll it. Null entries in the
        // adapter's items are skipped, so only real items are counted.
        if (recycler != null && recycler.getAdapter() != null) {
            for (FeedItem item : ((FeedItemAdapter) recycler.getAdapter()).getItems()) {
                if (item != null) items.add(item);
            }
        }
        return items;
    }

    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items(activity)) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void pullToRefreshOnAFeedModuleSyncsItsFeeds() throws Exception {
        MainActivity activity = startWhileSiteIsDown();
        activity.openModule("Feed", 1L, "module-recipes", false, false);
        waitFor("the list", () -> list(activity) != null && list(activity).isVisible());

        // onRefresh is called directly on the fragment, in place of the swipe gesture.
        list(activity).onRefresh();
        waitFor("the RSS and Atom items", () -> titles(activity).size() == 6);
        assertTrue(titles(activity).contains("Thalassery Chicken Biryani"));
        assertTrue(titles(activity).contains("Kerala Fish Molee"));
        // only the module's feeds: the podcast and RDF feeds stay unsynced
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        waitFor("the sync's end", () -> app.getSyncCount() == 0);
        // The sync count is checked first so that no feed can still add items after this count is
        // taken.
        assertEquals(6, app.repository.getAllFeedItems(50, 0).size());
    }

    @Test
    public void pullToRefreshElsewhereSyncsAllFeeds() throws Exception {
        MainActivity activity = startWhileSiteIsDown();
        activity.openModule("Media", 2L, "module-podcast", false, false);
        waitFor("the list", () -> list(activity) != null && list(activity).isVisible());

        list(activity).onRefresh();
        // The toast is read straight after onRefresh, before any wait, so it has to be shown when
        // the sync starts.
        assertEquals(activity.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        waitFor("the podcast items", () -> titles(activity).contains("Episode 2: The Onam Sadya"));
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        waitFor("the sync's end", () -> app.getSyncCount() == 0);
        // Ten items across every feed, compared with six for the recipe module alone, shows that
        // this refresh synced more than one module's feeds.
        assertEquals(10, app.repository.getAllFeedItems(50, 0).size());
    }

    @Test
    public void syncingAllLeavesUnsubscribedModulesOut() throws Exception {
        MainActivity activity = startWhileSiteIsDown();
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        // Module 2 is switched off before the sync starts, so its feeds should get nothing while
        // module 1 still gets its six items.
        app.repository.setModuleActive(2L, false);
        app.feedSyncer.syncAll(true);
        waitFor("the sync's end", () -> app.getSyncCount() == 0);
        assertTrue(app.repository.getModuleFeedItems(2L, 50, 0).isEmpty());
        assertEquals(6, app.repository.getModuleFeedItems(1L, 50, 0).size());
    }

    @Test
    public void itemsAreStoredOnceAcrossTwoSyncs() {
        // The server is left running here, so the sync that the start triggers really fetches
        // items while syncAll adds a second one.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        // a second sync of every feed while the start's sync runs: they store one after the other
        app.feedSyncer.syncAll(true);
        waitFor("both syncs", () -> app.getSyncCount() == 0);
        // Ten items, not twenty, means the second sync stored no duplicate of what the first one
        // had already stored.
        assertEquals(10, app.repository.getAllFeedItems(50, 0).size());
        // the panel, opened after the sync, counts what it stored
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Entry 1 of the navigation list is the recipe module's label, with its stored item count
        // in parentheses.
        assertEquals("Recipes (6)", ((ListView) activity.findViewById(R.id.navigation_list)).getAdapter().getItem(1));
    }

    private static MainActivity preview(String path) {
        // A view intent whose data is a feed's URL starts MainActivity in preview mode for that
        // URL.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + path));
        return Robolectric.buildActivity(MainActivity.class, view).setup().get();
    }

    @Test
    public void previewListsTheItemsOfEachKind() {
        MainActivity rss = preview("/feeds/rss.xml");
        waitFor("RSS items", () -> titles(rss).size() == 3);
        FeedItem withImage = items(rss).get(0);
        assertEquals("Thalassery Chicken Biryani", withImage.getTitle());
        // In preview, the action bar title shows the host of the previewed URL.
        assertEquals("127.0.0.1", rss.getSupportActionBar().getTitle());
        // The image link comes back as an absolute URL on the server, here the first RSS item's
        // image.
        assertEquals(server.baseUrl() + "/feeds/biryani.png", withImage.getImageLink());

        MainActivity atom = preview("/feeds/atom.xml");
        waitFor("Atom items", () -> titles(atom).contains("Appam with Vegetable Stew"));
        MainActivity rdf = preview("/feeds/rdf.xml");
        waitFor("RDF items", () -> titles(rdf).contains("Sambar Powder at Home"));

        // A URL that is not a feed leaves the list empty, and the empty view is shown.
        MainActivity none = preview("/media/onam-sadya.wav");
        waitFor("the empty view", () -> none.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }
}
