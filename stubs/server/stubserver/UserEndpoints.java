// Stand-in for the app's API server: user/* (profiles, follows, blocks, edits, points, notices).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UserEndpoints {

    private final ApiStore store;

    UserEndpoints(ApiStore store) {
        this.store = store;
    }

    void register(Map<String, ApiServer.Endpoint> routes) {
        routes.put("user/profile/nick/", this::profile);
        routes.put("user/posts", this::posts);
        routes.put("user/followers", r -> people(r, "followers"));
        routes.put("user/following", r -> people(r, "following"));
        routes.put("user/medals", this::medals);
        routes.put("user/follow", this::follow);
        routes.put("user/block", this::block);
        routes.put("user/report", this::report);
        routes.put("user/edit", this::edit);
        routes.put("user/updateimage", this::updateImage);
        routes.put("user/updatelocation", this::updateLocation);
        routes.put("user/notifications", this::notifications);
        routes.put("user/managenotifications", this::manageNotifications);
        routes.put("user/pointslog", this::pointsLog);
        routes.put("user/pointstable", this::pointsTable);
        routes.put("user/getstickers", this::stickers);
        routes.put("user/buysticker", this::buySticker);
        routes.put("user/invite", this::invite);
        routes.put("user/changepassword", this::changePassword);
        routes.put("user/changemail", this::changeMail);
        routes.put("user/changenick", this::changeNick);
        routes.put("user/cancelaccount", this::cancelAccount);
        routes.put("user/suggest", this::suggest);
    }

    private ApiStore.User me(Request r) {
        return CoreEndpoints.me(store, r);
    }

    /** The user named by nick (or id), not blocked either way, or a 404 / refusal. */
    private ApiStore.User other(Request r, String nick, ApiStore.User viewer) {
        ApiStore.User u = store.userByNickOrId(nick);
        if (u == null || u.nick == null) {
            throw new ApiServer.HttpError(404, "Este usuario no existe");
        }
        if (store.blockedBetween(u, viewer)) {
            throw new ApiServer.Fail("Este perfil no está disponible");
        }
        return u;
    }

    // ---------------------------------------------------------------- profiles and lists

    /** GET user/profile/nick/&lt;nick&gt;. {profile}; blocked: {blocked:1, msg, can_unblock}. */
    private JSONObject profile(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        String nick = r.route().substring("user/profile/nick/".length());
        ApiStore.User u = store.userByNickOrId(nick);
        if (u == null || u.nick == null) {
            throw new ApiServer.HttpError(404, "Este usuario no existe");
        }
        if (store.blockedBetween(u, me)) {
            boolean mine = me.blocked.contains(u.id);
            JSONObject o = new JSONObject();
            o.put("blocked", 1);
            o.put("msg", mine ? "Has bloqueado a @" + u.nick : "Este perfil no está disponible");
            o.put("can_unblock", mine ? 1 : 0);
            return o;
        }
        JSONObject o = ApiServer.ok();
        o.put("profile", store.profileJson(u, me, true));
        return o;
    }

    /** GET user/posts: nick, page. {posts, profile}. */
    private JSONObject posts(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        ApiStore.User u = other(r, r.str("nick"), me);
        List<ApiStore.Post> list = new ArrayList<>();
        for (ApiStore.Post p : store.visiblePosts(me)) {
            if (p.userId == u.id) {
                list.add(p);
            }
        }
        JSONObject o = ApiServer.ok();
        o.put("posts", store.postsJson(ApiStore.page(list, r.integer("page", 1), store.pageSize()), me, false));
        o.put("profile", store.profileJson(u, me, true));
        return o;
    }

    /** GET user/followers|following: nick (or id), page. {followers|following[User], profile}. */
    private JSONObject people(Request r, String which) throws JSONException {
        ApiStore.User me = store.viewer(r);
        ApiStore.User u = other(r, r.str("nick"), me);
        List<ApiStore.User> list = new ArrayList<>();
        for (ApiStore.User x : store.users.values()) {
            boolean in = which.equals("followers") ? x.following.contains(u.id) : u.following.contains(x.id);
            if (in && x.nick != null && !store.blockedBetween(x, me)) {
                list.add(x);
            }
        }
        JSONArray a = new JSONArray();
        for (ApiStore.User x : ApiStore.page(list, r.integer("page", 1), 20)) {
            a.put(store.userJson(x, me));
        }
        JSONObject o = ApiServer.ok();
        o.put(which, a);
        o.put("profile", store.profileJson(u, me, true));
        return o;
    }

    /** GET user/medals: nick. {medals[ids], profile}. */
    private JSONObject medals(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        ApiStore.User u = other(r, r.str("nick"), me);
        JSONObject o = ApiServer.ok();
        o.put("medals", new JSONArray(u.medals));
        o.put("profile", store.profileJson(u, me, true));
        return o;
    }

    /** GET user/suggest: ids (users already shown), just_near, facebook_ids. {users[profile]}. */
    private JSONObject suggest(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        Set<Integer> skip = ApiStore.idSet(r.str("ids"));
        List<String> fbIds = new ArrayList<>();
        if (r.params.containsKey("facebook_ids")) {
            for (String s : r.str("facebook_ids", "").split(",")) {
                if (!s.trim().isEmpty()) {
                    fbIds.add(s.trim());
                }
            }
        }
        boolean fbOnly = r.params.containsKey("facebook_ids");
        boolean nearOnly = r.integer("just_near", 0) == 1;
        List<ApiStore.User> list = new ArrayList<>();
        for (ApiStore.User u : store.users.values()) {
            if (u.nick == null || skip.contains(u.id) || store.blockedBetween(u, me)) {
                continue;
            }
            if (me != null && (u.id == me.id || me.following.contains(u.id))) {
                continue;
            }
            if (fbOnly && (u.fbId == null || !fbIds.contains(u.fbId))) {
                continue;
            }
            if (nearOnly && !store.isNear(u, me)) {
                continue;
            }
            list.add(u);
        }
        list.sort((a, b) -> Integer.compare(b.points, a.points));
        JSONArray a = new JSONArray();
        for (ApiStore.User u : list.subList(0, Math.min(10, list.size()))) {
            a.put(store.profileJson(u, me, false));
        }
        JSONObject o = ApiServer.ok();
        o.put("users", a);
        return o;
    }

    // ---------------------------------------------------------------- follow, block, report

    /** POST user/follow: nick. Toggles; {following}. */
    private JSONObject follow(Request r) throws JSONException {
        ApiStore.User me = me(r);
        ApiStore.User u = other(r, r.str("nick"), me);
        if (u.id == me.id) {
            throw new ApiServer.Fail("No puedes seguirte a ti mismo");
        }
        JSONObject o = ApiServer.ok();
        if (me.following.remove(u.id)) {
            o.put("following", 0);
        } else {
            me.following.add(u.id);
            o.put("following", 1);
            ApiStore.Award award = store.award(me, "follow", Integer.toString(u.id));
            award.putInto(o);
            if (award.first) {
                store.notify(u, me, "follows", "@" + me.nick + " ha empezado a seguirte", "/user/" + me.nick);
            }
        }
        return o;
    }

    /** POST user/block: nick. Toggles; blocking also ends the follows both ways. {new_blocked}. */
    private JSONObject block(Request r) throws JSONException {
        ApiStore.User me = me(r);
        ApiStore.User u = store.userByNickOrId(r.str("nick"));
        if (u == null || u.nick == null) {
            throw new ApiServer.HttpError(404, "Este usuario no existe");
        }
        if (u.id == me.id) {
            throw new ApiServer.Fail("No puedes bloquearte a ti mismo");
        }
        JSONObject o = ApiServer.ok();
        if (me.blocked.remove(u.id)) {
            o.put("new_blocked", 0);
        } else {
            me.blocked.add(u.id);
            me.following.remove(u.id);
            u.following.remove(me.id);
            o.put("new_blocked", 1);
        }
        return o;
    }

    /** POST user/report: nick, reason. */
    private JSONObject report(Request r) throws JSONException {
        ApiStore.User me = me(r);
        ApiStore.User u = store.userByNickOrId(r.str("nick"));
        if (u == null) {
            throw new ApiServer.HttpError(404, "Este usuario no existe");
        }
        JSONObject entry = new JSONObject();
        entry.put("reported_user", u.id);
        store.addReport(entry, me, r.integer("reason", 0));
        return ApiServer.ok();
    }

    // ---------------------------------------------------------------- editing

    /**
     * GET user/edit: {profile, experiences[3]{name,image}, topics[{topic,name}], selected_topics}.
     * POST user/edit: any of nick, mail, referrer + check_referrer, bio, city, profile_*,
     * attributes ({"index":"value"}), topics ("a,b"), experience. Errors: {status:0, msg, field}.
     */
    private JSONObject edit(Request r) throws JSONException {
        ApiStore.User me = me(r);
        if ("GET".equals(r.method)) {
            JSONObject o = ApiServer.ok();
            o.put("profile", store.profileJson(me, me, true));
            JSONArray experiences = new JSONArray();
            JSONArray seeded = store.seed.optJSONArray("experiences");
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                JSONObject e = new JSONObject();
                e.put("id", seeded.getJSONObject(i).getInt("id"));
                e.put("name", seeded.getJSONObject(i).getString("name"));
                e.put("image", store.image(seeded.getJSONObject(i).getString("image")));
                experiences.put(e);
            }
            o.put("experiences", experiences);
            o.put("topics", store.seed.optJSONArray("topics"));
            o.put("selected_topics", new JSONArray(me.topics));
            return o;
        }
        if (r.params.containsKey("nick")) {
            checkNick(me, r.str("nick", ""));
        }
        if (r.params.containsKey("mail")) {
            checkMail(me, r.str("mail", ""));
        }
        ApiStore.User referrer = null;
        if (r.has("referrer") && r.integer("check_referrer", 0) == 1) {
            referrer = store.userByNick(r.str("referrer"));
            if (referrer == null || referrer.id == me.id) {
                throw new ApiServer.Fail("Ese usuario no existe", "field", "referrer");
            }
        }
        String website = r.str("profile_website", "");
        if (!website.isEmpty() && !website.matches("https?://[^/\\s]+\\.[^/\\s]+.*")) {
            throw new ApiServer.Fail("Esa web no es válida", "field", "url");
        }
        // -1: the edit form leaves the level as it is.
        if (r.has("experience") && r.integer("experience", 0) != -1) {
            int experience = r.integer("experience", 0);
            JSONArray seeded = store.seed.optJSONArray("experiences");
            if (experience < 1 || seeded == null || experience > seeded.length()) {
                throw new ApiServer.Fail("Elige tu nivel", "field", "experience");
            }
            me.experience = experience;
        }
        if (r.params.containsKey("nick")) {
            me.nick = r.str("nick");
        }
        if (r.params.containsKey("mail")) {
            me.mail = r.str("mail");
        }
        if (referrer != null && referrer.awarded.add("referal:" + me.id)) {
            referrer.referals++;
        }
        if (r.params.containsKey("bio")) {
            me.bio = r.str("bio", "");
        }
        if (r.params.containsKey("city")) {
            me.city = r.str("city", "");
        }
        for (String key : ApiStore.LINK_KEYS) {
            if (r.params.containsKey(key)) {
                me.links.put(key, r.str(key, ""));
            }
        }
        if (r.has("attributes")) {
            JSONObject attrs = new JSONObject(r.str("attributes"));
            JSONArray labels = store.seed.optJSONArray("profile_attributes");
            for (String key : ApiStore.keys(attrs)) {
                int index = Integer.parseInt(key);
                if (labels != null && index >= 0 && index < labels.length()) {
                    me.attributes.put(index, attrs.getString(key));
                }
            }
        }
        if (r.params.containsKey("topics")) {
            me.topics.clear();
            for (String t : r.str("topics", "").split(",")) {
                if (!t.trim().isEmpty()) {
                    me.topics.add(t.trim());
                }
            }
        }
        JSONObject o = ApiServer.ok();
        o.put("profile", store.profileJson(me, me, true));
        return o;
    }

    private void checkNick(ApiStore.User me, String nick) {
        if (!nick.matches("[A-Za-z0-9_.]{3,20}")) {
            throw new ApiServer.Fail("El nick debe tener de 3 a 20 letras, números, puntos o guiones bajos", "field", "nick");
        }
        ApiStore.User other = store.userByNick(nick);
        if (other != null && other.id != me.id) {
            throw new ApiServer.Fail("Ese nick ya está en uso", "field", "nick");
        }
    }

    private void checkMail(ApiStore.User me, String mail) {
        if (!CoreEndpoints.validMail(mail)) {
            throw new ApiServer.Fail("El correo no es válido", "field", "mail");
        }
        ApiStore.User other = store.userByMail(mail);
        if (other != null && other.id != me.id) {
            throw new ApiServer.Fail("Ese correo ya está registrado", "field", "mail");
        }
    }

    /** MULTIPART user/updateimage: picture_0. {url}. */
    private JSONObject updateImage(Request r) throws JSONException {
        ApiStore.User me = me(r);
        if (r.files.isEmpty()) {
            throw new ApiServer.Fail("Falta la imagen");
        }
        byte[] data = r.files.containsKey("picture_0") ? r.files.get("picture_0") : r.files.values().iterator().next();
        me.image = store.saveUpload(data, "jpg");
        JSONObject o = ApiServer.ok();
        o.put("url", ApiStore.imageUrl(me.image));
        return o;
    }

    /** POST user/updatelocation: location ("lat,lng"). */
    private JSONObject updateLocation(Request r) throws JSONException {
        ApiStore.User me = me(r);
        String location = r.str("location", "");
        if (!location.matches("-?[0-9.]+,-?[0-9.]+")) {
            throw new ApiServer.Fail("Ubicación no válida");
        }
        me.location = location;
        return ApiServer.ok();
    }

    /** POST user/changepassword: password. */
    private JSONObject changePassword(Request r) throws JSONException {
        ApiStore.User me = me(r);
        String password = r.str("password", "");
        if (password.length() < 4) {
            throw new ApiServer.Fail("La contraseña debe tener al menos 4 caracteres");
        }
        me.password = password;
        return ApiServer.ok();
    }

    /** POST user/changemail: mail. */
    private JSONObject changeMail(Request r) throws JSONException {
        ApiStore.User me = me(r);
        String mail = r.str("mail", "");
        checkMail(me, mail);
        me.mail = mail;
        return ApiServer.ok();
    }

    /** POST user/changenick: nick. */
    private JSONObject changeNick(Request r) throws JSONException {
        ApiStore.User me = me(r);
        String nick = r.str("nick", "");
        checkNick(me, nick);
        me.nick = nick;
        return ApiServer.ok();
    }

    /** POST user/cancelaccount. The account is closed in 15 days; {date}. */
    private JSONObject cancelAccount(Request r) throws JSONException {
        ApiStore.User me = me(r);
        if (me.cancelDate == null) {
            me.cancelDate = ApiStore.date(System.currentTimeMillis() + 15 * ApiStore.DAY);
        }
        JSONObject o = ApiServer.ok();
        o.put("date", me.cancelDate);
        return o;
    }

    /** POST user/invite: mail. */
    private JSONObject invite(Request r) throws JSONException {
        ApiStore.User me = me(r);
        String mail = r.str("mail", "");
        if (!CoreEndpoints.validMail(mail)) {
            throw new ApiServer.Fail("El correo no es válido");
        }
        if (store.userByMail(mail) != null) {
            throw new ApiServer.Fail("Esa persona ya está en la comunidad");
        }
        JSONObject entry = new JSONObject();
        entry.put("user", me.id);
        entry.put("mail", mail);
        entry.put("date", ApiStore.date(System.currentTimeMillis()));
        store.invites.add(entry);
        JSONObject o = ApiServer.ok();
        store.award(me, "invite", mail.toLowerCase()).putInto(o);
        return o;
    }

    // ---------------------------------------------------------------- notices

    /** GET user/notifications: token. {notifications[{description,image,deeplink,date,custom_text?}]}. */
    private JSONObject notifications(Request r) throws JSONException {
        ApiStore.User me = me(r);
        me.unreadNotifications = false;
        JSONObject o = ApiServer.ok();
        o.put("notifications", new JSONArray(me.notifications));
        return o;
    }

    /** GET user/managenotifications: {notifications{key:{label,active}}}; POST: key=0|1. */
    private JSONObject manageNotifications(Request r) throws JSONException {
        ApiStore.User me = me(r);
        JSONObject settings = store.seed.optJSONObject("notification_settings");
        if (settings == null) {
            settings = new JSONObject();
        }
        if (!"GET".equals(r.method)) {
            for (String key : ApiStore.keys(settings)) {
                if (r.has(key)) {
                    me.notificationSettings.put(key, r.integer(key, 1) != 0);
                }
            }
            return ApiServer.ok();
        }
        JSONObject list = new JSONObject();
        for (String key : ApiStore.keys(settings)) {
            JSONObject option = new JSONObject();
            option.put("label", settings.getString(key));
            option.put("active", me.notificationSettings.getOrDefault(key, true) ? 1 : 0);
            list.put(key, option);
        }
        JSONObject o = ApiServer.ok();
        o.put("notifications", list);
        return o;
    }

    // ---------------------------------------------------------------- points

    /** GET user/pointslog. {user_points, user_log[{date,points,current_points,name,image}]}. */
    private JSONObject pointsLog(Request r) throws JSONException {
        ApiStore.User me = me(r);
        JSONObject o = ApiServer.ok();
        o.put("user_points", me.points);
        o.put("user_log", new JSONArray(me.pointsLog));
        return o;
    }

    /** POST user/pointstable. {points[{description,points,daily}], user_points}. */
    private JSONObject pointsTable(Request r) throws JSONException {
        ApiStore.User me = me(r);
        JSONArray table = new JSONArray();
        JSONArray seeded = store.seed.optJSONArray("points_table");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject row = seeded.getJSONObject(i);
            JSONObject out = new JSONObject();
            out.put("description", row.getString("description"));
            out.put("points", row.getInt("points"));
            out.put("daily", row.optInt("daily"));
            table.put(out);
        }
        JSONObject o = ApiServer.ok();
        o.put("points", table);
        o.put("user_points", me.points);
        return o;
    }

    /** GET user/getstickers. {pages[{id, cost (-1 once bought)}], user_points}. */
    private JSONObject stickers(Request r) throws JSONException {
        ApiStore.User me = me(r);
        JSONArray pages = new JSONArray();
        JSONArray seeded = store.seed.optJSONArray("stickers");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject s = seeded.getJSONObject(i);
            JSONObject out = new JSONObject();
            out.put("id", s.getInt("id"));
            out.put("cost", me.stickers.contains(s.getInt("id")) ? -1 : s.getInt("cost"));
            pages.put(out);
        }
        JSONObject o = ApiServer.ok();
        o.put("pages", pages);
        o.put("user_points", me.points);
        return o;
    }

    /** POST user/buysticker: page. Pays its cost in points. */
    private JSONObject buySticker(Request r) throws JSONException {
        ApiStore.User me = me(r);
        int page = r.integer("page", -1);
        JSONArray seeded = store.seed.optJSONArray("stickers");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject s = seeded.getJSONObject(i);
            if (s.getInt("id") != page) {
                continue;
            }
            if (me.stickers.contains(page)) {
                throw new ApiServer.Fail("Ya tienes esta página");
            }
            int cost = s.getInt("cost");
            if (me.points < cost) {
                throw new ApiServer.Fail("No tienes puntos suficientes");
            }
            me.stickers.add(page);
            store.addPoints(me, -cost, "Página de pegatinas", "points_sticker");
            return ApiServer.ok();
        }
        throw new ApiServer.Fail("Esta página no existe");
    }
}
