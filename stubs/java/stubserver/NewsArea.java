/*
 * Stand-in for the news servers (part of the local server): the news feed and likes on
 * downloads.example (get_articles2.php, set_like.php, unset_like.php), the articles feed on
 * www.feed-server.example (index.php) and its search on www.app-backend.example (search.php).
 * It holds the articles of stubs/data/news.json in memory and answers each call from them:
 * filtered by language, category, text and bookmarked ids, newest first, a page at a time below
 * the date cursor it is sent; likes change the held counts. Each picture that the articles name
 * (img.feed-server.example) is answered with the one placeholder stubs/data/news_picture.png.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NewsArea {
    /** Page sizes: the news feed asks for more once it holds over 28 rows; the articles feed at its end. */
    static final int NEWS_PAGE = 30, ARTICLES_PAGE = 10;

    private final List<JSONObject> articles = new ArrayList<>();

    static void register(LocalServer s) throws IOException {
        final NewsArea area;
        try {
            area = new NewsArea(LocalServer.read("news.json"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        s.route("downloads.example/files/get_articles2.php", area::news);
        s.route("downloads.example/files/set_like.php", r -> area.like(r, 1));
        s.route("downloads.example/files/unset_like.php", r -> area.like(r, -1));
        s.route("www.feed-server.example/index.php", r -> area.articles(r, false));
        s.route("www.app-backend.example/search.php", r -> area.articles(r, true));
        LocalServer.Answer picture = new LocalServer.Answer(200, "image/png", Files.readAllBytes(LocalServer.data("news_picture.png").toPath()));
        for (JSONObject a : area.articles)
            for (String img : a.optString("imgs").split(";"))
                if (!img.isEmpty()) s.route(img.replaceFirst("^https?://", ""), r -> picture);
    }

    NewsArea(String json) throws JSONException {
        JSONArray all = new JSONArray(json);
        for (int i = 0; i < all.length(); i++) articles.add(all.getJSONObject(i));
        // Newest first; dates are "yyyy-MM-dd HH:mm:ss", so their text order is their time order.
        Collections.sort(articles, (a, b) -> b.optString("date").compareTo(a.optString("date")));
    }

    /** get_articles2.php: lang 1 English, 2 Russian; k category (0 all); d cursor in seconds (0 none);
     *  f 1 = only the ids sent as arr[]; q text. */
    synchronized LocalServer.Answer news(LocalServer.Request r) throws Exception {
        String lang = r.getInt("lang", 1) == 2 ? "ru" : "en";
        int k = r.getInt("k", 0);
        long d = Long.parseLong(r.get("d", "0").trim());
        boolean fav = r.getInt("f", 0) == 1;
        List<String> ids = Arrays.asList(r.get("arr[]", "").split(","));
        String q = r.get("q", "").trim().toLowerCase(Locale.ROOT);
        JSONArray page = new JSONArray();
        for (JSONObject a : articles) {
            if (page.length() == NEWS_PAGE) break;
            if (fav ? !ids.contains(String.valueOf(a.getInt("id"))) : !lang.equals(a.getString("lang"))) continue;
            if ((k != 0 && a.getInt("cat") != k) || (d > 0 && seconds(a) >= d) || !matches(a, q)) continue;
            page.put(new JSONObject()
                    .put("id", a.getInt("id"))
                    .put("cat", a.getInt("cat"))
                    .put("likes", a.getInt("likes"))
                    .put("title", a.getString("title"))
                    .put("descr", a.getString("text"))
                    .put("source", a.getString("site_name") + ";" + a.getString("domain") + ";" + a.getString("link"))
                    .put("imgs", a.getString("imgs"))
                    .put("tags", a.getString("tags"))
                    .put("dat", seconds(a)));
        }
        return LocalServer.Answer.json(page);
    }

    /** set_like.php / unset_like.php: id_art gets one like more or less. */
    synchronized LocalServer.Answer like(LocalServer.Request r, int change) throws JSONException {
        for (JSONObject a : articles) {
            if (a.getInt("id") == r.getInt("id_art", -1)) {
                a.put("likes", Math.max(0, a.getInt("likes") + change));
                return LocalServer.Answer.json(new JSONObject().put("response", true).put("likes", a.getInt("likes")));
            }
        }
        return new LocalServer.Answer(404, "text/plain; charset=utf-8", "no such article".getBytes());
    }

    /** index.php (lang 1 Russian, 2 English; k category, 0 all) and search.php (lang, q); both page below
     *  the d cursor, the "yyyy-MM-dd HH:mm:ss" date of the last article received ("0" none). */
    synchronized LocalServer.Answer articles(LocalServer.Request r, boolean search) throws JSONException {
        String lang = r.getInt("lang", 2) == 1 ? "ru" : "en";
        int k = search ? 0 : r.getInt("k", 0);
        String d = r.get("d", "0").trim();
        String q = r.get("q", "").trim().toLowerCase(Locale.ROOT);
        JSONArray page = new JSONArray();
        for (JSONObject a : articles) {
            if (page.length() == ARTICLES_PAGE || (search && q.isEmpty())) break;
            if (!lang.equals(a.getString("lang")) || (k != 0 && a.getInt("cat") != k)) continue;
            if ((!d.equals("0") && a.getString("date").compareTo(d) >= 0) || !matches(a, q)) continue;
            page.put(new JSONObject()
                    .put("id", a.getInt("id"))
                    .put("kat", a.getInt("cat"))
                    .put("title", a.getString("title"))
                    .put("text", a.getString("text"))
                    .put("name_site", a.getString("domain"))
                    .put("img", a.getString("imgs").split(";")[0])
                    .put("link", a.getString("link"))
                    .put("datetime", a.getString("date")));
        }
        return LocalServer.Answer.json(page);
    }

    private static boolean matches(JSONObject a, String q) throws JSONException {
        return q.isEmpty() || (a.getString("title") + "\n" + a.getString("text") + "\n" + a.getString("tags"))
                .toLowerCase(Locale.ROOT).contains(q);
    }

    private static long seconds(JSONObject a) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(a.getString("date")).getTime() / 1000;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
