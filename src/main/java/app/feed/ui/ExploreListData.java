/*
 * A plain holder: each explore-list row is a nested Item of public fields.
 */
package app.feed.ui;

import java.util.List;

/**
 * The explore list's rows.
 */
public class ExploreListData {
    public static class Item {
        public String type;
        public String title;
        public String badge;
        public boolean selected;
        public List<String> images;
    }
}
