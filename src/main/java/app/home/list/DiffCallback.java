/*
 * Gives DiffUtil the two list sizes and an identity test; because areContentsTheSame always
 * answers true, the result only inserts, removes and moves rows and never rebinds one that stays.
 */
package app.home.list;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * The home lists' diff for setItems, which runs it while the adapter's list still holds the old
 * rows. A row is the same item only when it is the same object, so an unchanged row keeps its
 * view (the search row keeps its text). An object changed in place is the same in both lists, so
 * no diff can see the change: refreshItem shows it.
 */
public class DiffCallback<T> extends DiffUtil.Callback {
    private final List<T> newItems;
    private final List<T> oldItems;

    /**
     * New list first, old second; swapping them reverses every insertion and removal.
     */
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
        // Two equal but separate objects count as one removal and one insertion.
        return oldItems.get(oldPosition) == newItems.get(newPosition);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        return true;
    }
}
