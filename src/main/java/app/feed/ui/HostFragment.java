package app.feed.ui;

import androidx.fragment.app.Fragment;

/**
 * A fragment that hosts an article list as its child; the list then hides the app-bar search.
 */
public class HostFragment extends Fragment {
}
