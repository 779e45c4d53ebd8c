/*
 * Turns a shared list of FeedItem rows into views: getItemViewType picks a layout per row,
 * onCreateViewHolder inflates it or builds the header or placeholder row, and onBindViewHolder
 * fills texts, marks and thumbnails, loading images through Fresco. Image links found in an item's
 * description both choose the three-thumbnail layout and fill it. The list given to the
 * constructor or setItems is kept, not copied, and addItems and removeItem change it in place, so
 * the caller sees those changes.
 */
package app.feed.ui.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.biryani.recipes.malayalam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;

import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.feed.sync.FeedSyncer;

/**
 * The article list's rows. View type 0 is the index-0 null (a header as tall as the app bar), -1 a
 * placeholder null (the ad stand-in's row); an item's view type is the layout it is drawn with, so
 * lists of other layouts sharing the app's view pool never take each other's rows.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * What MainActivity lets every list show; the rows need nothing from it yet.
     */
    public static class Options {
    }

    private final ApplicationContext context;
    /**
     * Layout resource used directly as the view type; resource ids never take the 0 or -1 of the
     * null rows.
     */
    private final int layoutRes;
    private final int thumbLayoutRes;
    private final int spacing;
    private final boolean isList;
    /**
     * Bounds the decoded size of every thumbnail, so large images are downsampled before they
     * reach memory.
     */
    private final ResizeOptions thumbSize;
    private List<FeedItem> items;
    private boolean active = true;

    /**
     * thumbLayoutRes draws items whose text holds three images (-1: none); spacing is the margin
     * around rows other than plain lists; spanCount, the grid's span count plus one, sizes the
     * thumbnails to a column's width.
     */
    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById, int layoutRes, int thumbLayoutRes, int spacing, boolean isGrid, boolean isList, String layout, Options options, int spanCount) {
        this.context = context;
        this.items = items;
        this.layoutRes = layoutRes;
        this.thumbLayoutRes = thumbLayoutRes;
        this.spacing = spacing;
        this.isList = isList;
        // For a 1080-pixel-wide screen and spanCount 3, thumbnails decode at up to 540 by 540;
        // spanCount 1 or less divides by 1, so a single column gets the full width.
        int width = context.getResources().getDisplayMetrics().widthPixels / Math.max(1, spanCount - 1);
        this.thumbSize = new ResizeOptions(width, width);
    }

    public FeedItem getItem(int position) {
        // Null for the header and placeholder rows.
        return items.get(position);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        // Keeps the given list and redraws every row; no diff runs.
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        // The new rows are appended to the caller's list and only their range is announced, so
        // with 20 rows and 10 more, positions 20 to 29 are inserted and the rows above keep their
        // views.
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem feedItem) {
        // indexOf matches by equals, and only the first match is removed.
        int position = items.indexOf(feedItem);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void updateItem(FeedItem feedItem) {
        // Rebinds the row from the entry already in the list; nothing is rebound when no entry
        // equals feedItem.
        int position = items.indexOf(feedItem);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * While the list is not shown (paused), animated thumbnails bound from then on stay still.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            return position == 0 ? 0 : -1;
        }
        // The description is parsed here on every call; with thumbLayoutRes set, three matched
        // links select it, two keep layoutRes.
        if (thumbLayoutRes != -1 && images(item).size() >= 3) {
            return thumbLayoutRes;
        }
        return layoutRes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = new View(parent.getContext());
            TypedValue value = new TypedValue();
            // The theme attribute is a dimension, so it is converted to pixels with the display
            // metrics before use.
            parent.getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    TypedValue.complexToDimensionPixelSize(value.data, parent.getResources().getDisplayMetrics())));
            return new RecyclerView.ViewHolder(view) {
            };
        } else if (viewType == -1) {
            TextView banner = new TextView(parent.getContext());
            banner.setText(R.string.ad_placeholder);
            banner.setGravity(android.view.Gravity.CENTER);
            banner.setBackgroundResource(R.color.ad_banner_background);
            banner.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            banner.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 50)));
            return new RecyclerView.ViewHolder(banner) {
            };
        }
        // Inflating against parent without attaching gives the view the RecyclerView's layout
        // params, which the margin code below casts.
        view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // Non-list layouts get spacing on every side, so two neighbours sit 2 × spacing apart.
        if (!isList) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(spacing, spacing, spacing, spacing);
        }
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FeedItem item = items.get(position);
        if (item == null || !(viewHolder instanceof ItemHolder)) {
            return;
        }
        // A failure in one row is logged and leaves that row partly filled instead of ending the
        // list's layout.
        try {
            ItemHolder holder = (ItemHolder) viewHolder;
            boolean dark = context.themeManager.isDarkTheme();

            holder.title.setText(item.getTitle());
            // Read items take the footer colour and unread ones the title colour, each from the
            // current light or dark set.
            holder.title.setTextColor(context.getResources().getColor(item.getIsRead()
                    ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
                    : (dark ? R.color.theme_dark_title : R.color.theme_light_title)));

            Feed feed = item.getFeed();
            setText(holder.feedTitle, feed == null ? null : feed.getTitle());
            setText(holder.date, formatDate(item.getPubDate()));
            if (holder.summary != null) setText(holder.summary, summary(item.getDescription()));

            // Played state is kept as the app's, so the once-a-second check finds the row in step.
            item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(context.playingFeedItemId);
            item.playState = context.playState;
            holder.playing.setVisibility(item.isPlaying ? View.VISIBLE : View.GONE);
            holder.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
            setText(holder.download, downloadText(item));

            List<String> images = images(item);
            // A holder with three thumbnail views shows the first three links, one per view;
            // subList(i, i + 1) needs at least i + 1 links, which the thumbnail layout's
            // three-image rule provides.
            if (holder.thumbnails.length == 3) {
                for (int i = 0; i < 3; i++) {
                    showImages(holder.thumbnails[i], images.subList(i, i + 1));
                }
            } else {
                // The item's own image, else the first in its text, else its feed's.
                List<String> candidates = new ArrayList<String>();
                if (!TextUtils.isEmpty(item.getImageLink())) candidates.add(item.getImageLink());
                if (images.size() > 0) candidates.add(images.get(0));
                if (feed != null && !TextUtils.isEmpty(feed.getImageLink())) candidates.add(feed.getImageLink());
                // Fresco tries the candidates in order and shows the first that loads, so a broken
                // item image falls back to the text's image and then the feed's.
                showImages(holder.thumbnails[0], candidates);
                // A plain list row without any image gives the text the whole width.
                if (isList) holder.thumbnails[0].setVisibility(candidates.isEmpty() ? View.GONE : View.VISIBLE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void showImages(SimpleDraweeView view, List<String> urls) {
        // Every bind must replace the picture, since a recycled row still shows the previous
        // item's image.
        if (urls.isEmpty()) {
            // No request: the placeholder shows.
            view.setImageURI((Uri) null);
            return;
        }
        List<ImageRequest> requests = new ArrayList<ImageRequest>();
        for (String url : urls) {
            requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .setProgressiveRenderingEnabled(false)
                    .setResizeOptions(thumbSize)
                    .build());
        }
        // Reusing the view's old controller lets Fresco recycle it instead of building a new one
        // per bind.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setFirstAvailableImageRequests(requests.toArray(new ImageRequest[0]), false)
                .setAutoPlayAnimations(active)
                .setOldController(view.getController())
                .build());
    }

    private String downloadText(FeedItem item) {
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                return context.getString(R.string.download_queued);
            case Download.STATE_STOPPED:
                return context.getString(R.string.download_paused);
            case Download.STATE_DOWNLOADING:
            case Download.STATE_RESTARTING:
                // The percentage is clamped at 0 and cut to a whole number, so 42.9 shows as 42.
                return context.getString(R.string.download_progress, (int) Math.max(0, item.PercentDownloaded));
            case Download.STATE_COMPLETED:
                return context.getString(R.string.download_done);
            case Download.STATE_FAILED:
                return context.getString(R.string.download_failed);
            default:
                // -2 and -1 (no download) and STATE_REMOVING show nothing.
                return null;
        }
    }

    /**
     * Today's items show their time, older ones their date.
     */
    private String formatDate(Date date) {
        if (date == null) return null;
        if (DateFormatter.isSameDay(date, new Date())) {
            return DateFormatter.formatTime(context, date, TimeZone.getDefault());
        }
        return DateFormatter.formatDate(context, date, TimeZone.getDefault());
    }

    /**
     * Markup becomes plain text and runs of whitespace collapse, so "<p>Hot\n\n rice</p>" gives
     * "Hot rice"; text that is only images and spaces ends up empty and is hidden as well.
     */
    private static String summary(String description) {
        // Null for empty input, so setText hides the summary.
        if (TextUtils.isEmpty(description)) return null;
        // Images become U+FFFC in the text; they are dropped with the markup.
        return HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                .replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
    }

    private static List<String> images(FeedItem item) {
        // Links are collected in the order they occur in the description, one per match of group
        // 1; an item without a description has none.
        List<String> images = new ArrayList<String>();
        if (item.getDescription() != null) {
            Matcher matcher = FeedSyncer.IMAGE.matcher(item.getDescription());
            while (matcher.find()) images.add(matcher.group(1));
        }
        return images;
    }

    private static void setText(TextView view, String text) {
        // Layouts differ in which fields they carry, so a missing view is skipped.
        if (view == null) return;
        view.setText(text);
        // Empty text hides the view, so no blank gap is left.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Holds views found by id; any id the layout lacks stays null. Bind uses title, playing, star
     * and the first thumbnail without a null check, so every item layout needs those.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView feedTitle;
        final TextView date;
        final TextView summary;
        final TextView download;
        final View playing;
        final View star;
        final SimpleDraweeView[] thumbnails;

        ItemHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            feedTitle = view.findViewById(R.id.feeditem_feed_title);
            date = view.findViewById(R.id.feeditem_date);
            summary = view.findViewById(R.id.feeditem_summary);
            download = view.findViewById(R.id.feeditem_download);
            playing = view.findViewById(R.id.feeditem_playing);
            star = view.findViewById(R.id.feeditem_star);
            SimpleDraweeView third = view.findViewById(R.id.feeditem_thumbnail3);
            // The three-view form only when feeditem_thumbnail3 exists; bind tells the two forms
            // apart by the array's length.
            thumbnails = third == null
                    ? new SimpleDraweeView[]{view.findViewById(R.id.feeditem_thumbnail)}
                    : new SimpleDraweeView[]{view.findViewById(R.id.feeditem_thumbnail), view.findViewById(R.id.feeditem_thumbnail2), third};
        }
    }
}
