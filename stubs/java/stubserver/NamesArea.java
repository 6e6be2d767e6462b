/*
 * Stand-in for the baby names servers (part of the local server): get_names.php, set_like_name.php
 * and add_name2.php on downloads.example, and the description pages on names-site.example. It
 * holds the names of stubs/data/names.json in memory and answers each call from them: filtered by
 * language, gender, origin, first letter and search text, sorted by likes or by name, a page at a
 * time from the offset it is sent; likes change the held counts, added names join the list.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class NamesArea {
    /** Names per page; the app asks for the next page when it reaches the end of the list. */
    static final int PAGE = 20;

    private final List<JSONObject> names = new ArrayList<>();
    private final LocalServer server;

    static void register(LocalServer s) throws IOException {
        final NamesArea area = new NamesArea(s);
        try {
            JSONArray all = new JSONArray(LocalServer.read("names.json"));
            for (int i = 0; i < all.length(); i++) area.add(all.getJSONObject(i));
        } catch (Exception e) {
            throw new IOException(e);
        }
        s.route("downloads.example/files/get_names.php", area::list);
        s.route("downloads.example/files/set_like_name.php", area::like);
        s.route("downloads.example/files/add_name2.php", area::addNames);
    }

    NamesArea(LocalServer server) {
        this.server = server;
    }

    /** Holds a name and serves its description page, if it has one. */
    private void add(final JSONObject name) {
        names.add(name);
        String page = name.optString("file_name");
        if (!page.isEmpty()) {
            server.route("names-site.example/" + page, r -> LocalServer.Answer.text("<html><body><h1>"
                    + name.optString("name") + "</h1><p>" + name.optString("descr") + "</p></body></html>"));
        }
    }

    /** get_names.php: lang 1 Russian, 2 English; g gender (0 both, 1 boy, 2 girl); k origin (0 all);
     *  l first letter ("-" any); q text in the name; sort 0 most liked first, else by name; start offset. */
    synchronized LocalServer.Answer list(LocalServer.Request r) throws Exception {
        int lang = r.getInt("lang", 2), g = r.getInt("g", 0), k = r.getInt("k", 0), start = r.getInt("start", 0);
        String letter = r.get("l", "-").trim().toLowerCase(Locale.ROOT);
        String q = r.get("q", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject n : names) {
            String name = n.getString("name").toLowerCase(Locale.ROOT);
            if (n.getInt("lang") != lang || (g != 0 && n.getInt("gender") != g) || (k != 0 && n.getInt("kat") != k)) continue;
            if (!letter.isEmpty() && !letter.equals("-") && !name.startsWith(letter)) continue;
            if (!q.isEmpty() && !name.contains(q)) continue;
            found.add(n);
        }
        Comparator<JSONObject> byName = Comparator.comparing(n -> n.optString("name"));
        found.sort(r.getInt("sort", 0) == 0
                ? Comparator.<JSONObject>comparingInt(n -> -n.optInt("likes")).thenComparing(byName) : byName);
        JSONArray page = new JSONArray();
        for (int i = start; i < found.size() && i < start + PAGE; i++) {
            JSONObject n = found.get(i);
            page.put(new JSONObject().put("id", n.getInt("id")).put("name", n.getString("name"))
                    .put("descr", n.optString("descr")).put("kat", n.getInt("kat")).put("gender", n.getInt("gender"))
                    .put("total_likes", n.optInt("likes")).put("file_name", n.optString("file_name")));
        }
        return LocalServer.Answer.json(page);
    }

    /** set_like_name.php: flag 1 adds a like to name id, 0 takes one back. */
    synchronized LocalServer.Answer like(LocalServer.Request r) throws Exception {
        int id = r.getInt("id", 0), flag = r.getInt("flag", 1);
        for (JSONObject n : names) {
            if (n.getInt("id") == id) {
                n.put("likes", Math.max(0, n.optInt("likes") + (flag == 1 ? 1 : -1)));
                return LocalServer.Answer.json(new JSONObject().put("response", true));
            }
        }
        return LocalServer.Answer.json(new JSONObject().put("response", false));
    }

    /** add_name2.php: data is a JSON array of names (name, descr, gender, kat, lang) to hold. */
    synchronized LocalServer.Answer addNames(LocalServer.Request r) throws Exception {
        JSONArray data = new JSONArray(r.get("data", "[]"));
        int next = 1;
        for (JSONObject n : names) next = Math.max(next, n.getInt("id") + 1);
        for (int i = 0; i < data.length(); i++) {
            JSONObject d = data.getJSONObject(i);
            add(new JSONObject().put("id", next++).put("lang", d.optInt("lang", 2)).put("name", d.getString("name"))
                    .put("descr", d.optString("descr")).put("gender", d.optInt("gender", 1)).put("kat", d.optInt("kat", 0))
                    .put("likes", 0).put("file_name", ""));
        }
        return LocalServer.Answer.json(new JSONObject().put("response", true).put("added", data.length()));
    }
}
