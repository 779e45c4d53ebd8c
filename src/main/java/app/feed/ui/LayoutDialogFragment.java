/*
 * Shows a single-choice dialog whose entries come from the layout_entries array and whose tapped
 * position indexes LAYOUTS, so both must keep the same order and length. The caller sets moduleId,
 * module and the listeners as fields before showing it; a tap stores the layout, notifies
 * layoutListener and closes, and every close is passed on to the dismiss listener.
 */
package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.biryani.recipes.malayalam.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/**
 * Lets the user pick one of the 12 list layouts for a module. The choice is stored for the module
 * and handed to layoutListener, which redraws the list.
 */
public class LayoutDialogFragment extends DialogFragment {
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    /**
     * The names ArticleListFragment.setupAdapterAndLayout knows, in the order of layout_entries.
     */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE",
            "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT",
            "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener layoutListener;
    private DialogInterface.OnDismissListener dismissListener;

    public static LayoutDialogFragment newInstance() {
        return new LayoutDialogFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 checks no entry; that is also the result when the module's layout is not one of
        // LAYOUTS.
        int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, (dialog, which) -> {
                    ApplicationContext appContext = (ApplicationContext) requireActivity().getApplicationContext();
                    // Stored before the listener runs, so anything the listener reads from the
                    // repository already holds the new layout.
                    appContext.repository.setModuleLayout(moduleId, LAYOUTS[which]);
                    if (layoutListener != null) layoutListener.onLayoutSelected(LAYOUTS[which]);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for a choice and for a cancel alike.
        super.onDismiss(dialog);
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }
}
