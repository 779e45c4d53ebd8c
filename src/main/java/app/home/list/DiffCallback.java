package app.home.list;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * The home lists' diff. (issue 9)
 */
public class DiffCallback<T> extends DiffUtil.Callback {
    private final List<T> newItems;
    private final List<T> oldItems;

    public DiffCallback(List<T> newItems, List<T> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        return oldItems.get(oldPosition).equals(newItems.get(newPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        return oldItems.get(oldPosition).equals(newItems.get(newPosition));
    }
}
