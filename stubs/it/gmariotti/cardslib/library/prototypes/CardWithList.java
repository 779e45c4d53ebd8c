/*
 * Stand-in for cardslib (it.gmariotti.cardslib), which no registry serves: only the members the
 * forum screens call. init() asks the subclass for its header and rows; the card view then shows
 * one row per list object, each from getChildLayoutId() filled by setupChildView, and a tap on a
 * row goes to that object's listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public abstract class CardWithList extends Card {
    private List<ListObject> children;

    public interface ListObject {
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        public DefaultListObject(Card parentCard) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        mCardHeader = initCardHeader();
        children = initChildren();
        initCard();
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent) {
        final LinearListView list = new LinearListView(parent.getContext());
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        for (int i = 0; i < children.size(); i++) {
            final int position = i;
            final ListObject object = children.get(i);
            View row = setupChildView(i, object, inflater.inflate(getChildLayoutId(), list, false), list);
            if (object instanceof DefaultListObject && ((DefaultListObject) object).listener != null) {
                final OnItemClickListener listener = ((DefaultListObject) object).listener;
                row.setOnClickListener(v -> listener.onItemClick(list, v, position, object));
            }
            list.addView(row);
        }
        parent.addView(list);
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract int getChildLayoutId();
}
