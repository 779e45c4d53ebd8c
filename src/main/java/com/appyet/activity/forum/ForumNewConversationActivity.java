/*
 * When send is tapped, reads the recipient, title and message from the form and hands them to a
 * background task that asks the forum manager to create the conversation. On success the activity
 * sets result 1 and closes. On refusal it shows the forum's message and stays open with the form
 * filled, so tapping send again resends the same fields.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;

import app.core.common.BackgroundTask;
import app.core.service.ForumService.ServiceResult;

/**
 * Starts a conversation with a member, and returns result 1 once the forum has it.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    private ApplicationContext appContext;
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // 0 when the intent carries no ARG_MODULE_ID.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setTitle(R.string.new_conversation);
        setContentView(R.layout.forum_new_conversation);
        // The fields are read at tap time on the main thread and copied into the task, so the
        // background step never touches the views. Only the recipient is trimmed; title and
        // message go as typed.
        findViewById(R.id.conversation_send).setOnClickListener(v -> new SendTask(
                text(R.id.conversation_to).trim(), text(R.id.conversation_title), text(R.id.conversation_message)).execute());
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private class SendTask extends BackgroundTask<Void, Void, ServiceResult<String>> {
        private final String to;
        private final String title;
        private final String message;

        SendTask(String to, String title, String message) {
            this.to = to;
            this.title = title;
            this.message = message;
        }

        @Override
        public ServiceResult<String> doInBackground(Void... params) {
            return appContext.forumManager.newConversation(moduleId, to, title, message);
        }

        @Override
        public void onPostExecute(ServiceResult<String> result) {
            if (result.success) {
                // 1 is RESULT_FIRST_USER, not RESULT_OK (-1), so a caller must check for 1.
                setResult(1);
                finish();
            } else {
                Toast.makeText(ForumNewConversationActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
