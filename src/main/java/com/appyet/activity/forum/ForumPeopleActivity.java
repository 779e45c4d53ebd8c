/*
 * Lists the forum's online members through ForumListActivity, one row for each ForumUser that
 * getOnlineUsers returns.
 */
package com.appyet.activity.forum;

import android.view.View;

import com.biryani.recipes.malayalam.R;

import java.util.List;

import app.core.data.forum.ForumUser;
import app.core.service.ForumService.ServiceResult;

/**
 * The forum's members online now, by name.
 */
public class ForumPeopleActivity extends ForumListActivity<ForumUser> {
    public ForumPeopleActivity() {
        super(R.string.people, R.string.no_people);
    }

    @Override
    protected ServiceResult<List<ForumUser>> load() {
        return appContext.forumManager.getOnlineUsers(moduleId);
    }

    @Override
    protected void bind(View row, ForumUser user) {
        // Only the name is set; the other three fields are null, so setRow hides them.
        setRow(row, user.userName, null, null, null);
    }
}
