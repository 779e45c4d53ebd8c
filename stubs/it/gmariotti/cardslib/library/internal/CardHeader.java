/*
 * Stand-in for cardslib (it.gmariotti.cardslib), which no registry serves: only the members the
 * forum screens call. A header is its inner layout, which the subclass fills.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardHeader {
    protected String mTitle;
    private final Context context;
    private final int innerLayout;

    public CardHeader(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Inflates the inner layout into the card view and lets the subclass fill it.
     */
    public View buildView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(innerLayout, parent, false);
        setupInnerViewElements(parent, view);
        return view;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
