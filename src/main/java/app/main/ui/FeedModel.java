/*
 * A plain holder: each home row is a nested HomeItem of public fields.
 */
package app.main.ui;

import java.util.List;

/**
 * The home list's rows, as HomeListAdapter2 shows them.
 */
public class FeedModel {
    public static class HomeItem {
        public String viewType;
        public String title;
        public boolean selected;
        public List<String> imageUrls;
    }
}
