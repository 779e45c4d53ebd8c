/*
 * Builds one TextView row per shown menu item in a vertical stack: inflateMenu inflates the
 * resource into a standalone menu, adds a dimmed title row when one was given, then a tappable row
 * for each visible item not in hiddenIds. Each call clears the earlier rows first, and the text
 * colour is fixed at construction from the dark flag.
 */
package app.menu.sheet.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.biryani.recipes.malayalam.R;

import java.util.List;

import app.core.util.DisplayUtils;

/**
 * Lists a menu resource's visible items, less the hidden ids, one row each, under an optional
 * title, and reports the tapped item.
 */
public class BottomMenuView extends LinearLayout {
    public enum Mode {LIST}

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final CharSequence title;
    private final OnMenuItemClickListener listener;
    private final int textColor;

    public BottomMenuView(Context context, Mode mode, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.title = title;
        this.listener = listener;
        this.textColor = getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);
    }

    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        // Without this a second call would append a second menu below the first.
        removeAllViews();
        Menu menu = new MenuBuilder(getContext());
        new MenuInflater(getContext()).inflate(menuRes, menu);
        if (title != null) {
            TextView header = row(title);
            // The title row gets no click listener or pressed background, only a lower opacity.
            header.setAlpha(0.6f);
            addView(header);
        }
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // hiddenIds must not be null; pass an empty list to hide nothing.
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) continue;
            TextView row = row(item.getTitle());
            // The listener's return value is not used here.
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            TypedValue background = new TypedValue();
            // The theme's pressed-state background gives each row touch feedback.
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
            row.setBackgroundResource(background.resourceId);
            addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextColor(textColor);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Title and item rows share this look, each at least 48 dp tall.
        row.setMinHeight(DisplayUtils.dpToPx(getContext(), 48));
        int padding = DisplayUtils.dpToPx(getContext(), 16);
        row.setPadding(padding, 0, padding, 0);
        return row;
    }
}
