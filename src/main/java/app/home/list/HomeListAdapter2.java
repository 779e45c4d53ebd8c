/*
 * Shows a mixed list of home entries in a RecyclerView. Each FeedModel.HomeItem is sorted by its
 * viewType string into a header, a group title or a regular row, and regular rows get a title, a
 * selection badge and a Fresco thumbnail. The adapter keeps one list object for its whole life:
 * setItems diffs against it and then refills it in place, and refreshItem rebinds a single entry
 * found by equality. The integer codes from getItemViewType must match the branches in
 * onCreateViewHolder, and onBindViewHolder casts holders using the same viewType test.
 */
package app.home.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.biryani.recipes.malayalam.R;

import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.main.ui.FeedModel;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext context;
    /**
     * This is the list object the caller passed in; setItems clears and refills it rather than
     * replacing it, so the caller's list changes too. getItemCount treats null as empty.
     */
    public List<FeedModel.HomeItem> items;
    public int itemLayoutId;
    /**
     * Square decode size shared by every thumbnail request: 150 dp converted to pixels by
     * DisplayUtils, so large images are downsized before display.
     */
    public ResizeOptions resizeOptions;
    /**
     * Title text size in dp, applied to each regular row on every bind.
     */
    public int textSize;

    public HomeListAdapter2(ApplicationContext context, List<FeedModel.HomeItem> items, int itemLayoutId) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;

        int size = DisplayUtils.dpToPx(context, 150.0F);
        this.resizeOptions = new ResizeOptions(size, size);

        this.textSize = 13;
        boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            // The cast truncates, so 13 × 1.2 = 15.6 becomes 15 dp on tablets.
            this.textSize = (int) (this.textSize * 1.2F);
        }
    }

    public FeedModel.HomeItem getItem(int position) {
        return this.items.get(position);
    }

    public List<FeedModel.HomeItem> getItems() {
        return this.items;
    }

    /**
     * Finds the item by equals, so only its first matching position is rebound, and an item not in
     * the list is ignored. The item is sent as the change payload, but no payload-aware bind is
     * overridden, so the row is fully rebound.
     */
    public void refreshItem(FeedModel.HomeItem item) {
        if (this.items == null || item == null) return;

        int position = this.items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position, item);
        }
    }

    /**
     * Sends the difference between the new and current contents to the RecyclerView, then copies
     * the new entries into the adapter's own list, which later binds read.
     */
    public void setItems(List<FeedModel.HomeItem> items) {
        // The list from getItems() handed back holds the caller's edits already, so there is
        // nothing to diff.
        if (items == this.items) {
            notifyDataSetChanged();
            return;
        }
        DiffUtil.calculateDiff(new DiffCallback<>(items, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact strings _HEADER and _GROUP pick special layouts; a null or any other
        // viewType is a regular row with code 1. onCreateViewHolder switches on these same codes.
        FeedModel.HomeItem item = this.items.get(position);
        if (item.viewType != null && item.viewType.equals("_HEADER")) {
            return 0;
        } else if (item.viewType != null && item.viewType.equals("_GROUP")) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedModel.HomeItem item = this.items.get(position);

        // The branch uses the same viewType test as getItemViewType, so each cast below matches
        // the holder created for this position.
        if (item.viewType!=null && item.viewType.equals("_HEADER")) {
            // headers need no binding
        } else if (item.viewType!=null && item.viewType.equals("_GROUP")) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.titleView.setText(item.title);
        } else {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.titleView.setText(item.title);
            // The color is set on every bind, so a recycled row picks up the current theme.
            if (context.themeManager.isDarkTheme()) {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                itemViewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

            itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
            if (isTablet){
                itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // Setting the badge text shows the badge again on a row whose earlier binding hid it.
            // The background is set in both branches, so a recycled row never keeps another item's
            // selection look.
            if (item.selected) {
                itemViewHolder.badgeView.setBadgeText("√");
                itemViewHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                itemViewHolder.badgeView.hide(false);
                itemViewHolder.rootView.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            List<ImageRequest> requests = new ArrayList<ImageRequest>();
            // Each URL becomes one request with the shared resize. A URL that throws while its
            // request is built is logged and skipped, so the other URLs still load. A null or
            // empty list gives no requests.
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String url : item.imageUrls) {
                    try {
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setProgressiveRenderingEnabled(false)
                                .setResizeOptions(resizeOptions).build();
                        requests.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            ImageRequest[] requestsArray = requests.toArray(new ImageRequest[requests.size()]);

            // The thumbnail controller is replaced only when at least one request was built;
            // otherwise the thumbnail is hidden, so a recycled row shows no earlier image.
            if (requestsArray.length > 0) {
                // Fresco displays the first of these requests that can be served; false means it
                // does not try the caches alone first. Passing the old controller lets Fresco
                // reuse it for the recycled view.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requestsArray, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(itemViewHolder.thumbView.getController())
                        .build();
                itemViewHolder.thumbView.setController(controller);
                itemViewHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Codes follow getItemViewType: 0 is a header, 2 is a group, and anything else is a
        // regular row inflated from the layout given to the constructor.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);
            // The group tag color is set once when the holder is created, not on each bind.
            view.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getGroupTagColor());
            return new GroupViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(this.itemLayoutId, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            // These theme colors override the resource colors that the ItemViewHolder constructor
            // put on the badge.
            holder.badgeView.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            holder.badgeView.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            return holder;
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.group_title);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the views of one regular row, plus a badge attached to the thumbnail wrapper.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public TextView titleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public Badge badgeView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rootView = (RelativeLayout) itemView.findViewById(R.id.home_item_root);
            titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);

            // Each builder call returns the badge, so the chain ends in the Badge stored here,
            // attached to thumbWrap by bindTarget.
            badgeView = new QBadgeView(itemView.getContext())
                    .setBadgePadding(0.0F, true)
                    .setBadgeTextSize(17.0F, true)
                    .setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0.0F, 0.0F, true)
                    .bindTarget(thumbWrap);
            // A new holder starts with the check-mark badge showing; onBindViewHolder hides it for
            // unselected items.
            badgeView.setBadgeText("√");
            badgeView.setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badgeView.setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

}
