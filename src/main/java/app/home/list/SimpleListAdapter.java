/*
 * Feeds a RecyclerView with ExploreListData items, using four view types chosen from each item's
 * type string: header 0, item 1, group 2, search 3. onCreateViewHolder inflates a holder for each
 * type and onBindViewHolder fills it with the same type tests, so each cast matches its holder.
 * Item rows read the dark or light theme from the theme manager at bind time, instead of from a
 * stored flag. Item rows show a title, a badge or selection mark, and a thumbnail built from the
 * item's image URLs. The search row hides the keyboard on the search action. setItems and
 * refreshItem report list changes to the view.
 */
package app.home.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.biryani.recipes.malayalam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.feed.ui.ExploreListData;

import java.util.ArrayList;
import java.util.List;

public class SimpleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, held by reference. getItems returns this same object, and setItems rewrites it
     * in place.
     */
    public List<ExploreListData.Item> items;
    public ApplicationContext context;
    /**
     * Layout inflated for item rows (view type 1). It must contain the home_item_* views,
     * card_view and home_item_thumb_wrap.
     */
    public int layoutResId;
    /**
     * Decode size for thumbnails: a 150 dp square converted once to pixels and shared by every
     * request.
     */
    public ResizeOptions thumbSize;
    /**
     * Title size in dp: 13 on phones, and on tablets 13 * 1.2 = 15.6, truncated to 15 by the int
     * cast.
     */
    public int textSize;
    public ExploreListData dataSource;

    public SimpleListAdapter(ApplicationContext context, ExploreListData dataSource, List<ExploreListData.Item> items, int layoutResId) {
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
        this.dataSource = dataSource;

        int thumbPixels = DisplayUtils.dpToPx(context, 150.0F);
        this.thumbSize = new ResizeOptions(thumbPixels, thumbPixels);
        this.textSize = 13;

        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            this.textSize = (int) (this.textSize * 1.2f);
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list. Unlike getItemCount, it
     * has no null check.
     */
    public ExploreListData.Item getItem(int position) {
        return items.get(position);
    }

    // return all what's been set
    public List<ExploreListData.Item> getItems() {
        // Returns the live list, not a copy. Edits made through it reach the screen only after a
        // notify call, for example by passing the same list back to setItems.
        return this.items;
    }

    /**
     * Looks the item up with indexOf, so its equals method decides the match, and only the first
     * match is refreshed. A null item or an item not in the list is ignored. The item is passed as
     * the change payload.
     */
    public void refreshItem(ExploreListData.Item item) {
        if (items != null && item != null) {
            int pos = items.indexOf(item);
            if (pos >= 0) {
                this.notifyItemChanged(pos, item);
            }
        }
    }

    public void setItems(List<ExploreListData.Item> newItems) {

            // The list from getItems() handed back holds its edits already, so there is nothing to
            // diff.
            if (newItems == this.items) {
                notifyDataSetChanged();
                return;
            }
            // The diff is taken before the list changes, because clearing first would leave no old
            // contents to compare against.
            DiffUtil.calculateDiff(new DiffCallback<>(newItems, this.items)).dispatchUpdatesTo(this);
            // Clearing and re-adding keeps the list instance that getItems hands out.
            items.clear();
            items.addAll(newItems);

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    /**
     * Returns 0 for "_HEADER", 2 for "_GROUP" and 3 for "_SEARCH". A null or unknown type string
     * returns 1, so such an item is bound as an ordinary row.
     */
    @Override
    public int getItemViewType(int position) {
        ExploreListData.Item item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else {
            if (item.type != null && item.type.equals("_GROUP"))
                return 2;
            else if (item.type != null && item.type.equals("_SEARCH"))
                return 3;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ExploreListData.Item item = items.get(position);

        // Header rows get no binding, because their layout is static.
        if (item.type == null || !item.type.equals("_HEADER")) {

            if (item.type != null && item.type.equals("_GROUP")) {
                // Group rows here set only the title text; no theme color is applied to it.
                SimpleGroupHolder vh = (SimpleGroupHolder) holder;
                vh.titleView.setText(item.title);
            }
            else if (item.type != null && item.type.equals("_SEARCH")) {
                SimpleSearchHolder vh = (SimpleSearchHolder) holder;
                // Clear icon goes on the left in right-to-left layouts and on the right otherwise.
                if (context.isRtl())
                    vh.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
                else
                    vh.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
                // Set on every bind, replacing any listener left on a recycled holder.
                vh.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the search action is consumed, by returning true. Other actions
                        // return false for default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // close search keyboard
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(vh.searchEdit.getWindowToken(), 0);

                            return true;
                        }
                        return false;
                    }
                });
                vh.searchEdit.setListener(new ClearableEditText.Listener() {
                    @Override
                    public void didClearText() {
                    }
                });
            }
            else {

                // Reached for every type other than header, group or search, matching view type 1.
                SimpleItemHolder vh = (SimpleItemHolder) holder;

                // set title and subtitle
                vh.titleView.setText(item.title);

                // The theme is read from the theme manager on each bind. A theme change therefore
                // shows as rows are rebound, without rebuilding the adapter.
                if (context.themeManager.isDarkTheme()) {
                    vh.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    vh.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }

                // set text size
                vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

                // Bold is applied only on tablets. Phones keep the layout's typeface.
                if (context.getResources().getBoolean(R.bool.is_tablet))
                    vh.titleView.setTypeface(null, Typeface.BOLD);

                // hide badge if null
                if (item.badge == null)
                    vh.badge.hide(false);
                else
                    vh.badge.setBadgeText(item.badge);
                // check item selection state
                if (item.selected) {
                    // This runs after the item.badge step, so selected rows show the √ character
                    // in place of the item's badge. Other rows keep the item's badge.
                    vh.badge.setBadgeText("\u221a");
                    // Both branches set a background, so a recycled holder does not keep the
                    // selected color.
                    vh.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
                }
                else {
                    // For an unselected row with no badge, the text is reset to empty. This clears
                    // a √ left by a selected row that used this holder before.
                    if (item.badge == null) vh.badge.setBadgeText("");
                    vh.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
                }

                // load thumb
                List<ImageRequest> requests = new ArrayList<ImageRequest>();
                // Each image URL becomes one request at thumbSize with progressive rendering off.
                // A URL whose request throws while building is logged and skipped, and the rest
                // still load.
                if (item.images != null && item.images.size() > 0) {
                    for (String imageUrl : item.images) {
                        try {
                            requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                                    .setProgressiveRenderingEnabled(false)
                                    .setResizeOptions(thumbSize)
                                    .build());
                        }
                        catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
                // Converted to an array because the controller builder takes an array of fallback
                // requests.
                ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);

                // The controller is replaced and the thumb shown only when at least one request
                // was built; otherwise the thumb is hidden, so a recycled row shows no earlier
                // image.
                if (imageRequests.length > 0) {
                    // Fresco shows the first request in order that is available. The old
                    // controller is passed in so Fresco can reuse it, and animations do not start
                    // on their own.
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setFirstAvailableImageRequests(imageRequests, false)
                            .setAutoPlayAnimations(false)
                            .setOldController(vh.thumbView.getController())
                            .build();
                    vh.thumbView.setController(controller);
                    vh.thumbView.setVisibility(View.VISIBLE);
                } else {
                    vh.thumbView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        View v;
        // Header rows always use the layout with room for the tab bar. Unlike HomeListAdapter,
        // there is no alternative without it.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
            holder = new SimpleHeaderHolder(v);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            // The theme's group tag color is the same for every row, so it is set once per holder
            // here.
            v.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getGroupTagColor());
            holder = new SimpleGroupHolder(v);
        } else if (viewType == 3) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
            holder = new SimpleSearchHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            // Theme badge colors are applied once per holder. They replace the resource colors set
            // in SimpleItemHolder's constructor.
            holder = new SimpleItemHolder(v);

            // set explore badge color
            ((SimpleItemHolder) holder).badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            ((SimpleItemHolder) holder).badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
        }

        return holder;
    }

    /**
     * Holds the search field that onBindViewHolder wires up.
     */
    public static class SimpleSearchHolder extends RecyclerView.ViewHolder {

        public ClearableEditText searchEdit;

        public SimpleSearchHolder(View v) {
            super(v);
            searchEdit = (ClearableEditText) v.findViewById(R.id.search_edittext);
        }
    }

    public static class SimpleHeaderHolder extends RecyclerView.ViewHolder {
        public SimpleHeaderHolder(View v) {
            super(v);
        }
    }

    /**
     * Holds the group title view, which is filled with the item's title on each bind.
     */
    public static class SimpleGroupHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public SimpleGroupHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.group_title);
        }
    }

    /**
     * Looks up the row views once per holder, so binding does no further findViewById calls.
     */
    public static class SimpleItemHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootLayout;
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public Badge badge;

        public SimpleItemHolder(View v) {
            super(v);
            cardView     = (MaterialCardView) v.findViewById(R.id.card_view);
            rootLayout = (RelativeLayout) v.findViewById(R.id.home_item_root);
            titleView = (TextView) v.findViewById(R.id.home_item_title);
            subtitleView = (TextView) v.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) v.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) v.findViewById(R.id.home_item_thumb_wrap);

            // Creates a badge attached to the thumbnail wrapper, with zero padding and offset,
            // text size 17 and no shadow, starting from the resource badge colors.
            badge = new QBadgeView(v.getContext())
                    .setBadgePadding(0.0F, true)
                    .setBadgeTextSize(17.0F, true)
                    .setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0.0F, 0.0F, true)
                    .bindTarget(thumbWrap);

            // set explore badge color
            badge.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }
}
