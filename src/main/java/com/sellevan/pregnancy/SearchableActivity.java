/*
 * Shows forum posts that match a search query, fetched page by page from a remote endpoint and
 * listed in a RecyclerView. The first search starts when the options menu submits the query taken
 * from the launching extras. load_data() builds the request URL from q, id, lang and the last_date
 * cursor, then hands Volley two callbacks. The success callback appends rows to array and
 * refreshes the adapter; the error callback empties the list and shows the connection panel.
 * Scrolling to the end requests the next page, and onResume applies row edits and reload requests
 * left in shared preferences.
 */
package com.sellevan.pregnancy;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.gson.Gson;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.other.WrapContentLinearLayoutManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends AppCompatActivity {
    public SearchView searchView;
    public RecyclerView recyclerView;
    public SQLiteDatabase database;
    public DB db;
    /**
     * Search text sent with every request; onQueryTextSubmit replaces it, and it starts as "" when
     * the activity was opened without extras.
     */
    public String q = "";
    public Gson gson;
    public LinearLayoutManager mManager;
    public RequestQueue mRequestQueue;
    public VolleyCallback voll;
    public VolleyCallbackError voll2;
    public Adapter adapter;
    public LinearLayout conn;
    public ProgressBar spinner;
    public SharedPreferences sp;
    public Bundle b;
    public Toolbar toolbar;
    public String[] titles;
    /**
     * Sent as the lang request parameter: 2 when the device language is Russian, 1 for every other
     * language.
     */
    public int lang = 1;
    public int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Gate for paging: the scroll listener sets it to false before requesting a page, and only a
     * non-empty success sets it back to true. An empty page or an error therefore leaves it false,
     * so scrolling fetches no more pages until a new search or reload.
     */
    public boolean loading = true;
    /**
     * Paging cursor sent as d: 0 asks for the first page, after which it holds the date_created of
     * the last row received.
     */
    public long last_date = 0L;
    /**
     * Sent as the id request parameter; it comes from the launch extras and is set back to 0 by a
     * new search typed into the SearchView.
     */
    public int id = 0;

    /**
     * Backing list shared by the adapter, the network callbacks and onResume; positions in it are
     * the adapter positions.
     */
    public ArrayList<ItemCat> array = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        sp = PreferenceManager.getDefaultSharedPreferences(SearchableActivity.this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // With extras present, q and id come from the launching intent. Otherwise they keep "" and
        // 0.
        b = getIntent().getExtras();
        id = 0;
        if (b != null) {
            q = b.getString("q");
            id = b.getInt("id");
        }

        handleIntent(getIntent());

        titles = getResources().getStringArray(R.array.cat_forum);

        // The language is read once, so a locale change while the activity is alive does not
        // change lang until it is recreated.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            lang = 2;
        } else {
            lang = 1;
        }

        spinner = (ProgressBar) findViewById(R.id.progressBar1);

        mRequestQueue = Volley.newRequestQueue(this);
        gson = new Gson();
        db = new DB(this);
        database = db.getWritableDatabase();

        conn = (LinearLayout) findViewById(R.id.conn);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        mManager = new WrapContentLinearLayoutManager(SearchableActivity.this, LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(mManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new Divider(SearchableActivity.this));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mManager.getChildCount();
                    totalItemCount = mManager.getItemCount();
                    pastVisiblesItems = mManager.findFirstVisibleItemPosition();

                    // Paging needs at least 50 loaded rows and the loading gate open. The end is
                    // reached when the first visible position plus the visible count covers the
                    // item count. Example: 50 rows, first visible 42, 8 on screen, 42 + 8 = 50 >=
                    // 50, so the next page is requested.
                    if (loading && array.size() > 49) {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Closing the gate before the request keeps further scroll events from
                            // sending duplicate requests while this one is in flight.
                            loading = false;
                            load_data();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });

        // No rows have been loaded yet, so the next request asks for the first page.
        last_date = 0;
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);


        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);


        // Assumes current activity is the searchable activity
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Connects the SearchView to the searchable configuration of this activity's own
        // component.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String str) {

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String str) {

                // A typed search starts over: cursor back to the first page, id cleared, and old
                // rows dropped before the new request.
                last_date = 0;
                q = str;
                id = 0;
                array.clear();
                load_data();

                return true;
            }
        };

        // listening to search query text change
        searchView.setOnQueryTextListener(textChangeListener);

        searchView.setSubmitButtonEnabled(true);
        // Passing true submits the query, which runs onQueryTextSubmit and so sends the first
        // request. The initial results are loaded from here, not from onCreate.
        searchView.setQuery(q, true);
        searchView.setIconified(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The callbacks are dropped, and the request queue and database closed, when the activity
        // is destroyed.
        voll = null;
        voll2 = null;
        mRequestQueue.stop();
        db.close();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent() calls return this new intent rather than the one that
        // first started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        // Every menu item is reported as handled; only the home arrow does anything, closing the
        // screen.
        return true;
    }


    public void load_data() {
        spinner.setVisibility(View.VISIBLE);

        String url = null;
        try {
            // The query is trimmed and lower-cased, then URL-encoded as UTF-8, so spaces and
            // non-ASCII letters survive in the query string.
            url = Constants.site+"/get_search_posts.php?id="+id+"&q="+ java.net.URLEncoder.encode(q.trim().toLowerCase(), "UTF-8")+"&d="+last_date+"&lang="+lang;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.e("url", "=" + url);

        // Handles a parsed JSON array in which each element is one post. The callback closes over
        // the activity's fields, so results always land in the current array.
        voll = new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                Log.e("resp"+result.length(), ""+result.toString());
                try {
                    spinner.setVisibility(View.GONE);
                    // A non-empty page is appended after the existing rows rather than replacing
                    // them, which is how paging grows the list.
                    if (result.length() > 0) {
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject post = result.getJSONObject(i);

                            int mess = 0;
                            String mycity = "";
                            int status = 0;
                            int total_thanks = 0;
                            String imgs = "";
                            String name_change = "";
                            int poll = 0;
                            String poll_text = "";
                            String name = "";
                            String avatar_link = "";
                            int anonym = 0;

                            int id = 0;
                            int vid = 0;
                            int id_user = 0;
                            String title = "";
                            String descr = "";
                            long date_created = 0;
                            long last_change = 0;
                            String like_data = "";
                            String thank_data = "";

                            // JSONObject.isNull is true for a missing key as well as for an
                            // explicit null, so absent fields keep the defaults declared above.
                            if (!post.isNull("mess")) {
                                mess = post.getInt("mess");
                            }

                            // A location string is built only when both country and city are
                            // present and non-empty, formatted as "country, city". If either is
                            // missing, mycity stays "".
                            if (!post.isNull("city") && !post.isNull("country") && !post.getString("country").equals("") && !post.getString("city").equals("")) {
                                mycity = post.getString("country") + ", " + post.getString("city");
                            }

                            if (!post.isNull("status")) {
                                status = post.getInt("status");
                            }


                            if (!post.isNull("poll")) {
                                poll = post.getInt("poll");
                            }

                            if (!post.isNull("poll_text")) {
                                poll_text = post.getString("poll_text");
                            }

                            if (!post.isNull("total_thanks")) {
                                total_thanks = post.getInt("total_thanks");
                            }

                            if (!post.isNull("imgs")) {
                                imgs = post.getString("imgs");
                            }

                            if (!post.isNull("name_change")) {
                                name_change = post.getString("name_change");
                            }



                            if (!post.isNull("name")) {
                                name = post.getString("name");
                            }

                            if (!post.isNull("avatar_link")) {
                                avatar_link = post.getString("avatar_link");
                            }



                            if (!post.isNull("id")) {
                                id = post.getInt("id");
                            }

                            if (!post.isNull("vid")) {
                                vid = post.getInt("vid");
                            }

                            if (!post.isNull("id_user")) {
                                id_user = post.getInt("id_user");
                            }

                            if (!post.isNull("title")) {
                                title = post.getString("title");
                            }

                            if (!post.isNull("descr")) {
                                descr = post.getString("descr");
                            }

                            if (!post.isNull("date_created")) {
                                date_created = post.getLong("date_created");
                            }

                            if (!post.isNull("last_change")) {
                                last_change = post.getLong("last_change");
                            }

                            if (!post.isNull("like_data")) {
                                like_data = post.getString("like_data");
                            }

                            if (!post.isNull("thank_data")) {
                                thank_data = post.getString("thank_data");
                            }

                            int letter = 0;
                            if (!post.isNull("letter")) {
                                int pos_l = Arrays.asList(Constants.letter).indexOf(post.getString("letter"));
                                if (pos_l >= 0)
                                    letter = pos_l;
                            }

                            array.add(new ItemCat(id, title, descr, imgs, name_change, vid, 0, id_user, date_created, last_change, anonym, mess, name, avatar_link, "", 0, total_thanks, letter, mycity,
                                    like_data, thank_data, poll, poll_text));

                            // Reassigned on every row, so after the loop it holds the date_created
                            // of the final row. That value becomes the d cursor of the next page
                            // request.
                            last_date = date_created;
                        }

                        conn.setVisibility(View.GONE);
                        // Reopens the paging gate only after a page actually added rows.
                        loading = true;
                    } else {
                        ((TextView) findViewById(R.id.no)).setVisibility(View.VISIBLE);
                    }

                    // The list is refreshed after both outcomes, so a search that returns nothing
                    // shows an empty list.
                    adapter.notifyDataSetChanged();

                    ((TextView) findViewById(R.id.no)).setVisibility(array.size() > 0 ? View.GONE : View.VISIBLE);

                    // This final visibility check decides the outcome: the empty-results text
                    // shows only when the whole list is empty. It is hidden again when a later
                    // page comes back empty after earlier pages loaded rows.
                    conn.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String strres) {

            }
        };

        // On a network or server error, any rows already shown are discarded and only the
        // connection panel stays visible. The loading gate is not reopened.
        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError result) {
                conn.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.no)).setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
                array.clear();

                adapter.notifyDataSetChanged();
            }
        };

        database = db.getWritableDatabase();

        // The two listeners from Utils wrap the callbacks, and the request runs asynchronously
        // once queued.
        JsonArrayRequest jArr = new JsonArrayRequest(url, new Utils.SListener(SearchableActivity.this, voll), new Utils.SListenerError(this, voll2));

        mRequestQueue.add(jArr);
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forum_arcticle, parent, false);

            return new Adapter.MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(Adapter.MyViewHolder holder, final int position) {

            holder.title.setText(array.get(position).title);

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // change is multiplied by 1000, so it is treated as seconds: a value of 90 becomes
            // 90000 milliseconds. The relative-time view then measures from that instant.
            calendar.setTimeInMillis(array.get(position).change*1000L);

            Calendar local = Calendar.getInstance(TimeZone.getDefault());
            local.setTime(calendar.getTime());

            holder.time.setReferenceTime(local.getTimeInMillis());
            holder.last.setText(array.get(position).user_change);
            holder.answer.setText(array.get(position).mess + " " + getString(R.string.answ));


            // poll equal to 1 marks a poll and gets the vote icon. Every other value gets the
            // discussion icon.
            if(array.get(position).poll==1){
                holder.icon.setImageResource(R.drawable.ic_vote);
            } else {
                holder.icon.setImageResource(R.drawable.ic_question_answer_white_24dp);
            }

            // The icon colour follows the reply count: 1 to 30 is amber, above 30 is deep orange,
            // and 0 or less is light green. Example: mess 31 fails the first test, passes the
            // second and turns orange.
            if(array.get(position).mess>0 && array.get(position).mess <=30){
                holder.icon.setColorFilter(ContextCompat
                        .getColor(SearchableActivity.this,
                                R.color.md_amber_400));
            } else if(array.get(position).mess>30){
                holder.icon.setColorFilter(ContextCompat
                        .getColor(SearchableActivity.this,
                                R.color.md_deep_orange_400));
            } else {
                holder.icon.setColorFilter(ContextCompat
                        .getColor(SearchableActivity.this,
                                R.color.md_light_green_400));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchableActivity.this, ForumMessage.class);

                    Bundle bundle = new Bundle();
                    // The whole row is serialised with Gson and handed to ForumMessage. vid must
                    // be a valid index into the cat_forum string array, or the lookup on the next
                    // line throws.
                    bundle.putString("json", gson.toJson(array.get(position)));
                    bundle.putString("title", titles[array.get(position).vid]);
                    bundle.putInt("position", position);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return array.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView title, last, answer;
            public RelativeTimeTextView time;
            public ImageView icon;

            public MyViewHolder(View itemView) {
                super(itemView);

                time = itemView.findViewById(R.id.timestamp);
                title = itemView.findViewById(R.id.title);
                last = itemView.findViewById(R.id.last);
                answer = itemView.findViewById(R.id.answer);
                icon = itemView.findViewById(R.id.icon);
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Applies edits to a single row whose index is stored under pos_list. On the first
            // resume the list is still empty, so get throws and the empty catch skips the whole
            // block.
            ItemCat item = array.get(sp.getInt("pos_list", 0));


            // Each key has a "no change" value: -1 for likes, "" for poll_data, and 0 for last_d.
            // A row field is overwritten only when its key holds something else.
            if (sp.getInt("likes", -1)!=-1) {
                item.likes = sp.getInt("likes", 0);
            }

            if (!sp.getString("poll_data", "").equals("")) {
                item.poll_text = sp.getString("poll_data", "");
            }

            // A non-zero last_d means there is newer activity. It replaces the row's change time,
            // reply count from comm, and last-changer name from last_n together.
            if (sp.getLong("last_d", 0)!=0) {
                item.change = sp.getLong("last_d", 0);
                item.mess = sp.getInt("comm", 0);
                item.user_change = sp.getString("last_n", "");
            }

            array.set(sp.getInt("pos_list", 0), item);

            adapter.notifyDataSetChanged();
        } catch (Exception e){}

        // The keys are returned to their "no change" values so the same edit is not applied again
        // on the next resume.
        sp.edit().putString("poll_data", "").commit();
        sp.edit().putInt("likes", -1).commit();
        sp.edit().putString("last_n", "").commit();
        sp.edit().putLong("last_d", 0).commit();
        sp.edit().putInt("mess", 0).commit();

        // The update flag asks for a full reload: the list is cleared, the cursor reset and the
        // first page requested again with the current q and id. The flag is then cleared so the
        // reload happens only once.
        if (sp.getBoolean("update", false)){
            array.clear();
            adapter.notifyDataSetChanged();

            last_date = 0;

            load_data();

            sp.edit().putBoolean("update", false).commit();
        }
    }

}
