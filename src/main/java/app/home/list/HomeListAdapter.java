/*
 * Feeds a RecyclerView with a mixed list of HomeListData items, mapping each item's type string to
 * one of four view types: header 0, item 1, group 2, search 3. onCreateViewHolder inflates a
 * holder for each type and onBindViewHolder fills it. Both methods test the same type strings as
 * getItemViewType, so the cast in each bind branch matches the holder made for that type. Thumb
 * size, text size and the theme flag are fixed in the constructor and read on every bind. The
 * search row sends typed queries and text clears back to the HomeListData it was given. setItems
 * and refreshItem report list changes to the view.
 */
package app.home.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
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
import app.feed.ui.HomeListData;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Layout inflated for ordinary item rows (view type 1). It must contain the home_item_* views,
     * card_view and home_item_thumb_wrap that ItemHolder looks up.
     */
    public int layoutResId;
    /**
     * Backing list, held by reference and not copied. setItems rewrites it in place rather than
     * replacing it, so any caller holding the same list sees the same contents.
     */
    public List<HomeListData.Item> items;
    public ApplicationContext context;
    /**
     * Decode size for every thumbnail request: a 150 dp square converted once to pixels, so each
     * bind reuses the same ResizeOptions.
     */
    public ResizeOptions thumbSize;
    /**
     * Title size in dp. Phones use 13. Tablets use 13 * 1.2 = 15.6, which the int cast truncates
     * to 15.
     */
    public int textSize;
    public boolean darkTheme;
    public boolean showTabBar;
    /**
     * Receives queries from the search row. It gets the trimmed text on the keyboard search
     * action, and null when the text is cleared.
     */
    public HomeListData searchHandler;

    public HomeListAdapter(ApplicationContext context, HomeListData searchHandler, List<HomeListData.Item> items, int layoutResId, boolean showTabBar, boolean darkTheme) {
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
        this.darkTheme = darkTheme;
        this.searchHandler = searchHandler;
        this.showTabBar = showTabBar;

        int thumbPixels = DisplayUtils.dpToPx(context, 150.0F);
        this.thumbSize = new ResizeOptions(thumbPixels, thumbPixels);
        this.textSize = 13;

        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            this.textSize = (int) (this.textSize * 1.2f);
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, as List.get does. Unlike
     * getItemCount, it does not guard against a null list.
     */
    public HomeListData.Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Finds the row with indexOf, so matching follows the item's equals method. Only the first
     * matching position is refreshed, and a null item or an item not in the list is ignored. The
     * item itself is passed as the change payload.
     */
    public void refreshItem(HomeListData.Item item) {
        if (items != null && item != null) {
            int pos = items.indexOf(item);
            if (pos >= 0) {
                this.notifyItemChanged(pos, item);
            }
        }
    }

    public void setItems(List<HomeListData.Item> newItems) {
        // The caller's own list handed back holds its edits already, so there is nothing to diff.
        if (newItems == this.items) {
            notifyDataSetChanged();
            return;
        }
        // The diff has to be computed while items still holds the old contents. Clearing first
        // would leave nothing to compare the new list against.
        DiffUtil.calculateDiff(new DiffCallback<>(newItems, this.items)).dispatchUpdatesTo(this);
        // Clearing and re-adding keeps the same list instance, so references to it stay valid.
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return items != null ? items.size():0;
    }

    /**
     * Returns 0 for "_HEADER", 2 for "_GROUP" and 3 for "_SEARCH". A null or any other type string
     * returns 1, the ordinary item row. For example, an item whose type is null gets 1 and is
     * bound through ItemHolder.
     */
    @Override
    public int getItemViewType(int position) {
        HomeListData.Item item = items.get(position);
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

    /**
     * Header rows are not bound at all, because their layout is static. Every other row falls into
     * one of the three branches below, chosen by the same strings getItemViewType uses.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeListData.Item item = items.get(position);
        if (item.type == null || !item.type.equals("_HEADER")) {
            if (item.type != null && item.type.equals("_GROUP")) {
                GroupHolder vh = (GroupHolder) holder;
                vh.groupTitle.setText(item.title);
                if (darkTheme)
                    vh.groupTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                else
                    vh.groupTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            else if (item.type != null && item.type.equals("_SEARCH")) {
                final SearchHolder vh = (SearchHolder) holder;
                // Places the clear icon on the left for right-to-left layouts and on the right
                // otherwise.
                if (context.isRtl())
                    vh.searchEdit.setClearIconLocation(ClearableEditText.Location.LEFT);
                else
                    vh.searchEdit.setClearIconLocation(ClearableEditText.Location.RIGHT);
                // Both listeners are set on every bind. setOnEditorActionListener replaces
                // whatever listener a recycled holder carried.
                vh.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the keyboard search action is consumed, by returning true. Other
                        // actions return false, so their default handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // search and close keyboard
                            searchHandler.search(v.getText().toString().trim());
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(vh.searchEdit.getWindowToken(), 0);

                            return true;
                        }
                        return false;
                    }
                });
                // Add listener to detect when the user clears the text.
                vh.searchEdit.setListener(new ClearableEditText.Listener() {
                    @Override
                    public void didClearText() {
                        // Passes null, not an empty string, when the user clears the text.
                        searchHandler.search(null);
                    }
                });

                if (darkTheme)
                    vh.searchEdit.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                else
                    vh.searchEdit.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            else {
                // Any type other than header, group or search lands here, matching view type 1.
                ItemHolder vh = (ItemHolder) holder;

                // set title and subtitle
                vh.titleView.setText(item.title);

                // Colors are set on every bind so that a reused holder takes the current theme.
                // The subtitle uses the footer color.
                if (darkTheme) {
                    vh.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    vh.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    vh.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    vh.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                }

                // set text size
                vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

                // Tablets get a bold title. Nothing resets the typeface on phones, so the layout's
                // own typeface is kept there.
                if (context.getResources().getBoolean(R.bool.is_tablet))
                    vh.titleView.setTypeface(null, Typeface.BOLD);

                // show the subtitle only when present
                if (TextUtils.isEmpty(item.subtitle)) {
                    // GONE rather than INVISIBLE, so an empty subtitle takes up no space in the
                    // row.
                    vh.subtitleView.setVisibility(View.GONE);
                }
                else {
                    vh.subtitleView.setVisibility(View.VISIBLE);
                    vh.subtitleView.setText(item.subtitle);
                }

                // hide badge if null
                if (item.badge == null)
                    vh.badge.hide(false);
                else
                    vh.badge.setBadgeText(item.badge);
                // check item selection state
                if (item.selected) {
                    // This step runs after the item.badge step, so selected rows show the √
                    // character in place of the item's badge. Other rows keep the item's badge.
                    vh.badge.setBadgeText("\u221a");
                    // Both branches set a background, so a holder recycled from a selected row
                    // does not keep the selected color.
                    vh.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
                }
                else {
                    vh.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
                }

                // load thumb
                List<ImageRequest> requests = new ArrayList<ImageRequest>();
                // Each URL becomes one request, decoded at thumbSize with progressive rendering
                // off. If building a request throws, the exception is logged and that URL is
                // skipped, so the remaining URLs still load.
                if (item.imageUrls != null && item.imageUrls.size() > 0) {
                    for (String imageUrl : item.imageUrls) {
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
                // The controller builder takes an array of fallback requests, so the list is
                // converted to one of the same size.
                ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);

                // The controller is replaced and the thumb made visible only when at least one
                // request was built; otherwise the thumb is hidden, so a recycled row shows no
                // earlier image.
                if (imageRequests.length > 0) {
                    // Fresco tries the requests in order and shows the first one available.
                    // Passing the holder's old controller lets Fresco reuse it rather than build a
                    // new one, and animations do not start on their own.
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
        // Header layout depends on showTabBar: home_list_header_footer when the tab bar shows,
        // home_list_header_footer_notabbar otherwise.
        if (viewType == 0) {
            int headResId = this.showTabBar ? R.layout.home_list_header_footer:R.layout.home_list_header_footer_notabbar;
            v = LayoutInflater.from(parent.getContext()).inflate(headResId, parent, false);
            holder = new HeaderHolder(v);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            // The group tag color comes from the theme manager and is the same for every row, so
            // it is set once when the holder is created rather than on each bind.
            v.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getGroupTagColor());
            holder = new GroupHolder(v);
        } else if (viewType == 3) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
            holder = new SearchHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            // The theme's badge colors are applied once per holder here. They replace the resource
            // colors that ItemHolder's constructor set.
            holder = new ItemHolder(v);

            // set explore badge color
            ((ItemHolder) holder).badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            ((ItemHolder) holder).badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
        }

        return holder;
    }

    /**
     * Holds the search field, which onBindViewHolder wires to searchHandler.
     */
    public static class SearchHolder extends RecyclerView.ViewHolder {

        public ClearableEditText searchEdit;

        public SearchHolder(View v) {
            super(v);
            searchEdit = (ClearableEditText) v.findViewById(R.id.search_edittext);
        }
    }

    /**
     * Header rows need no view references, because nothing is bound into them.
     */
    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View v) {
            super(v);
        }
    }

    public static class GroupHolder extends RecyclerView.ViewHolder {
        public TextView groupTitle;

        public GroupHolder(View v) {
            super(v);
            groupTitle = (TextView) v.findViewById(R.id.group_title);
        }
    }

    /**
     * Looks up the row views once per holder, so binding does no further findViewById calls.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootLayout;
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public Badge badge;

        public ItemHolder(View v) {
            super(v);
            rootLayout = (RelativeLayout) v.findViewById(R.id.home_item_root);
            cardView     = (MaterialCardView) v.findViewById(R.id.card_view);
            titleView = (TextView) v.findViewById(R.id.home_item_title);
            subtitleView = (TextView) v.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) v.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) v.findViewById(R.id.home_item_thumb_wrap);

            // Creates a badge attached to the thumbnail wrapper, with zero padding and offset,
            // text size 17 and no shadow. Its colors start from resources until onCreateViewHolder
            // applies the theme colors.
            badge = new QBadgeView(v.getContext())
                    .setBadgePadding(0.0F, true)
                    .setBadgeTextSize(17.0F, true)
                    .setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0.0F, 0.0F, true)
                    .bindTarget(thumbWrap);
        }
    }
}
