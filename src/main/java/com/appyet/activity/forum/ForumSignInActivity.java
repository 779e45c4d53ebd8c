/*
 * Reads a name and password from the form on tap and sends them through submit on a background
 * task. When the forum accepts, the returned key and the module's URL are saved for that module in
 * preferences, and the screen closes with RESULT_OK. A refusal shows the forum's message and
 * leaves the form open. Sign-up reuses all of this and replaces only submit and the labels.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.biryani.recipes.malayalam.R;

import app.core.common.BackgroundTask;
import app.core.data.forum.ForumModule;
import app.core.service.ForumService.ServiceResult;

/**
 * Signs in to the forum with a member's name and password, saves the key and URL the account
 * screen logs in with, and returns RESULT_OK.
 */
public class ForumSignInActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    /**
     * 0 when the intent carries no ARG_MODULE_ID; submit and the saving step both key on it.
     */
    protected long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setTitle(R.string.sign_in);
        setContentView(R.layout.forum_sign_in);
        // The name is trimmed; the password is sent exactly as typed, spaces included. Both are
        // read on the main thread before the task starts.
        findViewById(R.id.sign_in_button).setOnClickListener(v -> new SignInTask(
                ((EditText) findViewById(R.id.sign_in_name)).getText().toString().trim(),
                ((EditText) findViewById(R.id.sign_in_password)).getText().toString()).execute());
    }

    /**
     * Asks the forum for the key; signing up asks it to register the member instead.
     */
    protected ServiceResult<String> submit(String name, String password) {
        return appContext.forumManager.signIn(moduleId, name, password);
    }

    private class SignInTask extends BackgroundTask<Void, Void, ServiceResult<String>> {
        private final String name;
        private final String password;

        SignInTask(String name, String password) {
            this.name = name;
            this.password = password;
        }

        @Override
        public ServiceResult<String> doInBackground(Void... params) {
            return submit(name, password);
        }

        @Override
        public void onPostExecute(ServiceResult<String> result) {
            if (result.success) {
                // The module is looked up on the main thread. The key and URL are stored under its
                // moduleId, which getApiKey and getApiUrl read back.
                ForumModule module = appContext.forumManager.getForumModule(moduleId);
                appContext.preferences.setApiKey(module, result.data);
                appContext.preferences.setApiUrl(module, module.url);
                // The result is set after saving, and apply updates the in-memory preferences at
                // once, so a caller that gets RESULT_OK can already read the key.
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
