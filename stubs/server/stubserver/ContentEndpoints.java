// Stand-in for the app's API server: content/* (posts, likes, votes, comments, uploads, lists).
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ContentEndpoints {

    private static final int[] TEMPLATES = {1, 3, 5, 6, 7};

    private final ApiStore store;

    ContentEndpoints(ApiStore store) {
        this.store = store;
    }

    void register(Map<String, ApiServer.Endpoint> routes) {
        routes.put("content/timeline", this::timeline);
        routes.put("content/discover", this::discover);
        routes.put("content/item", this::item);
        routes.put("content/like", this::like);
        routes.put("content/vote", this::vote);
        routes.put("content/getcomments", this::getComments);
        routes.put("content/comment", this::comment);
        routes.put("content/likecomment", this::likeComment);
        routes.put("content/getcommentlikers", this::commentLikers);
        routes.put("content/deletecomment", this::deleteComment);
        routes.put("content/report", this::report);
        routes.put("content/delete", this::delete);
        routes.put("content/getrelateds", this::relateds);
        routes.put("content/getvideorelated", this::videoRelated);
        routes.put("content/shared", this::shared);
        routes.put("content/download", this::download);
        routes.put("content/upload", this::upload);
        routes.put("content/update", this::update);
        routes.put("content/search", this::search);
        routes.put("content/navigate", this::navigate);
    }

    private ApiStore.User me(Request r) {
        return CoreEndpoints.me(store, r);
    }

    /** The post named by post_id that the reader may see, or a refusal. */
    private ApiStore.Post post(Request r, ApiStore.User viewer) {
        ApiStore.Post p = store.posts.get(r.integer("post_id", -1));
        if (p == null || !store.visible(p, viewer)) {
            throw new ApiServer.Fail("Esta publicación ya no existe");
        }
        return p;
    }

    private ApiStore.Comment comment(Request r, ApiStore.User viewer) {
        ApiStore.Comment c = store.comments.get(r.integer("comment_id", -1));
        if (c == null || store.blockedBetween(store.users.get(c.userId), viewer)) {
            throw new ApiServer.Fail("Este comentario ya no existe");
        }
        return c;
    }

    private static JSONObject posts(JSONArray list) throws JSONException {
        JSONObject o = ApiServer.ok();
        o.put("posts", list);
        return o;
    }

    // ---------------------------------------------------------------- lists

    /** GET content/timeline: token|country, ids (shown already), network=1 (followed only). */
    private JSONObject timeline(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        return posts(store.postsJson(CoreEndpoints.timeline(store, me, r.str("ids"), r.integer("network", 0) == 1), me, false));
    }

    /** GET content/discover: ids. The most liked posts first. */
    private JSONObject discover(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        Set<Integer> skip = ApiStore.idSet(r.str("ids"));
        List<ApiStore.Post> list = new ArrayList<>();
        for (ApiStore.Post p : store.visiblePosts(me)) {
            if (!skip.contains(p.id)) {
                list.add(p);
            }
        }
        list.sort((a, b) -> Integer.compare(b.likers.size() + commentsOf(b), a.likers.size() + commentsOf(a)));
        return posts(store.postsJson(ApiStore.page(list, 1, store.pageSize()), me, false));
    }

    private int commentsOf(ApiStore.Post p) {
        return store.commentCount(p);
    }

    /** GET content/search: query, ids. Posts by title, description or category; users by nick. */
    private JSONObject search(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        String query = ApiStore.fold(r.str("query", ""));
        Set<Integer> skip = ApiStore.idSet(r.str("ids"));
        List<ApiStore.Post> found = new ArrayList<>();
        for (ApiStore.Post p : store.visiblePosts(me)) {
            if (skip.contains(p.id) || query.isEmpty()) {
                continue;
            }
            JSONObject cat = store.categoryOrNull(p.category);
            String text = ApiStore.fold(p.title + " " + p.description + " " + (cat != null ? cat.optString("name") : ""));
            if (text.contains(query)) {
                found.add(p);
            }
        }
        JSONObject o = posts(store.postsJson(ApiStore.page(found, 1, store.pageSize()), me, false));
        JSONArray users = new JSONArray();
        for (ApiStore.User u : store.users.values()) {
            if (!query.isEmpty() && u.nick != null && ApiStore.fold(u.nick).contains(query) && !store.blockedBetween(u, me)) {
                users.put(store.userJson(u, me));
            }
        }
        o.put("users", users);
        return o;
    }

    /**
     * GET content/navigate: facets ("name:value,..."; category, type and template are fields of
     * the post, other names its facets), ids. Replies with the posts that match and the filters
     * with the options that some of them have (a chosen filter keeps its chosen option, which the
     * app shows as chosen).
     */
    private JSONObject navigate(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        JSONObject selected = new JSONObject();
        String facets = r.str("facets", "");
        for (String pair : facets.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                try {
                    selected.put(pair.substring(0, colon).trim(), Integer.parseInt(pair.substring(colon + 1).trim()));
                } catch (NumberFormatException ignored) {
                    // not a facet value
                }
            }
        }
        Set<Integer> skip = ApiStore.idSet(r.str("ids"));
        List<ApiStore.Post> matching = new ArrayList<>();
        for (ApiStore.Post p : store.visiblePosts(me)) {
            boolean ok = true;
            for (String key : ApiStore.keys(selected)) {
                if (facet(p, key) != selected.getInt(key)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                matching.add(p);
            }
        }
        JSONArray navigators = new JSONArray();
        JSONArray filters = store.seed.optJSONArray("filters");
        for (int i = 0; filters != null && i < filters.length(); i++) {
            JSONObject f = filters.getJSONObject(i);
            String name = f.getString("name");
            JSONArray options = new JSONArray();
            JSONArray all = f.getJSONArray("options");
            for (int k = 0; k < all.length(); k++) {
                int value = all.getJSONObject(k).getInt("value");
                for (ApiStore.Post p : matching) {
                    if (facet(p, name) == value) {
                        options.put(all.getJSONObject(k));
                        break;
                    }
                }
            }
            if (options.length() > 0) {
                JSONObject nav = new JSONObject();
                nav.put("name", name);
                nav.put("description", f.getString("description"));
                nav.put("options", options);
                navigators.put(nav);
            }
        }
        List<ApiStore.Post> page = new ArrayList<>();
        for (ApiStore.Post p : matching) {
            if (!skip.contains(p.id)) {
                page.add(p);
            }
        }
        JSONObject o = posts(store.postsJson(ApiStore.page(page, 1, store.pageSize()), me, false));
        o.put("navigators", navigators);
        return o;
    }

    private static int facet(ApiStore.Post p, String name) {
        switch (name) {
            case "category":
                return p.category;
            case "type":
                return p.type;
            case "template":
                return p.template;
            default:
                return p.facets.optInt(name, Integer.MIN_VALUE);
        }
    }

    // ---------------------------------------------------------------- one post

    /** GET content/item: post_id. The post in full, its first comments page and relateds. */
    private JSONObject item(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        ApiStore.Post p = store.posts.get(r.integer("post_id", -1));
        JSONObject o = ApiServer.ok();
        if (p == null || !store.visible(p, me)) {
            // The app reads a post without id as "not found".
            o.put("post", new JSONObject());
            return o;
        }
        if (p.video != null) {
            p.views++;
        }
        o.put("post", store.postJson(p, me, true));
        o.put("comments", store.commentsPage(p, me, 1));
        if (p.template != 6) {
            ApiStore.Post best = null;
            for (ApiStore.Post q : store.visiblePosts(me)) {
                if (q.template == 6 && q.id != p.id && q.category == p.category && p.category >= 0
                        && (best == null || q.likers.size() > best.likers.size())) {
                    best = q;
                }
            }
            if (best != null) {
                o.put("best_related", store.postJson(best, me, true));
            }
        }
        o.put("relateds", store.postsJson(related(p, me, null, 3), me, false));
        return o;
    }

    /** Posts of the same category first, then the rest, newest first, without the skipped ids. */
    private List<ApiStore.Post> related(ApiStore.Post p, ApiStore.User me, Set<Integer> skip, int max) {
        List<ApiStore.Post> same = new ArrayList<>();
        List<ApiStore.Post> other = new ArrayList<>();
        for (ApiStore.Post q : store.visiblePosts(me)) {
            if (q.id == p.id || (skip != null && skip.contains(q.id))) {
                continue;
            }
            (q.category == p.category && p.category >= 0 ? same : other).add(q);
        }
        same.addAll(other);
        return same.subList(0, Math.min(max, same.size()));
    }

    /** GET content/getrelateds: post_id, ids (already shown). */
    private JSONObject relateds(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        ApiStore.Post p = post(r, me);
        JSONObject o = ApiServer.ok();
        o.put("relateds", store.postsJson(related(p, me, ApiStore.idSet(r.str("ids")), 6), me, true));
        return o;
    }

    /** GET content/getvideorelated: post_id. The newest other video. */
    private JSONObject videoRelated(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        ApiStore.Post p = post(r, me);
        JSONObject o = ApiServer.ok();
        for (ApiStore.Post q : store.visiblePosts(me)) {
            if (q.template == 5 && q.id != p.id) {
                o.put("related", store.postJson(q, me, false));
                break;
            }
        }
        return o;
    }

    /** GET content/like: post_id. Toggles the reader's like; {liking, likes}. */
    private JSONObject like(Request r) throws JSONException {
        ApiStore.User me = me(r);
        ApiStore.Post p = post(r, me);
        JSONObject o = ApiServer.ok();
        if (p.likers.remove(me.id)) {
            o.put("liking", 0);
        } else {
            p.likers.add(me.id);
            o.put("liking", 1);
            ApiStore.Award award = store.award(me, "like", Integer.toString(p.id));
            award.putInto(o);
            if (award.first) {
                store.notify(store.users.get(p.userId), me, "likes",
                        "A @" + me.nick + " le gusta tu publicación «" + p.title + "»", "/post/" + p.id);
            }
        }
        o.put("likes", p.likers.size());
        return o;
    }

    /** POST content/vote: post_id, vote (index of the option). {votes{"0":n,...}}. */
    private JSONObject vote(Request r) throws JSONException {
        ApiStore.User me = me(r);
        ApiStore.Post p = store.posts.get(r.integer("post_id", -1));
        JSONObject o = ApiServer.ok();
        if (p == null || !store.visible(p, me) || p.template != 3) {
            // No votes in the reply: the app reads the post as gone.
            return o;
        }
        int vote = r.integer("vote", -1);
        if (vote < 0 || vote >= p.images.size()) {
            throw new ApiServer.Fail("Opción no válida");
        }
        p.votes.put(me.id, vote);
        store.award(me, "vote", Integer.toString(p.id)).putInto(o);
        o.put("votes", store.postJson(p, me, false).getJSONObject("votes"));
        return o;
    }

    /** GET content/shared: post_id. Counts the share. */
    private JSONObject shared(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        ApiStore.Post p = post(r, me);
        p.shares++;
        JSONObject o = ApiServer.ok();
        store.award(me, "share", Integer.toString(p.id)).putInto(o);
        return o;
    }

    /** GET content/download: post_id. {url} of the PDF of a downloadable post. */
    private JSONObject download(Request r) throws JSONException {
        ApiStore.Post p = post(r, null);
        if (!p.canDownload) {
            throw new ApiServer.Fail("Esta publicación no se puede descargar");
        }
        JSONObject o = ApiServer.ok();
        o.put("url", ApiStore.BASE + "/download/" + p.id + ".pdf");
        return o;
    }

    /** POST content/report: post_id or comment_id, reason. */
    private JSONObject report(Request r) throws JSONException {
        ApiStore.User me = me(r);
        JSONObject entry = new JSONObject();
        if (r.has("comment_id")) {
            entry.put("comment_id", comment(r, me).id);
        } else {
            entry.put("post_id", post(r, me).id);
        }
        store.addReport(entry, me, r.integer("reason", 0));
        return ApiServer.ok();
    }

    /** POST content/delete: post_id. Only its author may. */
    private JSONObject delete(Request r) throws JSONException {
        ApiStore.User me = me(r);
        ApiStore.Post p = post(r, me);
        if (p.userId != me.id) {
            throw new ApiServer.Fail("No puedes borrar esta publicación");
        }
        store.posts.remove(p.id);
        store.comments.values().removeIf(c -> c.postId == p.id);
        for (ApiStore.User u : store.users.values()) {
            u.saved.remove(p.id);
        }
        return ApiServer.ok();
    }

    /** POST content/update: post_id, title, description. Only its author may. */
    private JSONObject update(Request r) throws JSONException {
        ApiStore.User me = me(r);
        ApiStore.Post p = post(r, me);
        if (p.userId != me.id) {
            throw new ApiServer.Fail("No puedes editar esta publicación");
        }
        String title = r.str("title", "");
        JSONObject errors = new JSONObject();
        if (title.isEmpty()) {
            errors.put("title", "Escribe un título");
        } else if (title.length() > 100) {
            errors.put("title", "El título es demasiado largo");
        }
        if (errors.length() > 0) {
            JSONObject o = ApiServer.ok();
            o.put("error", errors);
            return o;
        }
        p.title = title;
        p.description = r.str("description", "");
        return ApiServer.ok();
    }

    /**
     * MULTIPART content/upload: type, template, title, description, category, all_with_camera,
     * num_pictures + picture_i, video; recipes also ingredient_i, portions, difficulty, cost,
     * duration, step_i + step_picture_i. Field errors come back as {error{field:msg}}.
     */
    private JSONObject upload(Request r) throws JSONException {
        ApiStore.User me = me(r);
        int type = r.integer("type", -1);
        int template = r.integer("template", -1);
        String title = r.str("title", "");
        List<String> pictures = new ArrayList<>();
        for (int i = 0; r.files.containsKey("picture_" + i); i++) {
            pictures.add(store.saveUpload(r.files.get("picture_" + i), "jpg"));
        }
        byte[] video = r.files.get("video");
        JSONObject errors = new JSONObject();
        if (store.typeOrNull(type) == null) {
            errors.put("type", "Elige qué quieres publicar");
        }
        boolean known = false;
        for (int t : TEMPLATES) {
            known |= t == template;
        }
        if (!known) {
            errors.put("type", "Este tipo de publicación no existe");
        }
        if (title.isEmpty()) {
            errors.put("title", "Escribe un título");
        }
        if (template == 5 && video == null) {
            errors.put("pictures", "Falta el vídeo");
        } else if (template == 3 && pictures.size() < 2) {
            errors.put("pictures", "Añade al menos dos fotos");
        } else if (template != 5 && pictures.isEmpty()) {
            errors.put("pictures", "Añade al menos una foto");
        }
        int category = r.integer("category", -1);
        if (category != -1 && store.categoryOrNull(category) == null) {
            errors.put("category", "Esta categoría no existe");
        }
        if (errors.length() > 0) {
            JSONObject o = ApiServer.ok();
            o.put("error", errors);
            return o;
        }
        ApiStore.Post p = new ApiStore.Post();
        p.id = store.nextPostId++;
        p.userId = me.id;
        p.type = type;
        p.template = template;
        p.category = category;
        p.title = title;
        p.description = r.str("description", "");
        p.created = System.currentTimeMillis();
        p.images.addAll(pictures);
        if (video != null) {
            p.video = store.saveUpload(video, "mp4");
            if (p.images.isEmpty()) {
                p.images.add("post_" + p.id);
            }
        }
        if (template == 6) {
            recipe(r, p);
        }
        store.posts.put(p.id, p);
        JSONObject o = ApiServer.ok();
        store.award(me, "upload", Integer.toString(p.id)).putInto(o);
        o.put("post", store.postJson(p, me, true));
        JSONObject share = sharePoints();
        if (share != null) {
            o.put("share", share);
        }
        return o;
    }

    private void recipe(Request r, ApiStore.Post p) throws JSONException {
        p.ingredients = new JSONArray();
        for (int i = 0; r.has("ingredient_" + i); i++) {
            JSONObject in = new JSONObject();
            in.put("text", r.str("ingredient_" + i));
            p.ingredients.put(in);
        }
        p.parts = new JSONArray();
        for (int i = 0; r.params.containsKey("step_" + i); i++) {
            JSONObject part = new JSONObject();
            part.put("description", r.str("step_" + i, ""));
            byte[] img = r.files.get("step_picture_" + i);
            if (img != null) {
                part.put("image", store.image(store.saveUpload(img, "jpg")));
            }
            p.parts.put(part);
        }
        p.attributes = new JSONArray();
        String[] levels = {"", "Fácil", "Media", "Difícil"};
        attribute(p.attributes, "comensales", r.str("portions", ""));
        int difficulty = r.integer("difficulty", 0);
        attribute(p.attributes, "dificultad", difficulty > 0 && difficulty < levels.length ? levels[difficulty] : "");
        int cost = r.integer("cost", 0);
        attribute(p.attributes, "coste", cost > 0 && cost < levels.length ? new String[] {"", "Bajo", "Medio", "Alto"}[cost] : "");
        int duration = r.integer("duration", 0);
        attribute(p.attributes, "duracion", duration > 0 ? duration + " min" : "");
        if (difficulty > 0) {
            p.facets.put("difficulty", difficulty);
        }
        if (duration > 0 && duration <= 20) {
            p.facets.put("quick", 1);
        }
        p.canDownload = true;
    }

    private static void attribute(JSONArray to, String key, String value) throws JSONException {
        if (value != null && !value.isEmpty()) {
            JSONObject a = new JSONObject();
            a.put("key", key);
            a.put("value_name", value);
            to.put(a);
        }
    }

    private JSONObject sharePoints() throws JSONException {
        JSONArray table = store.seed.optJSONArray("points_table");
        for (int i = 0; table != null && i < table.length(); i++) {
            JSONObject row = table.getJSONObject(i);
            if ("share".equals(row.optString("action"))) {
                JSONObject share = new JSONObject();
                share.put("description", row.getString("description"));
                share.put("points", row.getInt("points"));
                return share;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- comments

    /** GET content/getcomments: post_id, page (1-based). {comments[... answers[]]}. */
    private JSONObject getComments(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        ApiStore.Post p = post(r, me);
        JSONObject o = ApiServer.ok();
        o.put("comments", store.commentsPage(p, me, r.integer("page", 1)));
        return o;
    }

    /** MULTIPART content/comment: post_id, comment, answering, picture_0. */
    private JSONObject comment(Request r) throws JSONException {
        ApiStore.User me = me(r);
        ApiStore.Post p = post(r, me);
        String text = r.str("comment", "");
        byte[] picture = r.files.get("picture_0");
        if (text.isEmpty() && picture == null) {
            throw new ApiServer.Fail("Escribe tu comentario");
        }
        ApiStore.Comment c = new ApiStore.Comment();
        c.id = store.nextCommentId++;
        c.postId = p.id;
        c.userId = me.id;
        c.text = text;
        c.created = System.currentTimeMillis();
        int answering = r.integer("answering", -1);
        ApiStore.Comment answered = store.comments.get(answering);
        if (answering != -1) {
            if (answered == null || answered.postId != p.id) {
                throw new ApiServer.Fail("Este comentario ya no existe");
            }
            // Answers hang from the top-level comment, so an answer to an answer joins its thread.
            c.answering = answered.answering != -1 ? answered.answering : answered.id;
        }
        if (picture != null) {
            c.image = store.saveUpload(picture, "jpg");
        }
        store.comments.put(c.id, c);
        JSONObject o = ApiServer.ok();
        store.award(me, "comment", Integer.toString(c.id)).putInto(o);
        String link = "/post/" + p.id;
        store.notify(store.users.get(p.userId), me, "comments", "@" + me.nick + " ha comentado «" + p.title + "»", link);
        if (answered != null && answered.userId != p.userId) {
            store.notify(store.users.get(answered.userId), me, "comments", "@" + me.nick + " ha respondido a tu comentario", link);
        }
        o.put("comment", store.commentJson(c, me, false));
        return o;
    }

    /** POST content/likecomment: comment_id. Toggles; {liking, likes}. */
    private JSONObject likeComment(Request r) throws JSONException {
        ApiStore.User me = me(r);
        ApiStore.Comment c = comment(r, me);
        JSONObject o = ApiServer.ok();
        if (c.likers.remove(me.id)) {
            o.put("liking", 0);
        } else {
            c.likers.add(me.id);
            o.put("liking", 1);
        }
        o.put("likes", c.likers.size());
        return o;
    }

    /** GET content/getcommentlikers: comment_id. {likers[User]}. */
    private JSONObject commentLikers(Request r) throws JSONException {
        ApiStore.User me = store.viewer(r);
        ApiStore.Comment c = comment(r, me);
        JSONArray likers = new JSONArray();
        for (int id : c.likers) {
            ApiStore.User u = store.users.get(id);
            if (u != null && u.nick != null && !store.blockedBetween(u, me)) {
                likers.put(store.userJson(u, me));
            }
        }
        JSONObject o = ApiServer.ok();
        o.put("likers", likers);
        return o;
    }

    /** POST content/deletecomment: comment_id. Its author or the post's author may. */
    private JSONObject deleteComment(Request r) throws JSONException {
        ApiStore.User me = me(r);
        ApiStore.Comment c = comment(r, me);
        ApiStore.Post p = store.posts.get(c.postId);
        if (c.userId != me.id && (p == null || p.userId != me.id)) {
            throw new ApiServer.Fail("No puedes borrar este comentario");
        }
        Iterator<ApiStore.Comment> it = store.comments.values().iterator();
        while (it.hasNext()) {
            ApiStore.Comment x = it.next();
            if (x.id == c.id || x.answering == c.id) {
                it.remove();
            }
        }
        return ApiServer.ok();
    }
}
