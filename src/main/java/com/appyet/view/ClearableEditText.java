/*
 * Shows the platform clear icon as a left or right compound drawable whenever the text is
 * non-empty, refreshing it on every text change and whenever the side changes. A touch released
 * over that drawable's span empties the text, which hides the icon again through onTextChanged,
 * then calls the listener and consumes the event; other touches go to the normal editing handling.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit field with a clear icon at one end, shown while there is text. Tapping the icon
 * empties the field and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {
    public enum Location {LEFT, RIGHT}

    public interface Listener {
        void didClearText();
    }

    private Location location = Location.RIGHT;
    private Listener listener;

    public ClearableEditText(Context context) {
        super(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        showIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void showIcon() {
        // The drawable is fetched afresh on each change; null clears the slot, so an empty field
        // shows no icon.
        Drawable icon = length() > 0 ? getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel, null) : null;
        // location is still null while the super constructor sets the first text
        boolean left = location == Location.LEFT;
        // Only one side ever holds the icon: the other horizontal slot and both vertical ones are
        // set to null.
        setCompoundDrawablesWithIntrinsicBounds(left ? icon : null, null, left ? null : icon, null);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        showIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 0 is the left drawable and 2 the right, in the platform's left, top, right, bottom
        // order; it is null while the field is empty, so no touch is taken then.
        Drawable icon = getCompoundDrawables()[location == Location.LEFT ? 0 : 2];
        if (icon != null && event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            // For the right side, a 600 px wide view with 20 px right padding and a 48 px icon
            // counts releases at x ≥ 532 as on the icon; the left test mirrors this from the left
            // padding.
            boolean onIcon = location == Location.LEFT
                    ? x <= getPaddingLeft() + icon.getBounds().width()
                    : x >= getWidth() - getPaddingRight() - icon.getBounds().width();
            if (onIcon) {
                // setText runs onTextChanged, which removes the icon before the listener hears of
                // the clear.
                setText("");
                if (listener != null) {
                    listener.didClearText();
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
