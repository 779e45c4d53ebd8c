/*
 * Talks XML-RPC to each forum module's server and turns the returned structs into the forum data
 * classes. Modules are created from the app metadata the first time they are asked for, then
 * cached in a map guarded by this object's lock. The session key and URL are volatile fields
 * shared by every module. Session calls read them at call time and fall back to the module URL and
 * an empty key. Public methods either fill a module in place and only log failures, or return a
 * ServiceResult holding the data or the error message.
 */
package app.core.service;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import app.core.data.forum.ForumConfig;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumConversationPage;
import app.core.data.forum.ForumMessage;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumStatistics;
import app.core.data.forum.ForumUser;
import app.core.util.ErrorLogger;

/**
 * The forum modules' client: an XML-RPC client to each module's forum URL (the metadata module's
 * Url). There is one session: the API key sign-in issued and the URL that issued it.
 */
public class ForumService {

    /**
     * success stays false unless the call returns. On failure data stays null and message holds
     * the exception's message, which may itself be null.
     */
    public static class ServiceResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    private final ApplicationContext appContext;
    /**
     * Keyed by metadata module id. It is touched only inside getForumModule and resetSession, and
     * both are synchronized.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /**
     * Volatile, so a key set by a sign-in on one thread is seen by calls on other threads. logout,
     * sessionUrl and sessionKey copy these fields to locals, so a reset between check and use
     * cannot change what they send.
     */
    private volatile String apiKey;
    private volatile String apiUrl;

    public ForumService(ApplicationContext context) {
        appContext = context;
    }

    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        // The result is null when no metadata module has the id. Nothing is cached in that case,
        // so the next call searches the metadata again.
        if (module == null) {
            // The loop does not stop at a match. If several metadata modules share the id, the
            // last one's Url is the one kept.
            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                if (metadataModule.Id == moduleId) {
                    module = new ForumModule();
                    module.moduleId = moduleId;
                    module.url = metadataModule.Url;
                    modules.put(moduleId, module);
                }
            }
        }
        return module;
    }

    /**
     * Loads the forum's feature flags into the module; a failure is logged and leaves them unset.
     */
    public void loadForumConfig(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        try {
            // A null module or a failed call throws inside the try and is only logged.
            Map<?, ?> flags = (Map<?, ?>) call(module.url, "forum.config");
            ForumConfig config = new ForumConfig();
            // Each flag is unboxed, so a flag missing from the struct is null and throws here.
            // That happens before module.forumConfig is assigned, so the module keeps its earlier
            // config (null at first) and every feature check stays false.
            config.signUp = (Boolean) flags.get("sign_up");
            config.messages = (Boolean) flags.get("messages");
            config.conversations = (Boolean) flags.get("conversations");
            config.people = (Boolean) flags.get("people");
            config.statistics = (Boolean) flags.get("statistics");
            config.guestSearch = (Boolean) flags.get("guest_search");
            module.forumConfig = config;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public boolean isLoggedIn() {
        return apiKey != null;
    }

    /**
     * Restores the session from a saved key and the URL that issued it (none when the key is null).
     */
    public void login(String apiKey, String apiUrl) {
        this.apiKey = apiKey;
        this.apiUrl = apiUrl;
    }

    /**
     * Signs in with a member's name and password; the session then holds the key the forum issued
     * (the result's data), valid at the module's URL.
     */
    public ServiceResult<String> signIn(long moduleId, String name, String password) {
        return openSession(moduleId, "session.open", name, password);
    }

    /**
     * Registers a new member with the forum, which refuses a name already taken, and signs them in
     * as signIn does.
     */
    public ServiceResult<String> signUp(long moduleId, String name, String password) {
        return openSession(moduleId, "user.register", name, password);
    }

    private ServiceResult<String> openSession(long moduleId, String method, String name, String password) {
        // Read before result(), so an id with no metadata module throws to the caller instead of
        // returning a failed result.
        String url = getForumModule(moduleId).url;
        // The forum's answer is the session key. An answer that is not a string fails the cast and
        // is reported through the result, like a refused call.
        ServiceResult<String> result = result(() -> (String) call(url, method, name, password));
        if (result.success) {
            // Binds the key to the URL that issued it. Later session calls go to that forum even
            // when they are made with another module id.
            login(result.data, url);
        }
        return result;
    }

    /**
     * Loads the session's member into the module; without a session, or when the forum refuses
     * the key, the module keeps no user.
     */
    public void loadUser(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        if (apiKey == null) {
            return;
        }
        try {
            // Asks the session's URL, not the module's. A refused key or a failed call is logged
            // and leaves module.user as it was.
            module.user = user((Map<?, ?>) call(apiUrl, "user.current", apiKey));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Ends the session here first, so a load that starts meanwhile finds it signed out, then
     * tells the forum. Returns whether the forum closed it.
     */
    public boolean logout(long moduleId) {
        // Copied before resetSession clears the fields, so the close request still carries the old
        // key and URL.
        String key = apiKey;
        String url = apiUrl;
        resetSession();
        if (key == null) {
            return false;
        }
        try {
            // An answer that is not a boolean fails the cast and counts as not closed. The local
            // session is gone either way.
            return (Boolean) call(url, "session.close", key);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /**
     * Clears the user of every cached module, not only the one signing out, because they all share
     * this one session.
     */
    public synchronized void resetSession() {
        apiKey = null;
        apiUrl = null;
        for (ForumModule module : modules.values()) {
            module.user = null;
        }
    }

    public ServiceResult<ForumStatistics> getStatistics(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        return result(() -> {
            Map<?, ?> counts = (Map<?, ?>) call(module.url, "forum.statistics");
            ForumStatistics statistics = new ForumStatistics();
            // Integer casts keep a missing count as null instead of throwing. Unlike the config
            // flags, one absent field does not fail the whole result.
            statistics.totalThreads = (Integer) counts.get("threads");
            statistics.totalPosts = (Integer) counts.get("posts");
            statistics.totalMembers = (Integer) counts.get("members");
            statistics.activeMembers = (Integer) counts.get("active_members");
            statistics.totalOnline = (Integer) counts.get("online");
            statistics.guestOnline = (Integer) counts.get("guests");
            return statistics;
        });
    }

    /**
     * The session member's conversations, page by page (the first page is 0), newest first.
     */
    public ServiceResult<ForumConversationPage> getConversations(long moduleId, int page, int size) {
        return result(() -> {
            ForumConversationPage data = new ForumConversationPage();
            // moduleId picks the URL only when there is no session. With a session, the list comes
            // from the forum that issued the key.
            data.items = conversations(call(sessionUrl(moduleId), "conversation.list", sessionKey(), page, size));
            return data;
        });
    }

    /**
     * The session member's conversations whose title or a message holds the query.
     */
    public ServiceResult<List<ForumConversation>> searchConversations(long moduleId, String query) {
        return result(() -> conversations(call(sessionUrl(moduleId), "conversation.search", sessionKey(), query)));
    }

    private static List<ForumConversation> conversations(Object items) {
        List<ForumConversation> conversations = new ArrayList<>();
        // The XML-RPC client gives arrays as Object[], structs as maps and dateTime values as
        // Date. Any other shape fails a cast, and through result() the whole list fails with it.
        for (Object item : (Object[]) items) {
            Map<?, ?> struct = (Map<?, ?>) item;
            ForumConversation conversation = new ForumConversation();
            conversation.id = (String) struct.get("id");
            conversation.title = (String) struct.get("title");
            conversation.author = (String) struct.get("author");
            conversation.date = (Date) struct.get("date");
            // Assigned as returned, with no copy. It is null when the struct has no user_info.
            @SuppressWarnings("unchecked")
            Map<String, Object> userInfo = (Map<String, Object>) struct.get("user_info");
            conversation.userInfo = userInfo;
            conversations.add(conversation);
        }
        return conversations;
    }

    /**
     * Starts a conversation with a member (by sign-in name); the result's data is its id.
     */
    public ServiceResult<String> newConversation(long moduleId, String to, String title, String message) {
        return result(() -> (String) call(sessionUrl(moduleId), "conversation.create", sessionKey(), to, title, message));
    }

    /**
     * A conversation's messages, oldest first; with no conversation id, the messages other
     * members sent the session member, newest first.
     */
    public ServiceResult<List<ForumMessage>> getMessages(long moduleId, String conversationId) {
        return result(() -> {
            List<ForumMessage> messages = new ArrayList<>();
            // Standard XML-RPC has no null value, and the client rejects null parameters unless
            // extensions are enabled, so a missing id is sent as an empty string.
            for (Object item : (Object[]) call(sessionUrl(moduleId), "message.list", sessionKey(), conversationId != null ? conversationId : "")) {
                Map<?, ?> struct = (Map<?, ?>) item;
                ForumMessage message = new ForumMessage();
                message.author = (String) struct.get("author");
                message.date = (Date) struct.get("date");
                message.text = (String) struct.get("text");
                messages.add(message);
            }
            return messages;
        });
    }

    /**
     * The members the forum counts as online now, by name.
     */
    public ServiceResult<List<ForumUser>> getOnlineUsers(long moduleId) {
        // Uses the module URL and sends no session key.
        return users(getForumModule(moduleId).url, "user.online");
    }

    /**
     * The member with the id: a list of one, or none when the forum knows no such member.
     */
    public ServiceResult<List<ForumUser>> getProfile(long moduleId, String userId) {
        return users(getForumModule(moduleId).url, "user.get", userId);
    }

    private static ServiceResult<List<ForumUser>> users(String url, String method, Object... params) {
        return result(() -> {
            List<ForumUser> users = new ArrayList<>();
            // params is passed on as call's varargs array itself. A userId therefore arrives as
            // the method's single parameter, and an empty array sends no parameters.
            for (Object item : (Object[]) call(url, method, params)) {
                users.add(user((Map<?, ?>) item));
            }
            return users;
        });
    }

    private static ForumUser user(Map<?, ?> member) {
        ForumUser user = new ForumUser();
        // A missing field stays null. A value of another type fails its cast.
        user.userId = (String) member.get("user_id");
        user.userName = (String) member.get("user_name");
        user.avatarUrl = (String) member.get("avatar_url");
        user.lastSeen = (Date) member.get("last_seen");
        return user;
    }

    // A call the forum refuses, or that cannot reach it, fails with the exception's message.
    private static <T> ServiceResult<T> result(Callable<T> call) {
        ServiceResult<T> result = new ServiceResult<>();
        try {
            result.data = call.call();
            result.success = true;
        } catch (Exception ex) {
            // getMessage() can be null, so a failed result may carry no message. data stays null.
            result.message = ex.getMessage();
        }
        return result;
    }

    // Without a session the forum is asked with an empty key, and its refusal is the message.
    private String sessionUrl(long moduleId) {
        String url = apiUrl;
        // The field is read once into a local, so a reset between the check and the return cannot
        // yield null.
        return url != null ? url : getForumModule(moduleId).url;
    }

    private String sessionKey() {
        // Read once for the same reason as in sessionUrl.
        String key = apiKey;
        return key != null ? key : "";
    }

    private static Object call(String url, String method, Object... params) throws Exception {
        // A new client for each call, so calls share no connection or configuration and can run on
        // several threads at once.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // A null or malformed URL throws MalformedURLException, which callers report like a
        // refused call.
        config.setServerURL(new URL(url));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client.execute(method, params);
    }
}
