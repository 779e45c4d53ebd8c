/*
 * Stand-in for cardslib (it.gmariotti.cardslib), which no registry serves: the vertical row list
 * a CardWithList shows.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
