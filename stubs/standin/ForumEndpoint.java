/*
 * Stand-in for the forum server's XML-RPC endpoint, answered with Apache XML-RPC's server classes
 * from in-memory data made at start: members (three who can sign in, name and password below),
 * forum threads and their posts, and the members' conversations. Methods:
 *   forum.config()                          feature flags
 *   session.open(name, password)            an API key; session.close(key) true if it was open
 *   user.register(name, password)           a new member, signed in: an API key; a name taken is refused
 *   user.current(key)                       {user_id, user_name, avatar_url, last_seen}
 *   user.online()                           those seen within the online window, by name: user structs
 *   user.get(id)                            the member with the id, as a list of one (none if unknown)
 *   forum.statistics()                      {threads, posts, members, active_members, online, guests}
 *   conversation.list(key, page, size)      the member's conversations, newest first, page 0 first:
 *                                           {id, title, author (a member id), date, user_info},
 *                                           user_info maps member ids to {icon_url, username (base64)}
 *   conversation.create(key, to, title, message)   the new conversation's id
 *   conversation.search(key, query)         the member's conversations whose title or a message
 *                                           holds the query (any case), as conversation.list
 *   message.list(key, id)                   the conversation's messages, oldest first, or with id ""
 *                                           those others sent the member, newest first:
 *                                           {author (a name), date, text}
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClientRequestImpl;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.DefaultXMLWriterFactory;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.util.SAXParsers;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ForumEndpoint implements HttpHandler {
    static final long ONLINE_WINDOW = 15 * 60 * 1000L;

    static class Member {
        String id, login, name, password;
        long lastSeen;
    }

    static class Message {
        Member author;
        Date date;
        String text;
    }

    static class Conversation {
        String id, title;
        Member author;
        Date date;
        List<Member> members = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
    }

    private final XmlRpcServer server = new XmlRpcServer();
    private final List<Member> members = new ArrayList<>();
    private final List<int[]> threads = new ArrayList<>(); // each thread: its posts' authors
    private final List<Long> guestVisits = new ArrayList<>();
    private final Map<String, Member> sessions = new HashMap<>();
    private final List<Conversation> conversations = new ArrayList<>(); // newest first

    public ForumEndpoint() {
        server.setHandlerMapping(name -> this::execute);
        long now = System.currentTimeMillis();
        String[][] people = {{"asha", "Asha Menon", "curry-leaf"}, {"ravi", "Ravi Kumar", "cardamom"},
                {"meera", "Meera Nair", "tamarind"}};
        for (String[] person : people) {
            addMember(person[0], person[1], person[2], now - 86400000L);
        }
        while (members.size() < 12345) {
            int n = members.size() + 1;
            addMember("member" + n, "Member " + n, null, now - (n * 37L % 2000) * 60000L);
        }
        for (int t = 0; t < 1480; t++) {
            int[] authors = new int[1 + t * 7 % 9];
            for (int p = 0; p < authors.length; p++) {
                authors[p] = (t * 31 + p * 17) % 640;
            }
            threads.add(authors);
        }
        for (int g = 0; g < 60; g++) {
            guestVisits.add(now - g * 41000L);
        }
        String[] topics = {"Biryani rice ratio", "Fish curry with kudampuli", "Appam batter",
                "Payasam for Onam", "Sambar powder at home"};
        for (int i = 0; i < 45; i++) {
            Conversation conversation = new Conversation();
            conversation.id = "c" + (45 - i);
            conversation.title = topics[i % topics.length] + " " + (45 - i);
            conversation.members.add(members.get(0));
            conversation.members.add(members.get(1 + i % 2));
            conversation.author = conversation.members.get(i % 3 == 0 ? 0 : 1);
            conversation.date = new Date(now - i * 5 * 3600000L);
            addMessage(conversation, conversation.author, "How do you make it? " + conversation.title, conversation.date);
            conversations.add(conversation);
        }
    }

    private void addMember(String login, String name, String password, long lastSeen) {
        Member member = new Member();
        member.id = "u" + (members.size() + 1);
        member.login = login;
        member.name = name;
        member.password = password;
        member.lastSeen = lastSeen;
        members.add(member);
    }

    private static void addMessage(Conversation conversation, Member author, String text, Date date) {
        Message message = new Message();
        message.author = author;
        message.text = text;
        message.date = date;
        conversation.messages.add(message);
    }

    private String open(Member member, long now) {
        String key = UUID.randomUUID().toString();
        sessions.put(key, member);
        member.lastSeen = now;
        return key;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            XmlRpcRequestParser parser = new XmlRpcRequestParser(config, server.getTypeFactory());
            XMLReader reader = SAXParsers.newXMLReader();
            reader.setContentHandler(parser);
            reader.parse(new InputSource(exchange.getRequestBody()));
            XmlRpcWriter writer = new XmlRpcWriter(config,
                    new DefaultXMLWriterFactory().getXmlWriter(config, out), server.getTypeFactory());
            try {
                writer.write(config, server.execute(new XmlRpcClientRequestImpl(config, parser.getMethodName(), parser.getParams())));
            } catch (XmlRpcException fault) {
                writer.write(config, fault.code, fault.getMessage());
            }
        } catch (Exception ex) {
            byte[] message = String.valueOf(ex).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, message.length);
            exchange.getResponseBody().write(message);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, out.size());
        out.writeTo(exchange.getResponseBody());
        exchange.close();
    }

    private synchronized Object execute(XmlRpcRequest request) throws XmlRpcException {
        long now = System.currentTimeMillis();
        switch (request.getMethodName()) {
            case "forum.config": {
                Map<String, Object> flags = new HashMap<>();
                flags.put("sign_up", true);
                flags.put("messages", true);
                flags.put("conversations", true);
                flags.put("people", true);
                flags.put("statistics", true);
                flags.put("guest_search", false);
                return flags;
            }
            case "session.open":
                for (Member member : members) {
                    if (member.login.equals(request.getParameter(0)) && member.password != null
                            && member.password.equals(request.getParameter(1))) {
                        return open(member, now);
                    }
                }
                throw new XmlRpcException(1, "Wrong name or password");
            case "user.register": {
                String login = (String) request.getParameter(0);
                for (Member member : members) {
                    if (member.login.equals(login)) {
                        throw new XmlRpcException(5, "The name " + login + " is taken");
                    }
                }
                addMember(login, login, (String) request.getParameter(1), now);
                return open(members.get(members.size() - 1), now);
            }
            case "session.close":
                return sessions.remove(request.getParameter(0)) != null;
            case "user.current":
                return user(member(request));
            case "user.online": {
                List<Member> online = online(now);
                online.sort(Comparator.comparing(member -> member.name));
                List<Object> users = new ArrayList<>();
                for (Member member : online) {
                    users.add(user(member));
                }
                return users.toArray();
            }
            case "user.get": {
                List<Object> users = new ArrayList<>();
                for (Member member : members) {
                    if (member.id.equals(request.getParameter(0))) {
                        users.add(user(member));
                    }
                }
                return users.toArray();
            }
            case "forum.statistics": {
                int posts = 0;
                Set<Integer> authors = new HashSet<>();
                for (int[] thread : threads) {
                    posts += thread.length;
                    for (int author : thread) {
                        authors.add(author);
                    }
                }
                int online = online(now).size();
                int guests = 0;
                for (long visit : guestVisits) {
                    if (now - visit < ONLINE_WINDOW) {
                        guests++;
                    }
                }
                Map<String, Object> counts = new HashMap<>();
                counts.put("threads", threads.size());
                counts.put("posts", posts);
                counts.put("members", members.size());
                counts.put("active_members", authors.size());
                counts.put("online", online + guests);
                counts.put("guests", guests);
                return counts;
            }
            case "conversation.list": {
                Member member = member(request);
                int page = (Integer) request.getParameter(1);
                int size = (Integer) request.getParameter(2);
                List<Object> items = new ArrayList<>();
                int index = 0;
                for (Conversation conversation : conversations) {
                    if (conversation.members.contains(member) && index++ >= page * size && items.size() < size) {
                        items.add(struct(conversation));
                    }
                }
                return items.toArray();
            }
            case "conversation.create": {
                Member member = member(request);
                for (Member to : members) {
                    if (to.login.equals(request.getParameter(1))) {
                        Conversation conversation = new Conversation();
                        conversation.id = "c" + (conversations.size() + 1);
                        conversation.title = (String) request.getParameter(2);
                        conversation.author = member;
                        conversation.members.add(member);
                        conversation.members.add(to);
                        conversation.date = new Date(now);
                        addMessage(conversation, member, (String) request.getParameter(3), conversation.date);
                        conversations.add(0, conversation);
                        return conversation.id;
                    }
                }
                throw new XmlRpcException(3, "No member named " + request.getParameter(1));
            }
            case "conversation.search": {
                Member member = member(request);
                String query = ((String) request.getParameter(1)).toLowerCase();
                List<Object> items = new ArrayList<>();
                for (Conversation conversation : conversations) {
                    boolean holds = conversation.title.toLowerCase().contains(query);
                    for (Message message : conversation.messages) {
                        holds |= message.text.toLowerCase().contains(query);
                    }
                    if (holds && conversation.members.contains(member)) {
                        items.add(struct(conversation));
                    }
                }
                return items.toArray();
            }
            case "message.list": {
                Member member = member(request);
                String id = (String) request.getParameter(1);
                List<Message> messages = new ArrayList<>();
                for (Conversation conversation : conversations) {
                    if (conversation.members.contains(member)) {
                        for (Message message : conversation.messages) {
                            if (id.isEmpty() ? message.author != member : conversation.id.equals(id)) {
                                messages.add(message);
                            }
                        }
                    }
                }
                if (id.isEmpty()) {
                    messages.sort(Comparator.comparing((Message message) -> message.date).reversed());
                }
                List<Object> items = new ArrayList<>();
                for (Message message : messages) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("author", message.author.name);
                    item.put("date", message.date);
                    item.put("text", message.text);
                    items.add(item);
                }
                return items.toArray();
            }
            default:
                throw new XmlRpcException(4, "No method " + request.getMethodName());
        }
    }

    // The members seen within the online window.
    private List<Member> online(long now) {
        List<Member> online = new ArrayList<>();
        for (Member member : members) {
            if (now - member.lastSeen < ONLINE_WINDOW) {
                online.add(member);
            }
        }
        return online;
    }

    private Member member(XmlRpcRequest request) throws XmlRpcException {
        Member member = sessions.get(request.getParameter(0));
        if (member == null) {
            throw new XmlRpcException(2, "Please sign in");
        }
        member.lastSeen = System.currentTimeMillis();
        return member;
    }

    private static Map<String, Object> user(Member member) {
        Map<String, Object> user = new HashMap<>();
        user.put("user_id", member.id);
        user.put("user_name", member.name);
        user.put("avatar_url", "");
        user.put("last_seen", new Date(member.lastSeen));
        return user;
    }

    private static Map<String, Object> struct(Conversation conversation) {
        Map<String, Object> item = new HashMap<>();
        item.put("id", conversation.id);
        item.put("title", conversation.title);
        item.put("author", conversation.author.id);
        item.put("date", conversation.date);
        Map<String, Object> userInfo = new HashMap<>();
        for (Member member : conversation.members) {
            Map<String, Object> user = new HashMap<>();
            user.put("icon_url", "");
            user.put("username", member.name.getBytes(StandardCharsets.UTF_8));
            userInfo.put(member.id, user);
        }
        item.put("user_info", userInfo);
        return item;
    }
}
