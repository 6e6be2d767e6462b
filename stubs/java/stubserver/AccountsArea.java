/*
 * The accounts area of the local stand-in server: users (seeded from stubs/data/forum_users.json,
 * created by user.php on the first sign-in of an e-mail), their profiles and avatars, their own
 * topics, comments and the answers to them, and the city search of api.geonames.org/searchJSON
 * over stubs/data/geonames.json. The tokens the app sends (pass, secure) are not checked.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AccountsArea {
    /** The stored users: id, email, google_id, name, secure, letter, avatar_link, country, city, geonameid, about, telephone, public_email. */
    public static final List<JSONObject> users = new ArrayList<>();
    static final List<JSONObject> cities = new ArrayList<>();

    static void register(LocalServer s) throws IOException {
        try {
            users.addAll(ForumArea.seed("forum_users.json"));
            cities.addAll(ForumArea.seed("geonames.json"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ForumArea.on(s, "user.php", AccountsArea::signIn);
        ForumArea.on(s, "get_profile.php", r -> {
            JSONObject u = user(r.getInt("id", 0));
            return LocalServer.Answer.json(u == null ? new JSONArray() : new JSONArray().put(profile(u)));
        });
        String[][] fields = {{"set_name.php", "name", "name"}, {"set_about.php", "text", "about"}, {"set_email.php", "public_email", "public_email"},
                {"set_phone.php", "phone", "telephone"}, {"set_city.php", "city", "city"}};
        for (String[] f : fields)
            ForumArea.on(s, f[0], r -> {
                JSONObject u = user(r.getInt("id_user", 0));
                String value = r.get(f[1], "").trim();
                if (u == null) return ForumArea.fail("No such user");
                if (f[2].equals("name") && value.isEmpty()) return ForumArea.fail("The name is empty");
                u.put(f[2], value);
                if (f[2].equals("city")) u.put("country", r.get("country", "")).put("geonameid", r.getInt("geonameid", 0));
                return ForumArea.ok();
            });
        ForumArea.on(s, "uploadAvatar.php", r -> {
            JSONObject u = null;
            for (JSONObject o : users)
                if (o.optString("email").equalsIgnoreCase(r.get("email", "")) || o.optString("google_id").equals(r.get("google_id", "-"))) u = o;
            String link = u == null ? null : ForumArea.store(r.get("dir", "avatar"), r.get("name", ""), r.get("image", ""));
            if (link == null) return ForumArea.fail(u == null ? "No such user" : "No image");
            u.put("avatar_link", "http://" + ForumArea.SITE + link);
            return LocalServer.Answer.json(ForumArea.ok(true).put("link", link));
        });
        ForumArea.on(s, "get_my_posts.php", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : ForumArea.posts)
                if (p.optInt("id_user") == r.getInt("id_user", 0) && p.optInt("lang") == r.getInt("lang", 1)) list.add(p);
            return ForumArea.page(list, "last_change", r, true, 50, ForumArea::row);
        });
        ForumArea.on(s, "get_my_comments.php", r -> comments(r, false));
        ForumArea.on(s, "get_my_answer.php", r -> comments(r, true));
        s.route("api.geonames.org/searchJSON", AccountsArea::geonames);
    }

    public static JSONObject user(int id) {
        synchronized (ForumArea.class) {
            return ForumArea.find(users, id);
        }
    }

    /** Finds the user of the e-mail, or creates one with the name, Google id, avatar and pass sent. */
    static LocalServer.Answer signIn(LocalServer.Request r) throws Exception {
        String email = r.get("email", "").trim();
        if (email.isEmpty()) return ForumArea.fail("No e-mail");
        JSONObject u = null;
        for (JSONObject o : users) if (o.optString("email").equalsIgnoreCase(email)) u = o;
        if (u == null) {
            String name = r.get("username", "").trim(), pass = r.get("pass", "");
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))));
            u = new JSONObject().put("id", ForumArea.nextId(users)).put("email", email).put("name", name.isEmpty() ? email.split("@")[0] : name)
                    .put("secure", pass.isEmpty() ? UUID.randomUUID().toString().substring(0, 6) : pass).put("letter", md5.substring(0, 1))
                    .put("avatar_link", r.get("avatar", "")).put("country", "").put("city", "").put("geonameid", 0)
                    .put("about", "").put("telephone", "").put("public_email", "");
            users.add(u);
        }
        u.put("google_id", r.get("google_id", u.optString("google_id")));
        JSONObject answer = new JSONObject();
        for (String k : new String[]{"id", "avatar_link", "secure", "name", "letter"}) answer.put(k, u.get(k));
        return LocalServer.Answer.json(new JSONArray().put(answer));
    }

    static JSONObject profile(JSONObject u) throws JSONException {
        int posts = 0, comments = 0;
        for (JSONObject p : ForumArea.posts) if (p.optInt("id_user") == u.optInt("id")) posts++;
        for (JSONObject c : ForumArea.comments) if (c.optInt("id_author") == u.optInt("id")) comments++;
        JSONObject o = new JSONObject().put("total_post", posts).put("total_mess", comments);
        for (String k : new String[]{"name", "country", "city", "about", "telephone", "public_email", "avatar_link", "letter"}) o.put(k, u.optString(k));
        return o;
    }

    /** The user's comments, or (answers) the others' comments that reply to the user, newest first. */
    static LocalServer.Answer comments(LocalServer.Request r, boolean answers) throws JSONException {
        int user = r.getInt("id_user", 0), lang = r.getInt("lang", 1);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : ForumArea.comments) {
            JSONObject p = ForumArea.post(c.optInt("id_post"));
            boolean mine = c.optInt("id_author") == user;
            if (p != null && p.optInt("lang") == lang && (answers ? !mine && c.optInt("id_recipient") == user : mine)) list.add(c);
        }
        return ForumArea.page(list, "dat", r, true, 50, ForumArea::comment);
    }

    /** Cities whose name (English or Russian) starts a word with q, of at least the population "cities" names. */
    static LocalServer.Answer geonames(LocalServer.Request r) throws JSONException {
        // GeoNames searches q across all of a place's fields, its country and region names among
        // them, but this stub only matches q at the start of a word in the English name or the
        // first Russian name, so a country or region name in q finds nothing here.
        String q = r.get("q", "").trim().toLowerCase(Locale.ROOT);
        boolean ru = r.get("lang", "en").equals("ru");
        int max = r.getInt("maxRows", 100), least = 0;
        if (r.get("cities", "").matches("cities\\d+")) least = Integer.parseInt(r.get("cities", "").substring(6));
        JSONArray found = new JSONArray();
        int total = 0;
        for (JSONObject c : cities) {
            JSONArray names = c.optJSONArray("ru");
            String all = " " + (c.optString("name") + " " + (names == null ? "" : names.optString(0))).toLowerCase(Locale.ROOT).replace('-', ' ');
            if (q.isEmpty() || c.optInt("population") < least || !all.contains(" " + q)) continue;
            if (total++ >= max) continue;
            // Each hit here carries only geonameId, population, name, countryName and adminName1,
            // while GeoNames also sends fields such as the coordinates, the country code and the
            // feature class.
            JSONObject o = new JSONObject().put("geonameId", c.getInt("geonameId")).put("population", c.getInt("population"));
            String[] keys = {"name", "countryName", "adminName1"};
            for (int i = 0; i < 3; i++) o.put(keys[i], ru && names != null ? names.getString(i) : c.getString(keys[i]));
            found.put(o);
        }
        return LocalServer.Answer.json(new JSONObject().put("totalResultsCount", total).put("geonames", found));
    }
}
