/*
 * Holds the feature switches ForumService reads from the forum's config call. All of them are
 * false until set.
 */
package app.core.data.forum;

/**
 * The features a forum server reports.
 */
public class ForumConfig {
    public boolean signUp;
    public boolean messages;
    public boolean conversations;
    public boolean people;
    public boolean statistics;
    public boolean guestSearch;
}
