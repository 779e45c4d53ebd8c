/*
 * Checks three RecyclerView adapters that draw home and explore navigation rows: header, search,
 * group and item rows, with badges, thumbs, subtitles and a selected state. show places an adapter
 * in a bare activity and idles the main looper until the rows are laid out. row fetches holders by
 * adapter position, and shown folds a row's title, badge and background into one string for
 * comparison. Each test binds rows, rebinds a holder to check that recycled views reset, changes
 * the item list (by search or setItems), and then uses refreshItem to show a selection change.
 */
package app.home.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.ui.ExploreListData;
import app.feed.ui.HomeListData;
import app.main.ui.FeedModel;
import q.rorbin.badgeview.QBadgeView;

@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {
    ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    /**
     * Set by show; row reads holders from it, so show must run first.
     */
    RecyclerView list;

    /**
     * The idle lets layout run, so that holders exist for every position before the test reads
     * them.
     */
    void show(RecyclerView.Adapter<?> adapter) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T> T row(int position) {
        return (T) list.findViewHolderForAdapterPosition(position);
    }

    /** The row's title, badge text (null: hidden) and background colour. */
    String shown(TextView title, Object badge, View root) {
        // Badge visibility decides the middle word: a hidden badge prints "null" whatever text it
        // holds.
        QBadgeView view = (QBadgeView) badge;
        int selected = app.getColor(R.color.home_item_background_selected);
        // The background must be a ColorDrawable, or the cast fails; any colour other than the
        // selected-row colour prints "plain".
        return title.getText() + " " + (view.getVisibility() == View.VISIBLE ? view.text : null)
                + " " + (((ColorDrawable) root.getBackground()).getColor() == selected ? "selected" : "plain");
    }

    /**
     * No idle follows the touch, so callers idle themselves before checking what the tap did.
     */
    static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
        }
    }

    static HomeListData.Item home(String type, String title) {
        HomeListData.Item item = new HomeListData.Item();
        item.type = type;
        item.title = title;
        return item;
    }

    @Test
    public void homeListShowsRowsSearchesAndClears() {
        HomeListData.Item biryani = home(null, "Chicken Biryani");
        biryani.subtitle = "Kerala";
        biryani.selected = true;
        biryani.imageUrls = Arrays.asList("file:///none.png");
        HomeListData.Item curry = home("recipe", "Fish Curry");
        curry.badge = "3";
        // The rows are one header, one search row, one group row and two items, five in all, and
        // the counts asserted below follow from that.
        List<HomeListData.Item> rows = Arrays.asList(home("_HEADER", null), home("_SEARCH", null),
                home("_GROUP", "Mains"), biryani, curry);
        HomeListData data = new HomeListData(rows);
        // The adapter gets its own copy of the rows, so filtering and restoring change
        // adapter.items while rows stays the full list.
        HomeListAdapter adapter = new HomeListAdapter(app, data, new ArrayList<>(rows), R.layout.home_list_item, true, false);
        data.adapter = adapter;
        show(adapter);

        assertEquals(5, list.getChildCount());
        assertEquals("Mains", ((HomeListAdapter.GroupHolder) row(2)).groupTitle.getText().toString());
        HomeListAdapter.ItemHolder first = row(3);
        assertEquals("Chicken Biryani \u221a selected", shown(first.titleView, first.badge, first.rootLayout));
        assertEquals(View.VISIBLE, first.subtitleView.getVisibility());
        assertEquals("Kerala", first.subtitleView.getText().toString());
        // The subtitle is shown in the theme's footer colour.
        assertEquals(app.getColor(R.color.theme_light_footer), first.subtitleView.getCurrentTextColor());
        assertEquals(View.VISIBLE, first.thumbView.getVisibility());
        HomeListAdapter.ItemHolder second = row(4);
        assertEquals("Fish Curry 3 plain", shown(second.titleView, second.badge, second.rootLayout));
        assertEquals(View.GONE, second.subtitleView.getVisibility());
        // a recycled row bound to an item with no image hides the thumb it had
        adapter.onBindViewHolder(first, 4);
        assertEquals(View.GONE, first.thumbView.getVisibility());
        // This binds the holder back to its own item, so later reads of row(3) see Chicken Biryani
        // again.
        adapter.onBindViewHolder(first, 3);

        // search keeps the header, search and group rows; the search row keeps its view and text
        HomeListAdapter.SearchHolder search = row(1);
        // Surrounding spaces and case are ignored: "  FISH " matches "Fish Curry" but not "Chicken
        // Biryani".
        search.searchEdit.setText("  FISH ");
        search.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // Header, search and group rows are kept whatever the query, so only the items are
        // filtered.
        assertEquals(Arrays.asList(rows.get(0), rows.get(1), rows.get(2), curry), adapter.items);
        assertEquals(4, list.getChildCount());
        assertEquals("Fish Curry", ((HomeListAdapter.ItemHolder) row(3)).titleView.getText().toString());
        // The search row's holder is the same object after filtering, so the text being typed and
        // the focus stay in place.
        assertSame(search, row(1));

        // a tap on the text clears nothing; a tap on the clear icon at the right end shows all rows
        tap(search.searchEdit, search.searchEdit.getWidth() / 2f);
        idle();
        assertEquals(4, adapter.getItemCount());
        // One pixel inside the right padding is where the clear icon is drawn, so this touch lands
        // on it while the first touch hit the text.
        tap(search.searchEdit, search.searchEdit.getWidth() - search.searchEdit.getPaddingRight() - 1);
        idle();
        assertEquals("", search.searchEdit.getText().toString());
        assertEquals(rows, adapter.items);
        assertEquals(5, list.getChildCount());

        curry.selected = true;
        // refreshItem rebinds the row for that item, so the change to its selected flag shows.
        adapter.refreshItem(curry);
        idle();
        second = row(4);
        assertEquals("Fish Curry \u221a selected", shown(second.titleView, second.badge, second.rootLayout));
    }

    static FeedModel.HomeItem feed(String viewType, String title, boolean selected) {
        FeedModel.HomeItem item = new FeedModel.HomeItem();
        item.viewType = viewType;
        item.title = title;
        item.selected = selected;
        return item;
    }

    @Test
    public void homeList2ShowsRowsAndFollowsSetItems() {
        FeedModel.HomeItem header = feed("_HEADER", null, false);
        FeedModel.HomeItem biryani = feed(null, "Biryani", true);
        biryani.imageUrls = Arrays.asList("file:///none.png");
        FeedModel.HomeItem curry = feed("feed", "Curry", false);
        // A mutable list is needed, because the adapter keeps this very list and setItems writes
        // into it.
        List<FeedModel.HomeItem> rows = new ArrayList<>(Arrays.asList(header, feed("_GROUP", "Mains", false), biryani, curry));
        HomeListAdapter2 adapter = new HomeListAdapter2(app, rows, R.layout.home_list_item);
        show(adapter);

        assertEquals(4, list.getChildCount());
        assertEquals("Mains", ((HomeListAdapter2.GroupViewHolder) row(1)).titleView.getText().toString());
        HomeListAdapter2.ItemViewHolder holder = row(2);
        assertEquals("Biryani \u221a selected", shown(holder.titleView, holder.badgeView, holder.rootView));
        assertEquals(View.VISIBLE, holder.thumbView.getVisibility());
        // After rebinding to Curry, which has no image, the holder's thumb is hidden.
        adapter.onBindViewHolder(holder, 3);
        assertEquals(View.GONE, holder.thumbView.getVisibility());
        holder = row(3);
        // Curry has no badge, so the badge is hidden and prints as null.
        assertEquals("Curry null plain", shown(holder.titleView, holder.badgeView, holder.rootView));

        // the caller's edits to the adapter's own list, handed back, all show
        adapter.getItems().remove(biryani);
        // Handing the adapter its own list back still redraws it: Biryani's removal leaves three
        // rows.
        adapter.setItems(adapter.getItems());
        idle();
        assertEquals(3, list.getChildCount());
        assertEquals("Curry", ((HomeListAdapter2.ItemViewHolder) row(2)).titleView.getText().toString());

        // moved, dropped and new rows all land where the new list puts them
        adapter.setItems(Arrays.asList(curry, header, feed(null, "Payasam", false)));
        idle();
        // setItems copies the new rows into the list the adapter was given instead of swapping in
        // the argument.
        assertSame(rows, adapter.getItems());
        assertEquals(3, list.getChildCount());
        assertEquals("Curry", ((HomeListAdapter2.ItemViewHolder) row(0)).titleView.getText().toString());
        // The header, moved to position 1, still reports view type 0.
        assertEquals(0, adapter.getItemViewType(1));
        assertEquals("Payasam", ((HomeListAdapter2.ItemViewHolder) row(2)).titleView.getText().toString());

        curry.selected = true;
        adapter.refreshItem(curry);
        idle();
        holder = row(0);
        assertEquals("Curry \u221a selected", shown(holder.titleView, holder.badgeView, holder.rootView));
    }

    static ExploreListData.Item explore(String type, String title, String badge, boolean selected) {
        ExploreListData.Item item = new ExploreListData.Item();
        item.type = type;
        item.title = title;
        item.badge = badge;
        item.selected = selected;
        return item;
    }

    @Test
    public void simpleListShowsRowsAndFollowsSetItems() {
        ExploreListData.Item soup = explore(null, "Soup", "5", false);
        ExploreListData.Item cutlet = explore(null, "Cutlet", "2", true);
        cutlet.images = Arrays.asList("file:///none.png");
        List<ExploreListData.Item> rows = new ArrayList<>(Arrays.asList(explore("_HEADER", null, null, false),
                explore("_SEARCH", null, null, false), explore("_GROUP", "Starters", null, false), cutlet, soup));
        // The explore data object starts empty; the adapter draws only the rows passed beside it.
        SimpleListAdapter adapter = new SimpleListAdapter(app, new ExploreListData(), rows, R.layout.home_list_item);
        show(adapter);

        assertEquals(5, list.getChildCount());
        SimpleListAdapter.SimpleSearchHolder search = row(1);
        // The search row's edit text carries the search_edittext id.
        assertEquals(R.id.search_edittext, search.searchEdit.getId());
        assertEquals("Starters", ((SimpleListAdapter.SimpleGroupHolder) row(2)).titleView.getText().toString());
        SimpleListAdapter.SimpleItemHolder holder = row(3);
        assertEquals("Cutlet \u221a selected", shown(holder.titleView, holder.badge, holder.rootLayout));
        assertEquals(View.VISIBLE, holder.thumbView.getVisibility());
        // Soup has no images, so rebinding the Cutlet holder to position 4 hides its thumb.
        adapter.onBindViewHolder(holder, 4);
        assertEquals(View.GONE, holder.thumbView.getVisibility());
        holder = row(4);
        assertEquals("Soup 5 plain", shown(holder.titleView, holder.badge, holder.rootLayout));

        // Replacing the rows with one item leaves a single row and drops the header, search and
        // group rows too.
        adapter.setItems(Arrays.asList(soup));
        idle();
        assertEquals(1, list.getChildCount());
        soup.selected = true;
        adapter.refreshItem(soup);
        idle();
        holder = row(0);
        assertEquals("Soup \u221a selected", shown(holder.titleView, holder.badge, holder.rootLayout));
    }
}
