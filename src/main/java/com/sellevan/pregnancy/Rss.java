/*
 * Shows a paged news feed fetched as JSON from a remote server, lets the user filter it by
 * category and marks posts that are saved in a local favourites table. Three paths issue the same
 * kind of request: pull-to-refresh, choosing a category in the toolbar spinner, and scrolling to
 * the bottom of the list, which calls load(). Each request sends the language code, the category
 * index and the datetime of the last post received. Each response is parsed into Items appended to
 * personList, which RVAdapter displays. Favourite status comes from the likes list of post ids,
 * which reload() rebuilds from the LIKE_POST table and which like() changes.
 */
package com.sellevan.pregnancy;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sellevan.pregnancy.post.Items;
import com.sellevan.pregnancy.post.RVAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rss extends AppCompatActivity {
    public SwipeRefreshLayout mSwipeRefreshLayout;
    public RVAdapter rvAdapter;
    public RecyclerView rv;
    /**
     * Gates scroll paging: set to false when load() is fired and back to true only after a
     * non-empty response, so one request runs at a time and an empty or failed page stops further
     * paging.
     */
    public boolean loading = true;
    /**
     * Gates spinner selections so a new category request is not started while the previous one is
     * pending; reset to true by both its response and its error handler.
     */
    public boolean loading2 = true;
    /**
     * Language code sent to the server: 1 when the device language is Russian, 2 otherwise.
     */
    public int lang;
    /**
     * Scroll metrics written by the scroll listener just before it decides whether to page.
     */
    public int pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * Ids of posts in LIKE_POST, as filled by reload(); used only for membership checks when
     * building Items.
     */
    public ArrayList<Integer> likes = new ArrayList<>();
    public ArrayList<Items> personList = new ArrayList<>();
    /**
     * Paging cursor sent as the d parameter: "0" asks for the start of the feed, otherwise it
     * holds the datetime of the last parsed post that had one.
     */
    public String last_date = "0";
    /**
     * Category index sent as the k parameter, set from the spinner position.
     */
    public String kat = "0";
    public SQLiteDatabase db;
    public Spinner spinner_nav;
    public Toolbar toolbar;
    public Rss context;
    public AdRequest adRequest;
    public RequestQueue queue;


    /**
     * Returns true when an active network exists and is connected or connecting; false when there
     * is no active network at all.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Toggles a post in the favourites table: like == 1 stores it, any other value only removes
     * it, then likes is reloaded.
     */
    public void like(int like, Items item) {
        // Deleting first keeps at most one LIKE_POST row per post id and makes like == 1 on an
        // already saved post a replace rather than a duplicate.
        db.delete("LIKE_POST", "ID_POST=" + item.id, null);
        if (like == 1) {
            ContentValues cv = new ContentValues();
            cv.put("ID_POST", item.id);
            cv.put("TITLE", item.title);
            cv.put("POST", item.text);
            cv.put("LINK", item.link);
            cv.put("IMG", item.img);
            cv.put("KAT", item.kat);
            cv.put("NAME", item.name_site);
            cv.put("DAT", item.dat);

            db.insert("LIKE_POST", null, cv);
        }
        // Only the likes id list is refreshed here; the favourite flag already stored in each
        // Items object in personList is left as it was.
        reload();
    }

    /**
     * Fetches the next page after last_date for the current language and category and appends it
     * to the list; called by the scroll listener with loading already set to false.
     */
    public void load() {
        // Spaces in the datetime become '+' so the value survives as a query parameter, e.g. "A B"
        // is sent as "A+B".
        String url = "http://www.feed-server.example/index.php?lang=" + lang + "&k=" + kat +
                "&d=" + last_date.replace(" ", "+");

        JsonArrayRequest request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        JSONObject jsonObject;
                        String dat, title, text, img, link, name_site;
                        // The local int kat shadows the String field kat, so parsing an item's
                        // category leaves the request's category unchanged.
                        int id, i, j, kat;
                        try {
                            // An empty array skips everything, including resetting loading, so
                            // paging stays disabled after the feed is exhausted.
                            if ((response.length() > 0)) {
                                for (i = 0; i < response.length(); i++) {
                                    jsonObject = response.getJSONObject(i);
                                    // Absent or null fields fall back to defaults: empty strings
                                    // for text fields, category 1, id 0.
                                    title = !jsonObject.isNull("title") ? jsonObject.getString("title") : "";
                                    text = !jsonObject.isNull("text") ? jsonObject.getString("text") : "";
                                    name_site = !jsonObject.isNull("name_site") ? jsonObject.getString("name_site") : "";
                                    img = !jsonObject.isNull("img") ? jsonObject.getString("img") : "";
                                    link = !jsonObject.isNull("link") ? jsonObject.getString("link") : "";
                                    dat = "";
                                    if (!jsonObject.isNull("datetime")) {
                                        dat = jsonObject.getString("datetime");
                                        // Overwritten per item, so after the loop last_date holds
                                        // the datetime of the last item that carried one, which is
                                        // where the next page starts.
                                        last_date = dat;
                                    }
                                    kat = !jsonObject.isNull("kat") ? jsonObject.getInt("kat") : 1;

                                    id = 0;
                                    if (!jsonObject.isNull("id")) {
                                        id = jsonObject.getInt("id");
                                    }

                                    boolean favorite = false;
                                    // Linear scan of likes; with 3 saved ids and 20 posts this is
                                    // at most 60 comparisons per page.
                                    for (j = 0; j < likes.size(); j++) {
                                        if (likes.get(j) == id) {
                                            favorite = true;
                                            break;
                                        }
                                    }
                                    personList.add(new Items(id, title, text, link, name_site, favorite ? 1 : 0, kat, img, dat));
                                }
                                // A full data change notification is used because items are
                                // appended after existing ones rather than inserted into an empty
                                // list.
                                rvAdapter.notifyDataSetChanged();
                                loading = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the whole refresh layout is hidden and loading stays false, so
                // scrolling cannot start another page.
                mSwipeRefreshLayout.setVisibility(View.GONE);
                Toast.makeText(context, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
            }
        }
        );
        // Tagging with the activity lets onDestroy cancel every pending request in one call.
        request.setTag(context);
        queue.add(request);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.rss);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        context = this;
        // The toolbar must become the action bar before getSupportActionBar() is used on the next
        // lines.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (Locale.getDefault().getLanguage().equals("ru")) {
            lang = 1;
        } else {
            lang = 2;
        }


        DB databaseHelper = new DB(this);
        // One writable database is opened for the activity's lifetime and closed in onDestroy.
        db = databaseHelper.getWritableDatabase();
        queue = Volley.newRequestQueue(context);
        // Records the time the feed was opened under the last_post preference; commit() writes
        // synchronously.
        preferences.edit().putLong("last_post", Calendar.getInstance().getTimeInMillis()).commit();


        mSwipeRefreshLayout = findViewById(R.id.refresh);
        mSwipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(context, R.color.md_blue_400),
                ContextCompat.getColor(context, R.color.md_green_400),
                ContextCompat.getColor(context, R.color.md_yellow_400),
                ContextCompat.getColor(context, R.color.md_red_400)
        );

        // Pull-to-refresh restarts the feed from the beginning for the current category, replacing
        // all items.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        last_date = "0";
                        // The removal count is taken before clear(), since afterwards
                        // personList.size() would be 0.
                        rvAdapter.notifyItemRangeRemoved(0, personList.size());
                        personList.clear();
                        // Makes the layout visible again in case a previous network error hid it.
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);

                        mSwipeRefreshLayout.setRefreshing(true);
                        String url = "http://www.feed-server.example/index.php?lang=" + lang + "&k=" + kat +
                                "&d=" + last_date.replace(" ", "+");

                        JsonArrayRequest request = new JsonArrayRequest(url,
                                new Response.Listener<JSONArray>() {
                                    @Override
                                    public void onResponse(JSONArray response) {
                                        JSONObject jsonObject;
                                        String dat, title, text, img, link, name_site;
                                        int id, i, j, kat;
                                        try {
                                            if ((response.length() > 0)) {
                                                // Favourites are re-read before marking so posts
                                                // saved since the last reload are flagged.
                                                reload();
                                                for (i = 0; i < response.length(); i++) {
                                                    jsonObject = response.getJSONObject(i);
                                                    title = !jsonObject.isNull("title") ? jsonObject.getString("title") : "";
                                                    text = !jsonObject.isNull("text") ? jsonObject.getString("text") : "";
                                                    name_site = !jsonObject.isNull("name_site") ? jsonObject.getString("name_site") : "";
                                                    img = !jsonObject.isNull("img") ? jsonObject.getString("img") : "";
                                                    link = !jsonObject.isNull("link") ? jsonObject.getString("link") : "";
                                                    dat = "";
                                                    if (!jsonObject.isNull("datetime")) {
                                                        dat = jsonObject.getString("datetime");
                                                        last_date = dat;
                                                    }
                                                    kat = !jsonObject.isNull("kat") ? jsonObject.getInt("kat") : 1;

                                                    id = 0;
                                                    if (!jsonObject.isNull("id")) {
                                                        id = jsonObject.getInt("id");
                                                    }

                                                    boolean favorite = false;
                                                    for (j = 0; j < likes.size(); j++) {
                                                        if (likes.get(j) == id) {
                                                            favorite = true;
                                                            break;
                                                        }
                                                    }
                                                    personList.add(new Items(id, title, text, link, name_site, favorite ? 1 : 0, kat, img, dat));
                                                }
                                                // The list was emptied before the request, so every
                                                // parsed item is reported as inserted starting at
                                                // position 0.
                                                rvAdapter.notifyItemRangeInserted(0, personList.size());
                                                loading = true;
                                            }
                                            // Stops the refresh indicator for both empty and
                                            // non-empty responses; a JSONException skips this
                                            // line.
                                            mSwipeRefreshLayout.setRefreshing(false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mSwipeRefreshLayout.setVisibility(View.GONE);
                                Toast.makeText(context, getString(R.string.no_conn), Toast.LENGTH_LONG).show();


                            }
                        }
                        );
                        request.setTag(context);
                        queue.add(request);
                    }
                });


        rv = findViewById(R.id.List);
        final LinearLayoutManager llm = new LinearLayoutManager(context);
        rv.setLayoutManager(llm);
        // Triggers the next page when scrolling down reaches the end of the loaded items.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolling is considered, so scrolling up never loads a page.
                if (dy > 0) {
                    visibleItemCount = llm.getChildCount();
                    totalItemCount = llm.getItemCount();
                    pastVisiblesItems = llm.findFirstVisibleItemPosition();

                    if (loading) {
                        // Example: 10 items loaded, first visible position 6 and 4 children on
                        // screen gives 6 + 4 = 10, which reaches the total and calls load().
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            load();
                        }
                    }
                }
            }
        });
        // The adapter holds the same personList instance, so the clears and adds elsewhere change
        // what it shows and must be followed by a notify call.
        rvAdapter = new RVAdapter(context, personList, 1);
        rv.setAdapter(rvAdapter);


        // Spinner entries come from the pin string array; the selected position is used directly
        // as the category index.
        String categories[] = context.getResources().getStringArray(R.array.pin);
        spinner_nav = (Spinner) findViewById(R.id.spinner_nav);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, R.layout.spinner_item, categories);
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinner_nav.setAdapter(adapter);

        // A Spinner also reports its initial selection once laid out, so this listener supplies
        // the first page of the feed as well as later category changes.
        spinner_nav.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        if (loading2) {
                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                            loading2 = false;
                            // The category becomes the spinner position, e.g. the third entry
                            // sends k=2.
                            kat = String.valueOf(position);
                            last_date = "0";
                            // As in refresh, the removal is announced with the old size before the
                            // list is cleared.
                            rvAdapter.notifyItemRangeRemoved(0, personList.size());
                            personList.clear();
                            mSwipeRefreshLayout.setRefreshing(true);
                            String url = "http://www.feed-server.example/index.php?lang=" + lang + "&k=" + kat +
                                    "&d=" + last_date.replace(" ", "+");

                            JsonArrayRequest request = new JsonArrayRequest(url,
                                    new Response.Listener<JSONArray>() {
                                        @Override
                                        public void onResponse(JSONArray response) {
                                            JSONObject jsonObject;
                                            String dat, title, text, img, link, name_site;
                                            int id, i, j, kat;
                                            try {
                                                // Called before the emptiness check, so likes is
                                                // refreshed even when the category returns no posts.
                                                reload();
                                                // Re-enabled as soon as any response arrives so
                                                // another category can be picked.
                                                loading2 = true;
                                                if ((response.length() > 0)) {
                                                    for (i = 0; i < response.length(); i++) {
                                                        jsonObject = response.getJSONObject(i);
                                                        title = !jsonObject.isNull("title") ? jsonObject.getString("title") : "";
                                                        text = !jsonObject.isNull("text") ? jsonObject.getString("text") : "";
                                                        name_site = !jsonObject.isNull("name_site") ? jsonObject.getString("name_site") : "";
                                                        img = !jsonObject.isNull("img") ? jsonObject.getString("img") : "";
                                                        link = !jsonObject.isNull("link") ? jsonObject.getString("link") : "";
                                                        dat = "";
                                                        if (!jsonObject.isNull("datetime")) {
                                                            dat = jsonObject.getString("datetime");
                                                            last_date = dat;
                                                        }
                                                        kat = !jsonObject.isNull("kat") ? jsonObject.getInt("kat") : 1;

                                                        id = 0;
                                                        if (!jsonObject.isNull("id")) {
                                                            id = jsonObject.getInt("id");
                                                        }

                                                        boolean favorite = false;
                                                        for (j = 0; j < likes.size(); j++) {
                                                            if (likes.get(j) == id) {
                                                                favorite = true;
                                                                break;
                                                            }
                                                        }
                                                        personList.add(new Items(id, title, text, link, name_site, favorite ? 1 : 0, kat, img, dat));
                                                    }
                                                    rvAdapter.notifyItemRangeInserted(0, personList.size());
                                                    loading = true;
                                                }
                                                mSwipeRefreshLayout.setRefreshing(false);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                // Unlike the refresh path, the indicator is stopped
                                                // here too when parsing fails.
                                                mSwipeRefreshLayout.setRefreshing(false);
                                            }

                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            loading2 = true;
                                            mSwipeRefreshLayout.setVisibility(View.GONE);
                                            Toast.makeText(context, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
                                        }
                                    }

                            );
                            request.setTag(context);
                            queue.add(request);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });


        // When offline at start the list is hidden and a message shown; the spinner's request will
        // still be attempted and handled by its error listener.
        if (!isOnline()) {
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(context, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }

        final AdView adView = (AdView) findViewById(R.id.adView);
        // Ads are shown only while the RemAds preference is 0 (the default); any other value hides
        // the ad view.
        if (preferences.getInt("RemAds", 0) == 0) {
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    // The ad view stays hidden until an ad actually loads.
                    adView.setVisibility(View.VISIBLE);
                }
            });
            // The listed device ids receive test ads instead of live ones.
            adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("500F92822EDFFB1DAA07F05DE1C81091")
                    .addTestDevice("9CD58DDFCB96C3508A478E7DA1654F87")
                    .addTestDevice("66D5F5FD6FD5FBB8CCBA6F68CBDE5872")
                    .addTestDevice("0CB34A894DE7F84761DEBD3FEA1A9EFB")


                    .setGender(AdRequest.GENDER_FEMALE)
                    .build();
            // Starts the asynchronous ad request; visibility changes only in onAdLoaded.
            adView.loadAd(adRequest);
        } else adView.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rvAdapter.notifyItemRangeRemoved(0, personList.size());
        personList.clear();

        // Cancelling before db.close() keeps pending response handlers, which call reload(), from
        // running against the closed database.
        queue.cancelAll(context);
        queue.stop();
        db.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.search_post) {
            startActivity(new Intent(context, FindPost.class));
            return true;
        } else if (id == R.id.like_post) {
            startActivity(new Intent(context, LikePost.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds likes from every row of LIKE_POST, reading the int in the second column of each
     * row.
     */
    public void reload() {
        likes.clear();
        Cursor c = db.query("LIKE_POST", null, null, null, null, null, null);
        // Rows are walked from last to first; an empty table makes moveToLast() false and leaves
        // likes empty. The order does not matter since likes is only searched for membership.
        if (c.moveToLast()) {
            do {
                likes.add(c.getInt(1));

            } while (c.moveToPrevious());
        }
        // The cursor is closed after each rebuild because reload() runs after every like and on
        // refresh and category responses.
        c.close();
    }
}
