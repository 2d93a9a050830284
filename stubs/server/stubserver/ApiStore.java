// Stand-in for the app's API server: the in-memory state, seeded from stubs/data/api-seed.json.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users, posts, comments, devices and the rest, as the endpoints change them. All access goes
 * through the server's lock on this object.
 */
public final class ApiStore {

    /** Where the app finds images, videos and downloads: the API host itself. */
    static final String BASE = System.getProperty("stub.public.base", "https://localhost");

    static final class User {
        int id;
        String nick;
        String mail;
        String password;
        String token;
        String image;
        /** The photo last uploaded for a template picture. */
        String templatePhoto;
        String bio = "";
        String city = "";
        String location;
        String googleId;
        String fbId;
        String banned;
        String cancelDate;
        int points;
        int experience;
        int referals;
        int badge;
        final List<Integer> medals = new ArrayList<>();
        final Set<Integer> following = new LinkedHashSet<>();
        final Set<Integer> blocked = new LinkedHashSet<>();
        final Map<String, String> links = new LinkedHashMap<>();
        /** Values of the profile attributes (labels in the seed's profile_attributes), by index. */
        final Map<Integer, String> attributes = new HashMap<>();
        final List<String> topics = new ArrayList<>();
        final Map<String, Boolean> notificationSettings = new LinkedHashMap<>();
        final List<JSONObject> notifications = new ArrayList<>();
        boolean unreadNotifications;
        final List<JSONObject> pointsLog = new ArrayList<>();
        final Map<String, Integer> actionCounts = new HashMap<>();
        final Set<String> awarded = new HashSet<>();
        String lastDaily = "";
        long lastSeen;
        boolean welcomed;
        final Map<Integer, String> folders = new LinkedHashMap<>();
        /** Saved post id to folder id (0 is the root folder). */
        final Map<Integer, Integer> saved = new LinkedHashMap<>();
        final Set<Integer> stickers = new HashSet<>();
        final Map<Integer, Integer> drawParticipations = new HashMap<>();
        final Map<Integer, Integer> redeemed = new HashMap<>();
    }

    static final class Post {
        int id;
        int userId;
        int type;
        int template;
        int category = -1;
        String title;
        String description;
        long created;
        final List<String> images = new ArrayList<>();
        final Set<Integer> likers = new LinkedHashSet<>();
        /** Voting user id to the chosen option (index into images). */
        final Map<Integer, Integer> votes = new LinkedHashMap<>();
        boolean canDownload;
        String video;
        int views;
        int shares;
        JSONArray parts;
        JSONArray ingredients;
        JSONArray attributes;
        JSONObject facets = new JSONObject();
    }

    static final class Comment {
        int id;
        int postId;
        int userId;
        int answering = -1;
        String text;
        String image;
        long created;
        final Set<Integer> likers = new LinkedHashSet<>();
    }

    static final class Device {
        String id;
        String country;
        String appVersion;
        String os;
        String registerToken;
        String referrer;
        String installSource;
        int userId;
        String location;
        /** Set when the server has blocked the device: the message its init answers. */
        String blocked;
        final List<String> opened = new ArrayList<>();
    }

    /** Points and medals that one action earned. */
    static final class Award {
        /** False when the same action on the same thing had been counted before. */
        boolean first = true;
        JSONObject points;
        final JSONArray medals = new JSONArray();

        void putInto(JSONObject reply) throws JSONException {
            if (points != null) {
                reply.put("points", points);
            }
            if (medals.length() > 0) {
                reply.put("medals", medals);
            }
        }
    }

    final JSONObject seed;
    final long started = System.currentTimeMillis();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<String, Device> devices = new HashMap<>();
    /** Seed settings (splash, app_features) that a test has replaced until the next reset. */
    final Map<String, JSONObject> settings = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final List<JSONObject> feedback = new ArrayList<>();
    final List<JSONObject> reports = new ArrayList<>();
    private int pageSize;
    final List<JSONObject> invites = new ArrayList<>();
    final Map<Integer, JSONObject> rewards = new LinkedHashMap<>();
    final Map<Integer, JSONObject> draws = new LinkedHashMap<>();
    int nextUserId = 1;
    int nextPostId = 1;
    int nextCommentId = 1;
    int nextFolderId = 1;
    int nextUpload = 1;

    ApiStore(JSONObject seed) throws JSONException {
        this.seed = seed;
        load();
    }

    static ApiStore fromFile(String path) throws IOException, JSONException {
        Path p = Paths.get(path);
        String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        return new ApiStore(new JSONObject(text));
    }

    /** Puts the state back to the seed. */
    public synchronized void reset() throws JSONException {
        users.clear();
        posts.clear();
        comments.clear();
        devices.clear();
        uploads.clear();
        feedback.clear();
        settings.clear();
        reports.clear();
        pageSize = 0;
        invites.clear();
        rewards.clear();
        draws.clear();
        nextUserId = nextPostId = nextCommentId = nextFolderId = nextUpload = 1;
        load();
    }

    /** Replaces the seed's splash or app_features (null for none) until the next reset. */
    public synchronized void setSetting(String key, JSONObject value) {
        settings.put(key, value);
    }

    JSONObject setting(String key) {
        return settings.containsKey(key) ? settings.get(key) : seed.optJSONObject(key);
    }

    /** Bans the nick: its next init or login answers the message. */
    public synchronized void ban(String nick, String message) {
        userByNick(nick).banned = message;
    }

    /** Blocks the device: its next init answers blocked with the message. */
    public synchronized void blockDevice(String deviceId, String message) {
        device(deviceId).blocked = message;
    }

    /** The device as the server knows it: its push token, referrer, install source, user and opened pushes. */
    public synchronized JSONObject deviceOf(String deviceId) throws JSONException {
        Device d = devices.get(deviceId);
        if (d == null) {
            return null;
        }
        JSONObject o = new JSONObject();
        o.put("register_token", d.registerToken);
        o.put("referrer", d.referrer);
        o.put("install_source", d.installSource);
        o.put("user", d.userId);
        o.put("opened", new JSONArray(d.opened));
        return o;
    }

    /** The token that logs this nick in now (it changes on logout), or null. */
    public synchronized String tokenOf(String nick) {
        User u = userByNick(nick);
        return u == null ? null : u.token;
    }

    /** The profile of a nick as its owner sees it, or null. */
    public synchronized JSONObject profileOf(String nick) throws JSONException {
        User u = userByNick(nick);
        return u == null ? null : profileJson(u, u, true);
    }

    /** A post as an anonymous reader sees it, or null. */
    public synchronized JSONObject postOf(int postId) throws JSONException {
        Post p = posts.get(postId);
        return p == null ? null : postJson(p, null, true);
    }

    // ---------------------------------------------------------------- seed

    private void load() throws JSONException {
        JSONArray us = seed.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject j = us.getJSONObject(i);
            User u = new User();
            u.id = j.getInt("id");
            u.nick = optStr(j, "nick");
            u.mail = optStr(j, "mail");
            u.password = j.optString("password", "");
            u.token = j.optString("token", newToken());
            u.image = optStr(j, "image");
            u.bio = j.optString("bio", "");
            u.city = j.optString("city", "");
            u.location = optStr(j, "location");
            u.googleId = optStr(j, "google_id");
            u.fbId = optStr(j, "fb_id");
            u.banned = optStr(j, "banned");
            u.points = j.optInt("points");
            u.experience = j.optInt("experience");
            u.referals = j.optInt("referals");
            u.badge = j.optInt("badge");
            addInts(u.medals, j.optJSONArray("medals"));
            addInts(u.following, j.optJSONArray("following"));
            addInts(u.blocked, j.optJSONArray("blocked"));
            for (String k : LINK_KEYS) {
                if (j.has(k) && !j.isNull(k)) {
                    u.links.put(k, j.getString(k));
                }
            }
            JSONArray attrs = j.optJSONArray("attributes");
            for (int a = 0; attrs != null && a < attrs.length(); a++) {
                u.attributes.put(a, attrs.getString(a));
            }
            JSONArray topics = j.optJSONArray("topics");
            for (int t = 0; topics != null && t < topics.length(); t++) {
                u.topics.add(topics.getString(t));
            }
            JSONObject saved = j.optJSONObject("saved");
            if (saved != null) {
                JSONArray folders = saved.optJSONArray("folders");
                for (int f = 0; folders != null && f < folders.length(); f++) {
                    JSONObject fo = folders.getJSONObject(f);
                    u.folders.put(fo.getInt("id"), fo.getString("name"));
                    nextFolderId = Math.max(nextFolderId, fo.getInt("id") + 1);
                }
                JSONArray sp = saved.optJSONArray("posts");
                for (int s = 0; sp != null && s < sp.length(); s++) {
                    JSONObject so = sp.getJSONObject(s);
                    u.saved.put(so.getInt("post_id"), so.optInt("folder_id", 0));
                }
            }
            JSONArray notes = j.optJSONArray("notifications");
            for (int n = 0; notes != null && n < notes.length(); n++) {
                JSONObject no = notes.getJSONObject(n);
                JSONObject banner = new JSONObject();
                banner.put("description", no.getString("description"));
                banner.put("image", image(no.optString("image", "notification")));
                banner.put("deeplink", no.optString("deeplink", "/notifications"));
                banner.put("date", date(started - no.optLong("hours_ago", 0) * HOUR));
                if (no.has("custom_text")) {
                    banner.put("custom_text", no.getString("custom_text"));
                }
                u.notifications.add(banner);
                u.unreadNotifications = true;
            }
            addInts(u.stickers, j.optJSONArray("stickers"));
            u.lastSeen = started - j.optLong("last_seen_days_ago", 0) * DAY;
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }

        JSONArray ps = seed.optJSONArray("posts");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            addPost(ps.getJSONObject(i));
        }

        JSONArray cs = seed.optJSONArray("comments");
        for (int i = 0; cs != null && i < cs.length(); i++) {
            JSONObject j = cs.getJSONObject(i);
            Comment c = new Comment();
            c.id = j.getInt("id");
            c.postId = j.getInt("post");
            c.userId = j.getInt("user");
            c.text = j.getString("comment");
            c.answering = j.optInt("answering", -1);
            c.image = optStr(j, "image");
            c.created = started - j.optLong("hours_ago", 0) * HOUR;
            addInts(c.likers, j.optJSONArray("likers"));
            comments.put(c.id, c);
            nextCommentId = Math.max(nextCommentId, c.id + 1);
        }

        JSONArray rw = seed.optJSONArray("rewards");
        for (int i = 0; rw != null && i < rw.length(); i++) {
            JSONObject r = new JSONObject(rw.getJSONObject(i).toString());
            rewards.put(r.getInt("id"), r);
        }
        JSONArray dr = seed.optJSONArray("draws");
        for (int i = 0; dr != null && i < dr.length(); i++) {
            JSONObject d = new JSONObject(dr.getJSONObject(i).toString());
            draws.put(d.getInt("id"), d);
        }
    }

    static final String[] LINK_KEYS = {"profile_website", "profile_facebook", "profile_twitter",
            "profile_google_plus", "profile_instagram", "profile_youtube", "profile_snapchat"};

    static final long HOUR = 3600_000L;
    static final long DAY = 24 * HOUR;

    private static void addInts(java.util.Collection<Integer> to, JSONArray from) throws JSONException {
        for (int i = 0; from != null && i < from.length(); i++) {
            to.add(from.getInt(i));
        }
    }

    /** The string under a key, or null when the key is missing or JSON null. */
    static String optStr(JSONObject o, String key) {
        return o.has(key) && !o.isNull(key) ? o.optString(key) : null;
    }

    static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        java.util.Iterator<String> it = o.keys();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    static String newToken() {
        return "tok-" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    // ---------------------------------------------------------------- look-ups

    User userByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    User userByNick(String nick) {
        if (nick == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.nick != null && u.nick.equalsIgnoreCase(nick)) {
                return u;
            }
        }
        return null;
    }

    /** A user by nick, or by id when the value is a number (some callers send the id). */
    User userByNickOrId(String value) {
        User u = userByNick(value);
        if (u == null && value != null && value.matches("\\d+")) {
            u = users.get(Integer.parseInt(value));
        }
        return u;
    }

    User userByMail(String mail) {
        if (mail == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.mail != null && u.mail.equalsIgnoreCase(mail)) {
                return u;
            }
        }
        return null;
    }

    Device device(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        return devices.computeIfAbsent(id, k -> {
            Device d = new Device();
            d.id = k;
            return d;
        });
    }

    /** The user whose token the request carries; binds the request's device to that user. */
    User viewer(Request r) {
        User u = userByToken(r.str("token"));
        if (u != null) {
            u.lastSeen = System.currentTimeMillis();
            if (r.has("device_id")) {
                device(r.str("device_id")).userId = u.id;
            }
        }
        return u;
    }

    /** Either of the two blocked the other. */
    boolean blockedBetween(User a, User b) {
        return a != null && b != null && (a.blocked.contains(b.id) || b.blocked.contains(a.id));
    }

    boolean visible(Post p, User viewer) {
        return !blockedBetween(users.get(p.userId), viewer);
    }

    int followersCount(User u) {
        int n = 0;
        for (User o : users.values()) {
            if (o.following.contains(u.id)) {
                n++;
            }
        }
        return n;
    }

    int postsCount(User u) {
        int n = 0;
        for (Post p : posts.values()) {
            if (p.userId == u.id) {
                n++;
            }
        }
        return n;
    }

    int commentCount(Post p) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.postId == p.id) {
                n++;
            }
        }
        return n;
    }

    boolean isNear(User a, User b) {
        if (a == null || b == null || a.location == null || b.location == null) {
            return false;
        }
        try {
            String[] x = a.location.split(",");
            String[] y = b.location.split(",");
            double lat1 = Math.toRadians(Double.parseDouble(x[0].trim()));
            double lat2 = Math.toRadians(Double.parseDouble(y[0].trim()));
            double dLat = lat2 - lat1;
            double dLng = Math.toRadians(Double.parseDouble(y[1].trim()) - Double.parseDouble(x[1].trim()));
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            double km = 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
            return km <= 50;
        } catch (RuntimeException e) {
            return false;
        }
    }

    JSONObject categoryOrNull(int id) throws JSONException {
        JSONArray cats = seed.optJSONArray("categories");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            if (cats.getJSONObject(i).getInt("id") == id) {
                return cats.getJSONObject(i);
            }
        }
        return null;
    }

    JSONObject typeOrNull(int id) throws JSONException {
        JSONArray types = seed.optJSONArray("types");
        for (int i = 0; types != null && i < types.length(); i++) {
            if (types.getJSONObject(i).getInt("id") == id) {
                return types.getJSONObject(i);
            }
        }
        return null;
    }

    /** Adds a post given as the seed gives them (a test's own post, until the next reset). */
    public synchronized void addPost(JSONObject j) throws JSONException {
        Post p = new Post();
        p.id = j.getInt("id");
        p.userId = j.getInt("user");
        p.title = j.getString("title");
        p.description = j.optString("description", "");
        p.type = j.getInt("type");
        p.template = j.getInt("template");
        p.category = j.isNull("category") ? -1 : j.optInt("category", -1);
        p.created = started - j.optLong("hours_ago", 0) * HOUR;
        JSONArray imgs = j.optJSONArray("images");
        for (int k = 0; imgs != null && k < imgs.length(); k++) {
            p.images.add(imgs.getString(k));
        }
        addInts(p.likers, j.optJSONArray("likers"));
        JSONObject votes = j.optJSONObject("votes");
        if (votes != null) {
            for (String key : keys(votes)) {
                p.votes.put(Integer.parseInt(key), votes.getInt(key));
            }
        }
        p.canDownload = j.optInt("can_download") != 0;
        p.video = optStr(j, "video");
        p.views = j.optInt("views");
        p.facets = j.optJSONObject("facets") != null ? j.getJSONObject("facets") : new JSONObject();
        p.ingredients = j.optJSONArray("ingredients");
        p.attributes = j.optJSONArray("attributes");
        JSONArray parts = j.optJSONArray("parts");
        if (parts != null) {
            p.parts = new JSONArray();
            for (int k = 0; k < parts.length(); k++) {
                JSONObject part = new JSONObject(parts.getJSONObject(k).toString());
                if (part.has("image") && part.get("image") instanceof String) {
                    part.put("image", image(part.getString("image")));
                }
                p.parts.put(part);
            }
        }
        posts.put(p.id, p);
        nextPostId = Math.max(nextPostId, p.id + 1);
    }

    /** The page size of the lists until the next reset (0: the seed's). */
    public synchronized void setPageSize(int size) {
        pageSize = size;
    }

    int pageSize() {
        return pageSize > 0 ? pageSize : seed.optInt("page_size", 10);
    }

    /** Keeps a report of what the entry names (a post, comment or user), by whom, why and when. */
    void addReport(JSONObject entry, User by, int reason) throws JSONException {
        entry.put("user", by.id);
        entry.put("reason", reason);
        entry.put("date", date(System.currentTimeMillis()));
        reports.add(entry);
    }

    /** The reports received, oldest first: post_id or comment_id, user, reason, date. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    /** The invitations sent, oldest first: user, mail, date. */
    public synchronized List<JSONObject> invites() {
        return new ArrayList<>(invites);
    }

    /** Posts the reader may see, newest first. */
    List<Post> visiblePosts(User viewer) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (visible(p, viewer)) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparingLong((Post p) -> p.created).reversed());
        return list;
    }

    static Set<Integer> idSet(String ids) {
        Set<Integer> set = new LinkedHashSet<>();
        if (ids != null) {
            for (String s : ids.split(",")) {
                try {
                    set.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException ignored) {
                    // not an id
                }
            }
        }
        return set;
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, (Math.max(page, 1) - 1) * size);
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static String fold(String s) {
        if (s == null) {
            return "";
        }
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- points, medals, notices

    /** Counts the action, gives its points (once per key) and any medal it completes. */
    Award award(User u, String action, String key) throws JSONException {
        Award award = new Award();
        if (u == null) {
            return award;
        }
        if (key != null && !u.awarded.add(action + ":" + key)) {
            award.first = false;
            return award;
        }
        int count = u.actionCounts.merge(action, 1, Integer::sum);
        JSONArray table = seed.optJSONArray("points_table");
        for (int i = 0; table != null && i < table.length(); i++) {
            JSONObject row = table.getJSONObject(i);
            if (!action.equals(row.optString("action"))) {
                continue;
            }
            boolean daily = row.optInt("daily") != 0;
            String today = day(System.currentTimeMillis());
            if (daily && today.equals(u.lastDaily)) {
                break;
            }
            if (daily) {
                u.lastDaily = today;
            }
            int pts = row.getInt("points");
            addPoints(u, pts, row.getString("description"), "points_" + action);
            JSONObject earned = new JSONObject();
            earned.put("description", row.getString("description"));
            earned.put("points", pts);
            if (daily) {
                earned.put("daily", 1);
            }
            award.points = earned;
            break;
        }
        JSONArray medals = seed.optJSONArray("medals");
        for (int i = 0; medals != null && i < medals.length(); i++) {
            JSONObject m = medals.getJSONObject(i);
            if (action.equals(m.optString("action")) && count >= m.optInt("count", 1)
                    && !u.medals.contains(m.getInt("id"))) {
                u.medals.add(m.getInt("id"));
                award.medals.put(m.getInt("id"));
            }
        }
        return award;
    }

    void addPoints(User u, int pts, String description, String imageName) throws JSONException {
        u.points += pts;
        JSONObject entry = new JSONObject();
        entry.put("date", date(System.currentTimeMillis()));
        entry.put("points", pts);
        entry.put("current_points", u.points);
        entry.put("name", description);
        entry.put("image", imageUrl(imageName));
        u.pointsLog.add(0, entry);
    }

    /** Leaves a notice for the target user when someone else acted and the user wants it. */
    void notify(User target, User actor, String kind, String text, String deeplink) throws JSONException {
        if (target == null || actor == null || target.id == actor.id) {
            return;
        }
        Boolean on = target.notificationSettings.get(kind);
        if (on != null && !on) {
            return;
        }
        JSONObject banner = new JSONObject();
        banner.put("description", text);
        banner.put("image", actor.image != null ? image(actor.image) : image("notification"));
        banner.put("deeplink", deeplink);
        banner.put("date", date(System.currentTimeMillis()));
        target.notifications.add(0, banner);
        target.unreadNotifications = true;
    }

    // ---------------------------------------------------------------- JSON

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        return f.format(new Date(millis));
    }

    static String day(long millis) {
        return date(millis).substring(0, 10);
    }

    /** The URL of a named image: seeded names are PNGs, uploads keep their own extension. */
    static String imageUrl(String name) {
        if (name.startsWith("http://") || name.startsWith("https://")) {
            return name;
        }
        return BASE + "/img/" + name + (name.contains(".") ? "" : ".png");
    }

    /** An upload's size as read from its bytes; a seeded image's by its name. */
    int[] imageSize(String name) {
        BufferedImage up = picture(uploads.get(name));
        if (up != null) {
            return new int[] {up.getWidth(), up.getHeight()};
        }
        return name.startsWith("post_") ? new int[] {320, 240} : new int[] {128, 128};
    }

    /** Decodes an uploaded picture; null when there is none or it is no picture. */
    static BufferedImage picture(byte[] data) {
        try {
            return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    JSONObject image(String name) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("url", imageUrl(name));
        int[] size = imageSize(name);
        o.put("width", size[0]);
        o.put("height", size[1]);
        return o;
    }

    JSONObject userJson(User u, User viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("nick", u.nick == null ? JSONObject.NULL : u.nick);
        if (u.image != null) {
            o.put("image", image(u.image));
        }
        o.put("is_following", viewer != null && viewer.following.contains(u.id) ? 1 : 0);
        o.put("score", u.points);
        o.put("badge", u.badge);
        return o;
    }

    /** A full profile; the owner's own copy also holds mail and token. */
    JSONObject profileJson(User u, User viewer, boolean withSecrets) throws JSONException {
        JSONObject o = userJson(u, viewer);
        boolean own = viewer != null && viewer.id == u.id;
        if (own && withSecrets) {
            o.put("token", u.token);
            o.put("mail", u.mail == null ? JSONObject.NULL : u.mail);
        }
        o.put("points", u.points);
        o.put("experience", u.experience);
        o.put("posts_count", postsCount(u));
        o.put("followers_count", followersCount(u));
        o.put("following_count", u.following.size());
        o.put("medals", new JSONArray(u.medals));
        o.put("medals_count", u.medals.size());
        o.put("bio", u.bio);
        for (Map.Entry<String, String> e : u.links.entrySet()) {
            o.put(e.getKey(), e.getValue());
        }
        JSONArray attrs = new JSONArray();
        JSONArray labels = seed.optJSONArray("profile_attributes");
        for (int i = 0; labels != null && i < labels.length(); i++) {
            JSONObject at = new JSONObject();
            at.put("label", labels.getString(i));
            at.put("value", u.attributes.getOrDefault(i, ""));
            attrs.put(at);
        }
        o.put("attributes", attrs);
        o.put("city", u.city);
        o.put("can_edit", own ? 1 : 0);
        if (u.image != null) {
            JSONObject hd = image(u.image);
            hd.put("width", 512);
            hd.put("height", 512);
            o.put("image_hd", hd);
        }
        o.put("is_near", !own && isNear(u, viewer) ? 1 : 0);
        o.put("referals", u.referals);
        return o;
    }

    JSONObject postJson(Post p, User viewer, boolean full) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", p.id);
        o.put("title", p.title);
        o.put("description", p.description);
        o.put("date_creation", date(p.created));
        o.put("category", p.category < 0 ? JSONObject.NULL : (Object) p.category);
        o.put("type", p.type);
        o.put("template", p.template);
        User author = users.get(p.userId);
        o.put("user", userJson(author, viewer));
        o.put("likes", p.likers.size());
        o.put("comments", commentCount(p));
        JSONArray imgs = new JSONArray();
        for (String name : p.images) {
            imgs.put(image(name));
        }
        o.put("images", imgs);
        o.put("url", BASE + "/post/" + p.id);
        o.put("can_download", p.canDownload ? 1 : 0);
        if (p.template == 3) {
            JSONObject votes = new JSONObject();
            for (int i = 0; i < p.images.size(); i++) {
                int n = 0;
                for (int v : p.votes.values()) {
                    if (v == i) {
                        n++;
                    }
                }
                votes.put(Integer.toString(i), n);
            }
            o.put("votes", votes);
            if (viewer != null && p.votes.containsKey(viewer.id)) {
                o.put("user_vote", p.votes.get(viewer.id));
            }
        }
        o.put("is_liking", viewer != null && p.likers.contains(viewer.id) ? 1 : 0);
        JSONArray likers = new JSONArray();
        List<Integer> ids = new ArrayList<>(p.likers);
        for (int i = ids.size() - 1; i >= 0 && likers.length() < 5; i--) {
            User l = users.get(ids.get(i));
            if (l != null && l.nick != null) {
                likers.put(userJson(l, viewer));
            }
        }
        o.put("likers", likers);
        boolean mine = viewer != null && viewer.id == p.userId;
        o.put("can_delete", mine ? 1 : 0);
        o.put("can_edit", mine ? 1 : 0);
        o.put("is_mine", mine ? 1 : 0);
        if (p.video != null) {
            JSONObject v = new JSONObject();
            v.put("url", BASE + "/video/" + p.video + (p.video.contains(".") ? "" : ".mp4"));
            v.put("views", p.views);
            o.put("video", v);
        }
        if (full) {
            if (p.parts != null) {
                o.put("parts", p.parts);
            }
            if (p.ingredients != null) {
                o.put("ingredients", p.ingredients);
            }
            if (p.attributes != null) {
                o.put("attributes", p.attributes);
            }
        }
        return o;
    }

    JSONArray postsJson(List<Post> list, User viewer, boolean full) throws JSONException {
        JSONArray a = new JSONArray();
        for (Post p : list) {
            a.put(postJson(p, viewer, full));
        }
        return a;
    }

    JSONObject commentJson(Comment c, User viewer, boolean withAnswers) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("comment", c.text);
        if (c.image != null) {
            o.put("image", image(c.image));
        }
        o.put("user", userJson(users.get(c.userId), viewer));
        o.put("likes", c.likers.size());
        o.put("is_liking", viewer != null && c.likers.contains(viewer.id) ? 1 : 0);
        o.put("date_creation", date(c.created));
        Post p = posts.get(c.postId);
        boolean canDelete = viewer != null && (viewer.id == c.userId || (p != null && viewer.id == p.userId));
        o.put("can_delete", canDelete ? 1 : 0);
        if (withAnswers) {
            JSONArray answers = new JSONArray();
            for (Comment a : sortedComments(c.postId, c.id)) {
                if (!blockedBetween(users.get(a.userId), viewer)) {
                    answers.put(commentJson(a, viewer, false));
                }
            }
            o.put("answers", answers);
        }
        return o;
    }

    /** The comments of a post that answer the given one (-1: top-level ones), oldest first. */
    List<Comment> sortedComments(int postId, int answering) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.postId == postId && c.answering == answering) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingLong((Comment c) -> c.created).thenComparingInt(c -> c.id));
        return list;
    }

    /** One page (1-based) of a post's top-level comments, each with its answers. */
    JSONArray commentsPage(Post p, User viewer, int page) throws JSONException {
        List<Comment> top = new ArrayList<>();
        for (Comment c : sortedComments(p.id, -1)) {
            if (!blockedBetween(users.get(c.userId), viewer)) {
                top.add(c);
            }
        }
        JSONArray a = new JSONArray();
        for (Comment c : page(top, page, pageSize())) {
            a.put(commentJson(c, viewer, true));
        }
        return a;
    }

    String saveUpload(byte[] data, String extension) {
        String name = "up" + (nextUpload++) + "." + extension;
        uploads.put(name, data);
        return name;
    }
}
