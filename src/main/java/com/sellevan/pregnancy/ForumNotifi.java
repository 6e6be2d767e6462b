/*
 * Shows the user's forum notification subscriptions, stored in the local SQLite table FORUM_NOTIFI
 * for the current language, in a RecyclerView, and lets the user remove them one at a time. load()
 * clears and refills parallel lists from that table, and the Adapter reads the same index from
 * each of them. Removing a row first needs a network connection. It then passes a topic string
 * built from the row to FirebaseMessaging, deletes the row, reloads and redraws. Tapping a row
 * hands that row's post id to the hosting UserProfile activity. onCreateView must inflate root and
 * open the database before load() runs, because load() uses both.
 */
package com.sellevan.pregnancy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.other.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ForumNotifi extends Fragment {
    public View root;
    /**
     * ids and vids are filled in step by load(), so index i in each refers to the same
     * FORUM_NOTIFI row.
     */
    public ArrayList<Integer> ids = new ArrayList<>(), langs = new ArrayList<>(), vids = new ArrayList<>();
    public ArrayList<String> titles = new ArrayList<>();
    public ArrayList<Integer> id_posts = new ArrayList<>();
    public Adapter mAdapter;
    public RecyclerView mRecycler;
    public WrapContentLinearLayoutManager mManager;
    public UserProfile activity;
    public SharedPreferences sp;
    public String[] tit;
    public SQLiteDatabase database;
    public DB db;
    public RequestQueue mRequestQueue;
    public ArrayList<String> list_letter;
    public Gson gson;
    public String[] titles_cat;
    /**
     * Language filter for FORUM_NOTIFI: 2 when the device language is "ru", otherwise 1.
     */
    public int lang = 1;

    /**
     * Returns false when there is no active network at all (getActiveNetworkInfo gives null) or
     * when it is not connected.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host activity is a UserProfile; any other Activity throws
        // ClassCastException here.
        if (context instanceof Activity)
            activity = (UserProfile) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.forum_notifi, container, false);
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        db = new DB(activity);
        database = db.getWritableDatabase();
        mRequestQueue = Volley.newRequestQueue(activity);
        gson = new Gson();
        list_letter = new ArrayList<>(Arrays.asList(Constants.letter));
        titles_cat = getResources().getStringArray(R.array.cat_forum);
        if (Locale.getDefault().getLanguage().equals("ru")) {
            lang = 2;
        } else {
            lang = 1;
        }
        // Called here because load() queries database and toggles a view inside root, and both
        // have only just been set up.
        load();
        tit = getResources().getStringArray(R.array.cat_forum);

        mRecycler = (RecyclerView) root.findViewById(R.id.messages_list);
        mRecycler.setHasFixedSize(true);
        mManager = new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mManager);

        mAdapter = new Adapter();
        mRecycler.addItemDecoration(new Divider(activity));
        mRecycler.setAdapter(mAdapter);

        return root;
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_forum_notifi, viewGroup, false);
            return new Adapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
            // The row's VID value is used directly as an index into the category names, so VID 0
            // shows the first entry and a VID past the end of the array throws.
            holder.descr.setText(tit[vids.get(position)]);
            holder.title.setText(titles.get(position));
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isDeviceOnline()) {
                        // Looks the clicked row up again by its id, so the topic is built from the
                        // stored columns rather than from the lists.
                        Cursor cursor = database.query("FORUM_NOTIFI", null, "id=?", new String[]{"" + String.valueOf(ids.get(position))}, null, null, null);
                        if (cursor.moveToFirst()) {
                            do {
                                // The topic of the followed post, from LANG and the post id
                                // (columns 4, 2), as ForumMessage subscribes it: LANG 1 and post
                                // 57 give "/topics/preg_1_post_id_57".
                                FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/preg_" + cursor.getInt(4) + "_post_id_" + cursor.getInt(2));

                            } while (cursor.moveToNext());
                            // The row is deleted only when the query found it. A missing id just
                            // leads to a reload.
                            database.delete("FORUM_NOTIFI", "id=?", new String[]{"" + String.valueOf(ids.get(position))});
                        }
                        cursor.close();
                        // Reloads all lists from the table and redraws the whole list, because the
                        // deleted row shifts every later position.
                        load();
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
                    }
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes this row's post id to the hosting activity.
                    activity.to_message(id_posts.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from ids alone, so vids, id_posts and titles must hold at least as
            // many entries.
            return ids.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title, descr;
            public ImageView del;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                descr = itemView.findViewById(R.id.descr);
                del = itemView.findViewById(R.id.del);
            }
        }
    }

    /**
     * Rebuilds the lists from FORUM_NOTIFI rows whose LANG equals lang. Columns are read by
     * position (0 id, 1 VID, 2 post id, 3 title, 4 LANG), so this depends on the table's column
     * order. When no rows match, the "no" text is shown and the list stays empty.
     */
    public void load() {
        ids.clear();
        vids.clear();
        id_posts.clear();
        titles.clear();
        Cursor cursor = database.query("FORUM_NOTIFI", null, "LANG=" + lang, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ids.add(cursor.getInt(0));
                vids.add(cursor.getInt(1));
                id_posts.add(cursor.getInt(2));
                titles.add(cursor.getString(3));
                langs.add(cursor.getInt(4));
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (ids.size() == 0) {
            ((TextView) root.findViewById(R.id.no)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) root.findViewById(R.id.no)).setVisibility(View.GONE);
        }
    }
}
