/*
 * Runs the intent's search query through the forum manager's searchConversations and lists each
 * matching conversation as a row through ForumListActivity.
 */
package com.appyet.activity.forum;

import android.view.View;

import com.biryani.recipes.malayalam.R;

import java.util.List;

import app.core.data.forum.ForumConversation;
import app.core.service.ForumService.ServiceResult;

/**
 * The signed-in member's conversations whose title or a message holds the search query
 * (ARG_SEARCH_QUERY), by title.
 */
public class ForumSearchActivity extends ForumListActivity<ForumConversation> {
    public ForumSearchActivity() {
        super(R.string.search, R.string.no_conversations);
    }

    @Override
    protected ServiceResult<List<ForumConversation>> load() {
        // The query is read from the intent each time load runs, so a re-created screen searches
        // again with the same text.
        return appContext.forumManager.searchConversations(moduleId, getIntent().getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Override
    protected void bind(View row, ForumConversation conversation) {
        // Only title and date are shown; the date follows setRow's rule of a time for today and a
        // date otherwise.
        setRow(row, conversation.title, null, null, conversation.date);
    }
}
