/*
 * Shows a forum module's conversations in pages of pageSize entries. Each page is loaded off the
 * UI thread by LoadConversationsTask and appended to one ConversationAdapter. The first page is
 * requested in onActivityCreated, and later pages start when the list is scrolled to its last row.
 * The refresh menu item or a new-conversation result resets pageIndex and hasMore and starts again
 * from page 0. The scroll listener, the menu handlers and the task callbacks share pageIndex,
 * hasMore, loadTask and adapter. Tapping a row puts the conversation into the application's shared
 * selection state and passes its id to the hosting activity, which must implement
 * OnConversationSelectedListener.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumConversationPage;
import app.core.data.forum.ForumModule;
import app.core.service.ForumService;
import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
    /**
     * Sent with every request. A page holding fewer entries than this is taken as the last one.
     */
    public int pageSize = 20;
    /**
     * onPostExecute clears this after a short page. While it is true, the loading footer stays in
     * the list and reaching the bottom fetches more.
     */
    public boolean hasMore = true;
    public boolean isLoading = false;
    /**
     * Index of the last page that loaded successfully. -1 means none yet, so the next request asks
     * for page 0. Refresh and a new-conversation result set it back to -1.
     */
    public int pageIndex = -1;
    public OnConversationSelectedListener listener;
    public ForumModule forumModule;
    public ApplicationContext appContext;
    public ConversationAdapter adapter;
    public TextView emptyView;
    public ListView listView;
    public View footerView;
    /**
     * The most recent load. Its status decides whether refresh or scrolling may start another
     * load, and whether onActivityCreated reuses results already held.
     */
    public LoadConversationsTask loadTask;
    public long moduleId;
    /**
     * Resolves the theme's actionBarSize attribute to pixels, or -1 if it has no value. The list
     * header uses it so the first row starts below the action bar.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        final int[] attrs = new int[]{androidx.appcompat.R.attr.actionBarSize};
        final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        final int res = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return res;
    }

    public ForumConversationBoxFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView = this.getView();

        try {
            // Get action bar
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The module id must be in the arguments under "ARG_MODULE_ID", and a missing key
            // gives 0. forumModule is later used to check sign-in before a new conversation.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            forumModule = appContext.forumManager.getForumModule(moduleId);

            emptyView = (TextView) rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            listView = (ListView) rootView.findViewById(R.id.list);
            listView.setVisibility(View.GONE);
            // This spacer header takes list position 0, so each position passed to
            // openConversation is one higher than its adapter index. Its height is the action bar
            // height plus 2dp.
            View headerView = new View(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2.0F));
            headerView.setLayoutParams(params);
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openConversation(position);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // totalItemCount includes the header and the footer. Example: a header, 20
                    // conversations and the footer make 22 rows, and with firstVisibleItem 15 and
                    // 7 rows visible, 15 + 7 = 22, so the next page is requested.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount && !isLoading) {
                        // A load starts from scrolling only once the previous task has finished,
                        // so scrolling never puts two page requests in flight. A task that is
                        // still running is left to complete.
                        if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadTask = new LoadConversationsTask();
                            loadTask.execute();
                        }
                    }
                }
            });
            // The footer shows loading while more pages may exist, and a tap on it opens nothing.
            // onPostExecute removes it once a short page arrives.
            if (hasMore) {
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                footerView = layoutInflater.inflate(R.layout.footer_loading, listView, false);
                // Passing false makes the footer unselectable, so tapping it opens nothing.
                listView.addFooterView(footerView, null, false);
            }
            // A finished task means the adapter already holds data from an earlier view of this
            // same fragment instance. The new list view is attached to that adapter instead of
            // fetching again. A task that is still running attaches the adapter itself in
            // onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A finished task that left no adapter, such as a failed first load, shows
                        // the empty view.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Load data
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 is the one used to start the new-conversation screen from the options
        // menu. Result code 1 empties the list and reloads from page 0.
        if (requestCode == 8) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // Resetting both fields makes the new task ask for page 0 and lets onPreExecute
                // put the footer back if a short page had removed it.
                pageIndex = -1;
                hasMore = true;
                // Load data
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails at attach time, not at the first tap, when the host activity lacks
            // the interface.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        this.setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            // Get menu items
            MenuItem menuItemRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuNewConversation = menu.findItem(R.id.menu_new_conversation);

            // Set icon color
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                // White icons are used when ColorUtils reports white as the contrasting colour for
                // the configured action bar background. Otherwise both icons are tinted grey600.
                menuItemRefresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuItemRefresh, R.color.white);
                menuNewConversation.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewConversation, R.color.white);
            } else {
                menuItemRefresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuItemRefresh, R.color.grey600);
                menuNewConversation.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewConversation, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemRefresh = menu.findItem(R.id.menu_refresh);
        // The refresh item is enabled on every menu preparation. onOptionsItemSelected ignores it
        // while a load is running.
        menuItemRefresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Refresh is ignored while a load is in flight. Otherwise the list is emptied,
                // both views are hidden until the new page arrives, and paging restarts at page 0.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    pageIndex = -1;
                    hasMore = true;
                    // Load data
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_conversation:
                // A signed-out user is sent to sign-in instead.
                if (!forumModule.isSignedIn()) {
                    // The sign-in screen gets the same module id, but it is started without a
                    // result code, so returning from it does not reload the list.
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    // Started with request code 8, which is the code onActivityResult checks for.
                    getActivity().startActivityForResult(intent, 8);
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public final void openConversation(int position) {
        // Subtracts 1 for the spacer header. List position 1 is adapter item 0.
        ForumConversation conversation = this.adapter.getItem(position - 1);
        // The full conversation object is stored before the listener fires, because the listener
        // receives only the module id and the conversation id.
        appContext.forumSelectionState.selectedConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    /**
     * Hides the progress bar once its fade-out ends. The animation alone leaves the view's
     * visibility set to VISIBLE.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Fade out progress bar
     */
    public final void fadeOutProgressBar() {
        try {
            // The task can finish after the view has been destroyed, and then the fade is skipped.
            if (this.getView() != null) {
                ProgressBar progressBar = (ProgressBar) this.getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Show progress bar
     */
    public final void showProgressBar() {
        // Show progress
        try {
            View rootView = this.getView();
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // Container Activity must implement this interface
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Each row keeps its child views in its tag, so recycled rows need no further findViewById
     * lookups.
     */
    public class ConversationViewHolder {
        public TextView titleView;
        public TextView contentView;
        public TextView authorView;
        public TextView timeView;
        public SimpleDraweeView avatarView;
    }

    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
        /**
         * The same list is passed to the superclass, and ArrayAdapter keeps it as its backing
         * list. addAll and clear in the fragment therefore change it, and getView can index it
         * directly.
         */
        public List<ForumConversation> items;
        public LayoutInflater inflater;
        public int layoutResId;
        public ApplicationContext appContext;

        public ConversationAdapter(Context context,
                                   int textViewResourceId, List<ForumConversation> items, int layoutResId) {
            super(context, textViewResourceId, items);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = items;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            try {
                ConversationViewHolder holder;
                // A null convertView means there is no recycled row, so a new row is inflated and
                // its holder is built. A recycled row gives back the holder stored in its tag.
                if (v == null) {
                    v = inflater.inflate(layoutResId, null, false);

                    // Init holder
                    holder = new ConversationViewHolder();
                    holder.authorView = (TextView) v.findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView) v.findViewById(R.id.conversationtime);
                    holder.titleView = (TextView) v.findViewById(R.id.conversationtitle);
                    holder.contentView = (TextView) v.findViewById(R.id.shortcontent);
                    holder.avatarView = (SimpleDraweeView) v.findViewById(R.id.usericon);
                    v.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) v.getTag();
                }

                ForumConversation conversation = items.get(position);

                // User
                String userAvatar = null;
                String userName = null;

                // userInfo maps an author key to a HashMap of that user's details. "icon_url" is
                // read as a String, and "username" as raw bytes decoded with the platform default
                // charset. With no entry, the author string itself is shown and a default avatar
                // matching the theme is used.
                if (conversation.userInfo != null) {
                    if (conversation.userInfo.containsKey(conversation.author)) {
                        HashMap map = (HashMap)conversation.userInfo.get(conversation.author);
                        if (map.containsKey("icon_url")) {
                            userAvatar = (String)map.get("icon_url");
                        }
                        if (map.containsKey("username")) {
                            userName = new String((byte[]) map.get("username"));
                        }
                    }
                }
                if (userAvatar != null && userAvatar.length() > 0) {
                    Uri uri = Uri.parse(userAvatar);
                    // Passing the old controller lets Fresco reuse it for the recycled view, and
                    // animated avatars play automatically.
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .setOldController(holder.avatarView.getController()).build();
                    holder.avatarView.setController(controller);
                } else {
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                if(userName != null) {
                    holder.authorView.setText(userName);
                } else {
                    holder.authorView.setText(conversation.author);
                }

                // Published Time
                if (conversation.date != null) {
                    Date publishDate = conversation.date;
                    holder.timeView.setVisibility(View.VISIBLE);

                    // Posts from today show only a time, and older ones show a date, both in the
                    // device's default time zone.
                    if (DateFormatter.isSameDay(publishDate, new Date())) {
                        holder.timeView.setText(DateFormatter.formatTime(appContext,
                                publishDate, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateFormatter.formatDate(appContext,
                                publishDate, TimeZone.getDefault()));
                    }
                } else {
                    // A missing date still leaves the time view visible but sets empty text, which
                    // clears any time left over from a recycled row.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Set text color
                if (appContext.themeManager.isDarkTheme()) {
                    // Colours are set on every bind, so a recycled row always matches the current
                    // theme.
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // A null or empty title hides the title view, and other titles make it visible
                // again on recycled rows.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                // A failure while binding is logged, and the row is returned with whatever had
                // been bound.
                ErrorLogger.log(ex);
            }
            return v;
        }
    }

    /**
     * Fetches the page after pageIndex off the UI thread and merges it into the adapter on the UI
     * thread. pageIndex moves forward only when a page arrives, so after a failure the next load
     * asks for the same page again.
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, ForumService.ServiceResult<ForumConversationPage>> {

        public LoadConversationsTask() {
        }

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            // A reload after the last page had removed the loading footer puts it back.
            if (hasMore && listView.getFooterViewsCount() == 0) listView.addFooterView(footerView, null, false);
            // The progress bar is shown before each load, and fadeOutProgressBar hides it when the
            // load ends.
            showProgressBar();
        }

        @Override
        public ForumService.ServiceResult<ForumConversationPage> doInBackground(Void... params) {
            try {
                int nextPageIndex = pageIndex + 1;
                // The requested index is worked out without changing pageIndex. An exception is
                // logged and becomes a null result, which onPostExecute treats as a failed load.
                return appContext.forumManager.getConversations(moduleId, nextPageIndex, pageSize);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ForumService.ServiceResult<ForumConversationPage> result) {
            // Update gui
            if (!isAdded())
                return;

            // Success needs a result marked successful with a non-null item list. An empty list
            // still counts, and because it is shorter than pageSize it ends paging.
            if (result != null && result.success && result.data != null && result.data.items != null && result.data.items.size() >= 0) {
                pageIndex++;

                // The first page creates the adapter with a card layout matching the theme. Later
                // pages are appended, and the adapter is attached again if the current list view
                // has none.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.items, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.items, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.items);
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // Example with pageSize 20: a page of 20 items keeps hasMore and the footer. A
                // page of 7 clears hasMore and removes the footer, so scrolling to the bottom
                // fetches nothing more.
                if (result.data.items.size() < pageSize) {
                    hasMore = false;
                }
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                // The list is shown only when the adapter holds at least one conversation.
                // Otherwise the empty view takes its place.
                if (adapter != null && adapter.getCount() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // After the first page, the list is scrolled to the first conversation below the
                // spacer header.
                if (pageIndex == 0) {
                    listView.setSelectionAfterHeaderView();
                }
                isLoading = false;
                fadeOutProgressBar();
            } else {
                // On failure, pageIndex and hasMore keep their values and the empty view is shown.
                // A toast shows the service's message, or the standard error string when there is
                // no message.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                String errorMessage;
                if (result != null && result.message != null && result.message.length() > 0) {
                    errorMessage = result.message;
                } else {
                    errorMessage = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
            // This is reached on both paths, so the progress bar is also faded after a failed
            // load.
            fadeOutProgressBar();
        }
    }
}
