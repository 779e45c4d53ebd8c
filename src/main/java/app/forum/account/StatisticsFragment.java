/*
 * Shows a forum module's statistics as one card with a row per available count, or an empty view
 * when there is nothing to show. onCreate sets appContext, and onActivityCreated needs it to
 * resolve the module from the id in the arguments. onActivityCreated then hides both the card and
 * the empty view and starts a StatisticsLoadTask. The task shows the progress bar and loads the
 * forum config if the module has none. It then fetches the statistics, decides between the card
 * and the empty view, and fades the progress bar out. The refresh menu item and an activity result
 * with request code 111 start the same task again.
 */
package app.forum.account;

import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumStatistics;
import app.core.data.forum.StatisticItem;
import app.core.service.ForumService.ServiceResult;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatisticsFragment extends Fragment {
    /**
     * The most recent load task; the refresh menu item reads its status so a second load is not
     * started while this one is still running.
     */
    public StatisticsLoadTask statisticsTask;
    public ForumModule module;
    public ApplicationContext appContext;
    public CardViewNative statisticsCard;
    /**
     * Read once from the arguments and passed by id to both the config and the statistics calls of
     * the forum manager.
     */
    public long moduleId;
    public TextView emptyView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments bundle must be set; if the key is missing, Bundle.getLong returns 0 and
        // that id is used as is.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        module = appContext.forumManager.getForumModule(moduleId);

        // Both views are found through the activity rather than getView(), so the activity's
        // layout must contain these ids. Both stay hidden until the first load decides which one
        // to show.
        statisticsCard = (CardViewNative) getActivity().findViewById(
                R.id.card_statistics_stats);
        statisticsCard.setVisibility(View.GONE);

        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        statisticsTask = new StatisticsLoadTask();
        statisticsTask.execute();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload; resultCode and data are not looked at, so a
        // cancelled result reloads too.
        if (requestCode == 111) {
            statisticsTask = new StatisticsLoadTask();
            statisticsTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu is never invoked and the refresh
        // item does not appear.
        setHasOptionsMenu(true);
        // The application object must be an ApplicationContext, or this cast throws; most other
        // methods dereference appContext without a null check.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            // If the menu lacks menu_refresh, item is null and the resulting exception is caught
            // and logged below.
            MenuItem item = menu.findItem(R.id.menu_refresh);
            // White when white contrasts with the action bar colour, grey600 otherwise. Any
            // failure is logged and the menu keeps what was inflated.
            if (ColorUtils.getContrastColor(
                    appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                item.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, item,
                                                  R.color.white);
            } else {
                item.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, item,
                                                  R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The dark or light layout is picked on every view creation from the current theme, so a
        // theme change takes effect when the view is rebuilt.
        if (appContext.themeManager.isDarkTheme()) {
            view = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_statistics_light, null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // perform refresh
                if (statisticsTask == null || statisticsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    statisticsTask = new StatisticsLoadTask();
                    statisticsTask.execute();
                }
                break;
        }

        // The super result is returned even after refresh was handled, so the click is not
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so the options menu is visible again after the fragment returns
        // to the foreground.
        setMenuVisibility(true);
    }

    /**
     * Fade out ProgressBar
     */
    public final void fadeOutProgressBar() {
        try {
            // The load can finish after the view is gone; this check avoids looking up the
            // progress bar on a null view.
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(
                        R.id.progress);
                Animation animFadeOut = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.fade_out_fast);
                // The fade animation alone does not change visibility, so the listener sets GONE
                // when it ends; without it the bar would show again once the animation finishes.
                animFadeOut.setAnimationListener(new ProgressFadeListener(
                        progressBar));
                progressBar.startAnimation(animFadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Set loading indicator visible
     */
    public final void setProgressVisible() {
        try {
            // Unlike fadeOutProgressBar there is no null check on getView(); the resulting
            // exception is caught and logged instead.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * ProgressBar Fade Listener
     */
    public class ProgressFadeListener implements Animation.AnimationListener {

        /**
         * The bar to hide when the fade it listens to ends; the start and repeat callbacks do
         * nothing.
         */
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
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
     * Takes no parameters and reports no progress; the result is the statistics service result, or
     * null when loading threw.
     */
    public class StatisticsLoadTask extends BackgroundTask<Void, Void, ServiceResult<ForumStatistics>> {

        @Override
        public void onPreExecute() {
            // show progressbar
            setProgressVisible();
        }

        @Override
        public ServiceResult<ForumStatistics> doInBackground(Void... params) {
            try {

                // load the profile first if the module has none
                if (module.forumConfig == null) {
                    // The config is loaded only when the module instance resolved in
                    // onActivityCreated has none; after that it is not loaded again here.
                    appContext.forumManager.loadForumConfig(moduleId);
                }

                // load statistics
                return appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                // Any exception from the config or statistics call is logged, and null is returned
                // below. onPostExecute treats that like a failed result and shows the empty view,
                // with no toast.
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(ServiceResult<ForumStatistics> result) {
            // If the fragment is no longer attached, getString and the view updates below would
            // fail, so the result is dropped.
            if (!StatisticsFragment.this.isAdded()) {
                return;
            }


            // The card is built only when the result exists, reports success and carries data;
            // anything else falls to the empty view in the else branch.
            if (result != null && result.success && result.data != null) {
                // Uses the default locale's number pattern, so 1234567 becomes "1,234,567" in an
                // English locale.
                DecimalFormat decimalFormatter = new DecimalFormat();
                List<StatisticItem> statistics = new ArrayList<StatisticItem>();

                // Each count adds a row only when it is non-null. Rows keep this fixed order:
                // threads, posts, members, active members, online and guests. For example, only
                // totalPosts = 12000 and guestOnline = 5 gives two rows, "12,000" and "5".
                if (result.data.totalThreads != null) {
                    StatisticItem statistic = new StatisticItem();
                    statistic.label = getString(R.string.total_threads);
                    statistic.value = decimalFormatter.format(result.data.totalThreads);
                    statistics.add(statistic);
                }

                if (result.data.totalPosts != null) {
                    StatisticItem statistic = new StatisticItem();
                    statistic.label = getString(R.string.total_posts);
                    statistic.value = decimalFormatter.format(result.data.totalPosts);
                    statistics.add(statistic);
                }

                if (result.data.totalMembers != null) {
                    StatisticItem statistic = new StatisticItem();
                    statistic.label = getString(R.string.total_members);
                    statistic.value = decimalFormatter.format(result.data.totalMembers);
                    statistics.add(statistic);
                }

                if (result.data.activeMembers != null) {
                    StatisticItem statistic = new StatisticItem();
                    statistic.label = getString(R.string.active_members);
                    statistic.value = decimalFormatter.format(result.data.activeMembers);
                    statistics.add(statistic);
                }

                if (result.data.totalOnline != null) {
                    StatisticItem statistic = new StatisticItem();
                    statistic.label = getString(R.string.total_online);
                    statistic.value = decimalFormatter.format(result.data.totalOnline);
                    statistics.add(statistic);
                }

                if (result.data.guestOnline != null) {
                    StatisticItem statistic = new StatisticItem();
                    statistic.label = getString(R.string.guest_online);
                    statistic.value = decimalFormatter.format(result.data.guestOnline);
                    statistics.add(statistic);
                }

                // A successful result with all six counts null still ends in the empty view, and
                // no toast is shown because this is not the failure branch.
                if (statistics.size() > 0) {
                    // setup statistics card
                    StatisticsCard card = new StatisticsCard(appContext);
                    card.setStatistics(statistics);
                    // The first card goes in through setCard; once the view holds a card, later
                    // loads pass the new one through replaceCard instead.
                    if (statisticsCard.getCard() == null) {
                        statisticsCard.setCard(card);
                    } else {
                        statisticsCard.replaceCard(card);
                    }

                    //set empty view
                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    //set empty view
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                
            } else {
                //set empty view
                statisticsCard.setVisibility(View.GONE);
                // On failure the card is hidden even if an earlier load filled it.
                emptyView.setVisibility(View.VISIBLE);
                // show error message
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(StatisticsFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            }

            // fade out progressbar
            fadeOutProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    /**
     * setStatistics must be called before the children are built, because initChildren iterates
     * statistics, which is null until then.
     */
    public class StatisticsCard extends CardWithList {

        public List<StatisticItem> statistics;
        public List<CardWithList.ListObject> rows;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        public CardHeader initCardHeader() {
            // The header title comes from a string resource. No icon URL is set here, so the
            // header icon is hidden when the header view is set up.
            HeaderCard ch = new HeaderCard(getContext());
            ch.setTitle(StatisticsFragment.this.getString(R.string.statistics));
            return ch;
        }

        @Override
        public int getChildLayoutId() {
            // Row layout follows the theme, like the fragment's own layout choice in onCreateView.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        public void setStatistics(List<StatisticItem> statistics) {
            this.statistics = statistics;
            // Stores the list first and then calls init, so the card's setup sees the new
            // statistics.
            init();
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {

            // Rows are rebuilt from statistics on each call; every row gets the same icon
            // resource.
            rows = new ArrayList<CardWithList.ListObject>();

            //Create a listObject
            for (StatisticItem statistic : statistics) {
                StatisticRow row = new StatisticRow(this);
                row.label = statistic.label;
                row.value = statistic.value;
                row.iconResource = R.drawable.label_variant_outline;
                rows.add(row);
            }
            return rows;
        }

        @Override
        public void initCard() {
        }

        public class HeaderCard extends CardHeader {

            public String iconUrl;

            public HeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (ico != null) {
                        // TextUtils.isEmpty treats both null and "" as empty, and in either case
                        // the icon view is hidden.
                        if (TextUtils.isEmpty(iconUrl)) {
                            ico.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it for the new
                                // request; animated images do not start on their own. Any failure
                                // is logged and the icon is left as it was.
                                ico.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(ico.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }
                    TextView mainTitle = (TextView) view
                            .findViewById(R.id.card_header_title);
                    if (mainTitle != null) {
                        // mTitle holds the text given to setTitle in initCardHeader.
                        mainTitle.setText(mTitle);
                        // The title colour is chosen by theme here because the header layout is
                        // shared by both themes.
                        if (appContext.themeManager.isDarkTheme()) {
                            mainTitle.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_dark_title));
                        } else {
                            mainTitle.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_title));
                        }
                    }

                }
            }


        }


        public class StatisticRow extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconResource;

            public StatisticRow(Card card) {
                super(card);
                // Every row gets its listener when it is constructed. A tap shows the full value
                // in a toast, which matters when setupChildView has shortened it.
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject object) {
                        StatisticRow statisticRow = (StatisticRow) object;
                        Toast.makeText(appContext, statisticRow.value,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View view, ViewGroup parent) {
            // set view
            TextView label = (TextView) view.findViewById(R.id.row_label);
            TextView value = (TextView) view.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);

            StatisticRow statisticRow = (StatisticRow) object;
            label.setText(statisticRow.label);
            // Values longer than 20 characters are cut to their first 19 plus "...". A
            // 25-character value shows as 22 characters, while a 20-character value is shown
            // whole.
            if (statisticRow.value.length() > 20) {
                value.setText(statisticRow.value.substring(0, 19) + "...");
            } else {
                value.setText(statisticRow.value);
            }
            iconView.setImageResource(statisticRow.iconResource);
            // The icon is tinted with the value's current text colour, so it follows whichever
            // themed row layout was inflated.
            iconView.setColorFilter(value.getCurrentTextColor());
            return view;
        }
    }

}
