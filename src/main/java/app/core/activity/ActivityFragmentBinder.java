/*
 * Pairs the main activity with the fragment its content frame shows. Both fields are final, so
 * showing another fragment means building a new binder.
 */
package app.core.activity;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * Tells MainActivity which fragment its content frame shows now.
 */
public class ActivityFragmentBinder {
    public final MainActivity activity;
    public final Fragment fragment;

    public ActivityFragmentBinder(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }
}
