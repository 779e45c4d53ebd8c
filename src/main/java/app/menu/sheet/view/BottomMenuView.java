package app.menu.sheet.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Lists a menu resource's items, less the hidden ids, and reports the tapped one. (issue 6)
 */
public class BottomMenuView extends LinearLayout {
    public enum Mode {LIST}

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public BottomMenuView(Context context, Mode mode, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
    }

    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
    }
}
