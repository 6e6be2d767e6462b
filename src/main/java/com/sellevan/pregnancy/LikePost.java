/*
 * Lists the posts saved in the local LIKE_POST table, newest first, through RVAdapter in mode 2.
 * fill() rebuilds personList from the table, and like() adds or removes a saved post.
 * Pull-to-refresh only hides its spinner. The up arrow closes this screen.
 */
package com.sellevan.pregnancy;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sellevan.pregnancy.post.Items;
import com.sellevan.pregnancy.post.RVAdapter;

import java.util.ArrayList;

public class LikePost extends AppCompatActivity {
    public LikePost context;
    public RecyclerView rv;
    public ArrayList<Integer> likes = new ArrayList<>();
    public SQLiteDatabase db;
    public ArrayList<Items> personList = new ArrayList<>();
    public RVAdapter rvAdapter;
    public Toolbar toolbar;
    public AdRequest adRequest;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void fill() {
        personList.clear();
        Cursor cursor = db.query("LIKE_POST", null, null, null, null, null, null);
        // Walks the cursor from the last row back to the first, so the most recently inserted post
        // appears at the top. An empty table leaves the list empty.
        if (cursor.moveToLast()) {
            do {
                personList.add(new Items(cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(8), 1, cursor.getInt(6), cursor.getString(5), cursor.getString(7)));
            } while (cursor.moveToPrevious());
        }
        cursor.close();
    }

    public void like(int action, Items item) {
        // Always deletes any existing row for this post first. So like(1, item) replaces a saved
        // copy instead of duplicating it, and any other action just removes it.
        db.delete("LIKE_POST", "ID_POST=" + item.id, null);
        if (action == 1) {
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
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.rss);
        toolbar = findViewById(R.id.toolbar);
        context = this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle(getString(R.string.like));
        Spinner spinner_nav = (Spinner) findViewById(R.id.spinner_nav);
        spinner_nav.setVisibility(View.GONE);

        final SwipeRefreshLayout mSwipeRefreshLayout = findViewById(R.id.refresh);
        mSwipeRefreshLayout.setColorSchemeColors(androidx.core.content.ContextCompat.getColor(context, R.color.md_blue_400),
                androidx.core.content.ContextCompat.getColor(context, R.color.md_green_400),
                androidx.core.content.ContextCompat.getColor(context, R.color.md_yellow_400),
                androidx.core.content.ContextCompat.getColor(context, R.color.md_red_400));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only stops the refresh indicator; the list is not reloaded.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        DB sqlHelper = new DB(this);
        db = sqlHelper.getWritableDatabase();

        rv = (RecyclerView) findViewById(R.id.List);
        rv.setHasFixedSize(true);
        final LinearLayoutManager llm = new LinearLayoutManager(context);
        rv.setLayoutManager(llm);

        // Filled before the adapter is built so the adapter receives the populated list.
        fill();

        rvAdapter = new RVAdapter(context, personList, 2);
        rv.setAdapter(rvAdapter);

        FloatingActionButton fab1 = (FloatingActionButton) findViewById(R.id.fab1);
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llm.scrollToPositionWithOffset(0, 0);
            }
        });
        // The button is hidden right after its scroll-to-top listener is attached.
        fab1.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                LikePost.this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
