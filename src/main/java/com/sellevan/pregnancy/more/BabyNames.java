/*
 * Shows a paged, filterable list of baby names in a RecyclerView, loaded from a server endpoint
 * or, in bookmark mode, from the local BABY_NAMES table. The filter dialogs, the letter list, the
 * search view and the bookmark menu item all change shared fields (gender, cat, sort, letter, q,
 * fav) and reset start and item_names before calling load(), which builds the request from those
 * fields. Results are appended to item_names, the list the adapter renders. Scrolling to the end
 * calls load() again with start set to the current item count, and the loading flag keeps that
 * from firing twice.
 */
package com.sellevan.pregnancy.more;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.sellevan.pregnancy.Constants;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.products.ProductNames;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class BabyNames extends AppCompatActivity {

    public LinearLayoutManager mManager;
    public RecyclerView mRecycler;
    public Toolbar toolbar;
    public String[] list, list2, list3;
    public int[] list2_id;
    /**
     * lang is 1 when the device language is Russian and 2 otherwise; it is sent as the lang
     * parameter, passed to the adapter, and 2 also hides the origin filter.
     */
    public int lang, last_id;
    public String s = "";
    /**
     * gender is the index chosen in list and is sent as g; cat is sent as k and holds a value from
     * cat_names_id, not a dialog index.
     */
    public int cat = 0, gender = 0;
    /**
     * "-" is the letter used when sort is 0; any other sort puts a value from the letter array
     * here.
     */
    public String letter = "";
    /**
     * Offset sent to the server; it is 0 for a fresh query and item_names.size() when the next
     * page is requested.
     */
    public int start = 0;
    /**
     * Index of the letter row drawn in the accent colour by the letter adapter.
     */
    public int pos = 0;
    public int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Search text; load() trims and lowercases it before encoding, and every filter change resets
     * it to empty.
     */
    public String q = "";
    public int sort = 0;
    /**
     * 0 loads names from the server; 1 lists only the rows stored in BABY_NAMES.
     */
    public int fav = 0;
    public Document doc = null;

    public NamesAdapter mAdapter;
    public RequestQueue requestQueue;
    public ListView lv;
    public SearchView searchView;
    public ArrayAdapter<String> ladapter;
    public DB db;
    public SQLiteDatabase database;
    public Menu menu;
    public String[] arrr = {"a", "b", "d", "e", "f", "g", "i", "k", "l", "m", "n", "o", "p", "r", "s", "t", "te", "u", "v", "x", "y", "ya", "z", "zj"};

    /**
     * Backing list shared with NamesAdapter; while a page is loading its last element may be a
     * null placeholder.
     */
    public ArrayList<ProductNames> item_names = new ArrayList<ProductNames>();

    /**
     * Cleared when the scroll listener requests a page and set again only after a non-empty
     * response, so an empty page or a failed request stops further paging until a filter change.
     */
    public boolean loading = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.baby_names);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper.setupToolbar(this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.names));

        if (Locale.getDefault().getLanguage().equals("ru")) {
            lang = 1;
        } else {
            lang = 2;
        }

        final JSONArray jsonArray = new JSONArray();
        // Letter values shared by the letter ListView adapter, its click handler and the sort
        // dialog, which takes values[0] as the starting letter.
        final String[] values = getResources().getStringArray(R.array.letter);

        letter = "-";

        // The order here must match the gender values sent to the server, since the chosen index
        // is stored directly in gender.
        list = new String[]{getString(R.string.both), getString(R.string.boy), getString(R.string.girl)};

        list2 = getResources().getStringArray(R.array.cat_names);
        list2_id = getResources().getIntArray(R.array.cat_names_id);

        list3 = getResources().getStringArray(R.array.sort);

        // Single queue reused by every load(), so page requests go through one queue for the
        // activity.
        requestQueue = Volley.newRequestQueue(this);

        ((TextView) findViewById(R.id.t_ll)).setText(list[gender]);
        ((LinearLayout) findViewById(R.id.ll)).getBackground().setColorFilter(ContextCompat.getColor(this, R.color.md_grey_400), PorterDuff.Mode.MULTIPLY);
        ((LinearLayout) findViewById(R.id.ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(BabyNames.this);

                // Each filter change follows the same order: update the label, set the filter,
                // clear q, reset start and clear item_names before load(), so load() sees an empty
                // list and adds no placeholder row.
                b.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        ((TextView) findViewById(R.id.t_ll)).setText(list[item]);
                        mRecycler.scrollToPosition(0);
                        gender = item;
                        start = 0;
                        item_names.clear();
                        q = "";
                        load();
                    }
                });
                b.setTitle(getString(R.string.gender));

                AlertDialog alert = b.create();
                alert.show();
            }
        });

        ((TextView) findViewById(R.id.t_ll2)).setText(list2[cat]);
        ((LinearLayout) findViewById(R.id.ll2)).getBackground().setColorFilter(ContextCompat.getColor(this, R.color.md_grey_400), PorterDuff.Mode.MULTIPLY);
        ((LinearLayout) findViewById(R.id.ll2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(BabyNames.this);

                b.setItems(list2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        ((TextView) findViewById(R.id.t_ll2)).setText(list2[item]);
                        mRecycler.scrollToPosition(0);
                        // The dialog index is mapped through the parallel id array, so picking
                        // item 2 sends list2_id[2] as k, not 2.
                        cat = list2_id[item];
                        q = "";
                        start = 0;
                        item_names.clear();
                        load();
                    }
                });
                b.setTitle(getString(R.string.origin));

                AlertDialog alert = b.create();
                alert.show();
            }
        });

        ((TextView) findViewById(R.id.t_ll3)).setText(list3[sort]);
        ((LinearLayout) findViewById(R.id.ll3)).getBackground().setColorFilter(ContextCompat.getColor(this, R.color.md_grey_400), PorterDuff.Mode.MULTIPLY);
        ((LinearLayout) findViewById(R.id.ll3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(BabyNames.this);

                b.setItems(list3, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        ((TextView) findViewById(R.id.t_ll3)).setText(list3[item]);
                        mRecycler.scrollToPosition(0);
                        sort = item;

                        q = "";

                        start = 0;
                        item_names.clear();

                        // Sort 0 drops the letter filter and hides the letter list; any other sort
                        // starts at the first letter with row 0 highlighted.
                        if (sort == 0) {
                            letter = "-";
                            ((ListView) findViewById(R.id.lv)).setVisibility(View.GONE);
                        } else {
                            letter = values[0];
                            pos = 0;
                            ((ListView) findViewById(R.id.lv)).setVisibility(View.VISIBLE);
                            // Forces the letter rows to redraw so the highlight moves to row 0.
                            ladapter.notifyDataSetChanged();
                        }

                        load();
                    }
                });
                b.setTitle(getString(R.string.sort));

                AlertDialog alert = b.create();
                alert.show();
            }
        });

        // The origin filter is shown only when lang is 1, so for other languages cat stays 0.
        if (lang == 2) {
            ((LinearLayout) findViewById(R.id.ll2)).setVisibility(View.GONE);
        }

        lv = (ListView) findViewById(R.id.lv);
        // Colours each letter row from pos, so changing pos has no visible effect until
        // notifyDataSetChanged() is called.
        ladapter = new ArrayAdapter<String>(this, R.layout.item_letter, R.id.text, values) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(R.id.text);
                if (pos == position) {
                    textView.setTextColor(ContextCompat.getColor(BabyNames.this, R.color.colorAccent));
                } else {
                    textView.setTextColor(ContextCompat.getColor(BabyNames.this, R.color.ef_black_alpha_50));
                }
                return view;
            }
        };
        lv.setAdapter(ladapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a letter resets paging and the search, and moves the highlight to the
                // tapped row before reloading.
                letter = values[position];
                mRecycler.scrollToPosition(0);
                start = 0;
                q = "";
                pos = position;

                item_names.clear();
                ladapter.notifyDataSetChanged();

                load();
            }
        });

        mRecycler = (RecyclerView) findViewById(R.id.list);
        mRecycler.setHasFixedSize(true);

        mManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecycler.addItemDecoration(new Divider(this));

        mRecycler.setLayoutManager(mManager);

        // load() runs before mAdapter is assigned; this works because item_names is empty on the
        // first call, so mAdapter is not touched until the asynchronous response arrives after
        // onCreate has finished.
        load();

        mAdapter = new NamesAdapter(BabyNames.this, item_names, lang, fav);
        mRecycler.setAdapter(mAdapter);

        // Подгрузить следующую страницу при прокрутке до конца списка
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can ask for the next page.
                if (dy > 0) {
                    visibleItemCount = mManager.getChildCount();
                    totalItemCount = mManager.getItemCount();
                    pastVisiblesItems = mManager.findFirstVisibleItemPosition();

                    // Bookmark mode lists every stored row at once, so it has no next page.
                    if (loading && fav == 0) {
                        // With 20 items loaded, 5 visible children and the first visible at
                        // position 15, 15 + 5 >= 20, so the next page is requested with start =
                        // 20.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            // The size taken here does not yet include the placeholder that load()
                            // adds, so the offset equals the real number of names shown.
                            start = item_names.size();
                            load();
                        }
                    }
                }
            }
        });

        ((Button) findViewById(R.id.send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts jsonArray's text as the data parameter to add_name2.php; the success
                // response is ignored.
                StringRequest request = new StringRequest(Request.Method.POST, Constants.site + "/add_name2.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                try {
                                    // getMessage() may return null, and the catch also swallows
                                    // the exception that follows, so no toast is shown in that
                                    // case.
                                    Toast.makeText(BabyNames.this, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                }
                            }
                        }) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new Hashtable<String, String>();
                        params.put("pass", "YOUR_API_PASSWORD");

                        params.put("data", jsonArray.toString());
                        return params;

                    }

                };

                Volley.newRequestQueue(BabyNames.this).add(request);
            }
        });

        // The database is opened after the first load() call; this still works because the
        // response listener that queries it runs after onCreate returns.
        db = new DB(this);
        database = db.getWritableDatabase();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.baby_names, menu);
        // Kept so the bookmark handler can switch the bookmark item's icon.
        this.menu = menu;

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView)
                menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        // Expanding the search hides the filter bar and the letter list; collapsing restores them
        // and reloads the list without a query.
        MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                (findViewById(R.id.scroll)).setVisibility(View.VISIBLE);

                // The letter list comes back only for sort 1, although the sort dialog shows it
                // for every non-zero sort.
                if (sort == 1) {
                    ((ListView) findViewById(R.id.lv)).setVisibility(View.VISIBLE);
                } else {
                    ((ListView) findViewById(R.id.lv)).setVisibility(View.GONE);
                }

                // Clearing q and item_names before load() replaces the search results with a fresh
                // first page of the filtered list.
                q = "";
                item_names.clear();

                start = 0;
                load();

                return true;
            }

            @Override

            public boolean onMenuItemActionExpand(MenuItem item) {
                (findViewById(R.id.scroll)).setVisibility(View.GONE);
                ((ListView) findViewById(R.id.lv)).setVisibility(View.GONE);

                return true;
            }
        };
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, expandListener);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // A submitted query starts a new result set from offset 0 and resets the origin
                // filter to the first entry of the origin list, then hides the filter bar and the
                // letter list.
                mRecycler.scrollToPosition(0);
                ((TextView) findViewById(R.id.t_ll2)).setText(list2[0]);
                cat = list2_id[0];

                item_names.clear();
                q = query;
                start = 0;
                load();

                (findViewById(R.id.scroll)).setVisibility(View.GONE);
                ((ListView) findViewById(R.id.lv)).setVisibility(View.GONE);

                return true;
            }
        };


        // Closing the search view only restores visibility; the reload happens in the collapse
        // listener.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                (findViewById(R.id.scroll)).setVisibility(View.VISIBLE);
                if (sort == 1) {
                    ((ListView) findViewById(R.id.lv)).setVisibility(View.VISIBLE);
                } else {
                    ((ListView) findViewById(R.id.lv)).setVisibility(View.GONE);
                }

                return true;
            }
        });
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setSubmitButtonEnabled(true);

        return true;
    }

    /**
     * Fetches one page for the current filters, or the whole bookmark table when fav is not 0, and
     * appends the rows to item_names. The server branch is asynchronous and returns before any
     * rows arrive.
     */
    public void load() {
        if (fav == 0) {
            // A request still in flight belongs to the old filters or page, so its answer is
            // dropped.
            requestQueue.cancelAll(this);
            (findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);

            String url = null;
            try {
                // With lang 2, sort 0, cat 0, gender 0, letter "-", start 0 and an empty q, this
                // gives get_names.php?lang=2&sort=0&k=0&g=0&l=-&start=0&q=.
                url = Constants.site + "/get_names.php?lang=" + lang + "&sort=" + sort + "&k=" + cat + "&g=" + gender + "&l=" + URLEncoder.encode(letter, "UTF-8") + "&start=" + start + "&q=" + URLEncoder.encode(q.trim().toLowerCase(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Добавить пустой элемент в конец списка на время загрузки следующей страницы
            if (item_names.size() > 0) {
                // The placeholder is added only when rows are already shown, so only follow-up
                // pages get the loading row, and the first page relies on the progress bar.
                item_names.add(null);
                mAdapter.notifyItemInserted(item_names.size() - 1);
            }

            JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {

                    (findViewById(R.id.progressBar)).setVisibility(View.GONE);

                    (findViewById(R.id.no)).setVisibility(View.GONE);

                    // Удалить пустой элемент, добавленный на время загрузки
                    if (item_names.size() > 0) {
                        // Removes the last element whenever the list is not empty, which is the
                        // placeholder added by the request that is now answering; older requests
                        // were cancelled by load().
                        item_names.remove(item_names.size() - 1);
                        mAdapter.notifyItemRemoved(item_names.size());
                    }

                    try {
                        if (response.length() > 0) {

                            // Each field falls back to a default when it is missing or null: id 0,
                            // kat 1, gender 1, no likes and empty strings.
                            for (int j = 0; j < response.length(); j++) {
                                JSONObject rec = response.getJSONObject(j);
                                int id = 0;
                                int kat = 1;
                                // This local gender shadows the gender filter field, so parsing a
                                // record never changes the filter.
                                int gender = 1;
                                int total_likes = 0;
                                String name = "";
                                String descr = "";
                                String link = "";

                                if (!rec.isNull("id")) {
                                    id = rec.getInt("id");
                                }

                                if (!rec.isNull("kat")) {
                                    kat = rec.getInt("kat");
                                }

                                if (!rec.isNull("gender")) {
                                    gender = rec.getInt("gender");
                                }

                                if (!rec.isNull("total_likes")) {
                                    total_likes = rec.getInt("total_likes");
                                }

                                if (!rec.isNull("name")) {
                                    name = rec.getString("name").trim();
                                }

                                if (!rec.isNull("descr")) {
                                    descr = rec.getString("descr").trim();
                                }

                                if (!rec.isNull("file_name")) {
                                    link = rec.getString("file_name").trim();
                                }

                                // Проверить, сохранено ли имя в закладках
                                Cursor cursor = database.query("BABY_NAMES", null, "ID_NAME=" + id, null, null, null, null);
                                // A row with this ID_NAME in BABY_NAMES marks the name as
                                // bookmarked; one query is made for each record.
                                boolean bookmarked = false;

                                if (cursor.moveToFirst()) {
                                    bookmarked = true;
                                }

                                // The cursor is closed inside the loop so no cursor stays open
                                // across records.
                                cursor.close();

                                item_names.add(new ProductNames(id, name, descr, kat, bookmarked, total_likes, gender, link));
                            }

                            // Paging resumes only after a page with at least one name.
                            loading = true;

                            mAdapter.notifyDataSetChanged();
                        } else {
                            // An empty response shows the no-results text only when nothing is
                            // listed; an empty follow-up page just ends paging.
                            if (item_names.size() == 0) {
                                ((TextView) findViewById(R.id.no)).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.no)).setText(getString(R.string.no_found));
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();

                        (findViewById(R.id.progressBar)).setVisibility(View.GONE);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    (findViewById(R.id.progressBar)).setVisibility(View.GONE);

                    ((TextView) findViewById(R.id.no)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.no)).setText(getString(R.string.no_conn));
                }
            });

            request.setTag(this);
            requestQueue.add(request);
        } else {
            // Bookmark mode reads every stored row ordered by NAME in one pass and ignores start,
            // q and the other filters.
            Cursor c = database.query("BABY_NAMES", null, null, null, null, null, "NAME");

            if (c.moveToFirst()) {
                (findViewById(R.id.no)).setVisibility(View.GONE);

                do {
                    // Stored rows are always marked bookmarked and carry 0 likes; the LINK column
                    // fills the same slot as file_name from the server.
                    item_names.add(new ProductNames(c.getInt(c.getColumnIndex("ID_NAME")), c.getString(c.getColumnIndex("NAME")), c.getString(c.getColumnIndex("DESCR")), c.getInt(c.getColumnIndex("KAT")), true, 0, c.getInt(c.getColumnIndex("GENDER")), c.getString(c.getColumnIndex("LINK"))));
                } while (c.moveToNext());

                mAdapter.notifyDataSetChanged();
            } else {
                (findViewById(R.id.no)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.no)).setText(getString(R.string.no_bookmarks));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the activity; the bookmark item switches between server and
        // bookmark lists.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.bookmark:
                // Entering bookmark mode hides the filter bar and the letter list, since their
                // filters do not apply to stored rows.
                if (fav == 0) {
                    fav = 1;
                    menu.findItem(R.id.bookmark).setIcon(getResources().getDrawable(R.drawable.ic_bookmark_white_24dp));

                    (findViewById(R.id.scroll)).setVisibility(View.GONE);
                    ((ListView) findViewById(R.id.lv)).setVisibility(View.GONE);
                } else {
                    fav = 0;
                    ((TextView) findViewById(R.id.no)).setVisibility(View.GONE);
                    (findViewById(R.id.scroll)).setVisibility(View.VISIBLE);

                    // Leaving bookmark mode shows the letter list again only for sort 1, the same
                    // rule the search collapse listener uses.
                    if (sort == 1) {
                        ((ListView) findViewById(R.id.lv)).setVisibility(View.VISIBLE);
                    } else {
                        ((ListView) findViewById(R.id.lv)).setVisibility(View.GONE);
                    }

                    menu.findItem(R.id.bookmark).setIcon(getResources().getDrawable(R.drawable.ic_bookmark_border_white_24dp));
                }

                // Both modes start from an empty list and offset 0, so rows from one source never
                // mix with the other.
                item_names.clear();
                start = 0;
                load();
                break;
        }
        return true;
    }
}
