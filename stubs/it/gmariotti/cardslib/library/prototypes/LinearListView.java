/*
 * Stand-in for cardslib (it.gmariotti.cardslib), which no registry serves. (issue 8)
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {
    public LinearListView(Context context) {
        super(context);
    }
}
