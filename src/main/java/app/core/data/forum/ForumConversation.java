/*
 * One conversation as the forum lists it, filled field by field from the server's struct.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.Map;

public class ForumConversation {
    public String id;
    public String title;
    public String author;
    public Date date;
    /**
     * The server's user structs keyed by author, as the XML-RPC client returns them.
     */
    public Map<String, Object> userInfo;
}
