// Stand-in for the app's API server: saved/*, rewards/*, draws/*, ranking, templating and chat/* calls.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MoreEndpoints {

    private final ApiStore store;

    MoreEndpoints(ApiStore store) {
        this.store = store;
    }

    void register(Map<String, ApiServer.Endpoint> routes) {
        routes.put("saved/get", this::savedGet);
        routes.put("saved/add", this::savedAdd);
        routes.put("saved/remove", this::savedRemove);
        routes.put("saved/movepost", this::savedMove);
        routes.put("saved/createfolder", this::createFolder);
        routes.put("saved/changefolder", this::changeFolder);
        routes.put("saved/removefolder", this::removeFolder);
        routes.put("rewards/list", this::rewardsList);
        routes.put("rewards/redeem", this::redeem);
        routes.put("draws/get", this::drawsGet);
        routes.put("draws/participate", this::participate);
        routes.put("ranking", this::ranking);
        routes.put("templating/getpictures", this::templates);
        routes.put("templating/upload", this::templateUpload);
        routes.put("chat/info", this::chatInfo);
        routes.put("chat/upload", this::chatUpload);
        routes.put("chat/saywelcome", this::sayWelcome);
        routes.put("chat/ping", this::chatPing);
    }

    private ApiStore.User me(Request r) {
        return CoreEndpoints.me(store, r);
    }

    // ---------------------------------------------------------------- saved posts

    /** The folder id of the request (0 is the root), checked against the user's folders. */
    private int folder(ApiStore.User me, Request r, String param) {
        int id = r.integer(param, 0);
        if (id != 0 && !me.folders.containsKey(id)) {
            throw new ApiServer.Fail("Esta carpeta no existe");
        }
        return id;
    }

    private JSONObject idName(int id, String name) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        return o;
    }

    /** GET saved/get: folder_id (none: the root). {current_folder (not at the root), folders, posts}. */
    private JSONObject savedGet(Request r) throws JSONException {
        ApiStore.User me = me(r);
        int id = folder(me, r, "folder_id");
        JSONObject o = ApiServer.ok();
        if (id != 0) {
            o.put("current_folder", idName(id, me.folders.get(id)));
        }
        JSONArray folders = new JSONArray();
        if (id == 0) {
            for (Map.Entry<Integer, String> f : me.folders.entrySet()) {
                folders.put(idName(f.getKey(), f.getValue()));
            }
        }
        o.put("folders", folders);
        List<ApiStore.Post> posts = new ArrayList<>();
        List<Integer> ids = new ArrayList<>(me.saved.keySet());
        for (int i = ids.size() - 1; i >= 0; i--) {
            ApiStore.Post p = store.posts.get(ids.get(i));
            if (p != null && me.saved.get(ids.get(i)) == id && store.visible(p, me)) {
                posts.add(p);
            }
        }
        o.put("posts", store.postsJson(posts, me, false));
        return o;
    }

    /** POST saved/add: post_id, folder_id. */
    private JSONObject savedAdd(Request r) throws JSONException {
        ApiStore.User me = me(r);
        ApiStore.Post p = store.posts.get(r.integer("post_id", -1));
        if (p == null || !store.visible(p, me)) {
            throw new ApiServer.Fail("Esta publicación ya no existe");
        }
        me.saved.remove(p.id);
        me.saved.put(p.id, folder(me, r, "folder_id"));
        return ApiServer.ok();
    }

    /** POST saved/remove: post_id, folder_id. */
    private JSONObject savedRemove(Request r) throws JSONException {
        ApiStore.User me = me(r);
        int postId = r.integer("post_id", -1);
        if (!me.saved.containsKey(postId)) {
            throw new ApiServer.Fail("Esta publicación no está guardada");
        }
        me.saved.remove(postId);
        return ApiServer.ok();
    }

    /** POST saved/movepost: post_id, from_folder, to_folder. */
    private JSONObject savedMove(Request r) throws JSONException {
        ApiStore.User me = me(r);
        int postId = r.integer("post_id", -1);
        int from = folder(me, r, "from_folder");
        int to = folder(me, r, "to_folder");
        Integer at = me.saved.get(postId);
        if (at == null || at != from) {
            throw new ApiServer.Fail("Esta publicación no está en esa carpeta");
        }
        me.saved.put(postId, to);
        return ApiServer.ok();
    }

    /** POST saved/createfolder: name. {folder{id,name}}. */
    private JSONObject createFolder(Request r) throws JSONException {
        ApiStore.User me = me(r);
        String name = r.str("name", "");
        if (name.isEmpty()) {
            throw new ApiServer.Fail("Escribe un nombre para la carpeta");
        }
        int id = store.nextFolderId++;
        me.folders.put(id, name);
        JSONObject o = ApiServer.ok();
        o.put("folder", idName(id, name));
        return o;
    }

    /** POST saved/changefolder: folder_id, name. */
    private JSONObject changeFolder(Request r) throws JSONException {
        ApiStore.User me = me(r);
        int id = folder(me, r, "folder_id");
        String name = r.str("name", "");
        if (id == 0 || name.isEmpty()) {
            throw new ApiServer.Fail("Escribe un nombre para la carpeta");
        }
        me.folders.put(id, name);
        return ApiServer.ok();
    }

    /** POST saved/removefolder: folder_id. Its posts go back to the root. */
    private JSONObject removeFolder(Request r) throws JSONException {
        ApiStore.User me = me(r);
        int id = folder(me, r, "folder_id");
        if (id == 0) {
            throw new ApiServer.Fail("Esta carpeta no se puede borrar");
        }
        me.folders.remove(id);
        me.saved.replaceAll((post, f) -> f == id ? 0 : f);
        return ApiServer.ok();
    }

    // ---------------------------------------------------------------- rewards

    private JSONObject rewardJson(JSONObject r, ApiStore.User me) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", r.getInt("id"));
        o.put("points", r.getInt("points"));
        o.put("name", r.getString("name"));
        o.put("short_description", r.getString("short_description"));
        o.put("long_description", r.getString("long_description"));
        o.put("url_logo", ApiStore.imageUrl(r.getString("logo")));
        o.put("url_image", ApiStore.imageUrl(r.getString("image")));
        o.put("redemption_url", r.getString("redemption_url"));
        o.put("used_times", r.optInt("used_times"));
        o.put("max_times", r.optInt("max_times"));
        o.put("available", available(r) && (me == null || me.points >= r.getInt("points")) ? 1 : 0);
        o.put("by_mail", r.optInt("by_mail"));
        return o;
    }

    /** max_times 0 means without limit. The viewer's "available" also needs the points. */
    private static boolean available(JSONObject r) {
        int max = r.optInt("max_times");
        return max == 0 || r.optInt("used_times") < max;
    }

    /** GET rewards/list. {rewards, user_points, user_mail}. */
    private JSONObject rewardsList(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        JSONArray list = new JSONArray();
        for (JSONObject reward : store.rewards.values()) {
            list.put(rewardJson(reward, me));
        }
        JSONObject o = ApiServer.ok();
        o.put("rewards", list);
        if (me != null) {
            o.put("user_points", me.points);
            o.put("user_mail", me.mail == null ? "" : me.mail);
        }
        return o;
    }

    /** POST rewards/redeem: reward_id. Pays its points; {msg, coupon}. */
    private JSONObject redeem(Request r) throws JSONException {
        ApiStore.User me = me(r);
        JSONObject reward = store.rewards.get(r.integer("reward_id", -1));
        if (reward == null) {
            throw new ApiServer.Fail("Este premio no existe");
        }
        if (!available(reward)) {
            throw new ApiServer.Fail("Este premio se ha agotado");
        }
        int cost = reward.getInt("points");
        if (me.points < cost) {
            throw new ApiServer.Fail("No tienes puntos suficientes");
        }
        reward.put("used_times", reward.optInt("used_times") + 1);
        me.redeemed.merge(reward.getInt("id"), 1, Integer::sum);
        store.addPoints(me, -cost, reward.getString("name"), reward.getString("logo"));
        JSONObject o = ApiServer.ok();
        store.award(me, "redeem", null).putInto(o);
        if (reward.optInt("by_mail") != 0) {
            o.put("msg", "Te enviaremos «" + reward.getString("name") + "» a " + me.mail);
        } else {
            String coupon = "CUPON-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            o.put("msg", "Este es tu código para «" + reward.getString("name") + "»");
            o.put("coupon", coupon);
        }
        return o;
    }

    // ---------------------------------------------------------------- draws

    private JSONObject contestJson(JSONObject d, ApiStore.User me) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", d.getInt("id"));
        o.put("name", d.getString("name"));
        o.put("description", d.getString("description"));
        o.put("url_image", ApiStore.imageUrl(d.getString("image")));
        o.put("date_from", ApiStore.date(from(d)));
        o.put("date_to", ApiStore.date(to(d)));
        if (d.has("winner") && !d.isNull("winner")) {
            o.put("winner", d.getString("winner"));
        }
        o.put("user_participations", me == null ? 0 : me.drawParticipations.getOrDefault(d.getInt("id"), 0));
        return o;
    }

    private long from(JSONObject d) {
        return store.started + d.optLong("days_from") * ApiStore.DAY;
    }

    private long to(JSONObject d) {
        return store.started + d.optLong("days_to") * ApiStore.DAY;
    }

    /** GET draws/get. {current, future[], previous[], user_points, user_mail}. */
    private JSONObject drawsGet(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        long now = System.currentTimeMillis();
        JSONArray future = new JSONArray();
        JSONArray previous = new JSONArray();
        JSONObject current = null;
        for (JSONObject d : store.draws.values()) {
            if (from(d) > now) {
                future.put(contestJson(d, me));
            } else if (to(d) < now) {
                previous.put(contestJson(d, me));
            } else if (current == null) {
                current = contestJson(d, me);
            }
        }
        JSONObject o = ApiServer.ok();
        if (current != null) {
            o.put("current", current);
        }
        o.put("future", future);
        o.put("previous", previous);
        if (me != null) {
            o.put("user_points", me.points);
            o.put("user_mail", me.mail == null ? "" : me.mail);
        }
        return o;
    }

    /** POST draws/participate: draw_id, participations. Each one costs the draw's points. */
    private JSONObject participate(Request r) throws JSONException {
        ApiStore.User me = me(r);
        JSONObject d = store.draws.get(r.integer("draw_id", -1));
        long now = System.currentTimeMillis();
        if (d == null || from(d) > now || to(d) < now) {
            throw new ApiServer.Fail("Este sorteo no está abierto");
        }
        int n = r.integer("participations", 0);
        if (n < 1) {
            throw new ApiServer.Fail("Elige cuántas participaciones quieres");
        }
        int cost = n * d.optInt("cost", 0);
        if (me.points < cost) {
            throw new ApiServer.Fail("No tienes puntos suficientes");
        }
        me.drawParticipations.merge(d.getInt("id"), n, Integer::sum);
        if (cost > 0) {
            store.addPoints(me, -cost, d.getString("name"), d.getString("image"));
        }
        return ApiServer.ok();
    }

    // ---------------------------------------------------------------- ranking, templating

    /** GET ranking. {users[User with score], posts[{id,title,image,score}]}. */
    private JSONObject ranking(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        List<ApiStore.Post> posts = store.visiblePosts(me);
        posts.sort((a, b) -> Integer.compare(b.likers.size(), a.likers.size()));
        JSONArray top = new JSONArray();
        for (ApiStore.Post p : posts.subList(0, Math.min(10, posts.size()))) {
            JSONObject e = new JSONObject();
            e.put("id", p.id);
            e.put("title", p.title);
            e.put("image", store.image(p.images.get(0)));
            e.put("score", p.likers.size());
            top.put(e);
        }
        JSONObject o = ApiServer.ok();
        o.put("users", CoreEndpoints.ranking(store, me));
        o.put("posts", top);
        return o;
    }

    /** GET /templating/getpictures: type. {templates[ids]}. */
    private JSONObject templates(Request r) throws JSONException {
        JSONObject all = store.seed.optJSONObject("templating");
        JSONObject o = ApiServer.ok();
        String type = Integer.toString(r.integer("type", -1));
        o.put("templates", all != null && all.has(type) ? all.getJSONArray(type) : new JSONArray());
        return o;
    }

    // ---------------------------------------------------------------- chat calls on the API host

    /**
     * GET chat/info: ids (user ids). {users[{id, nick, image, blocked, can_unblock, msg,
     * days_since_last_connection, blocked_chat}]}.
     */
    private JSONObject chatInfo(Request r) throws JSONException {
        ApiStore.User me = me(r);
        JSONArray users = new JSONArray();
        for (int id : ApiStore.idSet(r.str("ids"))) {
            ApiStore.User u = store.users.get(id);
            if (u == null) {
                continue;
            }
            JSONObject o = new JSONObject();
            o.put("id", u.id);
            o.put("nick", u.nick == null ? JSONObject.NULL : u.nick);
            if (u.image != null) {
                o.put("image", store.image(u.image));
            }
            boolean blocked = store.blockedBetween(u, me);
            boolean mine = me.blocked.contains(u.id);
            o.put("blocked", blocked ? 1 : 0);
            o.put("can_unblock", mine ? 1 : 0);
            if (blocked) {
                o.put("msg", mine ? "Has bloqueado a @" + u.nick : "No puedes escribir a este usuario");
            }
            o.put("days_since_last_connection", (int) ((System.currentTimeMillis() - u.lastSeen) / ApiStore.DAY));
            o.put("blocked_chat", blocked ? 1 : 0);
            users.put(o);
        }
        JSONObject o = ApiServer.ok();
        o.put("users", users);
        return o;
    }

    /** MULTIPART /chat/upload: picture_0. The stored image as {url, width, height}. */
    private JSONObject chatUpload(Request r) throws JSONException {
        me(r);
        if (r.files.isEmpty()) {
            throw new ApiServer.Fail("Falta la imagen");
        }
        String name = store.saveUpload(r.files.values().iterator().next(), "jpg");
        JSONObject o = store.image(name);
        o.put("status", 1);
        return o;
    }

    /** GET /chat/saywelcome: the new user is marked as greeted (once). {welcomed}. */
    private JSONObject sayWelcome(Request r) throws JSONException {
        ApiStore.User me = me(r);
        JSONObject o = ApiServer.ok();
        o.put("welcomed", me.welcomed ? 0 : 1);
        me.welcomed = true;
        return o;
    }

    /** GET chat/ping: app_version. The user counts as online now (last seen). {status}. */
    private JSONObject chatPing(Request r) throws JSONException {
        me(r);
        return ApiServer.ok();
    }

    /** MULTIPART /templating/upload: picture_0. {key}. */
    private JSONObject templateUpload(Request r) throws JSONException {
        ApiStore.User me = me(r);
        if (r.files.isEmpty()) {
            throw new ApiServer.Fail("Falta la imagen");
        }
        String name = store.saveUpload(r.files.values().iterator().next(), "jpg");
        me.templatePhoto = name;
        JSONObject o = ApiServer.ok();
        o.put("key", name.substring(0, name.indexOf('.')));
        return o;
    }
}
