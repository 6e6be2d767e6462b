/*
 * The forum area of the local stand-in server (Constants.site = downloads.example/files): topics of
 * categories vid 0..8 (vid 0 is the forum of a city, by geonameid), comments, likes, polls and
 * votes, spam reports, uploaded images (served back at site/<link>) and the pushes that
 * send_notifi_forum.php relays to a topic. Seeded from stubs/data/forum_posts.json and
 * forum_comments.json (times there are seconds before the server started); keeps what it is sent.
 * Lists are paged by the time cursor d the app sends (Unix seconds): newest first gives rows older
 * than d (d = 0, or d at or after now, starts from the newest), oldest first rows newer than d.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ForumArea {
    static final String SITE = "downloads.example/files/";
    static final int CATEGORIES = 9;
    static final long START = now();
    static LocalServer server;

    /** Stored topics and comments, spam reports, images by link, and the pushes relayed (oldest first). */
    public static final List<JSONObject> posts = new ArrayList<>(), comments = new ArrayList<>(), reports = new ArrayList<>();
    public static final Map<String, byte[]> images = new LinkedHashMap<>();
    public static final List<Push> pushes = new ArrayList<>();

    /** A push as FCM would deliver it: the topic and the data map (keys as the app reads them). */
    public static class Push {
        public final String topic;
        public final Map<String, String> data = new LinkedHashMap<>();

        Push(String topic) {
            this.topic = topic;
        }
    }

    interface Row {
        JSONObject of(JSONObject stored) throws JSONException;
    }

    static void register(LocalServer s) throws IOException {
        server = s;
        try {
            for (JSONObject p : seed("forum_posts.json")) {
                p.put("date_created", START - p.getLong("ago")).put("last_change", START - p.getLong("ago"));
                JSONArray options = p.optJSONArray("poll");
                p.put("poll", options == null ? 0 : 1).put("poll_text", options == null ? "" : options.toString());
                text(p, "descr", p.getString("text"));
                posts.add(p);
            }
            for (JSONObject c : seed("forum_comments.json")) {
                c.put("dat", START - c.getLong("ago"));
                text(c, "comment", c.getString("text"));
                comments.add(c);
                JSONObject p = post(c.getInt("id_post"));
                p.put("last_change", Math.max(p.getLong("last_change"), c.getLong("dat")));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        on(s, "forum.php", ForumArea::categories);
        on(s, "get_posts.php", r -> {
            int k = r.getInt("k", 0), city = r.getInt("city", 0), lang = r.getInt("l", 1);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : posts)
                if (p.optInt("lang") == lang && p.optInt("vid") == k && (k != 0 || p.optInt("city") == city)) list.add(p);
            return page(list, "last_change", r, true, 50, ForumArea::row);
        });
        on(s, "get_post.php", r -> {
            JSONObject p = post(r.getInt("id_post", 0));
            return LocalServer.Answer.json(p == null ? new JSONArray() : new JSONArray().put(row(p)));
        });
        on(s, "get_search_posts.php", ForumArea::search);
        on(s, "get_forum_comments.php", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : comments) if (c.optInt("id_post") == r.getInt("id_post", 0)) list.add(c);
            return page(list, "dat", r, r.getInt("order", 0) == 1, 20, ForumArea::comment);
        });
        on(s, "add_post.php", r -> addPost(r, ""));
        on(s, "add_poll.php", r -> {
            JSONArray options = new JSONArray(), sent = new JSONArray(r.get("poll", "[]"));
            for (int i = 0; i < sent.length(); i++)
                if (!sent.getJSONObject(i).optString("t").trim().isEmpty())
                    options.put(new JSONObject().put("t", sent.getJSONObject(i).getString("t")).put("v", 0));
            return options.length() < 2 ? fail("A poll needs two options") : addPost(r, options.toString());
        });
        on(s, "add_vote.php", ForumArea::vote);
        on(s, "add_forum_new_comment.php", ForumArea::addComment);
        on(s, "delete_comment.php", r -> {
            JSONObject c = find(comments, r.getInt("id_comm", 0));
            if (c == null || c.getInt("id_author") != r.getInt("id_user", -1)) return fail("You can delete only your own comment");
            comments.remove(c);
            return ok();
        });
        on(s, "set_like_post.php", r -> like(post(r.getInt("id_post", 0)), r));
        on(s, "set_like_message.php", r -> like(find(comments, r.getInt("id_comm", 0)), r));
        on(s, "set_spam.php", r -> {
            reports.add(new JSONObject(r.params));
            return ok();
        });
        on(s, "uploadImage.php", r -> {
            String link = store(r.get("dir", "uploads_image"), r.get("name", ""), r.get("image", ""));
            return link == null ? fail("No image") : LocalServer.Answer.json(ok(true).put("link", link).put("name", r.get("name", "")));
        });
        on(s, "deleteImage.php", r -> {
            images.remove(r.get("path", ""));
            return ok();
        });
        on(s, "send_notifi_forum.php", r -> {
            Push push = new Push(r.get("topic", ""));
            String[][] keys = {{"email", "email"}, {"vid", "vid"}, {"id_post", "id"}, {"title", "t"}, {"body", "m"},
                    {"name", "name"}, {"ava", "ava"}, {"time", "time"}, {"img", "img"}, {"letter", "letter"}};
            for (String[] k : keys) push.data.put(k[0], r.get(k[1], ""));
            pushes.add(push);
            return ok();
        });
    }

    /** Registers a call of the site; the areas answer one call at a time. */
    static void on(LocalServer s, String name, LocalServer.Handler handler) {
        s.route(SITE + name, r -> {
            synchronized (ForumArea.class) {
                return handler.handle(r);
            }
        });
    }

    static List<JSONObject> seed(String file) throws IOException, JSONException {
        JSONArray a = new JSONArray(LocalServer.read(file));
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static LocalServer.Answer ok() throws JSONException {
        return LocalServer.Answer.json(ok(true));
    }

    static JSONObject ok(boolean response) throws JSONException {
        return new JSONObject().put("response", response);
    }

    static LocalServer.Answer fail(String text) throws JSONException {
        return LocalServer.Answer.json(ok(false).put("text", text));
    }

    static JSONObject find(List<JSONObject> list, int id) {
        for (JSONObject o : list) if (o.optInt("id") == id) return o;
        return null;
    }

    static JSONObject post(int id) {
        return find(posts, id);
    }

    static int nextId(List<JSONObject> list) {
        int id = 0;
        for (JSONObject o : list) id = Math.max(id, o.optInt("id"));
        return id + 1;
    }

    /** A seed text as the app sends it: Java-escaped under key, as typed under key + "2". */
    static void text(JSONObject o, String key, String text) throws JSONException {
        StringBuilder b = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch > 0x7f) b.append(String.format("\\u%04X", (int) ch));
            else if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch == '\n') b.append("\\n");
            else b.append(ch);
        }
        o.put(key, b.toString()).put(key + "2", text);
    }

    /** Rows ordered by the time under key, after the cursor d of the request, at most size of them. */
    static LocalServer.Answer page(List<JSONObject> rows, String key, LocalServer.Request r, boolean newestFirst, int size, Row out) throws JSONException {
        long d = 0, now = now();
        try {
            d = Long.parseLong(r.get("d", "0").trim());
        } catch (NumberFormatException ignored) {
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : rows) {
            long t = o.optLong(key);
            if (newestFirst ? (d <= 0 || d >= now || t < d) : t > d) list.add(o);
        }
        list.sort(Comparator.comparingLong((JSONObject o) -> o.optLong(key)).thenComparingInt(o -> o.optInt("id")));
        if (newestFirst) Collections.reverse(list);
        JSONArray a = new JSONArray();
        for (int i = 0; i < Math.min(size, list.size()); i++) a.put(out.of(list.get(i)));
        return LocalServer.Answer.json(a);
    }

    /** The author's fields a row shows. */
    static JSONObject author(JSONObject o, int id) throws JSONException {
        JSONObject u = AccountsArea.user(id);
        for (String k : new String[]{"name", "avatar_link", "letter", "country", "city"}) o.put(k, u == null ? "" : u.optString(k));
        return o.put("baby_info", "").put("status", 0);
    }

    static JSONObject row(JSONObject p) throws JSONException {
        JSONObject o = new JSONObject(), last = null;
        for (String k : new String[]{"id", "vid", "id_user", "title", "descr", "imgs", "poll", "poll_text", "date_created", "last_change"})
            o.put(k, p.opt(k) == null ? "" : p.get(k));
        int mess = 0;
        for (JSONObject c : comments)
            if (c.optInt("id_post") == p.optInt("id")) {
                mess++;
                if (last == null || c.optLong("dat") >= last.optLong("dat")) last = c;
            }
        JSONObject lastAuthor = last == null ? null : AccountsArea.user(last.optInt("id_author"));
        JSONArray likers = set(p, "likers");
        o.put("mess", mess).put("name_change", lastAuthor == null ? "" : lastAuthor.optString("name")).put("pin", p.optInt("pin"))
                .put("likes", likers.length()).put("total_thanks", likers.length()).put("like_data", likers.toString())
                .put("thank_data", set(p, "thankers").toString()).put("anonym", 0);
        return author(o, p.optInt("id_user"));
    }

    static JSONObject comment(JSONObject c) throws JSONException {
        JSONObject o = new JSONObject(), p = post(c.optInt("id_post")), recipient = AccountsArea.user(c.optInt("id_recipient"));
        for (String k : new String[]{"id", "id_post", "id_author", "id_recipient", "comment", "link_img", "dat"})
            o.put(k, c.opt(k) == null ? "" : c.get(k));
        JSONArray likers = set(c, "likers");
        o.put("like_com", likers.length()).put("like_data", likers.toString()).put("thank_data", set(c, "thankers").toString())
                .put("recipient", recipient == null ? "" : recipient.optString("name")).put("del", 0)
                .put("title", p == null ? "" : p.optString("title")).put("vid", p == null ? 0 : p.optInt("vid"));
        return author(o, c.optInt("id_author"));
    }

    static JSONArray set(JSONObject o, String key) throws JSONException {
        if (o.optJSONArray(key) == null) o.put(key, new JSONArray());
        return o.getJSONArray(key);
    }

    static LocalServer.Answer categories(LocalServer.Request r) throws JSONException {
        int lang = r.getInt("lang", 1), city = r.getInt("city", 0);
        JSONArray a = new JSONArray();
        for (int vid = 0; vid < CATEGORIES; vid++) {
            int topics = 0;
            for (JSONObject p : posts)
                if (p.optInt("lang") == lang && p.optInt("vid") == vid && (vid != 0 || p.optInt("city") == city)) topics++;
            a.put(new JSONObject().put("vid", vid).put("topics", topics));
        }
        return LocalServer.Answer.json(a);
    }

    /** Topics whose title or text holds every word of q (of the user id, when not 0), newest first. */
    static LocalServer.Answer search(LocalServer.Request r) throws JSONException {
        String[] words = r.get("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int lang = r.getInt("lang", 1), user = r.getInt("id", 0);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : posts) {
            String text = (p.optString("title") + " " + p.optString("descr2")).toLowerCase(Locale.ROOT);
            boolean all = p.optInt("lang") == lang && (user == 0 || p.optInt("id_user") == user);
            for (String w : words) all &= text.contains(w);
            if (all) list.add(p);
        }
        return page(list, "date_created", r, true, 50, ForumArea::row);
    }

    static LocalServer.Answer addPost(LocalServer.Request r, String poll) throws JSONException {
        int vid = r.getInt("vid", -1), city = vid == 0 ? r.getInt("city", 0) : 0;
        if (AccountsArea.user(r.getInt("id_user", 0)) == null) return fail("Please sign in");
        if (r.get("title", "").trim().isEmpty()) return fail("The title is empty");
        if (vid < 0 || vid >= CATEGORIES || (vid == 0 && city == 0)) return fail("No such forum");
        StringBuilder imgs = new StringBuilder();
        for (String img : r.get("imgs", "").split(";")) if (!img.trim().isEmpty()) imgs.append(imgs.length() > 0 ? ";" : "").append(img.trim());
        JSONObject p = new JSONObject().put("id", nextId(posts)).put("vid", vid).put("city", city).put("lang", r.getInt("lang", 1))
                .put("id_user", r.getInt("id_user", 0)).put("title", r.get("title", "").trim()).put("descr", r.get("descr", ""))
                .put("descr2", r.get("descr2", "")).put("imgs", imgs.toString()).put("poll", poll.isEmpty() ? 0 : 1)
                .put("poll_text", poll).put("date_created", now()).put("last_change", now());
        posts.add(p);
        return LocalServer.Answer.json(ok(true).put("id_post", p.getInt("id")));
    }

    static LocalServer.Answer vote(LocalServer.Request r) throws JSONException {
        JSONObject p = post(r.getInt("id_post", 0));
        int option = r.getInt("poss", -1), user = r.getInt("id_user_send", 0);
        if (p == null || p.optInt("poll") != 1) return fail("No such poll");
        JSONArray options = new JSONArray(p.getString("poll_text")), voters = set(p, "voters");
        if (option < 0 || option >= options.length()) return fail("No such option");
        for (int i = 0; i < voters.length(); i++) if (voters.getInt(i) == user) return fail("You have already voted");
        voters.put(user);
        JSONObject chosen = options.getJSONObject(option);
        chosen.put("v", chosen.optInt("v") + 1);
        p.put("poll_text", options.toString());
        return LocalServer.Answer.json(ok(true).put("poll_data", p.getString("poll_text")));
    }

    /** A new comment, or with edit = its id the author's new text for it. */
    static LocalServer.Answer addComment(LocalServer.Request r) throws JSONException {
        int user = r.getInt("id_user", 0), edit = r.getInt("edit", 0);
        JSONObject p = post(r.getInt("id_post", 0));
        if (AccountsArea.user(user) == null) return fail("Please sign in");
        if (p == null) return fail("The topic was deleted");
        if (r.get("comm", "").trim().isEmpty() && r.get("link_img", "").isEmpty()) return fail("The comment is empty");
        JSONObject c = edit == 0 ? new JSONObject() : find(comments, edit);
        if (c == null || (edit != 0 && c.optInt("id_author") != user)) return fail("You can edit only your own comment");
        c.put("comment", r.get("comm", "")).put("comment2", r.get("comm2", "")).put("link_img", r.get("link_img", ""));
        if (edit == 0) {
            c.put("id", nextId(comments)).put("id_post", p.getInt("id")).put("id_author", user)
                    .put("id_recipient", r.getInt("id_recipient", 0)).put("dat", now()).put("lang", r.getInt("lang", 1));
            comments.add(c);
            p.put("last_change", now());
        }
        return ok();
    }

    /** flag 1 adds, flag 0 takes back the like (like = 0) or thanks of id_user_send. */
    static LocalServer.Answer like(JSONObject target, LocalServer.Request r) throws JSONException {
        if (target == null) return fail("Not found");
        JSONArray users = set(target, r.getInt("like", 0) == 0 ? "likers" : "thankers"), kept = new JSONArray();
        int user = r.getInt("id_user_send", 0);
        for (int i = 0; i < users.length(); i++) if (users.getInt(i) != user) kept.put(users.getInt(i));
        if (r.getInt("flag", 1) == 1) kept.put(user);
        target.put(r.getInt("like", 0) == 0 ? "likers" : "thankers", kept);
        return LocalServer.Answer.json(ok(true).put("likes", kept.length()));
    }

    /** Stores a Base64 image at dir/name and serves it at site/dir/name; answers that link. */
    static String store(String dir, String name, String base64) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String link = (dir.replaceAll("^/+|/+$", "") + "/" + name).replace("..", "");
        if (bytes.length == 0 || name.isEmpty()) return null;
        images.put(link, bytes);
        on(server, link, r -> {
            byte[] image = images.get(link);
            return image == null ? new LocalServer.Answer(404, "text/plain", new byte[0])
                    : new LocalServer.Answer(200, image.length > 1 && image[1] == 'P' ? "image/png" : "image/jpeg", image);
        });
        return link;
    }
}
