/*
 * The forum's counts. Each stays null when the server's struct lacks it.
 */
package app.core.data.forum;

public class ForumStatistics {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
