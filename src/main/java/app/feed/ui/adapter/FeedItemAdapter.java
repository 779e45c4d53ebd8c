package app.feed.ui.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.biryani.recipes.malayalam.R;

import java.util.Hashtable;
import java.util.List;

/**
 * The article list's rows. View type 0 is the index-0 null (a header as tall as the app bar), -1 a
 * placeholder null (the ad stand-in's row), 1 an item.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * What MainActivity lets every list show. (issue 6)
     */
    public static class Options {
    }

    private final ApplicationContext context;
    private final int layoutRes;
    private List<FeedItem> items;

    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById, int layoutRes, int thumbLayoutRes, int spacing, boolean isGrid, boolean isList, String layout, Options options, int spanCount) {
        this.context = context;
        this.items = items;
        this.layoutRes = layoutRes;
    }

    public FeedItem getItem(int position) {
        return items.get(position);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem feedItem) {
        int position = items.indexOf(feedItem);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void updateItem(FeedItem feedItem) {
        int position = items.indexOf(feedItem);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void setActive(boolean active) {
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) == null) {
            return position == 0 ? 0 : -1;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = new View(parent.getContext());
            TypedValue value = new TypedValue();
            parent.getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    TypedValue.complexToDimensionPixelSize(value.data, parent.getResources().getDisplayMetrics())));
        } else if (viewType == -1) {
            TextView banner = new TextView(parent.getContext());
            banner.setText(R.string.ad_placeholder);
            view = banner;
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        TextView title = item == null ? null : holder.itemView.findViewById(R.id.feeditem_title);
        if (title != null) {
            title.setText(item.getTitle());
        }
    }
}
