/*
 * Lists messages through ForumListActivity by asking the forum manager for those of the intent's
 * ARG_CONVERSATION_ID. Rows show text, author and date, never a title.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import com.biryani.recipes.malayalam.R;

import java.util.List;

import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumMessage;
import app.core.service.ForumService.ServiceResult;

/**
 * One conversation's messages (ARG_CONVERSATION_ID, the one the conversation list selected), or
 * without it the messages other members sent the signed-in member, newest first.
 */
public class ForumMessageActivity extends ForumListActivity<ForumMessage> {
    public ForumMessageActivity() {
        super(R.string.messages, R.string.no_messages);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title changes to the conversation's own only when the shared selection state holds
        // the very conversation this intent names. A stale selection, or a missing id, keeps the
        // generic title.
        ForumConversation selected = appContext.forumSelectionState.selectedConversation;
        if (selected != null && selected.id.equals(getIntent().getStringExtra("ARG_CONVERSATION_ID"))) {
            setTitle(selected.title);
        }
    }

    @Override
    protected ServiceResult<List<ForumMessage>> load() {
        // The id is null when the intent has none, and it is passed on as is.
        return appContext.forumManager.getMessages(moduleId, getIntent().getStringExtra("ARG_CONVERSATION_ID"));
    }

    @Override
    protected void bind(View row, ForumMessage message) {
        setRow(row, null, message.text, message.author, message.date);
    }
}
