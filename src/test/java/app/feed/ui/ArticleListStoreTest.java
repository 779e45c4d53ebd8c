/*
 * Seeds FeedItem rows through the app's repository or raw SQL on feeds.db, builds MainActivity,
 * and drives ArticleListFragment directly through its context-menu, options-menu and search
 * handlers, confirming dialogs and tapping the snackbar's undo. Results are checked by polling:
 * the titles the list shows, joined in list order with spaces, and single column values read back
 * from the database. Item ids follow insertion order, so updateStar with an id stars the item
 * stored at that position in the test.
 */
package app.feed.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.TestSupport.waitFor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.feed.ui.adapter.FeedItemAdapter;
import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * The article list's work on the store, in MainActivity. Modules: 1 Feed (feeds 1, 2), opened first;
 * 2 Media (feed 3); 3 FeedGroup (feeds 1, 4); 4 FeedQuery "IsStar = 1".
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleListStoreTest {
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Stores an item titled title in feed feedId, published at minute. */
    private void store(long feedId, String title, long minute) {
        FeedItem item = new FeedItem();
        item.setGuid(title);
        item.setTitle(title);
        // Minutes become milliseconds, so a higher minute is newer and the default list puts it
        // first: b at minute 2 and a at minute 1 read as b a.
        item.setPubDate(new Date(minute * 60000));
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        app.repository.insertNewFeedItems(feed, Arrays.asList(item));
    }

    /** Runs SQL on the store file; a SELECT gives its number (null reads 0). */
    private long db(String sql) {
        // Opens the store file read-write (flags 0) apart from the app's own connection and closes
        // it after each statement.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("feeds.db").getPath(), null, 0)) {
            // Any statement not starting with SELECT is executed and reports 0.
            if (sql.startsWith("SELECT")) return DatabaseUtils.longForQuery(db, sql, null);
            db.execSQL(sql);
            return 0;
        }
    }

    private long db(String title, String column) {
        // Built by concatenation, so a title must not contain a single quote; column may be an
        // expression such as COUNT(*).
        return db("SELECT " + column + " FROM FeedItem WHERE Title = '" + title + "'");
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void open(String type, long moduleId) {
        start();
        activity.openModule(type, moduleId, "", true, false);
        // start() already shows module 1, so the wait checks the fragment's ModuleId argument to
        // be sure the new module's list has replaced it and resumed.
        waitFor("module " + moduleId, () -> list().getArguments().getLong("ModuleId") == moduleId && list().isResumed());
    }

    private ArticleListFragment list() {
        return (ArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    private RecyclerView recycler() {
        return list().getView().findViewById(R.id.feeditem_recycler);
    }

    private List<FeedItem> rows() {
        return ((FeedItemAdapter) recycler().getAdapter()).getItems();
    }

    private String titles() {
        StringBuilder titles = new StringBuilder();
        // A missing adapter or hidden recycler reads as no titles, and null entries in the items
        // are skipped.
        if (recycler().getAdapter() != null && recycler().getVisibility() == View.VISIBLE) {
            for (FeedItem item : rows()) {
                if (item != null) titles.append(titles.length() == 0 ? "" : " ").append(item.getTitle());
            }
        }
        return titles.toString();
    }

    private void shows(String expected) {
        waitFor(expected, () -> titles().equals(expected));
    }

    private void itemAction(int menuId, String title) {
        // Scans past null entries to the first row titled title; a missing title runs off the end
        // and throws.
        int position = 0;
        while (rows().get(position) == null || !rows().get(position).getTitle().equals(title)) position++;
        int at = position;
        // The fake menu item carries an AdapterContextMenuInfo at the found position, with no view
        // and id 0, in place of a real long-press.
        list().onContextItemSelected(new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, at, 0);
            }
        });
    }

    private void option(int menuId) {
        list().onOptionsItemSelected(new RoboMenuItem(menuId));
    }

    private void confirm() {
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Either dialog kind may appear; each is confirmed by its positive button.
        if (dialog instanceof SweetAlertDialog) {
            ((SweetAlertDialog) dialog).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        } else {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Clearing the shadow record makes the next confirm() wait for a new dialog rather than
        // the one just closed.
        ShadowDialog.reset();
    }

    private void undo() {
        waitFor("undo", () -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    @Test
    public void listsEachDisplayTypeAndCountsUnread() {
        store(1, "rss", 1);
        store(2, "atom", 2);
        store(3, "podcast", 3);
        store(4, "rdf", 4);
        // Item 3 is podcast, the third stored and the only starred item, which module 4's IsStar =
        // 1 query lists.
        app.repository.updateStar(3L, true);
        start();
        // Module 1 holds feeds 1 and 2: atom at minute 2 above rss at minute 1.
        shows("atom rss");
        ListView panel = activity.findViewById(R.id.navigation_list);
        String labels = "";
        for (int i = 1; i <= 4; i++) labels += panel.getAdapter().getItem(i) + ";";
        // Panel entries 1 to 4 are the modules with unread counts: feeds 1 and 2, feed 3, feeds 1
        // and 4, and the starred item.
        assertTrue(labels, labels.matches("Recipes \\(2\\);Kitchen Podcast \\(1\\);Kerala Kitchen \\(2\\);.* \\(1\\);"));
        // Entry 0 lists every item.
        panel.performItemClick(null, 0, 0);
        shows("rdf podcast atom rss");
        open("Media", 2);
        shows("podcast");
        open("FeedGroup", 3);
        shows("rdf rss");
        open("FeedQuery", 4);
        shows("podcast");
        list().onQueryTextSubmit("a");
        // The search reaches beyond the starred query: podcast and atom contain a, rss and rdf
        // don't.
        shows("podcast atom");
    }

    @Test
    public void pagesFiftyItemsAtATimeWhenScrolledToTheEnd() {
        // i0 to i119 at minutes 0 to 119, so i119 is newest.
        for (int i = 0; i < 120; i++) store(1, "i" + i, i);
        start();
        waitFor("page one", () -> titles().split(" ").length == 50);
        assertTrue(titles().startsWith("i119 i118"));
        // 2^20 pixels reaches the end of any loaded page, which brings in the next fifty.
        recycler().scrollBy(0, 1 << 20);
        waitFor("page two", () -> titles().split(" ").length == 100);
        // Turning the device rebuilds the list, and paging goes on after the rows shown.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        // Scrolled on each poll because the rebuilt list must reach its end again; 50 + 50 + 20
        // gives 120.
        waitFor("page three", () -> {
            recycler().scrollBy(0, 1 << 20);
            return titles().split(" ").length == 120;
        });
        assertTrue(titles().endsWith("i1 i0"));
    }

    @Test
    public void togglesStarReadAndPlayed() {
        store(1, "a", 1);
        store(2, "timed", 2);
        // Duration 3600 and position 1200, written straight to the table.
        db("UPDATE FeedItem SET EnclosureDuration = 3600, EnclosureCurrentPosition = 1200 WHERE Title = 'timed'");
        start();
        shows("timed a");
        // Each flag is toggled on and then off for item a, checked in the table both times.
        for (String column : new String[]{"IsStar", "IsRead"}) {
            int menu = column.equals("IsStar") ? R.id.feeditem_context_menu_toggle_star : R.id.feeditem_context_menu_toggle_read;
            itemAction(menu, "a");
            waitFor(column, () -> db("a", column) == 1);
            itemAction(menu, "a");
            waitFor(column + " off", () -> db("a", column) == 0);
        }
        // With a duration, played is position = duration; without one, position 1.
        for (String title : new String[]{"timed", "a"}) {
            long played = title.equals("a") ? 1 : 3600;
            itemAction(R.id.feeditem_context_menu_toggle_played, title);
            waitFor("played", () -> db(title, "EnclosureCurrentPosition") == played && db(title, "IsRead") == 1);
            itemAction(R.id.feeditem_context_menu_toggle_played, title);
            // Unplaying resets the position to 0, not to the earlier 1200, and clears IsRead.
            waitFor("unplayed", () -> db(title, "EnclosureCurrentPosition") == 0 && db(title, "IsRead") == 0);
        }
    }

    @Test
    public void deletesAnItemAndUndoRestoresIt() {
        store(1, "a", 1);
        store(1, "b", 2);
        start();
        shows("b a");
        itemAction(R.id.feeditem_context_menu_delete, "a");
        // Delete sets IsDeleted rather than removing the row, and the list drops the item.
        waitFor("deleted", () -> db("a", "IsDeleted") == 1 && titles().equals("b"));
        undo();
        waitFor("restored", () -> db("a", "IsDeleted") == 0);
        // Lets queued main-thread work run so the list reloads after the restore.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        shows("b a");
    }

    @Test
    public void deletesAllReadThenAllWithUndo() {
        store(1, "read", 1);
        store(1, "unread", 2);
        store(1, "starred", 3);
        // SQLite comparisons give 1 or 0: read and starred become read, and only starred gets the
        // star.
        db("UPDATE FeedItem SET IsRead = Title <> 'unread', IsStar = Title = 'starred'");
        start();
        shows("starred unread read");
        option(R.id.menu_deleteallread);
        confirm();
        // The starred item survives, though read.
        shows("starred unread");
        undo();
        shows("starred unread read");
        option(R.id.menu_delete_all);
        confirm();
        // Delete all keeps the starred item as well.
        shows("starred");
    }

    @Test
    public void marksAllReadForFeedFeedGroupAndFeedQuery() {
        store(2, "atom", 1);
        store(4, "rdf", 2);
        store(3, "starred", 3);
        store(3, "plain", 4);
        app.repository.updateStar(3L, true);
        start();
        // Each step: module id, the one item it should show and mark read, and an item outside it
        // that must stay unread; module 1 is already open from start().
        String[][] steps = {{"1", "atom", "rdf"}, {"3", "rdf", "starred"}, {"4", "starred", "plain"}};
        for (String[] step : steps) {
            if (!step[0].equals("1")) open(step[0].equals("3") ? "FeedGroup" : "FeedQuery", Long.parseLong(step[0]));
            shows(step[1]);
            option(R.id.menu_mark_all_read);
            confirm();
            waitFor(step[1] + " read", () -> db(step[1], "IsRead") == 1);
            // Only the shown module's items change: in FeedGroup 3, rdf (feed 4) is marked while
            // starred (feed 3) stays unread.
            assertEquals(0, db(step[2], "IsRead"));
        }
    }

    @Test
    public void marksTheLoadedItemsReadInAllArticles() {
        store(1, "rss", 1);
        store(2, "atom", 2);
        start();
        ((ListView) activity.findViewById(R.id.navigation_list)).performItemClick(null, 0, 0);
        // The all-articles list carries no arguments, which tells it apart from a module's list.
        waitFor("All articles", () -> list().getArguments() == null && list().isResumed());
        shows("atom rss");
        option(R.id.menu_mark_all_read);
        confirm();
        waitFor("all read", () -> db("SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0") == 0);
    }

    @Test
    public void sortsOldestFirst() {
        store(1, "old", 1);
        store(1, "new", 2);
        start();
        shows("new old");
        option(R.id.menu_sortby);
        // Waits for the sort dialog; entry 1 of its list orders oldest first.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shows("old new");
    }

    @Test
    public void hidesAndShowsRead() {
        store(1, "read", 1);
        store(1, "unread", 2);
        // Marks by SQL condition, before the activity starts.
        app.repository.markReadByQuery("Title = 'read'");
        start();
        shows("unread read");
        option(R.id.menu_hide_read);
        shows("unread");
        option(R.id.menu_show_read);
        shows("unread read");
    }

    @Test
    public void goesToTheItemsChannel() {
        store(1, "rss", 1);
        open("FeedGroup", 3);
        shows("rss");
        // The task is an inner class of the fragment; run from the FeedGroup list, the wait
        // expects it to land on module 1, which holds feed 1.
        list().new GotoChannelTask(1).execute();
        waitFor("module 1", () -> list().getArguments().getLong("ModuleId") == 1L);
    }

    @Test
    public void unsubscribeDropsTheModuleAndItsItems() {
        store(3, "media", 1);
        store(1, "feed", 2);
        open("Media", 2);
        shows("media");
        option(R.id.menu_unsubscribe);
        confirm();
        // Unsubscribing deactivates module 2 and removes the items of its feed 3; feed 1's item
        // stays.
        waitFor("cleaned", () -> !app.repository.getModule(2L).getIsActive() && db("media", "COUNT(*)") == 0);
        assertEquals(1, db("feed", "COUNT(*)"));
    }

    @Test
    public void resumedListTakesChangesMadeElsewhere() {
        store(1, "a", 1);
        start();
        shows("a");
        // Index 1: the adapter's list has an entry ahead of the single stored item. The same
        // object is kept across pause and resume, so the wait passes only if the resumed list
        // updates its existing row objects.
        FeedItem row = rows().get(1);
        controller.pause();
        app.repository.updateStar(1L, true);
        controller.resume();
        waitFor("star taken", () -> row.getIsStar());
    }
}
