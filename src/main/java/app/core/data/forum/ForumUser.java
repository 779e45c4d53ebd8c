/*
 * One forum member, as ForumService reads it from a user struct.
 */
package app.core.data.forum;

import java.util.Date;

public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
    public Date lastSeen;
}
