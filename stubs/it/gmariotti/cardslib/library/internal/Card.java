/*
 * Stand-in for cardslib (it.gmariotti.cardslib), which no registry serves. (issue 8)
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    private final Context context;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
