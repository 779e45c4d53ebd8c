package app.feed.ui;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import com.appyet.data.Module;

/**
 * Lets the user pick one of the 12 list layouts for a module. (issue 6)
 */
public class LayoutDialogFragment extends DialogFragment {
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener layoutListener;

    public static LayoutDialogFragment newInstance() {
        return new LayoutDialogFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
    }
}
