/*
 * Stand-in for cardslib (it.gmariotti.cardslib), which no registry serves: only the members the
 * forum screens call. A card has an optional header and adds its own views below it.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

public class Card {
    private final Context context;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    /**
     * Adds the card's views below the header to the card view.
     */
    public void setupInnerViewElements(ViewGroup parent) {
    }
}
