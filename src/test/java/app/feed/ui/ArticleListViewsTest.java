/*
 * Checks how the article list fragment draws and handles its rows: the layouts offered in the
 * layout dialog, a tap, the long-press bottom sheet, the toolbar's options, search with its saved
 * suggestions, the toolbar hiding while scrolling, module titles and the playing-item mark. Each
 * test writes items straight into the repository with store, builds MainActivity, and then waits
 * in waitForRows until the fragment is resumed and row 1 is laid out. Rows are then read by
 * adapter position through the layout manager. The application object comes from
 * RuntimeEnvironment and is the same one the activity uses, so repository and playback fields a
 * test sets are what the list sees. Where Robolectric leaves something out, the tests reach
 * private framework methods by reflection.
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestSupport.waitFor;

import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.biryani.recipes.malayalam.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.menu.sheet.view.BottomMenuView;

/**
 * The article list's views in MainActivity, over items stored in feed 1 (module 1, opened first):
 * "Recipe i" is the i-th newest. Rows: 0 the header, 1 Recipe 0, 2 the ad stand-in, 3 Recipe 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleListViewsTest {
    /**
     * This is the same application instance the activity runs in, so writes to its repository or
     * fields are seen by the UI.
     */
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * Guids combine the feed id and the index, so items stored in different feeds never collide.
     * Each item's date is (count - i) minutes after the epoch, so with count 3, Recipe 0 is at 3
     * minutes, Recipe 1 at 2 and Recipe 2 at 1, which makes Recipe 0 the newest. The Feed object
     * only carries the id that the items are filed under.
     */
    private void store(long feedId, int count) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FeedItem item = new FeedItem();
            item.setGuid(feedId + "-" + i);
            item.setTitle("Recipe " + i);
            item.setLink("http://recipes.example.org/" + i);
            item.setDescription("Step <b>" + i + "</b>");
            item.setPubDate(new Date((count - i) * 60000L));
            items.add(item);
        }
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        app.repository.insertNewFeedItems(feed, items);
    }

    /**
     * Items are stored before the activity is built, so the first list shown already contains
     * them.
     */
    private void start(int count) {
        store(1, count);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRows();
    }

    private ArticleListFragment list() {
        return (ArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    private RecyclerView recycler() {
        return list().getView().findViewById(R.id.feeditem_recycler);
    }

    private void waitForRows() {
        // Row 1, not row 0, is waited for because row 0 is the header and only row 1 holds an
        // item.
        waitFor("rows", () -> list().isResumed() && recycler().isShown() && row(1) != null);
    }

    private View row(int position) {
        // There is no layout manager until the recycler is set up, and findViewByPosition returns
        // null for positions that are not laid out, so pollers get null instead of an exception.
        return recycler().getLayoutManager() == null ? null : recycler().getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void everyLayoutOfTheDialogDrawsTheList() {
        start(3);
        // These are the expected span counts for each entry of LAYOUTS, in the order the dialog
        // lists them, at the default screen width.
        int[] spans = {1, 1, 3, 3, 2, 1, 2, 3, 1, 2, 3, 1};
        for (int i = 0; i < spans.length; i++) {
            pickLayout(i);
            assertEquals(LayoutDialogFragment.LAYOUTS[i], app.repository.getModule(1L).getLayout());
            assertEquals(spans[i], ((GridLayoutManager) recycler().getLayoutManager()).getSpanCount());
            assertEquals("Recipe 0", text(row(1), R.id.feeditem_title));
            // Only some layouts have a feed title view, so the feed name is checked only where one
            // exists.
            if (row(1).findViewById(R.id.feeditem_feed_title) != null) {
                assertEquals("Biryani Kitchen", text(row(1), R.id.feeditem_feed_title));
            }
        }
        // Two columns from 660 dp across.
        RuntimeEnvironment.setQualifiers("w900dp-h600dp");
        // At 900 dp wide, layout 0 changes from one column to two.
        pickLayout(0);
        assertEquals(2, ((GridLayoutManager) recycler().getLayoutManager()).getSpanCount());
    }

    private void pickLayout(int index) {
        // The menu item is a RoboMenuItem carrying only the id, handed straight to the fragment
        // without going through the toolbar.
        list().onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout));
        waitFor("layout dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position index picks the index-th layout, the same index the test then checks against
        // LAYOUTS.
        choices.performItemClick(null, index, index);
        waitFor("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The chosen layout rebuilds the list, so rows are waited for again before they are read.
        waitForRows();
    }

    @Test
    public void tapOpensTheItem() {
        start(3);
        // Row 3 is Recipe 1 because row 2 is taken by the non-item row, so the link that opens
        // ends in /1.
        row(3).performClick();
        assertEquals("http://recipes.example.org/1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void longPressShowsTheAllowedEntriesAndStars() {
        start(3);
        row(1).performLongClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        BottomMenuView menu = (BottomMenuView) ((ViewGroup) sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Delete"), texts(menu));
        // Entry 0 is star/unstar. Picking it has to close the sheet and then put the star on
        // Recipe 0, which is row 1 and also the first item the repository returns for module 1.
        menu.getChildAt(0).performClick();
        assertFalse(sheet.isShowing());
        waitFor("star mark", () -> row(1).findViewById(R.id.feeditem_star).isShown());
        assertTrue(app.repository.getModuleFeedItems(1L, 1, 0).get(0).getIsStar());
    }

    /**
     * Go to channel only in FeedGroup and FeedQuery modules; Delete not for a feed that forbids it.
     */
    @Test
    public void longPressMenuFollowsTheModuleAndFeedRules() {
        // Feed 3 gets an item before the app starts, so the group module opened below has a row to
        // long-press.
        store(3, 1);
        start(1);
        activity.openModule("FeedGroup", 3L, "module-group", false, false);
        waitForRows();
        row(1).performLongClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ViewGroup menu = (ViewGroup) ((ViewGroup) sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread", "Go to channel", "Delete"), texts(menu));
        // The sheet is closed first so that getLatestDialog then returns the sheet of the next
        // long press.
        sheet.dismiss();
        activity.openModule("Media", 2L, "module-podcast", false, false);
        waitForRows();
        row(1).performLongClick();
        sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        menu = (ViewGroup) ((ViewGroup) sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
        // In the podcast module the same long press offers neither Go to channel nor Delete.
        assertEquals(Arrays.asList("Star / unstar", "Mark read / unread"), texts(menu));
    }

    @Test
    public void optionsMenuShowsTheAllowedEntries() {
        start(1);
        assertEquals(Arrays.asList("Search", "Mark all as read", "Sort by", "Layout", "Hide read articles", "Delete all read", "Delete all"), shownOptions());
        // Toggling hides read items and swaps the entry's title, so only one of the two titles is
        // visible at a time.
        list().onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_read));
        assertTrue(shownOptions().contains("Show read articles"));
        assertFalse(shownOptions().contains("Hide read articles"));
    }

    @Test
    public void theDownloadListHasNoLayoutEntry() {
        start(1);
        ListView panel = activity.findViewById(R.id.navigation_list);
        // The last entry of the navigation panel is the downloads list. The wait checks the
        // fragment's DisplayType argument so that the options are read from that list and not the
        // previous one.
        panel.performItemClick(null, panel.getCount() - 1, 0);
        waitFor("Downloads", () -> list().getArguments() != null && "Download".equals(list().getArguments().getString("DisplayType")) && list().isResumed());
        assertFalse(shownOptions().contains("Layout"));
    }

    /** The entries of the toolbar's menu as opening its overflow shows them. */
    private List<String> shownOptions() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The overflow is opened and the main looper idled so that the menu is prepared as a user
        // would see it before visibility is read. It is then closed so that it does not stay open
        // for later steps.
        toolbar.showOverflowMenu();
        shadowOf(Looper.getMainLooper()).idle();
        toolbar.hideOverflowMenu();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            if (toolbar.getMenu().getItem(i).isVisible()) shown.add(toolbar.getMenu().getItem(i).getTitle().toString());
        }
        return shown;
    }

    @Test
    public void searchSavesTheQueryAndASuggestionSearchesAgain() throws Exception {
        start(3);
        searchView().setQuery("Recipe 1", true);
        // A submitted query opens a new list fragment whose arguments carry the search term, and
        // that is the one waited for.
        waitFor("search list", () -> list().getArguments() != null && "Recipe 1".equals(list().getArguments().getString("SearchTerm")));
        waitForRows();
        assertEquals("Recipe 1", text(row(1), R.id.feeditem_title));

        // The suggestions' query as the field's adapter runs it once the window shows (Robolectric's
        // window never reports itself visible).
        SearchView searchView = searchView();
        CursorAdapter suggestions = searchView.getSuggestionsAdapter();
        Method query = suggestions.getClass().getDeclaredMethod("getSearchManagerSuggestions", SearchableInfo.class, String.class, int.class);
        query.setAccessible(true);
        // The cursor is re-queried on every poll until the saved "Recipe 1" query is the only
        // suggestion matching the prefix "Rec", with at most 50 results.
        waitFor("saved query", () -> {
            try {
                suggestions.changeCursor((Cursor) query.invoke(suggestions, searchable(), "Rec", 50));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return suggestions.getCount() == 1;
        });
        SearchView.SearchAutoComplete field = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Clicking suggestion 0 runs the search again, so the back stack then holds two entries,
        // one for each search.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor("second search", () -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2);
        assertEquals("Recipe 1", list().getArguments().getString("SearchTerm"));
    }

    /**
     * The current list's expanded search field, given the searchable configuration the system's
     * SearchManager would give it (Robolectric's gives none).
     */
    private SearchView searchView() throws Exception {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // The search item is expanded before its action view is read and configured.
        item.expandActionView();
        SearchView view = (SearchView) item.getActionView();
        view.setSearchableInfo(searchable());
        return view;
    }

    private SearchableInfo searchable() throws Exception {
        // GET_META_DATA is needed because the searchable configuration is declared in the
        // activity's meta-data.
        ActivityInfo info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, MainActivity.class), PackageManager.GET_META_DATA);
        Method load = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class);
        load.setAccessible(true);
        // getActivityMetaData is static, so it is called with a null receiver, and 0 is passed as
        // its int argument.
        return (SearchableInfo) load.invoke(null, activity, info, 0);
    }

    @Test
    public void scrollingUpHidesTheToolbarAndDownShowsIt() {
        // Twenty items give the list enough height to scroll in both directions.
        start(20);
        // The finger moves up the screen from y 400 to y 100, which has to hide the toolbar, and
        // the reverse drag brings it back.
        drag(400, 100);
        assertFalse(activity.isToolbarShown());
        drag(100, 400);
        assertTrue(activity.isToolbarShown());
    }

    /**
     * This sends a down event, ten moves 10 ms apart and an up at 120 ms, with y interpolated in
     * tenths. For a drag from 400 to 100, step 5 is at y 250.
     */
    private void drag(int fromY, int toY) {
        RecyclerView view = recycler();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * step / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void moduleNamedByAStringResourceShowsTheString() {
        start(1);
        activity.openModule("FeedQuery", 4L, "module-starred", false, false);
        // The module's title in the action bar is the resolved string, here "Starred".
        waitFor("title", () -> "Starred".equals(activity.getSupportActionBar().getTitle()));
    }

    /**
     * The once-a-second check redraws the playing item's row, which then shows the mark and is
     * left alone on the next checks.
     */
    @Test
    public void rowsFollowThePlayingItem() {
        start(3);
        // Adapter position 3 holds Recipe 1, the same row that row(3) returns.
        FeedItem item = ((app.feed.ui.adapter.FeedItemAdapter) recycler().getAdapter()).getItem(3);
        app.playingFeedItemId = item.getFeedItemId();
        app.playState = 3;
        // Two seconds give the once-a-second check at least one run after the playing item is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(row(3).findViewById(R.id.feeditem_playing).isShown());
        assertFalse(row(1).findViewById(R.id.feeditem_playing).isShown());
        // A one-element array lets the anonymous observer increment a counter that the test then
        // reads.
        int[] changes = {0};
        recycler().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                changes[0]++;
            }
        });
        // RecyclerView sends notifyItemChanged without a payload to this overload too, so zero
        // changes over three more checks means no row was redrawn again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, changes[0]);
    }
}
