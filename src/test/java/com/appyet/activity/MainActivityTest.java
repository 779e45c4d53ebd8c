/*
 * Runs the main screen with Robolectric and checks what its navigation panel opens. store inserts
 * unread articles into the app's repository before the activity starts, content finds the fragment
 * shown in the content frame, and openPanelRow clicks a panel row and waits until the new fragment
 * is resumed. The tests cover the first screen at start-up, the screen for each module type, the
 * unread counts in panel labels, a two-column layout on a wide landscape screen, and how back
 * steps out of a search.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.TestSupport.waitFor;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.biryani.recipes.malayalam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;

import app.feed.ui.ArticleListFragment;
import app.forum.account.ForumBrowseHostFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * The title doubles as the guid, so every stored item needs a distinct title.
     */
    private void store(long feedId, String title) {
        FeedItem item = new FeedItem();
        item.setGuid(title);
        item.setTitle(title);
        item.setPubDate(new Date());
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        app.repository.insertNewFeedItems(feed, Arrays.asList(item));
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    private String label(int row) {
        // A label is the adapter item's string form: a module's name, followed by its unread count
        // in brackets while it has any.
        return ((ListView) activity.findViewById(R.id.navigation_list)).getAdapter().getItem(row).toString();
    }

    private void openPanelRow(int row) {
        ListView panel = activity.findViewById(R.id.navigation_list);
        panel.performItemClick(null, row, row);
        // The fragment swap does not finish at once, so the wait ends only when the new fragment
        // is resumed.
        waitFor("row " + row, () -> content() != null && content().isResumed());
    }

    @Test
    public void startShowsTheFirstModulesListAndTheAdStandIn() {
        store(1, "Hyderabadi Biryani");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("first list", () -> content() instanceof ArticleListFragment && content().getView().findViewById(R.id.feeditem_recycler).isShown());
        // At start-up the first module, id 1, is shown with no click on the panel.
        assertEquals(1L, content().getArguments().getLong("ModuleId"));
        assertEquals("Recipes", activity.getSupportActionBar().getTitle());
        // The ad banner view is shown on the first screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_banner).getVisibility());
    }

    @Test
    public void panelOpensEachModuleTypesScreen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] types = {"Feed", "Media", "FeedGroup", "FeedQuery"};
        // Rows 1 to 4 are modules 1 to 4, each opening an article list with its own display type,
        // in the order of types.
        for (int row = 1; row <= 4; row++) {
            openPanelRow(row);
            assertTrue(content() instanceof ArticleListFragment);
            assertEquals(types[row - 1], content().getArguments().getString("DisplayType"));
            assertEquals(row, content().getArguments().getLong("ModuleId"));
        }
        openPanelRow(5);
        assertTrue(content() instanceof ForumBrowseHostFragment);
        assertEquals("Forum", activity.getSupportActionBar().getTitle());
        openPanelRow(6);
        assertEquals("Download", content().getArguments().getString("DisplayType"));
        assertEquals("Downloads", activity.getSupportActionBar().getTitle());
        // Row 0 opens the list of all articles, which takes no arguments.
        openPanelRow(0);
        assertEquals(null, content().getArguments());
        assertEquals("All articles", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void panelCountsDropAfterMarkAllRead() {
        store(1, "a");
        store(2, "b");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 1's label counts both stored items, although they belong to feeds 1 and 2.
        assertEquals("Recipes (2)", label(1));
        waitFor("first list", () -> content() != null && content().isResumed());
        // The menu action is sent straight to the fragment; it asks for confirmation first, and
        // only the positive button clears the counts.
        content().onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once nothing is unread, the label loses its bracketed count.
        waitFor("counts", () -> label(1).equals("Recipes"));
    }

    @Test
    public void turningToAWideLandscapeScreenLaysTheListOutInTwoColumns() {
        store(1, "a");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.feeditem_recycler);
        waitFor("first list", () -> list.isShown() && list.getAdapter().getItemCount() > 1);
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // The new qualifiers describe a screen 900dp wide and 400dp tall in landscape.
        RuntimeEnvironment.setQualifiers("w900dp-h400dp-land");
        controller.configurationChange();
        // The list and its layout manager were looked up before the change, so these assertions
        // pass only if the change updates that same view instead of building the screen anew.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertTrue(list.isShown());
    }

    @Test
    public void backGoesToThePreviousListThenCloses() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("first list", () -> content() != null && content().isResumed());
        ((ArticleListFragment) content()).onQueryTextSubmit("biryani");
        waitFor("search list", () -> content().getArguments().getString("SearchTerm") != null && content().isResumed());
        activity.onBackPressed();
        // The first back press returns to the module's list, which has no SearchTerm; the second
        // finds nothing left to go back to and finishes the activity.
        waitFor("back to the module", () -> content().getArguments().getString("SearchTerm") == null && content().isResumed());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
