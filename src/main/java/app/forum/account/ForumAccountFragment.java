/*
 * Shows a forum module's account screen as two card lists, one with account actions and one with
 * forum-wide links, plus a toolbar search box. When the host activity is created, the fragment
 * reads the module id from its arguments, fetches the module's data and starts LoadTask. LoadTask
 * loads the forum config and user in the background if they are missing, then rebuilds both cards
 * from that shared module object. Taps on card rows start other forum activities by module id, and
 * signing out clears the stored credentials, runs LogoutTask and asks the main activity to reload
 * the module. The refresh menu item and result code 111 rerun LoadTask.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.core.data.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the search box's query and close listener, so submitting a query opens the forum search
 * screen instead of the default search behavior.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Set in onCreate from the host activity's application context; every background task and card
     * reads it, so nothing can run before onCreate.
     */
    public ApplicationContext appContext;
    /**
     * Read from the "ARG_MODULE_ID" argument in onActivityCreated and passed as the same extra to
     * every activity this fragment starts.
     */
    public long moduleId;
    /**
     * Found in the activity's layout, not the fragment's own view; kept hidden until the first
     * LoadTask finishes.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    /**
     * Holds the latest load so the refresh item can skip a new load while this one is still
     * running.
     */
    public LoadTask loadTask;
    /**
     * Module object shared with the forum manager; LoadTask fills its config and user, and the
     * cards and menu read its flags to decide which rows and items appear.
     */
    public ForumModule accountData;
    /**
     * Stays null until the options menu is created; onQueryTextSubmit checks it before collapsing
     * the search view.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    /**
     * Makes sure config and user are present, then builds fresh cards on the UI thread; each run
     * replaces both cards.
     */
    public class LoadTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            // Shows the spinner before the background work starts; fadeOutProgressBar hides it
            // again in onPostExecute.
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Config is fetched only once per module object; later runs reuse what is already
                // cached.
                if (accountData.forumConfig == null) {
                    appContext.forumManager.loadForumConfig(moduleId);
                }

                // Logs in with the stored key and URL only when the manager has no session, then
                // loads the user. If the user is already cached, the network is skipped
                // completely.
                if (accountData.user == null) {
                    if (!appContext.forumManager.isLoggedIn()) {
                        // The key and URL are stored per module; the sign-out handler sets both to
                        // null.
                        String apiKey = appContext.preferences.getApiKey(accountData);
                        String apiUrl = appContext.preferences.getApiUrl(accountData);
                        appContext.forumManager.login(apiKey, apiUrl);
                    }
                    appContext.forumManager.loadUser(moduleId);
                }

                return true;
            } catch (Exception ex) {
                // A failure in either step is logged and false is returned, but onPostExecute
                // ignores the result, so the cards are still built from whatever data did load.
                ErrorLogger.log(ex);
                return false;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Boolean result) {
            // The fragment may have been detached while the task ran; without this check,
            // getString and the card views would be used with no activity attached.
            if (!isAdded()) {
                return;
            }

            // A new card is built on each run so its rows reflect the current signed-in state and
            // flags. setCard is used for the first attach and replaceCard for later runs.
            AccountLinksCard accountLinksCard = new AccountLinksCard(appContext);
            accountLinksCard.init();
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountLinksCard);
            } else {
                accountCard.replaceCard(accountLinksCard);
            }
            accountCard.setVisibility(View.VISIBLE);

            ForumLinksCard forumLinksCard = new ForumLinksCard(appContext);
            forumLinksCard.init();
            if (forumCard.getCard() == null) {
                forumCard.setCard(forumLinksCard);
            } else {
                forumCard.replaceCard(forumLinksCard);
            }
            forumCard.setVisibility(View.VISIBLE);

            // Called only after both cards are visible, so the spinner fades out over content that
            // is already in place.
            fadeOutProgressBar();
        }
    }

    /**
     * Ends the server session off the UI thread; the sign-out handler has already cleared the
     * local credentials before this runs.
     */
    public class LogoutTask extends BackgroundTask<Void, Void, Void> {
        public boolean loggedOut;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Whatever logout returns is stored in loggedOut, and resetSession still runs after
            // it.
            loggedOut = appContext.forumManager.logout(moduleId);
            appContext.forumManager.resetSession();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Account card whose header and rows depend on whether the module has a signed-in user.
     */
    public class AccountLinksCard extends CardWithList {

        public List<ListObject> items;

        public AccountLinksCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Rows use a dark or light layout to match the theme; both must contain row_label,
            // row_value and icon for setupChildView.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            AccountCardHeader header = new AccountCardHeader(getContext());

            // The user's name is shown only when signed in and the name is not empty; otherwise
            // the generic "account" string is used and avatarUrl stays null, so the header shows
            // the default avatar.
            if (accountData.isSignedIn() && !TextUtils.isEmpty(accountData.user.userName)) {
                header.setTitle(accountData.user.userName);
                header.avatarUrl = accountData.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }

            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // Rows are added in a fixed order, each gated by sign-in state and module flags. For
            // example, signed out with sign-up enabled gives Sign in, Sign up; signed in with
            // messages on and conversations off gives Messages, Profile, Sign out.
            items = new ArrayList<>();

            if (!accountData.isSignedIn()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.sign_in);
                // Action strings are plain constants that the click listener compares with equals,
                // so a mismatch in spelling leaves a row that does nothing when tapped.
                item.action = "SIGNIN";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (!accountData.isSignedIn() && accountData.isSignUpEnabled()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (accountData.isSignedIn() && accountData.isMessageEnabled()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (accountData.isSignedIn() && accountData.isConversationEnabled()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            if (accountData.isSignedIn()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (accountData.isSignedIn()) {
                AccountLinkItem item = new AccountLinkItem(this);
                item.title = getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.logout_variant;
                items.add(item);
            }

            return items;
        }

        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            TextView mTitle = convertView.findViewById(R.id.row_label);
            TextView mSubtitle = convertView.findViewById(R.id.row_value);
            ImageView mIcon = convertView.findViewById(R.id.icon);

            final AccountLinkItem item = (AccountLinkItem) object;
            mTitle.setText(item.title);
            mSubtitle.setText(item.subtitle);
            mIcon.setImageResource(item.iconRes);
            // Tints the icon with the subtitle's current text color, so icons follow the theme
            // layout's text color without separate dark and light drawables.
            mIcon.setColorFilter(mSubtitle.getCurrentTextColor());

            return convertView;
        }

        @Override
        public void initCard() {
        }

        /**
         * One row of the account card; title, action and iconRes are filled in by initChildren
         * after construction, and subtitle is left null.
         */
        public class AccountLinkItem extends DefaultListObject {
            public String title;
            public String subtitle;
            public String action;
            public int iconRes;

            public AccountLinkItem(Card parentCard) {
                super(parentCard);
                // The listener is attached in the constructor, so every item has it before the
                // card shows its rows.
                attachClickListener();
            }

            /**
             * A single listener dispatches on the item's action string. These strings must match
             * the ones set in initChildren().
             */
            public final void attachClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject item) {
                        // Only AccountLinkItem objects are added to this card, so the cast holds.
                        // Activities are started from the application context, except sign-in,
                        // sign-up and sign-out, which need the host activity.
                        AccountLinkItem linkItem = (AccountLinkItem) item;
                        if (linkItem.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (linkItem.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (linkItem.action.equals("SETTINGS")) {

                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (linkItem.action.equals("PEOPLE")) {

                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (linkItem.action.equals("PROFILE")) {

                            // The profile screen needs the user's name and id, so it is opened
                            // only while a user is loaded.
                            if (accountData.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", accountData.user.userName);
                                intent.putExtra("ARG_USER_ID", accountData.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (linkItem.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the host activity, so the result reaches the
                            // activity's onActivityResult with request code 3 (7 for sign-up), not
                            // this fragment's.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (linkItem.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (linkItem.action.equals("SIGNOUT")) {
                            // Asks for confirmation first; the negative button has no listener, so
                            // "no" just closes the dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Drops the cached user and stored credentials before
                                            // logout, so the reload that follows finds no user and
                                            // no saved key or URL for this module.
                                            accountData.user = null;
                                            appContext.preferences.setApiKey(accountData, null);
                                            appContext.preferences.setApiUrl(accountData, null);
                                            // The logout runs in the background while the module
                                            // reload is requested right away, without waiting for
                                            // the task to finish. The cast assumes the host is
                                            // MainActivity.
                                            new LogoutTask().execute();
                                            ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }

        /**
         * Header that shows the user's avatar, or a theme-matched default image, beside the title.
         */
        public class AccountCardHeader extends CardHeader {
            public String avatarUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {

                if (view != null) {
                    SimpleDraweeView avatarView = view.findViewById(R.id.card_header_ico);
                    if (avatarView != null) {
                        try {
                            // With no avatar URL, a bundled default image matching the theme is
                            // loaded through Fresco's resource request.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    // Passing the old controller lets Fresco reuse it when the
                                    // header is rebound, and autoplay is off so animated avatars
                                    // stay still.
                                    avatarView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(avatarView.getController()).build());
                                } else {
                                    avatarView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(avatarView.getController()).build());
                                }
                            } else {
                                avatarView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(avatarView.getController()).build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    TextView textView = view.findViewById(R.id.card_header_title);
                    if (textView != null) {
                        // mTitle holds the value given to setTitle in initCardHeader; the color is
                        // then chosen from the theme's title color.
                        textView.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * Forum-wide links that do not depend on sign-in; only the module's people and statistics
     * flags decide which rows appear.
     */
    public class ForumLinksCard extends CardWithList {

        public List<ListObject> items;

        public ForumLinksCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            ForumCardHeader header = new ForumCardHeader(getContext());

            header.setTitle(getString(R.string.forum));

            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // If both flags are off the list is empty, and the card is still set and made visible
            // with just its header.
            items = new ArrayList<>();

            if (accountData.isPeopleEnabled()) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.title = getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (accountData.isStatisticsEnabled()) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.title = getString(R.string.statistics);
                item.action = "STATISTICS";
                item.iconRes = R.drawable.label_variant_outline;
                items.add(item);
            }

            return items;
        }

        /**
         * Same binding as the account card: icons are tinted to the subtitle color so they match
         * the theme's text.
         */
        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            TextView mTitle = convertView.findViewById(R.id.row_label);
            TextView mSubtitle = convertView.findViewById(R.id.row_value);
            ImageView mIcon = convertView.findViewById(R.id.icon);

            final ForumLinkItem item = (ForumLinkItem) object;
            mTitle.setText(item.title);
            mSubtitle.setText(item.subtitle);
            mIcon.setImageResource(item.iconRes);
            mIcon.setColorFilter(mSubtitle.getCurrentTextColor());

            return convertView;
        }

        @Override
        public void initCard() {
        }

        /**
         * One row of the forum card; initChildren sets its fields after construction, and subtitle
         * stays null.
         */
        public class ForumLinkItem extends DefaultListObject {

            public String title;
            public String subtitle;
            public String action;
            public int iconRes;

            public ForumLinkItem(Card parentCard) {
                super(parentCard);
                attachClickListener();
            }

            public final void attachClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject item) {
                        ForumLinkItem linkItem = (ForumLinkItem) item;
                        // The action decides which screen opens; both receive only the module id,
                        // and any other action string does nothing.
                        if (linkItem.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (linkItem.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Reuses the account header layout, but hides the icon when no avatar URL is set instead
         * of showing a default.
         */
        public class ForumCardHeader extends CardHeader {

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView avatarView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (avatarView != null) {
                        try {
                            // Hides the image view entirely rather than leaving empty space beside
                            // the title.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                avatarView.setVisibility(View.GONE);
                            } else {
                                avatarView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(avatarView.getController()).build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    TextView textView = view.findViewById(R.id.card_header_title);
                    if (textView != null) {
                        textView.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

            /**
             * Read by setupInnerViewElements; an empty or null value hides the icon.
             */
            public String avatarUrl;
        }
    }

    /**
     * Any failure, such as the fragment having no view yet, is logged instead of thrown, so
     * LoadTask still continues.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Sets the bar to GONE only after the fade ends, so the bar doesn't vanish mid-animation or
     * stay visible but faded out.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // After the fade the bar is removed from layout; showProgressBar sets it back to
            // VISIBLE for the next load.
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
     * Skipped when the view is gone, and nothing is animated in that case.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * searchView must be assigned from the menu item before this runs; onCreateOptionsMenu does
     * that just before calling it.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(
                    Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // Looks up searchable config for the host activity's component; the resulting info
                // may be null if none is declared, and it is passed on unchanged.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // Both listeners are this fragment, so query submission and closing are handled by the
            // methods below.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapses the expanded search box so it is closed when the user comes back from the
        // search screen.
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }

        // Returning true marks the submit as handled, so SearchView doesn't run its own default
        // search action as well.
        return true;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getLong returns 0 if the argument is missing, and the manager is then asked for module
        // 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        accountData = appContext.forumManager.getForumModule(moduleId);

        // accountCard
        accountCard = getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden until LoadTask's onPostExecute fills and shows them, so the user
        // never sees empty cards.
        accountCard.setVisibility(View.GONE);

        // forumCard
        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new LoadTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload here; any other code just goes to the
        // superclass.
        if (requestCode == 111) {
            loadTask = new LoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's menu callbacks are not called, and the search and refresh
        // items would not appear.
        setHasOptionsMenu(true);
        // Assumes the application object is an ApplicationContext; every later lifecycle step
        // reads appContext.
        this.appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search appears only if guests may search or a user is signed in, and only inside
            // MainActivity; otherwise the item is hidden and searchView is never set.
            if ((accountData.allowsGuestSearch() || accountData.isSignedIn()) && (getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(true);

                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();

                // Icons are tinted white when white contrasts with the action bar background,
                // otherwise grey, so they stay readable on the bar.
                if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (appContext.themeManager.isDarkTheme()) {
            // Inflated without a parent, so the root layout's own layout parameters are not
            // applied against the container.
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only if none has run or the last one has finished, so repeated
            // taps don't run two loads at once.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes sure this fragment's menu items show again each time the fragment resumes.
        setMenuVisibility(true);
    }
}
