/*
 * Reuses the sign-in screen and its task whole; only the title, the button label and the service
 * call differ.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.Button;

import com.biryani.recipes.malayalam.R;

import app.core.service.ForumService.ServiceResult;

/**
 * Signs up to the forum with the sign-in form: the forum registers the member, then the key and
 * URL are saved as sign-in saves them, and RESULT_OK; a name already taken shows the forum's
 * refusal.
 */
public class ForumSignUpActivity extends ForumSignInActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sign_up);
        ((Button) findViewById(R.id.sign_in_button)).setText(R.string.sign_up);
    }

    @Override
    protected ServiceResult<String> submit(String name, String password) {
        // Called from the inherited task's background step, so saving and the result code work as
        // in sign-in.
        return appContext.forumManager.signUp(moduleId, name, password);
    }
}
