package app.main.ui;

import java.util.List;

/**
 * (issue 9)
 */
public class FeedModel {
    public static class HomeItem {
        public String viewType;
        public String title;
        public boolean selected;
        public List<String> imageUrls;
    }
}
