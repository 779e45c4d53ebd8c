/*
 * Subclass of the Material bottom-sheet behaviour with no changes of its own; the
 * context-and-attributes constructor is the one CoordinatorLayout calls when a layout names the
 * behaviour.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behaviour of MainActivity's bottom_sheet_frame, named by its layout.
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {
    public BottomSheetBehaviorEx() {
    }

    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
