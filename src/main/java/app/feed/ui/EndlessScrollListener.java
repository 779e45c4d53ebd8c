package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once the list has scrolled to its end. (issue 6)
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public EndlessScrollListener(GridLayoutManager layoutManager) {
    }

    public abstract void onLoadMore(int page);

    public void reset() {
    }
}
