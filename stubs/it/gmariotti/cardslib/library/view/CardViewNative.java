/*
 * Stand-in for cardslib (it.gmariotti.cardslib), which no registry serves: the view that shows a
 * card, its header above the card's own views.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;

public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        if (card.getCardHeader() != null) {
            addView(card.getCardHeader().buildView(this));
        }
        card.setupInnerViewElements(this);
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
