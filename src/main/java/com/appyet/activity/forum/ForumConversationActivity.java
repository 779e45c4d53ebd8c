/*
 * Shows the signed-in member's conversation list fragment and turns each selection into a start of
 * ForumMessageActivity, with the module and conversation ids as extras. On a fresh start the
 * fragment gets the launching intent's extras as its arguments and is added under the tag
 * "ConversationBox". After a re-creation that same tag finds the restored fragment again.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.biryani.recipes.malayalam.R;

import app.forum.account.ForumConversationBoxFragment;

/**
 * The signed-in member's conversations: hosts ForumConversationBoxFragment with the intent's
 * ARG_MODULE_ID and opens the conversation it selects.
 */
public class ForumConversationActivity extends AppCompatActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {
    /**
     * Kept so onActivityResult can forward to the fragment; both onCreate paths set it.
     */
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.conversations);
        // Only on a fresh start: after a re-creation the fragment manager has already restored the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            fragment = new ForumConversationBoxFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "ConversationBox").commit();
        } else {
            fragment = getSupportFragmentManager().findFragmentByTag("ConversationBox");
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Intent intent = new Intent(this, ForumMessageActivity.class);
        // These extra names are the ones ForumListActivity and ForumMessageActivity read back.
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_CONVERSATION_ID", conversationId);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment starts the new conversation (request 8) from this activity, so its result
        // arrives here.
        if (requestCode == 8) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes this screen and returns to whatever started it.
        finish();
        return true;
    }
}
