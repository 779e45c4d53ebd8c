/*
 * Gives every child view a click and a long-click handler when it is attached; these look up the
 * row's adapter position at tap time and forward to whichever listener is set then, so listeners
 * can be swapped without touching the rows. The instance stores itself as the RecyclerView's tag,
 * which lets addTo return it instead of adding a second set of handlers.
 */
package app.feed.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row taps and long presses of a RecyclerView, reported with the row's adapter position. One
 * instance per RecyclerView, kept in its tag.
 */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Replaces any tag the RecyclerView already held.
        recyclerView.setTag(this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    if (clickListener != null) {
                        // A row being removed can report RecyclerView.NO_POSITION, -1, here.
                        clickListener.onItemClicked(ItemClickSupport.this.recyclerView, ItemClickSupport.this.recyclerView.getChildAdapterPosition(v), v);
                    }
                });
                // Answers false when no long-click listener is set, so the press is not consumed
                // and a normal click can follow.
                view.setOnLongClickListener(v -> longClickListener != null
                        && longClickListener.onItemLongClicked(ItemClickSupport.this.recyclerView, ItemClickSupport.this.recyclerView.getChildAdapterPosition(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        Object tag = view.getTag();
        return tag instanceof ItemClickSupport ? (ItemClickSupport) tag : new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
