/*
 * Asks a subclass for the next page when a downward scroll nears the end of the grid, then blocks
 * further requests until a later scroll sees the item count above previousTotal, which is recorded
 * at that moment.
 */
package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled within a few rows of its end, once per page: it asks
 * again only after the list has grown.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int page = 0;
    private int previousTotal = 0;
    private boolean loading = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        // With 40 items, last visible position 35 requests (35 + 5 >= 40) and 34 does not; page is
        // raised first, so the first request is page 1.
        if (!loading && dy > 0 && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= total) {
            loading = true;
            page++;
            onLoadMore(page);
        }
    }

    public void reset() {
        page = 0;
        previousTotal = 0;
        loading = false;
    }
}
