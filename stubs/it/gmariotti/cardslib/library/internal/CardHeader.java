/*
 * Stand-in for cardslib (it.gmariotti.cardslib), which no registry serves. (issue 8)
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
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

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
