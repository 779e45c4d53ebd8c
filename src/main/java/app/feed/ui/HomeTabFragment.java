package app.feed.ui;

import androidx.fragment.app.Fragment;

/**
 * A tab of the home pager; an article list inside one keeps the tab strip and its title.
 */
public class HomeTabFragment extends Fragment {
}
