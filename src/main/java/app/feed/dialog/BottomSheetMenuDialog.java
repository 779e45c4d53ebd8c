/*
 * Shows item menus in a Material bottom sheet styled by the theme resource the caller passes.
 */
package app.feed.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The bottom sheet that holds an item's menu.
 */
public class BottomSheetMenuDialog extends BottomSheetDialog {
    public BottomSheetMenuDialog(Context context, int theme) {
        super(context, theme);
    }
}
