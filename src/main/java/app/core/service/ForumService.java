package app.core.service;

import android.content.Context;

import app.core.data.forum.ForumConversationPage;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumStatistics;

/**
 * The forum modules' client: an XML-RPC client to each module's forum URL. (issue 8)
 */
public class ForumService {

    public static class ServiceResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    public ForumService(Context context) {
    }

    public ForumModule getForumModule(long moduleId) {
        throw new UnsupportedOperationException("issue 8");
    }

    public void loadForumConfig(long moduleId) {
        throw new UnsupportedOperationException("issue 8");
    }

    public boolean isLoggedIn() {
        throw new UnsupportedOperationException("issue 8");
    }

    public void login(String apiKey, String apiUrl) {
        throw new UnsupportedOperationException("issue 8");
    }

    public void loadUser(long moduleId) {
        throw new UnsupportedOperationException("issue 8");
    }

    public boolean logout(long moduleId) {
        throw new UnsupportedOperationException("issue 8");
    }

    public void resetSession() {
        throw new UnsupportedOperationException("issue 8");
    }

    public ServiceResult<ForumStatistics> getStatistics(long moduleId) {
        throw new UnsupportedOperationException("issue 8");
    }

    public ServiceResult<ForumConversationPage> getConversations(long moduleId, int page, int size) {
        throw new UnsupportedOperationException("issue 8");
    }
}
