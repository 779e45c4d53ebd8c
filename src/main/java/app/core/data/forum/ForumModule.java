/*
 * Caches one forum module's URL, feature flags and signed-in member. ForumService fills these and
 * the screens query them.
 */
package app.core.data.forum;

/**
 * One forum module's state: the forum's feature flags once loaded, and the signed-in user.
 */
public class ForumModule {
    public long moduleId;
    public String url;
    public ForumConfig forumConfig;
    public ForumUser user;

    public boolean isSignedIn() {
        return user != null;
    }

    /**
     * Each feature check returns false while forumConfig is null, whatever the forum supports.
     * That lasts until loadForumConfig has succeeded for this module.
     */
    public boolean isSignUpEnabled() {
        return forumConfig != null && forumConfig.signUp;
    }

    public boolean isMessageEnabled() {
        return forumConfig != null && forumConfig.messages;
    }

    public boolean isConversationEnabled() {
        return forumConfig != null && forumConfig.conversations;
    }

    public boolean isPeopleEnabled() {
        return forumConfig != null && forumConfig.people;
    }

    public boolean isStatisticsEnabled() {
        return forumConfig != null && forumConfig.statistics;
    }

    public boolean allowsGuestSearch() {
        return forumConfig != null && forumConfig.guestSearch;
    }
}
