/*
 * One message in a conversation, as the forum returns it.
 */
package app.core.data.forum;

import java.util.Date;

public class ForumMessage {
    public String author;
    public Date date;
    public String text;
}
