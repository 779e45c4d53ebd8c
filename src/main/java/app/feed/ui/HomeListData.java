/*
 * Keeps the full row list untouched and builds a new filtered list on every search, which it hands
 * to adapter; adapter must be set before search is first called.
 */
package app.feed.ui;

import app.home.list.HomeListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The home list's rows and its search: search shows, through the adapter, the rows of items
 * whose title holds the query; header, group and search rows always stay.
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

    /** All rows. Give the adapter its own list: setItems refills the adapter's list in place. */
    public List<Item> items;
    public HomeListAdapter adapter;

    public HomeListData(List<Item> items) {
        this.items = items;
    }

    /** A null query shows all rows; case is ignored. */
    public void search(String query) {
        List<Item> shown = new ArrayList<Item>();
        for (Item item : items) {
            boolean row = "_HEADER".equals(item.type) || "_GROUP".equals(item.type) || "_SEARCH".equals(item.type);
            // Both sides are lowercased, so "rice" matches "Fried Rice"; an empty query matches
            // every title, and an ordinary row with a null title is dropped for any non-null
            // query.
            if (query == null || row || (item.title != null && item.title.toLowerCase().contains(query.toLowerCase()))) {
                shown.add(item);
            }
        }
        adapter.setItems(shown);
    }
}
