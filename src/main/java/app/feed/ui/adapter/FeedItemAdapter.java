package app.feed.ui.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Hashtable;
import java.util.List;

/**
 * The article list's rows. View type 0 is the index-0 null (a header as tall as the app bar), -1 a
 * placeholder null, item types otherwise. (issue 6)
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * What MainActivity lets every list show. (issue 6)
     */
    public static class Options {
    }

    private List<FeedItem> items;

    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById, int layoutRes, int thumbLayoutRes, int spacing, boolean isGrid, boolean isList, String layout, Options options, int spanCount) {
        this.items = items;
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
        throw new UnsupportedOperationException("issue 6");
    }

    public void removeItem(FeedItem feedItem) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void updateItem(FeedItem feedItem) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setActive(boolean active) {
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        throw new UnsupportedOperationException("issue 6");
    }
}
