/*
 * Holds the navigation panel and one content frame: the panel list is rebuilt from the
 * repository's active modules with their unread counts, and a tapped row replaces the frame's
 * fragment with an article list, a forum host or the downloads list. A fresh start opens a VIEW
 * intent's link as a preview, else the first active module, else All articles. Its public methods
 * move the app bar, show the tab strip, set the title and record which fragment gets Back presses.
 */
package com.appyet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.biryani.recipes.malayalam.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.core.activity.ActivityFragmentBinder;
import app.feed.common.StringResolver;
import app.feed.dialog.CloseRequestListener;
import app.feed.model.Types;
import app.feed.ui.ArticleListFragment;
import app.feed.ui.adapter.FeedItemAdapter;
import app.forum.account.ForumBrowseHostFragment;

/**
 * The start: a navigation panel of the active modules, All articles and Downloads, and the
 * content frame that shows the one chosen.
 */
public class MainActivity extends AppCompatActivity implements ArticleListFragment.OnItemOpenListener {
    private ApplicationContext appContext;
    private DrawerLayout drawer;
    private AppBarLayout appBarLayout;
    private RelativeLayout tabFrame;
    private TabLayout tabLayout;
    private ListView navigationList;
    private TextView adBanner;
    /**
     * Panel position p is module p - 1 here; refreshNavigationCounts rebuilds this list together
     * with the labels, so the two stay in step.
     */
    private final List<Module> navigationModules = new ArrayList<>();
    private final FeedItemAdapter.Options adapterOptions = new FeedItemAdapter.Options();
    /**
     * Gets Back presses when it handles close requests; set by setCurrentFragment or
     * setFragmentBinder, not by showContent.
     */
    private Fragment currentFragment;
    /**
     * The open module; null for All articles and Downloads. Read after a forum sign-in or sign-up
     * to reload it.
     */
    private Long currentModuleId;
    /**
     * Set as soon as an animation starts, so it reports the target state while the bar is still
     * moving.
     */
    private boolean toolbarShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open_panel, R.string.close_panel);
        drawer.addDrawerListener(toggle);
        // Draws the drawer icon in the state the drawer is in now.
        toggle.syncState();
        // The counts change with syncs and marks made elsewhere, so the panel takes them afresh.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                refreshNavigationCounts();
            }
        });
        appBarLayout = findViewById(R.id.appBarLayout);
        tabFrame = findViewById(R.id.home_tab_frame);
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        adBanner = findViewById(R.id.ad_banner);
        appContext.mediaManager.setMiniPlayerView(findViewById(R.id.mini_player));
        navigationList = findViewById(R.id.navigation_list);
        navigationList.setOnItemClickListener((parent, view, position, id) -> openNavigationEntry(position));
        // Must run before the start choice below, which reads navigationModules.
        refreshNavigationCounts();

        // Only on a fresh start; after recreation the fragment manager restores the frame's
        // fragment, and replacing it would drop that state.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                openPreview(intent.getData().toString());
            } else if (!navigationModules.isEmpty()) {
                // The first active module in repository order.
                Module first = navigationModules.get(0);
                openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
            } else {
                showContent(new ArticleListFragment(), false);
            }
            // A store without items yet, as on the first start, fetches the feeds.
            if (appContext.repository.getAllFeedItems(1, 0).isEmpty()) {
                appContext.feedSyncer.syncAll(false);
            }
        }
        // Runs after recreation too, so the banner always follows the current isAdFree.
        updateAdBanner();
    }

    /**
     * Panel rows: All articles, the active modules, Downloads.
     */
    private void openNavigationEntry(int position) {
        // With three active modules, 0 is All articles, 1 to 3 the modules and 4 Downloads.
        if (position == 0) {
            currentModuleId = null;
            setToolbarTitle(getString(R.string.all_articles));
            showContent(new ArticleListFragment(), false);
        } else if (position <= navigationModules.size()) {
            Module module = navigationModules.get(position - 1);
            openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
        } else {
            currentModuleId = null;
            setToolbarTitle(getString(R.string.downloads));
            Bundle args = new Bundle();
            args.putString("DisplayType", Types.DisplayType.Download.name());
            showContent(withArguments(new ArticleListFragment(), args), false);
        }
        // Module rows pass false to openModule because the panel is closed here for every row.
        closePanel(null, true);
    }

    private void openPreview(String link) {
        Bundle args = new Bundle();
        args.putString("DisplayType", Types.DisplayType.Preview.name());
        args.putString("PreviewLink", link);
        // The link's host names the preview; a link without one gives null.
        args.putString("PreviewTitle", Uri.parse(link).getHost());
        showContent(withArguments(new ArticleListFragment(), args), false);
    }

    private static Fragment withArguments(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        return fragment;
    }

    private void showContent(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever the frame showed; the fixed tag lets other code find the
        // content fragment.
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        // Panel choices and the start screen pass false, so Back does not walk through earlier
        // choices.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Feed, Media, FeedQuery and FeedGroup modules open an article list, Forum modules the forum.
     */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean closePanel) {
        Bundle args = new Bundle();
        // putLong unboxes moduleId, so it must not be null.
        args.putLong("ModuleId", moduleId);
        Fragment fragment;
        // For Forum the module must exist in the repository, since its name is read without a
        // check.
        if ("Forum".equals(type)) {
            fragment = new ForumBrowseHostFragment();
            // The article lists title themselves; the forum screens do not.
            setToolbarTitle(StringResolver.resolve(this, appContext.repository.getModule(moduleId).getName()));
        } else {
            // The module type doubles as the list's DisplayType.
            args.putString("DisplayType", type);
            fragment = new ArticleListFragment();
        }
        // Set before the transaction, so a sign-in result that comes back later reloads this
        // module.
        currentModuleId = moduleId;
        showContent(withArguments(fragment, args), addToBackStack);
        if (closePanel) {
            closePanel(null, true);
        }
    }

    public void reloadModule(boolean closePanel, boolean addToBackStack, long moduleId) {
        Module module = appContext.repository.getModule(moduleId);
        // An id with no module does nothing.
        if (module != null) {
            openModule(module.getType(), module.getModuleId(), module.getGuid(), addToBackStack, closePanel);
        }
    }

    /**
     * Opens the tapped item's link.
     */
    @Override
    public void openFeedList(List<FeedItem> feedItems, Module module, Types.DisplayType displayType, String searchTerm, int pageNumber, boolean endReached, int startIndex, Long moduleId) {
        // Only the entry at startIndex is used; a null entry or one without a link does nothing.
        FeedItem item = feedItems.get(startIndex);
        if (item != null && item.getLink() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    public void refreshNavigationCounts() {
        // Cleared first so positions match the labels built below.
        navigationModules.clear();
        List<String> labels = new ArrayList<>();
        labels.add(getString(R.string.all_articles));
        for (Module module : appContext.repository.getModules()) {
            // Inactive modules are left out of both the labels and the positions.
            if (!module.getIsActive()) {
                continue;
            }
            navigationModules.add(module);
            String label = StringResolver.resolve(this, module.getName());
            // Forum modules never show a count.
            if (!"Forum".equals(module.getType())) {
                int unread = appContext.repository.getUnreadCount(module);
                // A module with 12 unread items reads "Name (12)"; zero leaves the bare name.
                if (unread > 0) {
                    label += " (" + unread + ")";
                }
            }
            labels.add(label);
        }
        labels.add(getString(R.string.downloads));
        // A new adapter on every refresh, which runs at start and each time the panel opens.
        navigationList.setAdapter(new ArrayAdapter<>(this, R.layout.navigation_item, labels));
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Runnable endAction) {
        toolbarShown = false;
        // Moves the bar up by its own height; endAction runs once the animation ends.
        appBarLayout.animate().translationY(-appBarLayout.getHeight()).withEndAction(endAction);
    }

    public void showToolbar(Runnable endAction) {
        toolbarShown = true;
        appBarLayout.animate().translationY(0).withEndAction(endAction);
    }

    /**
     * Takes a View visibility constant such as View.GONE.
     */
    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public void resetTabs() {
        tabLayout.removeAllTabs();
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public void setFragmentBinder(ActivityFragmentBinder binder) {
        // Only the binder's fragment is kept.
        setCurrentFragment(binder.fragment);
    }

    public boolean isPanelOpen() {
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    public void closePanel(Runnable afterClose, boolean animate) {
        drawer.closeDrawer(GravityCompat.START, animate);
        if (afterClose != null) {
            // Posted at once, so afterClose may run before the close animation is over.
            drawer.post(afterClose);
        }
    }

    /**
     * A screen that asked to close goes back one step, or ends the app from the first screen.
     */
    public void handleCloseRequest() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The open panel always takes Back first, then a current fragment that handles close
        // requests, then the default.
        if (isPanelOpen()) {
            closePanel(null, true);
        } else if (currentFragment instanceof CloseRequestListener) {
            ((CloseRequestListener) currentFragment).onCloseRequested();
        } else {
            super.onBackPressed();
        }
    }

    public FeedItemAdapter.Options getAdapterOptions() {
        return adapterOptions;
    }

    /**
     * Stand-in for an ad service: a placeholder banner that shows while the app is not ad-free.
     */
    public void updateAdBanner() {
        adBanner.setVisibility(appContext.isAdFree ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3: forum sign-in, 7: forum sign-up, both started by the forum account screen.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK && currentModuleId != null) {
            // Reopens the module from scratch without a back-stack entry; nothing happens when no
            // module is open or the result is not OK.
            reloadModule(false, false, currentModuleId);
        }
    }
}
