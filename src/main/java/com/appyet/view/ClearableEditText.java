package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit field with a clear icon at one end. (issue 9)
 */
public class ClearableEditText extends AppCompatEditText {
    public enum Location {LEFT, RIGHT}

    public interface Listener {
        void didClearText();
    }

    public ClearableEditText(Context context) {
        super(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClearIconLocation(Location location) {
    }

    public void setListener(Listener listener) {
    }
}
