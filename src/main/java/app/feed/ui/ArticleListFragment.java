/*
 * Shows a paged, pull-to-refresh list of feed items for a module, a search, downloads, all
 * articles or a parsed preview feed, chosen by the fragment arguments. RefreshTask loads the first
 * page, LoadMoreTask appends 50-row pages when the endless scroll listener fires, and
 * UpdateItemsTask re-reads the rows already shown after a pause. Smaller tasks star, read, play,
 * delete or mark items, and their results reach the shared FeedItemAdapter. The adapter list keeps
 * a null at index 0 and, unless the app is ad-free, evenly spaced nulls added by
 * insertPlaceholders. setupAdapterAndLayout maps the module's layout name to row resources and
 * grid spans.
 */
package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.biryani.recipes.malayalam.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.feed.common.StringResolver;
import app.feed.data.ConfigurationHelper;
import app.feed.dialog.BottomSheetMenuDialog;
import app.feed.dialog.CloseRequestListener;
import app.feed.json.FeedGroup;
import app.feed.model.Types;
import app.feed.parser.xml.AtomParser;
import app.feed.parser.xml.ParseResult;
import app.feed.parser.xml.RdfParser;
import app.feed.parser.xml.RssParser;
import app.feed.receiver.BroadcastListener;
import app.feed.receiver.ListBroadcastReceiver;
import app.feed.ui.adapter.FeedItemAdapter;
import app.menu.sheet.view.BottomMenuView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for search, swipe refresh, scroll, sheet-close and
 * layout-selection events. Its lifecycle steps depend on each other. onAttach requires the
 * activity to implement OnItemOpenListener, and onCreate caches the application context and
 * MainActivity. onActivityCreated binds the views and starts the first load. onResume and onPause
 * then register and release the download receiver, the bottom-sheet callback and the periodic row
 * refresh as matching pairs.
 */
public class ArticleListFragment extends Fragment
        implements BroadcastListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, CloseRequestListener, LayoutDialogFragment.OnLayoutSelectedListener {
    public static final Uri placeholderUri = Uri.parse("assets://html/pixel.webp");
    /**
     * Bound to the looper of the thread that constructs the fragment; onRefresh uses it to post
     * the one-second spinner stop.
     */
    private final Handler handler = new Handler();
    /**
     * Filled only for Search lists, from the "SearchTerm" argument. It is also the first choice
     * for the toolbar title and is passed to the search queries and to openFeedList.
     */
    protected String searchTerm;
    /**
     * This flag and pauseOnFling are written to the saved state under STATE_PAUSE_ON_SCROLL and
     * STATE_PAUSE_ON_FLING and read back in onActivityCreated.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    /**
     * -1 means no orientation has been recorded yet. onActivityCreated stores the real value, and
     * onConfigurationChanged and onResume compare against it to decide whether the layout manager
     * must be rebuilt.
     */
    int orientation = -1;
    /**
     * Taken from the "HideTabStrip" argument and true when that key is absent; when true,
     * onActivityCreated sets the activity's tab strip to GONE.
     */
    protected boolean hideTabStrip = true;

    private MultiSwipeRefreshLayout swipeRefresh;
    private FeedItemAdapter adapter;
    private ObservableRecyclerView recyclerView;
    private ApplicationContext appContext;
    /**
     * Created once and then refilled by each RefreshTask, so the adapter, which is given this same
     * table object, sees later reloads.
     */
    private Hashtable<Long, Module> modulesById = null;
    /**
     * Like modulesById, this table is reused across reloads. RefreshTask also publishes it as
     * appContext.metadataCache.feedsById.
     */
    private Hashtable<Long, Feed> feedsById = null;
    private MainActivity mainActivity;
    private ListBroadcastReceiver downloadReceiver;
    private AppBarLayout appBarLayout;
    /**
     * Non-null from the start of a refresh until its onPostExecute. reloadItems starts a new task
     * only when this is null or FINISHED, so a reload requested during a running one is dropped
     * rather than queued.
     */
    private RefreshTask refreshTask;
    private Module module;
    private SearchView searchView = null;
    private MenuItem searchMenuItem = null;
    /**
     * Stays null for All articles, Download and searches started without a module. A null value
     * hides the layout menu and makes RefreshTask set module to null.
     */
    private Long moduleId = null;
    private Types.DisplayType displayType;
    /**
     * Captured in onConfigurationChanged from the first fully visible row; scrollToSavedItem
     * clears it in its finally block, so it is consumed once.
     */
    private Long focusedItemId;
    private ArticleListFragment.OnItemOpenListener listener;
    private EndlessScrollListener scrollListener;
    /**
     * Row count that RefreshTask fetches, and the offset at which LoadMoreTask's 50-row pages
     * begin.
     */
    private long pageSize;
    private TextView emptyView;
    private TextView searchBarView;
    /**
     * Layout manager state saved on pause, on rotation and on instance save. setupAdapterAndLayout
     * applies it to the next manager it creates and then nulls it, so a saved state is restored at
     * most once.
     */
    private Parcelable listState;
    private int itemSpacing;
    private int gridItemWidth;
    /**
     * Set to dpToPx(0) in onCreate; added twice to the width thresholds that decide between one
     * and two columns.
     */
    private int sidePadding;
    /**
     * Counts the spinner requests made since the last stop. A delayed show fires only while this
     * is above zero.
     */
    private int refreshCounter = 0;
    /**
     * Holds the size of the last RefreshTask result before nulls were added, and the adapter's
     * full count after a load-more.
     */
    private int loadedCount = 0;
    /**
     * Kept after it finishes. The scroll listener checks its status instead of waiting for it to
     * be nulled.
     */
    private ArticleListFragment.LoadMoreTask loadMoreTask = null;
    private UpdateItemsTask updateTask;
    private String previewLink;
    private String previewTitle;
    private List<String> previewImages;
    private TabLayout tabLayout;
    private RelativeLayout tabFrame;
    /**
     * Reset to 0 by each refresh and by a layout rebuild. LoadMoreTask increments it before
     * querying, so page n starts at row pageSize + (n - 1) * 50.
     */
    private int pageNumber = 0;
    /**
     * Starts true, but onCreate and RefreshTask set it false. LoadMoreTask sets it again when a
     * page comes back empty or short, after which further load-more runs skip the query.
     */
    private boolean endReached = true;
    /**
     * Set in onPause and read in onResume, which runs loadItems only when it is true.
     * onActivityCreated clears it so the first resume does not re-read the items it just loaded.
     */
    private boolean paused = false;
    /**
     * Starts the periodic row refresh from onResume; onPause drops everything still pending on
     * this handler.
     */
    private Handler delayHandler = new Handler();

    /**
     * Each run reschedules itself through updateVisibleItemStates, which gives a one-second poll
     * for as long as the fragment's view exists.
     */
    private final Runnable periodicRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItemStates();
        }
    };
    /**
     * Reloads the list when the activity's bottom sheet ends up hidden or collapsed, so edits made
     * while the sheet was open appear in the rows. It is added in onResume and removed in onPause.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(View view, float slideOffset) {

        }
    };

    /**
     * Runs 500 ms after scheduleRefreshStop; the isRefreshing check skips the call when the
     * spinner never appeared.
     */
    private void hideRefreshIndicator() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Wired by bindRowListeners; a tap opens the reader at that adapter position.
     */
    private void onItemClicked(RecyclerView recyclerView, int position, View v) {
        openItem(position);
    }

    /**
     * Returning true consumes the long press, so no click follows the bottom-sheet menu.
     */
    private boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
        showItemMenu(position);
        return true;
    }

    /**
     * Walks only the visible positions and compares each row's cached download state, download
     * percentage and play state with the download tracker and appContext. It calls
     * notifyItemChanged with the item as payload only when something differs, so unchanged rows
     * are not rebound. Any exception is logged, and the next pass is still scheduled.
     */
    private void updateVisibleItemStates() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            // The cast relies on setupAdapterAndLayout installing a GridLayoutManager in every
            // branch; before the first layout the manager is null and the pass ends early.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            if (layoutManager == null) {
                return;
            }

            int findFirstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int findLastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

            for (int i = findFirstVisibleItemPosition; i <= findLastVisibleItemPosition; i++) {
                FeedItem feedItem = adapter.getItem(i);

                if (feedItem == null) {
                    continue;
                }

                if (feedItem.getFeedItemId() == null) {
                    continue;
                }

                // Rows with a negative id are left out of the download and playback checks.
                if (feedItem.getFeedItemId() < 0) {
                    continue;
                }

                //region Check Download
                if (feedItem.getEnclosureLink() != null && downloadTracker != null) {
                    // Downloads are looked up by media URL, the same key that downloadItemAt and
                    // showItemMenu use.
                    Download download = downloadTracker.getDownload(feedItem.getMediaUrl());

                    if (download != null) {
                        // The row's cached fields are updated before notifying, so the next
                        // one-second pass finds them equal and does not rebind the row again.
                        if (feedItem.DownloadState != download.state || feedItem.PercentDownloaded != download.getPercentDownloaded()) {
                            feedItem.DownloadState = download.state;
                            feedItem.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(i, feedItem);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    } else {
                        // With no tracked download, any state other than -2 or -1 is reset to -1
                        // and the row is rebound once; rows already at -2 or -1 are left alone.
                        if (feedItem.DownloadState != -2 && feedItem.DownloadState != -1) {
                            feedItem.DownloadState = -1;
                            adapter.notifyItemChanged(i, feedItem);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    }
                }
                //endregion

                //region Notify Play Item
                if ((feedItem.isPlaying == false && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) || (feedItem.isPlaying == true && !feedItem.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    // Rebinds when the row's isPlaying flag disagrees with
                    // appContext.playingFeedItemId in either direction: the row has just become
                    // the playing item, or it has stopped being it. This method never writes
                    // isPlaying itself.
                    adapter.notifyItemChanged(i, feedItem);
                    ErrorLogger.debug("mAdapter: " + i);
                }
                //endregion

                //region Notify Play Item
                if (feedItem.isPlaying == true && feedItem.getFeedItemId().equals(appContext.playingFeedItemId) && feedItem.playState != appContext.playState) {
                    // For the row that is currently playing, rebinds whenever its cached playState
                    // differs from appContext.playState, for example after a pause or resume.
                    adapter.notifyItemChanged(i, feedItem);
                    ErrorLogger.debug("mAdapter: " + i);
                }
                //endregion
            }


        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // The reschedule sits outside the try, so a failed pass still queues the next one. It is
        // posted on the root view, so the loop ends once getView() returns null.
        if (getView() != null)
            getView().postDelayed(periodicRunnable, 1000);
    }

    /**
     * Creates a new EndlessScrollListener around the current GridLayoutManager, because the
     * listener is tied to the manager object and every layout rebuild replaces that manager. Only
     * rebuilds after the first also recompute pageSize and reset pageNumber.
     */
    private void setupScrollListener() {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) {
            //do nothing
        } else {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A new LoadMoreTask starts only when there is none yet or the last one is
                        // PENDING or FINISHED, so a fetch that is still running blocks a second
                        // one.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new ArticleListFragment.LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new ArticleListFragment.LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // On rebuilds the page size grows to the current entry count, placeholders left
                // out, and paging goes on after it, so a later refresh reloads everything shown and
                // the next page starts at the first row not yet fetched. The first build leaves
                // pageSize to RefreshTask.
                if (adapter != null && adapter.getItemCount() > 50) {
                    // For example, 130 entries of which 12 are null give pageSize 118, so the next
                    // page starts at row 118.
                    pageSize = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                } else {
                    pageSize = 50;
                }
                // Resetting the page makes the next LoadMoreTask use offset pageSize + 0 * 50,
                // which is the first row not yet shown.
                pageNumber = 0;
            }
        }

        // Clearing first keeps repeated rebuilds from stacking several load-more triggers on the
        // same RecyclerView.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * The spinner appears only if no scheduleRefreshStop has zeroed the counter within 500 ms, so
     * a task that finishes quickly never flashes it. Overlapping tasks each add one to the
     * counter.
     */
    private void showRefreshIndicatorDelayed() {
        refreshCounter++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCounter > 0) swipeRefresh.setRefreshing(true);
            }
        }, 500);
    }

    /**
     * Zeroing the counter disarms every delayed show that is still pending. The spinner itself is
     * hidden 500 ms later.
     */
    private void scheduleRefreshStop() {
        refreshCounter = 0;
        swipeRefresh.postDelayed(() -> hideRefreshIndicator(), 500);
    }

    /**
     * Removal always targets index 0 because the remaining indices shift down after each removal.
     */
    private void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Ties the action-bar SearchView to the activity's searchable configuration and routes query,
     * close and suggestion events back to this fragment. It requires searchView to be set, which
     * onCreateOptionsMenu does just before calling it.
     */
    private void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        //Tell it to use default searchable activity (this one)
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        // Without the search service the view keeps working but has no searchable info, so no
        // suggestions are shown.
        if (null != searchManager) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Collects the request ids of all tracked downloads as longs. downloadItemAt registers each
     * download under the feed item id's string, so these are the feed item ids that the Download
     * queries filter on.
     */
    private List<Long> loadDownloadIds() {
        ArrayList<Long> ids = new ArrayList<>();

        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = entry.getValue();

            if (download != null && download.request != null) {
                // Long.valueOf throws NumberFormatException for a non-numeric request id; every
                // caller runs inside a task's try, which logs it.
                ids.add(Long.valueOf(download.request.id));
            }
        }

        return ids;
    }

    /**
     * Chooses row layouts and the span count from module.getLayout(), sets the background colour
     * by theme, and builds a new FeedItemAdapter only when createNewAdapter is true. The
     * GridLayoutManager is rebuilt only when none is set or shouldUpdateLayout is true. A rebuilt
     * manager gets the span lookup, any saved listState, a new scroll listener, cleared
     * decorations and fresh row click handlers. Callers that keep the adapter may pass null items.
     */
    private void setupAdapterAndLayout(boolean createNewAdapter, List<FeedItem> feedItems, boolean scrollToSavedItem, boolean shouldUpdateLayout) {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // The column count comes from the screen width in dp: 1 by default and 2 from 640 + 2 *
        // sidePadding + 20. With sidePadding at 0, a 411 dp phone stays at 1 column and an 800 dp
        // tablet gets 2.
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        int card_width = 640;
        int card_width_b = 960;

        android.app.Activity act = getActivity();
        if (act != null) {
            if (dpWidth >= card_width + sidePadding * 2 + 20) {
                columns = 2;
            }

            if (dpWidth >= card_width_b + sidePadding * 2 + 20) {
                columns = 2;
            }
        }

        // A module without a layout takes the preference default and keeps it, so
        // insertPlaceholders and later rebuilds resolve the same layout name.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {

                int layout;
                // GRID and GRID_COMPACT use three spans per column and TILE uses two, so a
                // two-column screen gives GRID 6 spans and TILE 4.
                int grid_columns = columns * 3;

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // The background was set above for every grid variant; only the row resource and,
                // for TILE, the span count differ.
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    layout = R.layout.feeditem_tile_item_classic_simple;
                    grid_columns = columns * 2;

                } else {
                    layout = R.layout.feeditem_grid_item_classic_simple;
                }

                if (createNewAdapter) {
                    // The last argument is the span count plus one, for example 7 for a 6-span
                    // GRID.
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, layout, -1, DisplayUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getAdapterOptions(), grid_columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || shouldUpdateLayout) {
                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, grid_columns);
                    final int spanCount = grid_columns;

                    // View types -2, -1 and 0 take a whole row, and every other type takes one
                    // span. With 6 spans, six ordinary items share a row. Before an adapter
                    // exists, each position takes one span.
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            } else {
                                int itemType = adapter.getItemViewType(position);

                                switch (itemType) {
                                    case -2:
                                        return spanCount;
                                    case -1:
                                        return spanCount;
                                    case 0:
                                        return spanCount;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });

                    // The state is restored before the manager is attached so the list opens at
                    // the saved scroll position. Nulling it keeps the same state from being
                    // applied to a later manager.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    // Has to follow setLayoutManager, because the new scroll listener is built
                    // around recyclerView.getLayoutManager().
                    setupScrollListener();

                    clearItemDecorations();

                    getSwipeOffset();

                    bindRowListeners();

                    // Grid targets are offset by a full row of spans; the list and card branches
                    // pass 0 or 1 instead.
                    if (scrollToSavedItem) {
                        scrollToSavedItem(grid_columns);
                    }
                }
            } else if (module.getLayout().equals("LIST") ||
                    module.getLayout().equals("LIST_RICH")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                int layoutRes;
                int thumbLayoutRes;

                // LIST and LIST_RICH differ only in their main row resource; both use the same
                // three-thumbnail resource.
                if (module.getLayout().equals("LIST_RICH")) {
                    layoutRes = R.layout.feeditem_list_item_classic_rich_ex;
                    thumbLayoutRes = R.layout.feeditem_list_item_classic_rich_3thumb;
                } else {
                    layoutRes = R.layout.feeditem_list_item_classic_rich;
                    thumbLayoutRes = R.layout.feeditem_list_item_classic_rich_3thumb;

                }

                if (createNewAdapter) {
                    // List rows use 4 dp for the spacing argument where grids use 6 dp; the last
                    // argument is columns plus one.
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, layoutRes, thumbLayoutRes, DisplayUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getAdapterOptions(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || shouldUpdateLayout) {

                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int spanCount = columns;

                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            } else {
                                int itemType = adapter.getItemViewType(position);

                                switch (itemType) {
                                    case -2:
                                        return spanCount;
                                    case -1:
                                        return spanCount;
                                    case 0:
                                        return spanCount;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();

                    clearItemDecorations();

                    getSwipeOffset();

                    bindRowListeners();

                    if (scrollToSavedItem) {
                        scrollToSavedItem(0);
                    }
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") ||
                    module.getLayout().equals("CARD_MAGAZINE_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_X3") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int layoutRes = 0;
                int thumbLayoutRes = 0;
                int grid_columns = columns;

                // FLAT names use flat card resources. The X2 and X3 suffixes multiply the span
                // count by 2 or 3, so CARD_MAGAZINE_X3 on a two-column screen gives 6 spans and
                // the plain names keep one span per column.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        layoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        thumbLayoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        grid_columns = columns * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        layoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        thumbLayoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        grid_columns = columns * 3;
                    } else {
                        layoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        thumbLayoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        grid_columns = columns;
                    }

                } else {

                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        layoutRes = R.layout.feeditem_list_item_classic_mg_card_light;
                        thumbLayoutRes = R.layout.feeditem_list_item_classic_mg_card_light;
                        grid_columns = columns * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        layoutRes = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        thumbLayoutRes = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        grid_columns = columns * 3;
                    } else {
                        layoutRes = R.layout.feeditem_list_item_classic_mg_card_light;
                        thumbLayoutRes = R.layout.feeditem_list_item_classic_mg_card_light;
                        grid_columns = columns;

                    }
                }

                if (createNewAdapter) {
                    // Magazine cards pass the magazine span count plus one as the last argument.
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, layoutRes, thumbLayoutRes, DisplayUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdapterOptions(), grid_columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || shouldUpdateLayout) {

                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, grid_columns);

                    final int spanCount = grid_columns;

                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            } else {
                                int itemType = adapter.getItemViewType(position);

                                switch (itemType) {
                                    case -2:
                                        return spanCount;
                                    case -1:
                                        return spanCount;
                                    case 0:
                                        return spanCount;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();

                    clearItemDecorations();

                    getSwipeOffset();

                    bindRowListeners();

                    if (scrollToSavedItem) {
                        scrollToSavedItem(1);
                    }
                }

            } else if (module.getLayout().equals("CARD_FLAT")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (createNewAdapter) {
                    // CARD_FLAT uses stroked flat card rows with one span per column.
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DisplayUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdapterOptions(), columns + 1);
                    adapter.setHasStableIds(false);
                }


                if (recyclerView.getLayoutManager() == null || shouldUpdateLayout) {

                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int spanCount = columns;

                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            } else {
                                int itemType = adapter.getItemViewType(position);

                                switch (itemType) {
                                    case -2:
                                        return spanCount;
                                    case -1:
                                        return spanCount;
                                    case 0:
                                        return spanCount;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();

                    clearItemDecorations();

                    getSwipeOffset();

                    bindRowListeners();

                    if (scrollToSavedItem) {
                        scrollToSavedItem(1);
                    }
                }

            } else {

                // Any layout name not matched above falls back to the classic list rows with one
                // span per column.
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (createNewAdapter) {
                    adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(appContext, 4), false, true, (module != null) ? module.getLayout() : "LIST", mainActivity.getAdapterOptions(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || shouldUpdateLayout) {

                    GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int spanCount = columns;

                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            } else {
                                int itemType = adapter.getItemViewType(position);

                                switch (itemType) {
                                    case -2:
                                        return spanCount;
                                    case -1:
                                        return spanCount;
                                    case 0:
                                        return spanCount;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupScrollListener();

                    clearItemDecorations();

                    getSwipeOffset();

                    bindRowListeners();

                    if (scrollToSavedItem) {
                        scrollToSavedItem(1);
                    }
                }

            }

        } else {

            // With no module at all, the list uses the same classic rows as the fallback branch
            // above.
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            if (createNewAdapter) {
                adapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(appContext, 4), false, true, (module != null) ? module.getLayout() : "LIST", mainActivity.getAdapterOptions(), columns + 1);
                adapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || shouldUpdateLayout) {

                GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                final int spanCount = columns;

                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) {
                            return 1;
                        } else {
                            int itemType = adapter.getItemViewType(position);

                            switch (itemType) {
                                case -2:
                                    return spanCount;
                                case -1:
                                    return spanCount;
                                case 0:
                                    return spanCount;
                                default:
                                    return 1;
                            }
                        }
                    }
                });
                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(layoutManager);

                setupScrollListener();

                clearItemDecorations();

                getSwipeOffset();

                bindRowListeners();

                if (scrollToSavedItem) {
                    scrollToSavedItem(1);
                }
            }
        }
    }

    /**
     * Picking an order stores it, drops the adapter and detaches it from the RecyclerView, then
     * reloads. That makes RefreshTask's onPostExecute build a fresh adapter from the newly sorted
     * rows.
     */
    private void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);

            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, appContext.preferences.getSortOrder(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int id) {
                            appContext.preferences.setSortOrder(id);
                            // A null adapter sends RefreshTask down the
                            // setupAdapterAndLayout(true, ...) path instead of setItems.
                            adapter = null;
                            recyclerView.setAdapter(adapter);
                            reloadItems();
                            d.dismiss();
                        }
                    })
                    .show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hands moduleId to feedSyncer.syncModule with true; pull-to-refresh uses it for modules whose
     * type is "Feed".
     */
    private void markModuleRead() {
        appContext.feedSyncer.syncModule(moduleId, true);
    }

    /**
     * The item is looked up later, in the task's onPreExecute, so the position must still be valid
     * when the task starts.
     */
    private void togglePlayedItem(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void toggleReadItem(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void toggleStarItem(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Has to be balanced by an earlier registerDownloadReceiver; the onResume and onPause pairing
     * keeps the two in step.
     */
    private void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Asks for confirmation first; only the confirm button starts UnsubscribeTask, and cancel just
     * dismisses the dialog.
     */
    private void showUnsubscribeDialog() {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(this.getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(this.getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(this.getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.setCancelButton(this.getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * onlyRead true limits the batch to read items. Either way the batch is built by re-querying
     * the current list and is undoable from the snackbar.
     */
    public void showDeleteAllDialog(final boolean onlyRead) {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(this.getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(this.getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(this.getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // A null list makes the task query every matching row itself, up to 50000.
                    new DeleteBatchTask(null, true, onlyRead).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.setCancelButton(this.getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The item is marked deleted in memory before the background delete starts, so a second
     * request for the same item is ignored.
     */
    public void deleteItemAt(int position) {
        FeedItem feedItem = getFeedItemAt(position);
        if (feedItem == null) return;
        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute();
        }
    }

    /**
     * Starts an ExoPlayer download keyed by the item's media URL only when the tracker has none
     * for it, then shows a six-second snackbar and refreshes the ad banner. It returns without
     * effect when the item or the download manager singleton is missing.
     */
    public void downloadItemAt(int position) {
        FeedItem feedItem = getFeedItemAt(position);

        if (feedItem == null) {
            return;
        }

        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        if (downloadTracker.getDownload(feedItem.getMediaUrl()) == null) {
            // The request id is the feed item id as a string, which loadDownloadIds later parses
            // back into a long.
            downloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();

            mainActivity.updateAdBanner();
        }
    }

    /**
     * Vertical offset for the swipe spinner: in landscape, 94 dp inside a parent fragment and 48
     * dp otherwise; in portrait, 102 dp (56 + 46) nested and 56 dp standalone. onResume adds it to
     * both spinner margins.
     */
    public int getSwipeOffset() {
        int swipeOffset;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                swipeOffset = DisplayUtils.dpToPx(appContext, 94);
            } else
                swipeOffset = DisplayUtils.dpToPx(appContext, 48);
        } else {
            if (getParentFragment() != null)
                swipeOffset = DisplayUtils.dpToPx(appContext, 56 + 46);
            else
                swipeOffset = DisplayUtils.dpToPx(appContext, 56);
        }
        return swipeOffset;
    }

    /**
     * Returns null for the null entries, and callers check for it.
     */
    private FeedItem getFeedItemAt(int position) {
        return adapter.getItem(position);
    }

    /**
     * Returning false leaves typing to the SearchView's default handling; a search starts only on
     * submit.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Saves the query to recent suggestions, then replaces the content frame with a new instance
     * in Search mode, built with the same argument keys onActivityCreated reads. ModuleId is put
     * only when set, since putLong takes a primitive.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", 1);
        suggestions.saveRecentQuery(query, null);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new ArticleListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("DisplayType", "Search");
        if (moduleId != null) bundle.putLong("ModuleId", moduleId);
        bundle.putString("SearchTerm", query);
        bundle.putBoolean("HideTabStrip", true);
        fragment.setArguments(bundle);
        fragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) searchMenuItem.collapseActionView();
        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Submitting the suggestion's text sends it through onQueryTextSubmit, which opens a new
     * search list.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String query = getQueryAt(position);
        searchView.setQuery(query, true);
        return true;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public boolean k() {
        return false;
    }

    @Override
    public void onCloseRequested() {
        mainActivity.handleCloseRequest();
    }

    /**
     * Reads the SUGGEST_COLUMN_TEXT_1 value from the suggestion cursor row at that position.
     */
    private String getQueryAt(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Reloads local items first. For lists other than Preview, a module of type "Feed" resyncs
     * only itself. Other lists start a full sync only when no sync is running; otherwise they just
     * show the toast.
     */
    @Override
    public void onRefresh() {
        // The spinner is forced off after one second whether or not the reload or sync has
        // finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        reloadItems();
        if (displayType != Types.DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                markModuleRead();
            } else if (appContext.getSyncCount() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.feedSyncer.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Binds the views, turns the arguments into displayType, hides tabs when asked and restores
     * the pause flags. It then either starts the first load or, when an adapter survived from an
     * earlier view, reattaches that adapter without a new query. Any failure here is logged rather
     * than thrown.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View root = getView();
            appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
            tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);
            emptyView = (TextView) root.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            else
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            recyclerView = (ObservableRecyclerView) root.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Sharing appContext.recycledViewPool lets row views be reused across list instances.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = (MultiSwipeRefreshLayout) root.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Pulling to refresh works on the recycler and on the empty views, so it still works
            // while the list itself is hidden.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            final Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("DisplayType")) {
                String displayType = arguments.getString("DisplayType");
                // A list given no ModuleId (Download, a Search from All articles) keeps moduleId
                // null, as All articles does.
                moduleId = arguments.containsKey("ModuleId") ? arguments.getLong("ModuleId") : null;
                // "Feed" maps to Module, so both query by moduleId. An unrecognised DisplayType
                // string leaves displayType unset.
                if (displayType.equals("Module")) {
                    this.displayType = Types.DisplayType.Module;
                } else if (displayType.equals("Search")) {
                    this.displayType = Types.DisplayType.Search;
                    searchTerm = arguments.getString("SearchTerm");
                } else if (displayType.equals("FeedQuery")) {
                    this.displayType = Types.DisplayType.FeedQuery;
                } else if (displayType.equals("Feed")) {
                    this.displayType = Types.DisplayType.Module;
                } else if (displayType.equals("FeedGroup")) {
                    this.displayType = Types.DisplayType.FeedGroup;
                } else if (displayType.equals("Preview")) {
                    this.displayType = Types.DisplayType.Preview;
                    previewLink = arguments.getString("PreviewLink");
                    previewTitle = arguments.getString("PreviewTitle");
                    previewImages = arguments.getStringArrayList("PreviewImages");
                } else if (displayType.equals("Download")) {
                    this.displayType = Types.DisplayType.Download;
                } else if (displayType.equals("Media")) {
                    this.displayType = Types.DisplayType.Media;
                }
            } else {
                // No arguments means the All-articles list with no module.
                this.displayType = Types.DisplayType.All;
            }

            if (arguments != null && arguments.containsKey("HideTabStrip")) {
                hideTabStrip = arguments.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Standalone lists reset the activity's tabs; lists hosted in HomeTabFragment leave
            // the tabs to their host.
            if (!(getParentFragment() instanceof HomeTabFragment)) {
                mainActivity.resetTabs();
            }

            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                    pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
                }
                if (savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                    pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
                }
            }

            appContext.tracker.trackScreen("FeedArticleList");
            // Records the starting orientation that onConfigurationChanged and onResume compare
            // against.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // A fresh instance has no adapter and queries. An adapter kept from an earlier view is
            // shown again with its current rows.
            if (adapter == null) {
                reloadItems();
            } else {
                setupAdapterAndLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            paused = false;

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fails at attach time, with a ClassCastException naming the activity, when the activity
     * cannot open items.
     */
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            listener = (ArticleListFragment.OnItemOpenListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnItemOpenListener");
        }
    }

    /**
     * Remembers the first fully visible item id. On a real orientation change it saves the scroll
     * state, detaches the layout manager so that setupAdapterAndLayout builds one with the new
     * span count, and re-spaces the null entries to match.
     */
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        try {
            ConfigurationHelper.apply(getActivity());

            if (recyclerView.getLayoutManager() != null && adapter != null) {
                // findFirstCompletelyVisibleItemPosition can return -1 when no row is fully
                // visible; the null check on the item covers that case.
                int position = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                FeedItem feedItem = adapter.getItem(position);
                if (feedItem != null) focusedItemId = feedItem.getFeedItemId();
            }

            if (configuration.orientation != orientation) {
                orientation = configuration.orientation;

                if (recyclerView != null && recyclerView.getLayoutManager() != null)
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();

                // With no manager attached, the setupAdapterAndLayout call below always builds a
                // new one.
                recyclerView.setLayoutManager(null);

                if (adapter != null && adapter.getItems() != null && !appContext.isAdFree) {
                    // isTransition true strips every null entry, including the one at index 0,
                    // before inserting new ones, which is why the next line adds a null back at
                    // index 0.
                    insertPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }

            // Runs on every configuration change; it rebuilds the manager only when it was
            // detached above.
            setupAdapterAndLayout(false, null, false, false);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Positions come straight from AdapterContextMenuInfo, and getFeedItemPosition returns them
     * unchanged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = getFeedItemPosition(info.position);
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarItem(position);
                return true;
            }
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadItem(position);
                return true;
            }
            if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedItem(position);
                return true;
            }
            if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItemAt(position);
                return true;
            }
            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Resets paging so that a recreated fragment starts at page 0 with more pages expected. It
     * caches the application context and main activity that the later callbacks use.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        pageNumber = 0;
        endReached = false;
        focusedItemId = null;
        setHasOptionsMenu(true);
        appContext.preferences.reload();
        // Grid items are 150 dp wide on tablets and 130 dp otherwise, converted to pixels.
        gridItemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());
        sidePadding = DisplayUtils.dpToPx(appContext, 0);
        itemSpacing = DisplayUtils.dpToPx(appContext, 2);
    }

    /**
     * Shows the long-press menu titled with the item's title. Delete is hidden when the item's
     * feed metadata forbids deleting, and kept when the feed has no metadata.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            int position = getFeedItemPosition(info.position);
            FeedItem feedItem = getFeedItemAt(position);
            if (feedItem == null) return;
            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }
            MetadataModuleFeed metadataModuleFeed = appContext.metadataCache.moduleFeedsByFeedId.get(feedItem.getFeed().getFeedId());
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataModuleFeed != null) {
                deleteItem.setVisible(metadataModuleFeed.IsAllowDelete);
            } else
                deleteItem.setVisible(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The search item is made visible here only in search mode 1; in mode 2, onResume shows the
     * separate search bar instead. The magnifier is tinted white when white contrasts with the
     * action bar colour, and grey600 otherwise.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.searchConfig.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Detaching the adapter stops the RecyclerView from holding on to it after the fragment is
     * destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) recyclerView.setAdapter(null);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Clears the application cache before passing the low-memory call on.
     */
    public void onLowMemory() {
        appContext.clearCache();
        super.onLowMemory();
    }

    /**
     * Show-read and hide-read store the preference and reload. The two delete-all items differ
     * only in onlyRead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_show_read:
                appContext.preferences.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_hide_read:
                appContext.preferences.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_deleteallread:
                showDeleteAllDialog(true);
                break;
            case R.id.menu_delete_all:
                showDeleteAllDialog(false);
                break;
        }
        // The super result is returned even for the items handled above.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Reverses what onResume set up: the adapter goes inactive, the receiver is unregistered, and
     * the periodic refresh and bottom-sheet callback are removed. It also saves the scroll state
     * and sets paused so the next resume re-reads the items.
     */
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            adapter.setActive(false);
        }

        unregisterDownloadReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        // removeCallbacksAndMessages(null) drops every pending post on delayHandler.
        delayHandler.removeCallbacksAndMessages(null);
        // The cast requires the bottom sheet frame's behavior to be a BottomSheetBehaviorEx, the
        // same type onResume added the callback to.
        BottomSheetBehavior<View> docBSB = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        ((BottomSheetBehaviorEx) docBSB).removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * In Preview, every item except layout is hidden. Otherwise exactly one of show-read and
     * hide-read appears, each further gated by metadata switches. Unsubscribe is hidden in both
     * branches, and layout shows only with a moduleId and when switching is allowed.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem showReadMenu = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadMenu = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeMenu = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchMenu = menu.findItem(R.id.menu_search);
        MenuItem markAllReadMenu = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllMenu = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadMenu = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByMenu = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenu = menu.findItem(R.id.menu_layout);

        if (displayType == Types.DisplayType.Preview) {
            showReadMenu.setVisible(false);
            hideReadMenu.setVisible(false);
            searchMenu.setVisible(false);
            markAllReadMenu.setVisible(false);
            deleteAllMenu.setVisible(false);
            deleteAllReadMenu.setVisible(false);
            sortByMenu.setVisible(false);
            unsubscribeMenu.setVisible(false);
        } else {
            showReadMenu.setEnabled(true);
            hideReadMenu.setEnabled(true);

            // The visible item is the opposite of the current state: with read items hidden, the
            // menu offers to show them.
            if (appContext.preferences.isHideRead() == true) {
                showReadMenu.setVisible(true);
                hideReadMenu.setVisible(false);
            } else {
                showReadMenu.setVisible(false);
                hideReadMenu.setVisible(true);
            }

            if (appContext.metadata.MetadataSetting.IsAllowHideRead == false) {
                showReadMenu.setVisible(false);
                hideReadMenu.setVisible(false);
            }
            if (appContext.metadata.MetadataSetting.IsAllowDelete == false) {
                deleteAllMenu.setVisible(false);
                deleteAllReadMenu.setVisible(false);
            }

            unsubscribeMenu.setVisible(false);
            layoutMenu.setVisible(moduleId != null);

            if (appContext.metadata.MetadataSetting.IsAllowSwitchLayout == false) {
                layoutMenu.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks this as the current fragment, reactivates the adapter, expands the app bar, closes an
     * open panel and sets up the search bar. It then registers the receiver, rebuilds the layout
     * if the orientation changed while away, re-reads items after a pause, restarts the one-second
     * refresh and positions the swipe spinner.
     */
    public void onResume() {
        super.onResume();

        mainActivity.setCurrentFragment(this);

        if (adapter != null) {
            adapter.setActive(true);
        }

        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        setMenuVisibility(true);

        // Expanding the app bar undoes any toolbar hiding left by scrolling before the pause.
        appBarLayout.setExpanded(true);

        if (mainActivity.isPanelOpen()) {
            mainActivity.closePanel(null, false);
        }

        searchBarView = (TextView) this.getActivity().findViewById(R.id.app_bar_search);
        // The search bar is hidden inside HostFragment and in Preview. Otherwise it shows only in
        // search mode 2, and tapping it expands the action-bar search item.
        if (getParentFragment() instanceof HostFragment || displayType == Types.DisplayType.Preview) {
            searchBarView.setVisibility(View.GONE);
        } else {
            if (searchBarView != null) {
                searchBarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.searchConfig.getSearchMode() == 2) {
                    searchBarView.setVisibility(View.VISIBLE);
                } else {
                    searchBarView.setVisibility(View.GONE);
                }
            }
        }

        // Paired with the unregister in onPause; onBroadcast receives what arrives.
        registerDownloadReceiver();
        appContext.screenManager.setCurrentScreen(Types.ScreenType.FeedArticleView);

        // The orientation changed while the fragment was not resumed, so the scroll state is saved
        // and the manager is forced to rebuild with shouldUpdateLayout true before the new
        // orientation is recorded.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null)
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            setupAdapterAndLayout(false, null, false, true);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Only a resume that follows onPause re-reads the items; their read, star and playback
        // flags may have changed in the reader.
        if (paused) {
            loadItems();
            paused = false;
        }

        BottomSheetBehavior<View> docBSB = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        ((BottomSheetBehaviorEx) docBSB).addBottomSheetCallback(bottomSheetCallback);

        // Starts the one-second poll of visible rows; after the first run it keeps itself going.
        delayHandler.postDelayed(periodicRunnable, 1000);

        // Both spinner margins shift by the same offset, for example 56 dp for a standalone list
        // in portrait.
        int bgSize = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int spinnerSize = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int swipeOffset = getSwipeOffset();
        swipeRefresh.setProgressViewOffset(false, bgSize + swipeOffset, spinnerSize + swipeOffset);

        if (!appContext.isAdFree) mainActivity.updateAdBanner();
    }

    /**
     * The scroll state is saved under LIST_STATE_KEY, and onViewStateRestored reads it back into
     * listState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Scrolling up hides the toolbar and mini player, and scrolling down shows them again. The
     * checks skip the calls when the toolbar is already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.mediaManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.showMiniPlayer();
            }
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Restores the scroll state saved in onSaveInstanceState so that the next layout manager built
     * can apply it.
     */
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    /**
     * With the confirmation preference on, MarkAllReadTask runs only on the positive button;
     * otherwise it runs at once.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new ArticleListFragment.MarkAllReadTask().execute();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener);
                builder.show();
            } else {
                new ArticleListFragment.MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Broadcasts from the download receiver reload the list only while the fragment is visible;
     * hidden lists are not reloaded here.
     */
    @Override
    public void onBroadcast(Intent intent) {
        try {
            if (isVisible()) reloadItems();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Shows the current items in the newly chosen layout. It re-spaces the nulls for the new span
     * count, then detaches the adapter and manager so that setupAdapterAndLayout builds both with
     * the new row resources. It needs module and adapter to be set; the layout menu is shown only
     * when moduleId is non-null.
     */
    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        List<FeedItem> feedItems = adapter.getItems();

        // Re-spacing is needed because the null interval depends on the span count, for example 10
        // for LIST and 15 for a one-column GRID.
        if (!appContext.isAdFree) {
            insertPlaceholders(feedItems, true, false);
            feedItems.add(0, null);
        }

        // Detaching both the adapter and the manager makes setupAdapterAndLayout's new adapter and
        // new layout manager take effect together.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        setupAdapterAndLayout(true, feedItems, false, true);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scans every entry for focusedItemId and scrolls to that index minus span. For example, an
     * item at index 20 with span 6 scrolls to 14, one grid row earlier. The scan does not stop at
     * a match, and the finally block clears focusedItemId.
     */
    private void scrollToSavedItem(int span) {
        try {
            if (focusedItemId != null && adapter != null) {

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item == null) continue;
                    if (item.getFeedItemId().equals(focusedItemId)) {
                        // Requires the layout manager to be set; setupAdapterAndLayout calls this
                        // only after setLayoutManager.
                        recyclerView.getLayoutManager().scrollToPosition(i - span);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            focusedItemId = null;
        }
    }

    /**
     * View positions and adapter positions coincide here, with nulls included, so the position is
     * returned unchanged.
     */
    private int getFeedItemPosition(int position) {
        return position;
    }

    /**
     * Hands the activity the whole adapter list, nulls included, along with the paging state and
     * moduleId, so the opened view gets the same rows and page position.
     */
    private void openItem(int position) {
        listener.openFeedList(adapter.getItems(), module, displayType, searchTerm, pageNumber, endReached, position, moduleId);
    }

    /**
     * Builds a bottom-sheet menu for the long-pressed item from R.menu.feeditem_context_menu,
     * hiding entries by feed metadata, module type and download state. For an item whose download
     * is STATE_DOWNLOADING, it hides media_download, resume and menu_download, and leaves pause
     * and delete visible.
     */
    private void showItemMenu(final int position) {

        // Lists with no module, and Preview lists, get no menu.
        if (module == null) {
            return;
        }

        if (displayType == Types.DisplayType.Preview) {
            return;
        }

        FeedItem feedItem = getFeedItemAt(getFeedItemPosition(position));

        if (feedItem == null) {
            return;
        }

        MetadataModuleFeed metadataModuleFeed = appContext.metadataCache.moduleFeedsByFeedId.get(feedItem.getFeed().getFeedId());

        int dialogModalStyle;

        if (appContext.themeManager.isDarkTheme()) {
            dialogModalStyle = (R.style.BottomSheetDialogDark);
        } else {
            dialogModalStyle = (R.style.BottomSheetDialogLight);
        }

        BottomSheetMenuDialog bottomSheet = new BottomSheetMenuDialog(getActivity(), dialogModalStyle);

        BottomMenuView bottomMenu = new BottomMenuView(getActivity(), BottomMenuView.Mode.LIST, null,
                new BottomMenuView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The sheet is dismissed before any action runs, so each action runs after
                        // the menu has closed.
                        if (bottomSheet.isShowing()) bottomSheet.dismiss();

                        if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                            toggleStarItem(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                            toggleReadItem(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                            gotoChannel(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                            togglePlayedItem(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                            deleteItemAt(position);
                            return true;
                        } else if (item.getItemId() == R.id.menu_media_download) {
                            downloadItemAt(position);
                            return true;
                        } else if (item.getItemId() == R.id.menu_delete) {
                            // Delete, resume and pause for an existing download go through
                            // mediaManager, using the item captured when the menu opened, and the
                            // row is then rebound.
                            appContext.mediaManager.deleteDownload(feedItem);
                            adapter.updateItem(feedItem);
                            return true;
                        } else if (item.getItemId() == R.id.menu_resume) {
                            appContext.mediaManager.resumeDownload(feedItem);
                            adapter.updateItem(feedItem);
                            return true;
                        } else if (item.getItemId() == R.id.menu_pause) {
                            appContext.mediaManager.pauseDownload(feedItem);
                            adapter.updateItem(feedItem);
                            return true;
                        }
                        return true;
                    }
                }

                , appContext.themeManager.isDarkTheme()
        );

        List<Integer> hiddenItems = new ArrayList<Integer>();


        // Delete is hidden only when the feed has metadata and either that metadata or the global
        // setting forbids deletion; a feed without metadata keeps it.
        if (metadataModuleFeed != null && (metadataModuleFeed.IsAllowDelete == false || appContext.metadata.MetadataSetting.IsAllowDelete == false)) {
            hiddenItems.add(R.id.feeditem_context_menu_delete);
        }

        // Go-to-channel is offered only in FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hiddenItems.add(R.id.feeditem_context_menu_goto_channel);
        }

        boolean allow;

        // Items without an enclosure lose every download control and the played toggle.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());

            // With no download yet, only starting one is offered.
            if (download == null) {
                hiddenItems.add(R.id.menu_resume);
                hiddenItems.add(R.id.menu_pause);
                hiddenItems.add(R.id.menu_delete);
            } else {
                hiddenItems.add(R.id.menu_media_download);


                // A download in progress can be paused but not resumed.
                if (download.state == Download.STATE_DOWNLOADING) {
                    hiddenItems.add(R.id.menu_resume);
                }

                // Failed, stopped or queued downloads can be resumed but not paused.
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    hiddenItems.add(R.id.menu_pause);
                }

                // A finished download offers neither pause nor resume, only delete.
                if (download.state == Download.STATE_COMPLETED) {
                    hiddenItems.add(R.id.menu_resume);
                    hiddenItems.add(R.id.menu_pause);
                }
            }

        } else {
            hiddenItems.add(R.id.menu_resume);
            hiddenItems.add(R.id.menu_pause);
            hiddenItems.add(R.id.menu_delete);
            hiddenItems.add(R.id.menu_media_download);
            hiddenItems.add(R.id.feeditem_context_menu_toggle_played);
        }


        // allow ends up false only for an item with an enclosure and no tracked download, so
        // menu_download stays visible only in that case. Without a download manager singleton, no
        // menu is shown at all.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());

            if (download == null) {
                allow = false;
            } else {
                allow = true;
            }
        } else {
            allow = true;
        }

        // Hiding Download Menu
        if (allow) {
            hiddenItems.add(R.id.menu_download);
        }

        //Hiding download, delete, pause and resume from preference
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            // With podcast downloads disabled, every download control is hidden, so some ids may
            // appear twice in hiddenItems.
            hiddenItems.add(R.id.menu_resume);
            hiddenItems.add(R.id.menu_pause);
            hiddenItems.add(R.id.menu_delete);
            hiddenItems.add(R.id.menu_media_download);
        }

        bottomMenu.inflateMenu(R.menu.feeditem_context_menu, hiddenItems);

        if (appContext.themeManager.isDarkTheme()) {
            bottomMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            bottomMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // The sheet opens fully expanded and skips the collapsed state, so dragging it down hides
        // it directly.
        bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        bottomSheet.setContentView(bottomMenu);
        bottomSheet.setCanceledOnTouchOutside(true);
        bottomSheet.setCancelable(true);
        bottomSheet.show();
    }

    /**
     * The module lookup runs in GotoChannelTask, off the main thread.
     */
    private void gotoChannel(final int position) {
        new GotoChannelTask(position).execute();
    }

    /**
     * The dialog reports the choice back through onLayoutSelected via layoutListener. It receives
     * the module object itself, not a copy.
     */
    private void showLayoutDialog() {
        LayoutDialogFragment layoutDialog = LayoutDialogFragment.newInstance();

        layoutDialog.moduleId = moduleId;
        layoutDialog.module = module;
        layoutDialog.layoutListener = this;

        layoutDialog.show(getActivity().getSupportFragmentManager(), "LayoutDialogFragment");
        layoutDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {

            }
        });
    }

    /**
     * Inserts null entries at a fixed interval that depends on the layout: 10 for one-column
     * lists, and 5 times the span count for grids and multi-span magazines. With isTransition,
     * every existing null is removed first. With atBottom, spacing continues from the rows already
     * in the adapter.
     */
    private void insertPlaceholders(List<FeedItem> feedItems, boolean isTransition, boolean atBottom) {

        // Remove existing placeholders
        if (isTransition) {
            Iterator<FeedItem> iter = feedItems.iterator();
            while (iter.hasNext()) {
                FeedItem item = iter.next();
                if (item == null) {
                    iter.remove();
                }
            }
        }

        // The column count uses the same width rule as setupAdapterAndLayout, so the nulls line up
        // with the current grid.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        int card_width = 640;
        int card_width_b = 960;

        android.app.Activity act = getActivity();
        if (act != null) {
            if (dpWidth >= card_width + sidePadding * 2 + 20) {
                columns = 2;
            }
            if (dpWidth >= card_width_b + sidePadding * 2 + 20) {
                columns = 2;
            }
        }

        int grid_columns;
        int spacing;

        grid_columns = columns;
        spacing = 10;

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // A one-column GRID gives 3 spans with 15 rows between nulls; TILE gives 2 spans with
            // 10 rows between nulls.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                grid_columns = columns * 3;
                spacing = grid_columns * 5;
                if (module.getLayout().equals("TILE")) {
                    grid_columns = columns * 2;
                    spacing = grid_columns * 5;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") ||
                    module.getLayout().equals("CARD_MAGAZINE_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_X3") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

                // Plain and FLAT magazines keep the default 10 with one span; X2 and X3 use 5
                // times their span count, for example 30 for X3 on two columns.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        grid_columns = columns * 2;
                        spacing = grid_columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        grid_columns = columns * 3;
                        spacing = grid_columns * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        grid_columns = columns * 2;
                        spacing = grid_columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        grid_columns = columns * 3;
                        spacing = grid_columns * 5;
                    }

                }
            }
        }

        if (atBottom && !isTransition) {
            // Continues the pattern across the page boundary. With 60 adapter entries in LIST, (60
            // - 1 - 2) % 11 = 2, so the first null lands at index 8 of the new page, then at 19,
            // 30 and so on.
            final int startingPosition = (int) ((adapter.getItems().size() - grid_columns - 2) % (spacing + 1));
            if (feedItems != null) {
                // Each step moves spacing + 1, because the list has just grown by the inserted
                // null.
                for (int i = spacing - startingPosition; i <= feedItems.size(); i += spacing, i++) {
                    feedItems.add(i, null);
                }
            }
        } else {
            // From the top, the first null goes after one row of spans.
            int startingPosition = grid_columns;
            if (feedItems != null) {
                // For a 25-row LIST, nulls land at 1, 12 and 23, each followed by 10 real rows.
                // RefreshTask then adds a null at index 0, which shifts them to 2, 13 and 24.
                for (int i = startingPosition; i <= feedItems.size(); i += spacing, i++) {
                    feedItems.add(i, null);
                }
            }
        }
    }

    /**
     * Starts a full reload from page 0 unless a refresh is already in flight, in which case the
     * request is dropped.
     */
    public void reloadItems() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Re-reads the rows already shown rather than querying new pages, and likewise skips the call
     * while an update is running.
     */
    public void loadItems() {
        try {
            if (updateTask == null || updateTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                updateTask = new UpdateItemsTask();
                updateTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The title is set only once onResume has found the search bar view, and prefers the search
     * term, then the preview title, then the module name.
     */
    public void updateTitle() {
        try {
            if (searchBarView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    mainActivity.setToolbarTitle(StringResolver.resolve(appContext, module.getName()));
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are dropped without being logged.
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * A new receiver is created on each resume, filtered on appContext.broadcastAction. What it
     * receives reaches onBroadcast.
     */
    private void registerDownloadReceiver() {
        downloadReceiver = new ListBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.broadcastAction);
        getActivity().registerReceiver(downloadReceiver, filter);
    }

    /**
     * Called after each layout rebuild, so the click handlers follow the current layout manager. A
     * tap opens the item, and a long press shows the bottom-sheet menu.
     */
    public void bindRowListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((view, position, v) -> onItemClicked(view, position, v));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((view, position, v) -> onItemLongClicked(view, position, v));
    }

    /**
     * Implemented by the host activity, as onAttach enforces. startIndex is the adapter position
     * that was tapped.
     */
    public interface OnItemOpenListener {
        void openFeedList(List<FeedItem> feedItems, Module module, Types.DisplayType displayType, String searchTerm, int pageNumber, boolean endReached, int startIndex, Long moduleId);
    }

    /**
     * Looks up the module that owns the item's feed, through feedsById and the repository, in the
     * background, then opens it on the main thread. Its own module field hides the fragment's
     * field of the same name.
     */
    public class GotoChannelTask extends BackgroundTask<Void, Void, Void> {
        private final int position;
        private Module module;

        public GotoChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                showRefreshIndicatorDelayed();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // The position is read against the adapter as it is when the task runs.
                FeedItem feedItem = adapter.getItem(position);
                if (feedItem != null && feedItem.getFeed() != null) {
                    Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
                    if (feed != null) {
                        module = appContext.repository.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                // A fragment detached before the lookup finished opens nothing.
                if (!isAdded()) {
                    return;
                }
                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Reloads from page 0. It rebuilds the module and feed tables and the per-feed metadata cache,
     * queries the rows for displayType, resets item flags, adds the nulls and shows the result.
     * onPreExecute resets paging so the query returns pageSize rows from offset 0.
     */
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {
        private List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshIndicatorDelayed();
            // Resetting the page number and the scroll listener here makes an ongoing scroll start
            // paging again from the first page.
            pageNumber = 0;
            endReached = false;
            if (scrollListener != null)
                scrollListener.reset();
            // This count includes the null entries: an adapter holding 130 entries re-queries 130
            // rows, and one with 50 or fewer re-queries 50.
            if (adapter != null && adapter.getItemCount() > 50)
                pageSize = adapter.getItemCount();
            else
                pageSize = 50;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Modules are re-put on each refresh. A null result empties the table.
                List<Module> modules = appContext.repository.getModules();
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, Module>();
                }
                if (modules != null) {
                    for (Module m : modules) {
                        modulesById.put(m.getModuleId(), m);
                    }
                } else {
                    modulesById.clear();
                }
                // module is re-resolved on every refresh, so changes to its layout or type in the
                // repository take effect.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.repository.getFeeds();
                appContext.metadataCache.feeds = feeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // The per-feed metadata map is emptied and refilled on each refresh; other code
                // reads it from appContext.metadataCache.
                if (appContext.metadataCache.moduleFeedsByFeedId == null) {
                    appContext.metadataCache.moduleFeedsByFeedId = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.metadataCache.moduleFeedsByFeedId.clear();
                }
                if (feeds != null) {
                    for (Feed f : feeds) {
                        feedsById.put(f.getFeedId(), f);
                        // The first metadata entry whose Guid matches the feed's Guid wins.
                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(f.getGuid())) {
                                appContext.metadataCache.moduleFeedsByFeedId.put(f.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                appContext.metadataCache.feedsById = feedsById;

                // The limit is (pageNumber + 1) * pageSize with offset 0. Since onPreExecute set
                // pageNumber to 0, that is exactly pageSize rows.
                switch (displayType) {
                    case Module:
                    case Media:
                        items = appContext.repository.getModuleFeedItems(moduleId, (pageNumber + 1) * pageSize, 0);
                        break;
                    case Search:
                        items = appContext.repository.searchFeedItems(searchTerm, (pageNumber + 1) * pageSize, 0);
                        break;
                    case Download:
                        // Download lists keep only rows that have an enclosure and are not
                        // deleted, limited to the ids the tracker knows about.
                        items = appContext.repository.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", loadDownloadIds(), (pageNumber + 1) * pageSize, 0);
                        break;
                    case All:
                        items = appContext.repository.getAllFeedItems(pageSize * (pageNumber + 1), 0);
                        break;
                    case FeedQuery:
                        items = appContext.metadataCache.getFeedItems(module, (pageNumber + 1) * pageSize, 0);
                        break;
                    case FeedGroup:
                        Gson jsonManager = new Gson();
                        // The group's feed ids come from the module's JSON. An empty or missing
                        // list leaves items null, which becomes an empty result below.
                        FeedGroup feedGroup = jsonManager.fromJson(module.getJsonData(), FeedGroup.class);

                        if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
                            items = appContext.repository.getFeedGroupItems(feedGroup, (pageNumber + 1) * pageSize, 0);
                        }
                        break;
                    // Parses previewLink as RSS, then Atom, then RDF, moving to the next parser
                    // only when the previous result is null or Failed. Each successful parser
                    // stamps its feed type on the result.
                    case Preview: {
                        Feed tempfeed = new Feed();
                        tempfeed.setLink(previewLink);

                        try {
                            ParseResult response;
                            RssParser rssParser = new RssParser(appContext);
                            response = rssParser.parse(tempfeed);

                            if (response != null && response.getStatus() == ParseResult.Status.Success) {
                                response.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (response == null || response.getStatus() == ParseResult.Status.Failed) {
                                AtomParser atomParser = new AtomParser(appContext);
                                response = atomParser.parse(tempfeed);

                                if (response != null && response.getStatus() == ParseResult.Status.Success) {
                                    response.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (response == null || response.getStatus() == ParseResult.Status.Failed) {
                                RdfParser rdfParser = new RdfParser(appContext);
                                response = rdfParser.parse(tempfeed);

                                if (response != null && response.getStatus() == ParseResult.Status.Success) {
                                    response.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // Items are taken only from a result that did not fail and actually
                            // has a feed item list.
                            if (response != null && response.getStatus() != ParseResult.Status.Failed && response.getFeed() != null && response.getFeed().getFeedItems() != null) {
                                // NoChange leaves items unfilled, so the list shows its empty view.
                                if (response.getStatus() == ParseResult.Status.NoChange) {
                                    break;
                                }

                                items = response.getFeed().getFeedItems();
                                // A blank Module is assigned so the layout code has a module to
                                // work with; an empty layout is filled from the default preference
                                // by setupAdapterAndLayout.
                                module = new Module();

                                Feed feed = new Feed();
                                // The preview feed gets id -1 and is registered in
                                // metadataCache.feedsById so its items can be resolved by feed id.
                                feed.setFeedId(-1L);
                                feed.setLink(previewLink);
                                feed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    feed.setImageLink(previewImages.get(0));
                                }
                                appContext.metadataCache.feedsById.put(feed.getFeedId(), feed);

                                // Items are numbered 0, 1, 2 and so on, in parse order, because
                                // parsed entries carry no stored ids.
                                long i = 0;
                                for (FeedItem item : items) {
                                    item.setFeed(feed);
                                    item.setFeedItemId(i);
                                    appContext.feedSyncer.prepareFeedItem(feed, item);
                                    i++;
                                }

                                // The parsed items pass through the same processing as synced
                                // items, with false as the second argument.
                                appContext.feedSyncer.processFeedItems(items, false);
                                break;
                            }
                            // No usable parse result: no items, so the list shows its empty view.
                            break;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }

                    }
                    break;
                    default:
                        break;
                }

                // An empty query ends up as [null]: the list gets no nulls from insertPlaceholders
                // because its first index, 1, exceeds size 0, and then the leading null is added.
                // That count of 1 is what onPostExecute treats as empty.
                if (items == null) items = new ArrayList<FeedItem>();
                loadedCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Flags are reset before any null is inserted, because this loop
                        // dereferences every entry.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.isAdFree) insertPlaceholders(items, false, false);
                // The null at index 0 is added whether or not the app is ad-free.
                items.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A fragment detached during the query discards the result.
                if (!isAdded()) {
                    return;
                }
                scheduleRefreshStop();

                // Hosted lists inside HomeTabFragment leave the toolbar title to their host.
                if (!(getParentFragment() instanceof HomeTabFragment)) {
                    updateTitle();
                }

                // A new adapter is built when there is none or it was detached, as after a sort
                // change; otherwise the existing adapter takes the new rows.
                if (adapter == null || recyclerView.getAdapter() == null) {
                    setupAdapterAndLayout(true, items, false, false);
                } else {
                    adapter.setItems(items);
                }

                // A count of 1 means only the leading null is present, so the empty view is shown
                // instead of the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // Clearing the field lets the next reloadItems call start a new task.
            refreshTask = null;
        }

    }

    /**
     * Re-reads the rows currently in the adapter and copies any changed fields into the existing
     * objects, so read, star and playback changes made elsewhere appear without reloading pages.
     * The list is rebound only when something changed.
     */
    public class UpdateItemsTask extends BackgroundTask<Void, Void, Void> {
        private List<FeedItem> items;
        private Hashtable<Long, FeedItem> itemsById;
        private boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshIndicatorDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The adapter's list, nulls included, is passed as is; the returned items are
                // indexed by id below.
                items = appContext.repository.reloadFeedItems(adapter.getItems());

                itemsById = new Hashtable<Long, FeedItem>();

                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item == null) continue;
                    if (item.getFeedItemId() == null) continue;

                    // Rows with a negative id are skipped, as in updateVisibleItemStates.
                    if (item.getFeedItemId() >= 0) {
                        FeedItem feedItem = itemsById.get(item.getFeedItemId());
                        if (feedItem != null) {
                            // applyChange updates the adapter's own object, so the list is not
                            // replaced and one notifyDataSetChanged covers all the changes.
                            if (!feedItem.compare(item, appContext)) {
                                item.applyChange(feedItem);
                                changed = true;
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                scheduleRefreshStop();

                if (!(getParentFragment() instanceof HomeTabFragment)) {
                    updateTitle();
                }

                // Nothing is rebound when the adapter is detached or nothing changed.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // With both flags false, this builds a layout manager only if none is set and
                // never replaces the adapter.
                setupAdapterAndLayout(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            updateTask = null;
        }

    }

    /**
     * Fetches the next 50-row page after the rows already shown and appends it, with nulls spaced
     * to continue the list's pattern. The scroll listener allows only one of these to run at a
     * time.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        private List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The page number is incremented before the query, so with pageSize 50 the first
                // load-more reads rows 50 to 99 and the second reads rows 100 to 149.
                pageNumber++;
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            // Each case uses limit 50 and offset pageSize + (pageNumber - 1) * 50.
                            items = appContext.repository.getModuleFeedItems(moduleId, 50, pageSize + (pageNumber - 1) * 50L);
                            break;
                        case Search:
                            items = appContext.repository.searchFeedItems(searchTerm, 50, pageSize + (pageNumber - 1) * 50L);
                            break;
                        case Download:
                            items = appContext.repository.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", loadDownloadIds(), 50, pageSize + (pageNumber - 1) * 50L);
                            break;
                        case All:
                            items = appContext.repository.getAllFeedItems(50, pageSize + (pageNumber - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = appContext.metadataCache.getFeedItems(module, 50, pageSize + (pageNumber - 1) * 50L);
                            break;
                        case FeedGroup:
                            Gson jsonManager = new Gson();
                            FeedGroup feedGroup = jsonManager.fromJson(module.getJsonData(), FeedGroup.class);
                            if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
                                items = appContext.repository.getFeedGroupItems(feedGroup, 50, pageSize + (pageNumber - 1) * 50L);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // atBottom spacing uses the adapter's current size, so it must run before the new
                // rows are added to the adapter.
                if (!appContext.isAdFree) insertPlaceholders(items, false, true);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // A null or empty page ends paging without touching the adapter.
                if (items == null || items.size() == 0) endReached = true;
                else {
                    adapter.addItems(items);
                    loadedCount = adapter.getItemCount();
                    // Fewer than 50 entries ends paging. The count includes the inserted nulls, so
                    // a short page padded to 50 or more leaves paging open until a later fetch
                    // comes back short or empty.
                    if (items.size() < 50) endReached = true;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Deletes many items in one repository call. With no list given, it queries every matching row
     * of the current view, up to 50000, and filters it. With a list, as in the undo action, it
     * sends that list unchanged.
     */
    public class DeleteBatchTask extends BackgroundTask<Void, Void, Void> {
        private List<FeedItem> items;
        private boolean listProvided;
        private List<FeedItem> queriedItems;
        private int deletedCount = 0;
        private boolean onlyRead;
        private final boolean undoable;

        /**
         * A null list means the batch is built in doInBackground; _onlyRead applies only to that
         * query path.
         */
        public DeleteBatchTask(List<FeedItem> feedItems, boolean undo, final boolean _onlyRead) {
            this.undoable = undo;

            if (feedItems == null) {
                items = new ArrayList<FeedItem>();
                onlyRead = _onlyRead;
                listProvided = false;
            } else {
                items = feedItems;
                onlyRead = _onlyRead;
                listProvided = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshIndicatorDelayed();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!listProvided) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            // 50000 is the row cap for every display type.
                            queriedItems = appContext.repository.getModuleFeedItems(moduleId, 50000, 0);
                            break;
                        case Search:
                            queriedItems = appContext.repository.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case Download:
                            queriedItems = appContext.repository.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", loadDownloadIds(), 50000, 0);
                            break;
                        case All:
                            queriedItems = appContext.repository.getAllFeedItems(50000, 0);
                            break;
                        case FeedQuery:
                            queriedItems = appContext.metadataCache.getFeedItems(module, 50000, 0);
                            break;
                        case FeedGroup:
                            Gson jsonManager = new Gson();
                            FeedGroup feedGroup = jsonManager.fromJson(module.getJsonData(), FeedGroup.class);
                            if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0) {
                                queriedItems = appContext.repository.getFeedGroupItems(feedGroup, 50000, 0);
                            }
                            break;
                        default:
                            break;
                    }

                    // When no query ran, for example an empty feed group or a Preview list,
                    // queriedItems is null. The loop then throws, the catch logs it, and
                    // deletedCount stays 0.
                    for (FeedItem item : queriedItems) {
                        if (onlyRead && !item.getIsRead()) continue;
                        if (item.getIsStar()) continue;
                        // Starred items are never batch-deleted, and neither are items whose feed
                        // metadata forbids deleting. With onlyRead, unread items are skipped too.
                        MetadataModuleFeed metadataModuleFeed = appContext.metadataCache.moduleFeedsByFeedId.get(item.getFeed().getFeedId());
                        if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete == true) {
                            items.add(item);
                        }
                    }
                }

                // deleteFeedItems returns the count shown in the snackbar.
                if (items != null) {
                    deletedCount = appContext.repository.deleteFeedItems(items, undoable);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // The undoable path reloads, refreshes the navigation counts and offers undo for
                // six seconds. The undo runs a new batch over the same list.
                if (undoable) {
                    reloadItems();
                    scheduleRefreshStop();
                    mainActivity.refreshNavigationCounts();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    // The snackbar action starts undoBatchDelete with the view that was tapped.
                    snackbar.setAction(R.string.undo, v -> undoBatchDelete(v));
                    snackbar.show();

                    mainActivity.updateAdBanner();
                } else {
                    // The undo run only reloads the list.
                    reloadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * The undo re-sends the exact list this task deleted, with undoable false, so the undo run
         * offers no undo of its own.
         */
        private void undoBatchDelete(View view) {
            new DeleteBatchTask(items, false, onlyRead).execute();
        }
    }


    /**
     * Deletes one item if its feed allows it, and on the undoable path removes it from the adapter
     * at once and offers undo. Undo re-runs the task for the same item with undoable false, and
     * that run reloads the list after 500 ms.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        private final boolean undoable;
        private FeedItem feedItem;

        public DeleteItemTask(FeedItem feedItem, boolean undo) {
            this.feedItem = feedItem;
            this.undoable = undo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshIndicatorDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The permission check repeats the context menu's rule: no metadata, or metadata
                // that allows deleting.
                MetadataModuleFeed metadataModuleFeed = appContext.metadataCache.moduleFeedsByFeedId.get(feedItem.getFeed().getFeedId());
                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete == true) {
                    appContext.repository.deleteFeedItem(feedItem, undoable);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            if (undoable) {
                // The row is removed locally rather than by reloading, so the list keeps its
                // scroll position.
                adapter.removeItem(feedItem);
                List<FeedItem> items = adapter.getItems();
                if (appContext.metadataCache != null && items != null) {
                    items.remove(feedItem);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);


                snackbar.setAction(R.string.undo, view -> undoDelete(view));


                snackbar.show();

                mainActivity.updateAdBanner();
            } else {
                // The 500 ms delay gives the repository change time to land before the reload
                // reads it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500);
            }

            // Both paths stop the spinner and refresh the navigation counts.
            scheduleRefreshStop();
            mainActivity.refreshNavigationCounts();
        }

        private void undoDelete(View view) {
            new DeleteItemTask(feedItem, false).execute();
        }
    }

    /**
     * Marks the module inactive, cleans up the repository and then pops the back stack to leave
     * the list. doInBackground has no try, so a repository failure is not caught here.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        public UnsubscribeTask() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.repository.setModuleActive(moduleId, false);
            appContext.repository.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            // Leaving by popping the back stack returns to whatever screen opened this list.
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * Marks items read by the module type: one repository call for Feed, Media and FeedGroup
     * modules, a stored SQL query for FeedQuery, and the loaded rows otherwise. It then reloads
     * and refreshes the navigation counts.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshIndicatorDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A list without a module uses an empty type and takes the last branch.
                String type = module != null ? module.getType() : "";
                if (type.equals("Feed") || type.equals("Media") || type.equals("FeedGroup")) {
                    appContext.repository.markModuleItemsRead(moduleId);
                } else if (type.equals("FeedQuery")) {

                    // Finds the metadata module whose Guid matches the current module, runs the
                    // first SQL query attached to it and stops. When nothing matches, nothing is
                    // marked.
                    for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.repository.markReadByQuery(metadataModuleFeedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // Other module types, and lists without a module, mark only the items loaded
                    // so far, not later pages.
                    List<FeedItem> feedItems = adapter.getItems();
                    appContext.repository.markFeedItemsRead(feedItems);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            reloadItems();
            scheduleRefreshStop();
            mainActivity.refreshNavigationCounts();
        }

    }

    /**
     * Flips the read flag of one item, both in memory and in the repository, then rebinds its row
     * and refreshes the navigation counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        private final int position;
        private FeedItem feedItem;

        public ToggleReadTask(final int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshIndicatorDelayed();
            try {
                // The item is captured on the main thread before the background work, so later
                // changes to the list do not change which item is toggled.
                feedItem = getFeedItemAt(position);
                if (feedItem == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    appContext.repository.updateRead(feedItem, false);
                } else {
                    feedItem.setIsRead(true);
                    appContext.repository.updateRead(feedItem, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            if (!isAdded()) {
                return;
            }

            // Only the one row is rebound rather than the whole list.
            scheduleRefreshStop();
            adapter.updateItem(feedItem);
            mainActivity.refreshNavigationCounts();
        }

    }

    /**
     * Toggles an item between played and unplayed through its playback position and read flag. If
     * the position equals a positive duration, for example 300 of 300, the position is reset to 0
     * and the item marked unread. If a duration is known, for example 120 of 300, the position
     * jumps to 300 and the item is marked read.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        private final int position;
        private FeedItem feedItem;

        public TogglePlayedTask(final int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshIndicatorDelayed();
            try {
                feedItem = getFeedItemAt(position);
                if (feedItem == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Finished means the saved position equals a positive duration.
                if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() > 0 && feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.repository.updateRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.repository.updateEnclosurePosition(feedItem.getFeedItemId(), 0);
                } else {
                    // A known, nonzero duration marks the item played by moving the position to
                    // the end.
                    if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());

                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.repository.updateRead(feedItem, true);
                        }
                    } else {
                        // Without a duration, position 1 stands for played: a null or 0 position
                        // becomes 1 and read, and a later toggle takes 1 back to 0 and unread.
                        if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
                            feedItem.setEnclosureCurrentPosition(0);
                            if (feedItem.getIsRead()) {
                                feedItem.setIsRead(false);
                                appContext.repository.updateRead(feedItem, false);
                            }
                        } else {
                            feedItem.setEnclosureCurrentPosition(1);
                            if (!feedItem.getIsRead()) {
                                feedItem.setIsRead(true);
                                appContext.repository.updateRead(feedItem, true);
                            }
                        }
                    }
                    // The position is written once after the branches, covering all three
                    // unfinished cases.
                    appContext.repository.updateEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            if (!isAdded()) {
                return;
            }

            scheduleRefreshStop();
            adapter.updateItem(feedItem);
            mainActivity.refreshNavigationCounts();
        }

    }

    /**
     * Flips the star flag of one item in memory and in the repository, then rebinds its row.
     * Starring can also mark the item unread, depending on a preference; unstarring leaves the
     * read flag alone.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        private final int position;
        private FeedItem feedItem;

        public ToggleStarTask(final int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshIndicatorDelayed();
            try {
                feedItem = getFeedItemAt(position);
                if (feedItem == null) return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A placeholder position yields no item, and the task then changes nothing.
                if (feedItem == null) return null;

                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    appContext.repository.updateStar(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    appContext.repository.updateStar(feedItem.getFeedItemId(), true);
                    // With isMarkUnreadOnStar on, a newly starred item is also set unread, both in
                    // memory and in the repository.
                    if (appContext.preferences.isMarkUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        appContext.repository.updateRead(feedItem, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (!isAdded()) {
                return;
            }

            // The spinner is stopped and the row rebound on the main thread after the repository
            // writes.
            scheduleRefreshStop();
            adapter.updateItem(feedItem);
        }
    }
}
