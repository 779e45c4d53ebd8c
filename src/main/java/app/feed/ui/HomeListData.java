package app.feed.ui;

import java.util.List;

/**
 * The home list's rows and its search. (issue 9)
 */
public class HomeListData {
    public static class Item {
        public String type;
        public String title;
        public String subtitle;
        public String badge;
        public boolean selected;
        public List<String> imageUrls;
    }

    public void search(String query) {
        throw new UnsupportedOperationException("issue 9");
    }
}
