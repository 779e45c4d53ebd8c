/*
 * Shows a profile through ForumListActivity: getProfile returns a list, and each user in it
 * becomes one row.
 */
package com.appyet.activity.forum;

import android.view.View;

import com.biryani.recipes.malayalam.R;

import java.util.List;

import app.core.data.forum.ForumUser;
import app.core.service.ForumService.ServiceResult;

/**
 * A member's profile (ARG_USER_ID): their name and when the forum last saw them.
 */
public class ForumProfileActivity extends ForumListActivity<ForumUser> {
    public ForumProfileActivity() {
        super(R.string.profile, R.string.no_member);
    }

    @Override
    protected ServiceResult<List<ForumUser>> load() {
        // ARG_USER_ID is null when the intent lacks it, and it is passed on unchanged.
        return appContext.forumManager.getProfile(moduleId, getIntent().getStringExtra("ARG_USER_ID"));
    }

    @Override
    protected void bind(View row, ForumUser user) {
        // The author field carries the "last seen" label, so the row reads as that label beside
        // the time. A null lastSeen hides the time.
        setRow(row, user.userName, null, getString(R.string.last_seen), user.lastSeen);
    }
}
