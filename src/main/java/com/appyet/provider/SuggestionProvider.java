/*
 * Recent-search provider; its authority must match the manifest entry and any
 * SearchRecentSuggestions callers, and it stores queries only, without second lines.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent searches that the article list's search saves and suggests.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.biryani.recipes.malayalam.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
