// Stand-in for the app's API server: init, register/*, login/*, legacy texts and feedback.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CoreEndpoints {

    private final ApiStore store;

    CoreEndpoints(ApiStore store) {
        this.store = store;
    }

    void register(Map<String, ApiServer.Endpoint> routes) {
        routes.put("init", this::init);
        routes.put("register/device", this::registerDevice);
        routes.put("register/referrer", this::registerReferrer);
        routes.put("register/pushopened", this::pushOpened);
        routes.put("register/unregister", this::unregister);
        routes.put("login/logout", this::logout);
        routes.put("login/authorize", this::authorize);
        routes.put("login/social", this::social);
        routes.put("login/signup", this::signup);
        routes.put("legacy/", this::legacy);
        routes.put("user/feedback", this::feedback);
    }

    /** The logged-in user of the request, or a refusal the app shows. */
    static ApiStore.User me(ApiStore store, Request r) {
        ApiStore.User u = store.viewer(r);
        if (u == null) {
            throw new ApiServer.Fail("Tienes que iniciar sesión");
        }
        return u;
    }

    // ---------------------------------------------------------------- init

    /**
     * GET init: last_splash, os, app_version, country, cat/types/medals/filters_version,
     * device_id, last_notification, network, location, token. Lists whose version the app
     * already has are left out.
     */
    private JSONObject init(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        ApiStore.Device d = store.device(r.str("device_id"));
        if (d != null) {
            d.country = r.str("country", d.country);
            d.appVersion = r.str("app_version", d.appVersion);
            d.os = r.str("os", d.os);
            d.location = r.str("location", d.location);
        }
        if (me != null && r.has("location")) {
            me.location = r.str("location");
        }
        JSONObject o = new JSONObject();
        if (d != null && d.blocked != null) {
            o.put("blocked", 1);
            o.put("msg", d.blocked);
            return o;
        }
        JSONObject seed = store.seed;
        JSONObject splash = store.setting("splash");
        if (splash != null && splash.optInt("stop_loading") == 1) {
            o.put("stop_loading", 1);
            o.put("splash", splashJson(splash));
            return o;
        }
        if (me != null && me.banned != null) {
            o.put("banned", me.banned);
            return o;
        }
        JSONObject versions = seed.optJSONObject("versions");
        int catVersion = versions.optInt("cat_version");
        if (r.integer("cat_version", 0) < catVersion) {
            JSONArray cats = new JSONArray();
            JSONArray seeded = seed.getJSONArray("categories");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject c = seeded.getJSONObject(i);
                JSONObject out = new JSONObject();
                out.put("id", c.getInt("id"));
                out.put("name", c.getString("name"));
                out.put("image", store.image(c.getString("image")));
                cats.put(out);
            }
            o.put("categories", cats);
            o.put("cat_version", catVersion);
        }
        int typesVersion = versions.optInt("types_version");
        if (r.integer("types_version", 0) < typesVersion) {
            JSONArray types = new JSONArray();
            JSONArray seeded = seed.getJSONArray("types");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject t = seeded.getJSONObject(i);
                JSONObject out = new JSONObject();
                out.put("id", t.getInt("id"));
                out.put("name", t.getString("name"));
                out.put("templates", t.getJSONArray("templates"));
                out.put("image", store.image(t.getString("image")));
                out.put("share_text", t.optString("share_text", ""));
                types.put(out);
            }
            o.put("types", types);
            o.put("types_version", typesVersion);
        }
        int medalsVersion = versions.optInt("medals_version");
        if (r.integer("medals_version", 0) < medalsVersion) {
            JSONArray medals = new JSONArray();
            JSONArray seeded = seed.getJSONArray("medals");
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject m = seeded.getJSONObject(i);
                JSONObject out = new JSONObject();
                out.put("id", m.getInt("id"));
                out.put("name", m.getString("name"));
                out.put("description", m.getString("description"));
                out.put("image", store.image(m.getString("image")));
                medals.put(out);
            }
            o.put("medals_info", medals);
            o.put("medals_version", medalsVersion);
        }
        int filtersVersion = versions.optInt("filters_version");
        if (r.integer("filters_version", 0) < filtersVersion) {
            o.put("filters", seed.getJSONArray("filters"));
            o.put("filters_version", filtersVersion);
        }
        if (splash != null && splash.optInt("id") > r.integer("last_splash", 0)) {
            o.put("splash", splashJson(splash));
        }
        if (me != null) {
            store.award(me, "login", null).putInto(o);
            o.put("profile", store.profileJson(me, me, true));
            o.put("must_complete_nick", me.nick == null ? 1 : 0);
            o.put("must_complete_knowledge", me.experience == 0 ? 1 : 0);
            o.put("has_notifications", me.unreadNotifications ? 1 : 0);
        } else {
            o.put("has_notifications", 0);
        }
        o.put("timeline", store.postsJson(timeline(store, me, null, r.integer("network", 0) == 1), me, false));
        o.put("ranking", ranking(store, me));
        o.put("app_features", store.setting("app_features"));
        return o;
    }

    private static JSONObject splashJson(JSONObject splash) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", splash.getInt("id"));
        o.put("content", splash.getString("content"));
        if (splash.has("app_url") && !splash.isNull("app_url")) {
            o.put("app_url", splash.getString("app_url"));
            o.put("call_to_action", splash.optString("call_to_action", ""));
        }
        return o;
    }

    /**
     * The next page of the reader's timeline: newest first, without the ids already shown; with
     * network, only posts of the people the reader follows and the reader's own.
     */
    static List<ApiStore.Post> timeline(ApiStore store, ApiStore.User me, String ids, boolean network) {
        Set<Integer> skip = ApiStore.idSet(ids);
        List<ApiStore.Post> list = new ArrayList<>();
        for (ApiStore.Post p : store.visiblePosts(me)) {
            if (skip.contains(p.id)) {
                continue;
            }
            if (network && me != null && p.userId != me.id && !me.following.contains(p.userId)) {
                continue;
            }
            list.add(p);
        }
        return ApiStore.page(list, 1, store.pageSize());
    }

    /** The users with the most points, as User JSON with their score. */
    static JSONArray ranking(ApiStore store, ApiStore.User me) throws JSONException {
        List<ApiStore.User> list = new ArrayList<>();
        for (ApiStore.User u : store.users.values()) {
            if (u.nick != null && !store.blockedBetween(u, me)) {
                list.add(u);
            }
        }
        list.sort((a, b) -> b.points != a.points ? Integer.compare(b.points, a.points) : Integer.compare(a.id, b.id));
        JSONArray a = new JSONArray();
        for (ApiStore.User u : list.subList(0, Math.min(10, list.size()))) {
            a.put(store.userJson(u, me));
        }
        return a;
    }

    // ---------------------------------------------------------------- register

    /** GET register/device: device_id, country, app_version, os, register_token, token. */
    private JSONObject registerDevice(Request r) throws JSONException {
        ApiStore.Device d = store.device(r.str("device_id"));
        if (d == null) {
            throw new ApiServer.Fail("Falta el dispositivo");
        }
        d.country = r.str("country", d.country);
        d.appVersion = r.str("app_version", d.appVersion);
        d.os = r.str("os", d.os);
        d.registerToken = r.str("register_token", d.registerToken);
        store.viewer(r);
        JSONObject o = ApiServer.ok();
        o.put("install_source", installSource(d));
        return o;
    }

    private String installSource(ApiStore.Device d) {
        return d.installSource != null ? d.installSource : store.seed.optString("install_source", "organic");
    }

    /** GET register/referrer: device_id, referrer (e.g. utm_source=x&utm_medium=y). */
    private JSONObject registerReferrer(Request r) throws JSONException {
        ApiStore.Device d = store.device(r.str("device_id"));
        String referrer = r.str("referrer", "");
        if (d == null || referrer.isEmpty()) {
            throw new ApiServer.Fail("Faltan datos");
        }
        d.referrer = referrer;
        String source = referrer;
        for (String pair : referrer.split("&")) {
            if (pair.startsWith("utm_source=")) {
                source = pair.substring("utm_source=".length());
            }
        }
        d.installSource = source;
        JSONObject o = ApiServer.ok();
        o.put("install_source", source);
        return o;
    }

    /** POST register/pushopened: device_id, tracking_code. */
    private JSONObject pushOpened(Request r) throws JSONException {
        ApiStore.Device d = store.device(r.str("device_id"));
        if (d != null && r.has("tracking_code")) {
            d.opened.add(r.str("tracking_code"));
        }
        return ApiServer.ok();
    }

    /** POST register/unregister: device_id. The device is forgotten. */
    private JSONObject unregister(Request r) throws JSONException {
        if (r.has("device_id")) {
            store.devices.remove(r.str("device_id"));
        }
        return ApiServer.ok();
    }

    // ---------------------------------------------------------------- login

    /** GET login/logout: device_id. The token the device was using stops working. */
    private JSONObject logout(Request r) throws JSONException {
        ApiStore.Device d = r.has("device_id") ? store.devices.get(r.str("device_id")) : null;
        ApiStore.User u = d != null ? store.users.get(d.userId) : null;
        if (u == null) {
            u = store.userByToken(r.str("token"));
        }
        if (u != null) {
            u.token = ApiStore.newToken();
        }
        if (d != null) {
            d.userId = 0;
        }
        return ApiServer.ok();
    }

    /** POST login/authorize: email (the mail or the nick), password, device_id, country. */
    private JSONObject authorize(Request r) throws JSONException {
        String login = r.str("email", "");
        ApiStore.User u = store.userByMail(login);
        if (u == null) {
            u = store.userByNick(login);
        }
        if (u == null || u.password == null || u.password.isEmpty() || !u.password.equals(r.str("password"))) {
            throw new ApiServer.Fail("Usuario o contraseña incorrectos");
        }
        return loggedIn(r, u);
    }

    /** GET login/social: email, google_id or fb_id, image, device_id, country. */
    private JSONObject social(Request r) throws JSONException {
        String googleId = r.str("google_id");
        String fbId = r.str("fb_id");
        if ((googleId == null || googleId.isEmpty()) && (fbId == null || fbId.isEmpty())) {
            throw new ApiServer.Fail("No se pudo iniciar sesión");
        }
        ApiStore.User u = null;
        for (ApiStore.User x : store.users.values()) {
            if ((googleId != null && googleId.equals(x.googleId)) || (fbId != null && fbId.equals(x.fbId))) {
                u = x;
                break;
            }
        }
        if (u == null && r.has("email")) {
            u = store.userByMail(r.str("email"));
        }
        if (u == null) {
            u = newUser(r.has("email") ? r.str("email") : null, "");
            if (r.has("image")) {
                u.image = r.str("image");
            }
        }
        if (googleId != null && !googleId.isEmpty()) {
            u.googleId = googleId;
        }
        if (fbId != null && !fbId.isEmpty()) {
            u.fbId = fbId;
        }
        return loggedIn(r, u);
    }

    /** POST login/signup: email, password, device_id, country. */
    private JSONObject signup(Request r) throws JSONException {
        String mail = r.str("email", "");
        String password = r.str("password", "");
        if (!validMail(mail)) {
            throw new ApiServer.Fail("El correo no es válido");
        }
        if (password.length() < 4) {
            throw new ApiServer.Fail("La contraseña debe tener al menos 4 caracteres");
        }
        if (store.userByMail(mail) != null) {
            throw new ApiServer.Fail("Ese correo ya está registrado");
        }
        return loggedIn(r, newUser(mail, password));
    }

    private ApiStore.User newUser(String mail, String password) {
        ApiStore.User u = new ApiStore.User();
        u.id = store.nextUserId++;
        u.mail = mail;
        u.password = password;
        u.token = ApiStore.newToken();
        store.users.put(u.id, u);
        return u;
    }

    private JSONObject loggedIn(Request r, ApiStore.User u) throws JSONException {
        ApiStore.Device d = store.device(r.str("device_id"));
        if (d != null) {
            d.userId = u.id;
            d.country = r.str("country", d.country);
        }
        JSONObject o = ApiServer.ok();
        if (u.banned != null) {
            o.put("profile", store.profileJson(u, u, true));
            o.put("banned", u.banned);
            return o;
        }
        store.award(u, "login", null).putInto(o);
        o.put("profile", store.profileJson(u, u, true));
        o.put("must_complete_nick", u.nick == null ? 1 : 0);
        o.put("must_complete_knowledge", u.experience == 0 ? 1 : 0);
        return o;
    }

    static boolean validMail(String mail) {
        return mail != null && mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // ---------------------------------------------------------------- texts, feedback

    /** GET legacy/terms|privacy|about|welcome: {txt}. */
    private JSONObject legacy(Request r) throws JSONException {
        String which = r.route().substring("legacy/".length());
        JSONObject texts = store.seed.optJSONObject("legacy");
        if (texts == null || !texts.has(which)) {
            throw new ApiServer.HttpError(404, "No text " + which);
        }
        ApiStore.User me = store.viewer(r);
        String txt = texts.getString(which).replace("%nick%", me != null && me.nick != null ? ", " + me.nick : "");
        JSONObject o = ApiServer.ok();
        o.put("txt", txt);
        return o;
    }

    /** POST user/feedback: feedback. */
    private JSONObject feedback(Request r) throws JSONException {
        String text = r.str("feedback", "");
        if (text.isEmpty()) {
            throw new ApiServer.Fail("Escribe tu mensaje");
        }
        ApiStore.User me = store.viewer(r);
        JSONObject entry = new JSONObject();
        entry.put("user", me != null ? (Object) me.id : JSONObject.NULL);
        entry.put("country", r.str("country", ""));
        entry.put("feedback", text);
        entry.put("date", ApiStore.date(System.currentTimeMillis()));
        store.feedback.add(entry);
        return ApiServer.ok();
    }
}
