package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;

import app.core.data.forum.ForumConversation;

/**
 * The member's messages, or one conversation's (ARG_CONVERSATION_ID, the one the conversation
 * list selected). A plain screen: only its title so far.
 */
public class ForumMessageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForumConversation selected = ((ApplicationContext) getApplicationContext()).forumSelectionState.selectedConversation;
        if (selected != null && selected.id.equals(getIntent().getStringExtra("ARG_CONVERSATION_ID"))) {
            setTitle(selected.title);
        } else {
            setTitle(R.string.messages);
        }
    }
}
