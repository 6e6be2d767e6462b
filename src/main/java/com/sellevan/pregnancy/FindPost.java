package com.sellevan.pregnancy;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sellevan.pregnancy.post.Items;
import com.sellevan.pregnancy.post.RVAdapter;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPost extends AppCompatActivity implements SearchView.OnQueryTextListener {
    public Context context;
    public ArrayList<Items> personList = new ArrayList<>();
    public RVAdapter rvAdapter;
    public RecyclerView rv;
    public DB dbHelper;
    public SQLiteDatabase db;
    public Toolbar toolbar;

    public int pos = 0;
    public LinearLayoutManager llm;
    public int visibleItemCount;
    public int totalItemCount;
    public int pastVisiblesItems;
    public boolean loading = true, loading2 = true;
    public String last_date = "0";
    public SwipeRefreshLayout mSwipeRefreshLayout;
    public AdRequest adRequest;
    public SharedPreferences sp;
    public Handler handler = null;
    public int lang;
    public ArrayList<Integer> likes = new ArrayList<>();
    public RequestQueue queue;


    public void like(int like, Items item){
        String selection = "ID_POST=" + item.id;
        db.delete("LIKE_POST", selection, null);
        if (like == 1) {
            ContentValues values = new ContentValues();
            values.put("ID_POST", item.id);
            values.put("TITLE", item.title);
            values.put("POST", item.text);
            values.put("LINK", item.link);
            values.put("IMG", item.img);
            values.put("KAT", item.kat);
            values.put("NAME", item.name_site);
            values.put("DAT", item.dat);
            db.insert("LIKE_POST", null, values);
        }
        reload();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = findViewById(R.id.toolbar);
        context = this;
        queue = Volley.newRequestQueue(context);

        if (Locale.getDefault().getLanguage().equals("ru")) {
            lang = 1;
        } else {
            lang = 2;
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(getString(R.string.search));
        Spinner spinner_nav = findViewById(R.id.spinner_nav);
        spinner_nav.setVisibility(View.GONE);
        mSwipeRefreshLayout = findViewById(R.id.refresh);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.md_blue_400), ContextCompat.getColor(context, R.color.md_green_400), ContextCompat.getColor(context, R.color.md_yellow_400), ContextCompat.getColor(context, R.color.md_red_400));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });


        dbHelper = new DB(context);
        db = dbHelper.getWritableDatabase();
        reload();


        rv = findViewById(R.id.List);
        llm = new LinearLayoutManager(context);
        rv.setLayoutManager(llm);
        rvAdapter = new RVAdapter(context, personList, 3);
        rv.setAdapter(rvAdapter);

        FloatingActionButton fab = findViewById(R.id.fab1);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llm.scrollToPositionWithOffset(0, 0);
            }
        });
        fab.setVisibility(View.GONE);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        SearchManager searchManager = null;
        if (Build.VERSION.SDK_INT > 10) {
            searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        }
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.onActionViewExpanded();

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        if (query.length() > 3) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = new Handler();
            } else {
                handler = new Handler();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rvAdapter.notifyItemRangeRemoved(0, personList.size());
                    personList.clear();
                    mSwipeRefreshLayout.setRefreshing(true);
                    queue.cancelAll(context);
                    String url = "http://www.app-backend.example/search.php?lang=" + lang + "&q=" + Uri.encode(query) + "&d=" + 0;
                    // Request a JSON array response from the provided URL.
                    JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray array) {
                            try {
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject row = null;

                                        row = array.getJSONObject(i);
                                        String title = "", text = "", name_site = "", link = "", img = "", dat = "";
                                        int kat = 1;
                                        int id = 0;
                                        if (!row.isNull("title")) {
                                            title = row.getString("title");
                                        }
                                        if (!row.isNull("text")) {
                                            text = row.getString("text");
                                        }
                                        if (!row.isNull("name_site")) {
                                            name_site = row.getString("name_site");
                                        }
                                        if (!row.isNull("img")) {
                                            img = row.getString("img");
                                        }
                                        if (!row.isNull("link")) {
                                            link = row.getString("link");
                                        }
                                        if (!row.isNull("datetime")) {
                                            last_date = row.getString("datetime");
                                            dat = row.getString("datetime");
                                        }
                                        if (!row.isNull("kat")) {
                                            kat = row.getInt("kat");
                                        }
                                        if (!row.isNull("id")) {
                                            id = row.getInt("id");
                                        }
                                        int check = 0;
                                        for (int j = 0; j < likes.size(); j++) {
                                            if (likes.get(j) == id) {
                                                check = 1;
                                                break;
                                            }
                                        }
                                        personList.add(new Items(id, title, text, link, name_site, check, kat, img, dat));
                                    }

                                    rvAdapter.notifyItemRangeInserted(0, personList.size());
                                    loading = true;
                                    handler = null;
                                }
                                mSwipeRefreshLayout.setRefreshing(false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(context, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
                        }
                    });

                    // Add the request to the RequestQueue.
                    request.setTag(context);
                    queue.add(request);
                }
            }, 1000);
        }
        return true;
    }

    public void reload() {
        likes.clear();
        Cursor cursor = db.query("LIKE_POST", null, null, null, null, null, null);
        if (cursor.moveToLast()) {
            do {
                likes.add(cursor.getInt(1));
            } while (cursor.moveToPrevious());
        }
        cursor.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        queue.stop();
    }

}
