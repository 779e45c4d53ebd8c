package app.core.service;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.core.data.forum.ForumConfig;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumConversationPage;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumStatistics;
import app.core.data.forum.ForumUser;
import app.core.util.ErrorLogger;

/**
 * The forum modules' client: an XML-RPC client to each module's forum URL (the metadata module's
 * Url). There is one session: the API key sign-in issued and the URL that issued it.
 */
public class ForumService {

    public static class ServiceResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    private final ApplicationContext appContext;
    private final Map<Long, ForumModule> modules = new HashMap<>();
    private volatile String apiKey;
    private volatile String apiUrl;

    public ForumService(ApplicationContext context) {
        appContext = context;
    }

    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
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
            Map<?, ?> flags = (Map<?, ?>) call(module.url, "forum.config");
            ForumConfig config = new ForumConfig();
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
        ForumModule module = getForumModule(moduleId);
        ServiceResult<String> result = new ServiceResult<>();
        try {
            result.data = (String) call(module.url, "session.open", name, password);
            result.success = true;
            login(result.data, module.url);
        } catch (Exception ex) {
            result.message = ex.getMessage();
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
            Map<?, ?> member = (Map<?, ?>) call(apiUrl, "user.current", apiKey);
            ForumUser user = new ForumUser();
            user.userId = (String) member.get("user_id");
            user.userName = (String) member.get("user_name");
            user.avatarUrl = (String) member.get("avatar_url");
            module.user = user;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Ends the session here first, so a load that starts meanwhile finds it signed out, then
     * tells the forum. Returns whether the forum closed it.
     */
    public boolean logout(long moduleId) {
        String key = apiKey;
        String url = apiUrl;
        resetSession();
        if (key == null) {
            return false;
        }
        try {
            return (Boolean) call(url, "session.close", key);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    public synchronized void resetSession() {
        apiKey = null;
        apiUrl = null;
        for (ForumModule module : modules.values()) {
            module.user = null;
        }
    }

    public ServiceResult<ForumStatistics> getStatistics(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        ServiceResult<ForumStatistics> result = new ServiceResult<>();
        try {
            Map<?, ?> counts = (Map<?, ?>) call(module.url, "forum.statistics");
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = (Integer) counts.get("threads");
            statistics.totalPosts = (Integer) counts.get("posts");
            statistics.totalMembers = (Integer) counts.get("members");
            statistics.activeMembers = (Integer) counts.get("active_members");
            statistics.totalOnline = (Integer) counts.get("online");
            statistics.guestOnline = (Integer) counts.get("guests");
            result.data = statistics;
            result.success = true;
        } catch (Exception ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    /**
     * The session member's conversations, page by page (the first page is 0), newest first.
     */
    public ServiceResult<ForumConversationPage> getConversations(long moduleId, int page, int size) {
        ServiceResult<ForumConversationPage> result = new ServiceResult<>();
        try {
            Object[] items = (Object[]) call(sessionUrl(moduleId), "conversation.list", sessionKey(), page, size);
            ForumConversationPage data = new ForumConversationPage();
            data.items = new ArrayList<>();
            for (Object item : items) {
                Map<?, ?> struct = (Map<?, ?>) item;
                ForumConversation conversation = new ForumConversation();
                conversation.id = (String) struct.get("id");
                conversation.title = (String) struct.get("title");
                conversation.author = (String) struct.get("author");
                conversation.date = (Date) struct.get("date");
                @SuppressWarnings("unchecked")
                Map<String, Object> userInfo = (Map<String, Object>) struct.get("user_info");
                conversation.userInfo = userInfo;
                data.items.add(conversation);
            }
            result.data = data;
            result.success = true;
        } catch (Exception ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    /**
     * Starts a conversation with a member (by sign-in name); the result's data is its id.
     */
    public ServiceResult<String> newConversation(long moduleId, String to, String title, String message) {
        ServiceResult<String> result = new ServiceResult<>();
        try {
            result.data = (String) call(sessionUrl(moduleId), "conversation.create", sessionKey(), to, title, message);
            result.success = true;
        } catch (Exception ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    // Without a session the forum is asked with an empty key, and its refusal is the message.
    private String sessionUrl(long moduleId) {
        String url = apiUrl;
        return url != null ? url : getForumModule(moduleId).url;
    }

    private String sessionKey() {
        String key = apiKey;
        return key != null ? key : "";
    }

    private static Object call(String url, String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(url));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client.execute(method, params);
    }
}
