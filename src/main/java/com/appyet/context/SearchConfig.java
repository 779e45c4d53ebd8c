/*
 * Reads the search mode integer from resources once, at construction, and returns that same value
 * on every later call.
 */
package com.appyet.context;

import android.content.Context;

import com.biryani.recipes.malayalam.R;

/**
 * Where search shows: 1 in the toolbar's menu, 2 as the app bar's search field.
 */
public class SearchConfig {
    private final int searchMode;

    public SearchConfig(Context context) {
        searchMode = context.getResources().getInteger(R.integer.search_mode);
    }

    public int getSearchMode() {
        return searchMode;
    }
}
