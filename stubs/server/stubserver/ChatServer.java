// Stand-in for the app's chat server: the chat calls and socket.io at the chat host, HTTPS on this machine.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat calls ({@code https://<chat host>:<chat_port>/chat/...}, GET or PUT with the fields in
 * the query) and socket.io (Engine.IO 3, netty-socketio) on one port. Users and tokens come from
 * the API stand-in's {@link ApiStore}; the chats are seeded from its "chats" list. A client logs
 * in with its token ("login"); each new message is pushed to every user of its chat, the sender
 * included, as "new message" {id, by, msg, timestamp} and as "new chat" {id, name, last_message,
 * image, timestamp, cns}. Timestamps are epoch milliseconds.
 */
public final class ChatServer {

    static final class Msg {
        int by;
        String text;
        long timestamp;
    }

    static final class Chat {
        String id;
        final Set<Integer> users = new LinkedHashSet<>();
        final List<Msg> msgs = new ArrayList<>();
        /** Unread messages per user id. */
        final Map<Integer, Integer> unread = new HashMap<>();
        /** A user who deleted the chat sees only the messages after this time. */
        final Map<Integer, Long> clearedAt = new HashMap<>();
    }

    private final ApiStore store;
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private final Map<String, ApiServer.Endpoint> routes = new HashMap<>();
    private final boolean log = Boolean.getBoolean("stub.log");
    private SocketIOServer io;
    private int nextChatId;

    private ChatServer(ApiStore store) throws JSONException {
        this.store = store;
        routes.put("chat/get_all_chats", this::allChats);
        routes.put("chat/get_chat_users", this::chatUsers);
        routes.put("chat/get_messages", this::messages);
        routes.put("chat/new_message", this::newMessage);
        routes.put("chat/opened_message", this::opened);
        routes.put("chat/delete_chat", this::delete);
        reset();
    }

    /**
     * Starts the server on stub.address (default 127.0.0.1) and the given port, with the TLS key
     * of the API stand-in (stub.keystore, password stubpass).
     */
    public static ChatServer start(ApiStore store, int port) throws IOException, JSONException {
        ChatServer chat = new ChatServer(store);
        Configuration config = new Configuration();
        config.setHostname(System.getProperty("stub.address", "127.0.0.1"));
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        config.setSSLProtocol("TLS");
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12")));
        config.setKeyStorePassword(System.getProperty("stub.keystore.password", "stubpass"));
        chat.io = new SocketIOServer(config);
        chat.io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                // The chat calls share the port: every request outside /socket.io/ is answered here.
                pipeline.addBefore(AUTHORIZE_HANDLER, "chatCalls", chat.new Calls());
            }
        });
        chat.io.addEventListener("login", String.class, (client, token, ack) -> chat.login(client, token));
        chat.io.start();
        return chat;
    }

    public void stop() {
        io.stop();
    }

    /** Puts the chats back to the seed and drops every socket. */
    public void reset() throws JSONException {
        synchronized (store) {
            chats.clear();
            nextChatId = 1;
            long now = System.currentTimeMillis();
            JSONArray seed = store.seed.optJSONArray("chats");
            for (int i = 0; seed != null && i < seed.length(); i++) {
                JSONObject j = seed.getJSONObject(i);
                Chat c = new Chat();
                c.id = j.getString("id");
                JSONArray users = j.getJSONArray("users");
                for (int u = 0; u < users.length(); u++) {
                    c.users.add(users.getInt(u));
                }
                JSONArray msgs = j.getJSONArray("messages");
                for (int m = 0; m < msgs.length(); m++) {
                    JSONObject mj = msgs.getJSONObject(m);
                    Msg msg = new Msg();
                    msg.by = mj.getInt("by");
                    msg.text = mj.getString("msg");
                    msg.timestamp = now - mj.optLong("minutes_ago", 0) * 60_000L;
                    c.msgs.add(msg);
                }
                JSONObject unread = j.optJSONObject("unread");
                for (String k : unread == null ? new ArrayList<String>() : ApiStore.keys(unread)) {
                    c.unread.put(Integer.parseInt(k), unread.getInt(k));
                }
                chats.put(c.id, c);
                nextChatId = Math.max(nextChatId, Integer.parseInt(c.id) + 1);
            }
        }
        if (io != null) {
            for (SocketIOClient client : io.getAllClients()) {
                client.disconnect();
            }
        }
    }

    // ---------------------------------------------------------------- for tests

    /** Another user writes in a chat, as the app's chat/new_message does. */
    public void say(String nick, String chatId, String text) throws JSONException {
        synchronized (store) {
            post(store.userByNick(nick), chats.get(chatId), text);
        }
    }

    /** The texts of a chat, oldest first. */
    public List<String> texts(String chatId) {
        synchronized (store) {
            List<String> list = new ArrayList<>();
            for (Msg m : chats.get(chatId).msgs) {
                list.add(m.text);
            }
            return list;
        }
    }

    public int unread(String nick, String chatId) {
        synchronized (store) {
            return chats.get(chatId).unread.getOrDefault(store.userByNick(nick).id, 0);
        }
    }

    /** Whether the chat is in this user's list (it has messages the user has not deleted). */
    public boolean listed(String nick, String chatId) {
        synchronized (store) {
            Chat c = chats.get(chatId);
            return c != null && !visible(c, store.userByNick(nick).id).isEmpty();
        }
    }

    /** The id of the chat between just these two users, or null. */
    public String chatBetween(String nick1, String nick2) {
        synchronized (store) {
            Chat c = find(store.userByNick(nick1).id, store.userByNick(nick2).id);
            return c == null ? null : c.id;
        }
    }

    /** Whether a socket is logged in as this user. */
    public boolean online(String nick) {
        int id;
        synchronized (store) {
            id = store.userByNick(nick).id;
        }
        return !io.getRoomOperations(room(id)).getClients().isEmpty();
    }

    /** When the user was last seen by either server (ms). */
    public long lastSeen(String nick) {
        synchronized (store) {
            return store.userByNick(nick).lastSeen;
        }
    }

    // ---------------------------------------------------------------- socket.io

    private static String room(int userId) {
        return "user-" + userId;
    }

    private void login(SocketIOClient client, String token) {
        synchronized (store) {
            ApiStore.User u = store.userByToken(token);
            if (u != null) {
                u.lastSeen = System.currentTimeMillis();
                client.joinRoom(room(u.id));
            }
        }
    }

    private void push(int userId, String event, Map<String, Object> data) {
        io.getRoomOperations(room(userId)).sendEvent(event, data);
    }

    // ---------------------------------------------------------------- chats

    /** The caller; unlike the API's calls and the socket's login, these calls don't count as seen. */
    private ApiStore.User me(Request r) {
        ApiStore.User u = store.userByToken(r.str("token"));
        if (u == null) {
            throw new ApiServer.Fail("Sesión no válida");
        }
        return u;
    }

    private Chat chatOf(Request r, ApiStore.User me) {
        Chat c = chats.get(r.str("chat_id"));
        if (c == null || !c.users.contains(me.id)) {
            throw new ApiServer.Fail("No existe la conversación");
        }
        return c;
    }

    private Chat find(int a, int b) {
        for (Chat c : chats.values()) {
            if (c.users.size() == 2 && c.users.contains(a) && c.users.contains(b)) {
                return c;
            }
        }
        return null;
    }

    private List<Msg> visible(Chat c, int userId) {
        long cleared = c.clearedAt.getOrDefault(userId, Long.MIN_VALUE);
        List<Msg> list = new ArrayList<>();
        for (Msg m : c.msgs) {
            if (m.timestamp > cleared) {
                list.add(m);
            }
        }
        return list;
    }

    /** The other user of a two-user chat, seen from userId; null for a group. */
    private ApiStore.User other(Chat c, int userId) {
        if (c.users.size() != 2) {
            return null;
        }
        for (int id : c.users) {
            if (id != userId) {
                return store.users.get(id);
            }
        }
        return null;
    }

    /** The chat as the list shows it to this user: {name, last_message, image?, timestamp, cns}. */
    private Map<String, Object> summary(Chat c, int userId) {
        List<Msg> msgs = visible(c, userId);
        Msg last = msgs.get(msgs.size() - 1);
        ApiStore.User other = other(c, userId);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", c.id);
        o.put("name", other != null ? other.nick : "Grupo " + c.id);
        o.put("last_message", last.text);
        if (other != null && other.image != null) {
            o.put("image", ApiStore.imageUrl(other.image));
        }
        o.put("timestamp", last.timestamp);
        o.put("cns", c.unread.getOrDefault(userId, 0));
        return o;
    }

    private static Map<String, Object> message(Chat c, Msg m) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", c.id);
        o.put("by", m.by);
        o.put("msg", m.text);
        o.put("timestamp", m.timestamp);
        return o;
    }

    private void post(ApiStore.User by, Chat c, String text) {
        ApiStore.User other = other(c, by.id);
        if (other != null && store.blockedBetween(by, other)) {
            throw new ApiServer.Fail("No puedes escribir a este usuario");
        }
        Msg m = new Msg();
        m.by = by.id;
        m.text = text;
        m.timestamp = Math.max(System.currentTimeMillis(), c.msgs.isEmpty() ? 0 : c.msgs.get(c.msgs.size() - 1).timestamp + 1);
        c.msgs.add(m);
        for (int id : c.users) {
            if (id != by.id) {
                c.unread.merge(id, 1, Integer::sum);
            }
        }
        for (int id : c.users) {
            push(id, "new chat", summary(c, id));
            push(id, "new message", message(c, m));
        }
    }

    /**
     * GET chat/get_all_chats: pending_notify (1: only the chats with unread messages). An object
     * keyed by chat id: {name, last_message, image?, timestamp, cns}.
     */
    private JSONObject allChats(Request r) throws JSONException {
        ApiStore.User me = me(r);
        boolean pending = r.integer("pending_notify", 0) == 1;
        JSONObject o = new JSONObject();
        for (Chat c : chats.values()) {
            if (c.users.contains(me.id) && !visible(c, me.id).isEmpty()
                    && (!pending || c.unread.getOrDefault(me.id, 0) > 0)) {
                Map<String, Object> s = summary(c, me.id);
                s.remove("id");
                o.put(c.id, new JSONObject(s));
            }
        }
        return o;
    }

    /**
     * GET chat/get_chat_users: chat_id, or user_id (the two-user chat with that user, made when
     * missing). {"chatId": {"userId": 1, ...}}; {} for no such user.
     */
    private JSONObject chatUsers(Request r) throws JSONException {
        ApiStore.User me = me(r);
        Chat c;
        if (r.has("chat_id")) {
            c = chatOf(r, me);
        } else {
            ApiStore.User u = store.users.get(r.integer("user_id", -1));
            if (u == null || u.id == me.id) {
                return new JSONObject();
            }
            c = find(me.id, u.id);
            if (c == null) {
                c = new Chat();
                c.id = Integer.toString(nextChatId++);
                c.users.add(me.id);
                c.users.add(u.id);
                chats.put(c.id, c);
            }
        }
        JSONObject users = new JSONObject();
        for (int id : c.users) {
            users.put(Integer.toString(id), 1);
        }
        JSONObject o = new JSONObject();
        o.put(c.id, users);
        return o;
    }

    /** GET chat/get_messages: chat_id. {msgs[{id, by, msg, timestamp}]}; the chat counts as read. */
    private JSONObject messages(Request r) throws JSONException {
        ApiStore.User me = me(r);
        Chat c = chatOf(r, me);
        JSONArray msgs = new JSONArray();
        for (Msg m : visible(c, me.id)) {
            msgs.put(new JSONObject(message(c, m)));
        }
        c.unread.remove(me.id);
        JSONObject o = new JSONObject();
        o.put("msgs", msgs);
        return o;
    }

    /** PUT chat/new_message: chat_id, msg (and the names and images for a push notice). {status}. */
    private JSONObject newMessage(Request r) throws JSONException {
        ApiStore.User me = me(r);
        Chat c = chatOf(r, me);
        String text = r.str("msg");
        if (text == null || text.isEmpty()) {
            throw new ApiServer.Fail("Mensaje vacío");
        }
        post(me, c, text);
        return ApiServer.ok();
    }

    /** PUT chat/opened_message: chat_id. {status}. */
    private JSONObject opened(Request r) throws JSONException {
        ApiStore.User me = me(r);
        chatOf(r, me).unread.remove(me.id);
        return ApiServer.ok();
    }

    /** PUT /chat/delete_chat: chat_id. The chat leaves this user's list until a new message. */
    private JSONObject delete(Request r) throws JSONException {
        ApiStore.User me = me(r);
        Chat c = chatOf(r, me);
        c.clearedAt.put(me.id, c.msgs.isEmpty() ? Long.MIN_VALUE : c.msgs.get(c.msgs.size() - 1).timestamp);
        c.unread.remove(me.id);
        JSONObject o = ApiServer.ok();
        o.put("chat_id", c.id);
        return o;
    }

    // ---------------------------------------------------------------- HTTP

    /** Answers the chat calls in the socket.io server's pipeline; socket.io requests go on. */
    private final class Calls extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest)
                    || new QueryStringDecoder(((FullHttpRequest) msg).uri()).path().startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            HttpResponseStatus status = HttpResponseStatus.OK;
            byte[] body;
            String path = new QueryStringDecoder(req.uri()).path().replaceAll("^/+", "");
            try {
                Request r = new Request(req.method().name(), path);
                int q = req.uri().indexOf('?');
                r.addUrlEncoded(q >= 0 ? req.uri().substring(q + 1) : null);
                r.addUrlEncoded(req.content().toString(StandardCharsets.UTF_8));
                ApiServer.Endpoint e = routes.get(r.route());
                if (e == null) {
                    status = HttpResponseStatus.NOT_FOUND;
                    body = new byte[0];
                } else {
                    Object reply;
                    synchronized (store) {
                        reply = e.handle(r);
                    }
                    body = reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (ApiServer.Fail f) {
                body = f.reply.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception ex) {
                ex.printStackTrace();
                status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
                body = new byte[0];
            } finally {
                req.release();
            }
            if (log) {
                System.out.println("CHAT " + req.method() + " /" + path + " -> " + status.code());
            }
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
            HttpUtil.setContentLength(res, body.length);
            boolean keepAlive = HttpUtil.isKeepAlive(req);
            HttpUtil.setKeepAlive(res, keepAlive);
            if (keepAlive) {
                ctx.writeAndFlush(res);
            } else {
                ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }
}
