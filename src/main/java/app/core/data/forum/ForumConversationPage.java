/*
 * One page of conversations, as getConversations returns it.
 */
package app.core.data.forum;

import java.util.List;

public class ForumConversationPage {
    public List<ForumConversation> items;
}
