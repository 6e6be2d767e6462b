package com.sellevan.pregnancy;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.tabs.TabLayout;
import com.sellevan.pregnancy.other.Divider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forum extends Fragment {
    public MainActivity activity;
    public String[] titles, subtitles;
    public RecyclerView recyclerView;
    public ForumAdapter adapter;
    public TextView textCartItemCount;
    public int mCartItemCount = 0, my_id;
    public int cat = 0, lang = 1;
    public ArrayList<Integer> a_topics = new ArrayList<>(), a_vids = new ArrayList<>();
    public RequestQueue mRequestQueue;
    public VolleyCallback voll;
    public VolleyCallbackError voll2;
    public LinearLayout conn;
    public DB db;
    public SQLiteDatabase database;
    public SharedPreferences sp;
    public SearchView searchView;
    public WeakReference<LinearLayout> linearViewReference;
    public Menu menu;
    public View root;
    public TabLayout tabLayout;
    public TextView err;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.forum, menu);
        this.menu = menu;
        final MenuItem menuItem = menu.findItem(R.id.notifi);
        View actionView = menuItem.getActionView();
        textCartItemCount = actionView.findViewById(R.id.cart_badge);
        setupBadge();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });

    }


    private void setupBadge() {

        if (textCartItemCount != null) {
            if (mCartItemCount == 0) {
                if (textCartItemCount.getVisibility() != View.GONE) {
                    textCartItemCount.setVisibility(View.GONE);
                }
            } else {
                textCartItemCount.setText(String.valueOf(Math.min(mCartItemCount, 99)));
                if (textCartItemCount.getVisibility() != View.VISIBLE) {
                    textCartItemCount.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Locale.getDefault().getLanguage().equals("ru")) {
            lang = 2;
        } else {
            lang = 1;
        }
        mRequestQueue = Volley.newRequestQueue(activity);
        db = new DB(activity);
        root = inflater.inflate(R.layout.forum, container, false);
        sp = PreferenceManager.getDefaultSharedPreferences(activity);

        activity.setTitle(getString(R.string.forum));
        mCartItemCount = sp.getInt("count_notifi", 0);
        boolean pref_notif = sp.getBoolean("agree", false);
        my_id = sp.getInt("user_id", 0);
        conn = root.findViewById(R.id.conn);
        linearViewReference = new WeakReference<>(conn);
        db = new DB(activity);
        database = db.getWritableDatabase();
        mRequestQueue = Volley.newRequestQueue(activity);
        titles = getResources().getStringArray(R.array.cat_forum);
        subtitles = getResources().getStringArray(R.array.sub_cat_forum);
        recyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new Divider(activity));
        if (Locale.getDefault().getLanguage().equals("ru")) {
            lang = 2;
        } else {
            lang = 1;
        }
        adapter = new ForumAdapter();
        recyclerView.setAdapter(adapter);

        String url = Constants.site + "/forum.php?lang=" + lang + "&city=" + sp.getInt("geonameid", 0);
        voll = new VolleyCallback() {
            @Override
            public void onFailed(String error) {
            }

            @Override
            public void onSuccess(JSONArray array) {
                try {
                    a_topics.clear();
                    a_vids.clear();
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject row = array.getJSONObject(i);
                            int topics = 0;
                            if (!row.isNull("topics")) {
                                topics = row.getInt("topics");
                            }
                            a_topics.add(topics);
                            int vid = 0;
                            if (!row.isNull("vid")) {
                                vid = row.getInt("vid");
                            }
                            a_vids.add(vid);
                        }
                        a_topics.add(0);
                        a_vids.add(9);

                        adapter.notifyDataSetChanged();
                     }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final LinearLayout myView = linearViewReference.get();
                ProgressBar pb = root.findViewById(R.id.progressBar);
                pb.setVisibility(View.GONE);
                if (myView != null) {
                    myView.setVisibility(View.GONE);
                }
            }
        };
        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                try {
                    int code = error.networkResponse.statusCode;
                } catch (Exception e) {

                }
                ProgressBar pb = root.findViewById(R.id.progressBar);
                pb.setVisibility(View.GONE);
                final LinearLayout myView = linearViewReference.get();
                if (myView != null) {
                    myView.setVisibility(View.VISIBLE);
                }
            }
        };
        Request<JSONArray> request = new JsonArrayRequest(url, new Utils.SListener(activity, voll), new Utils.SListenerError(activity, voll2));
        request.setTag("My Tag");
        mRequestQueue.add(request);
        return root;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Fragment fr;
        switch (id) {
            case R.id.account:
                if (sp.getInt("user_id", 0) != 0) {
                    Bundle b = new Bundle();
                    Intent profileIntent = new Intent(activity, UserProfile.class);
                    b.putInt("id", sp.getInt("user_id", 0));
                    b.putBoolean("flag", true);
                    profileIntent.putExtras(b);
                    startActivity(profileIntent);
                } else {
                    startActivity(new Intent(activity, Signin.class));
                }
                return true;
            case R.id.search:
                Intent intent = new Intent(activity, SearchableActivity.class);
                startActivity(intent);
                return true;
            case R.id.notifi:
                fr = new LogNotifi();
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, fr)
                        .addToBackStack(null)
                        .commit();
                return true;
            default:
                break;
        }

        return false;
    }


    public class ForumAdapter extends RecyclerView.Adapter<ForumAdapter.ForumViewHolder> {
        @Override
        public ForumViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(activity)
                    .inflate(R.layout.item_forum, parent, false);
            return new ForumViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ForumViewHolder holder, final int position) {
            holder.title.setText(titles[position]);
            holder.subtitle.setText(subtitles[position]);
            holder.topics.setText(a_topics.get(position) + "");

            if (position == a_vids.size() - 1) {
                holder.topics.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.topics.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.VISIBLE);
            }
            holder.title.setTextColor(ContextCompat.getColor(activity, R.color.md_black_1000));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == a_vids.size() - 1) {
                        Intent intent = new Intent(activity, Help.class);
                        Bundle b2 = new Bundle();
                        b2.putInt("key", 5);
                        intent.putExtras(b2);
                        startActivity(intent);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("VID", position);
                        values.put("TOTAL", a_topics.get(position));
                        if (database.update("FORUM", values, "VID=?", new String[]{position + ""}) == 0) {
                            database.insert("FORUM", null, values);
                        }
                        SelectedCat f = null;
                        try {
                            f = SelectedCat.newInstance(a_vids.get(position), sp.getInt("geonameid", 0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getFragmentManager().beginTransaction()
                                .replace(R.id.container, f)
                                .addToBackStack(null)
                                .commit();
                    }
                }
            });

            holder.cat.setVisibility(View.VISIBLE);
            switch (position) {
                case 0:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_light_blue_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_chat);
                    break;
                case 1:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_green_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_f_t);
                    break;
                case 2:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_amber_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_s_t);
                    break;
                case 3:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_orange_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_t_t);
                    break;
                case 4:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_red_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_medicine);
                    break;
                case 5:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_light_blue_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_birth);
                    break;
                case 6:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_green_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_clothes);
                    break;
                 case 7:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_orange_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_names_24);
                    break;
                case 8:
                    holder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_red_400), PorterDuff.Mode.MULTIPLY);
                    holder.cat.setImageResource(R.drawable.ic_warning);
                    break;
             }
            if (a_topics.get(position) == 0){
                holder.dotted.setVisibility(View.GONE);
            }else {
            /*Прочитано*/
            Cursor cs = database.query("FORUM", null, "VID=" + position, null, null, null, null);
            if (cs.moveToFirst()) {
                int total = cs.getInt(cs.getColumnIndex("TOTAL"));
                if (total >= a_topics.get(position)){
                    holder.dotted.setVisibility(View.GONE);

                }else{
                    holder.dotted.setVisibility(View.VISIBLE);
                }
            }else{
                holder.dotted.setVisibility(View.VISIBLE);

            }
            cs.close();}

        }

        @Override
        public int getItemCount() {
            return a_vids.size();
        }

        public class ForumViewHolder extends RecyclerView.ViewHolder {
            public TextView title, subtitle, topics;
            public ImageView cat, dotted, icon;

            public ForumViewHolder(View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.title);
                subtitle = itemView.findViewById(R.id.subtitle);
                cat = itemView.findViewById(R.id.cat);
                topics = itemView.findViewById(R.id.topics);
                dotted = itemView.findViewById(R.id.dotted);
                icon = itemView.findViewById(R.id.icon);

            }
        }
    }
}
