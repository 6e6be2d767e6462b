/*
 * Shows one forum category as a paged, pull-to-refresh list of posts fetched as JSON through
 * Volley. onCreateView reads vid and city from the arguments, sets up the list, swipe layout and
 * add buttons, then calls load_data, which appends parsed ItemCat rows to the shared array and
 * moves the last_date cursor forward. Scrolling down to the end of a list of 50 or more rows calls
 * load_data again, guarded by the loading flag, while a pull clears the list and resets the cursor
 * first. onResume patches one row from values other screens leave in SharedPreferences and may
 * force a full reload, and the inner Adapter draws the rows and opens ForumMessage on a tap.
 */
package com.sellevan.pregnancy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.other.WrapContentLinearLayoutManager;
import com.sellevan.pregnancy.type.TypePoll;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectedCat extends Fragment {

    /**
     * lang is 1 by default and becomes 2 in onCreateView when the device language is "ru"; it is
     * sent as the l parameter of every page request.
     */
    public int city, vid, my_id, lang = 1;
    public Adapter adapter;
    public String[] titles;
    public MainActivity activity;
    public RequestQueue mRequestQueue;
    public Gson gson;
    public ArrayList<ItemCat> array = new ArrayList<>();
    public DB db;
    public SQLiteDatabase database;
    public RecyclerView recyclerView;
    public LinearLayoutManager mManager;
    /**
     * loading is true while a new page may be requested; the scroll listener sets it false before
     * calling load_data, and a response with rows or an error sets it back to true.
     */
    public boolean forum_notifi = false, loading = true;
    public Menu menu;
    public SharedPreferences sp;
    public int mCartItemCount = 0;
    public TextView textCartItemCount;
    public LinearLayout conn;
    /**
     * The arguments bundle is the only place vid and city come from; onCreateView reads them back,
     * and vid (0 the city forum) is also the index into the category titles.
     */
    public static SelectedCat newInstance(int vid, int city) {
        SelectedCat selectedcat = new SelectedCat();
        Bundle args = new Bundle();
        args.putInt("vid", vid);
        args.putInt("city", city);
        selectedcat.setArguments(args);
        return selectedcat;
    }


    /**
     * Shows the notification count on the menu badge, capped at 99, so a stored count of 120
     * displays "99"; a count of 0 hides the badge. It does nothing until onCreateOptionsMenu has
     * found the badge view.
     */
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

    public SwipeRefreshLayout mSwipeRefreshLayout;
    public ArrayList<String> list_letter;
    public View root;
    /**
     * Paging cursor in seconds: 0 at start and after an update reload, the current time after a
     * pull, and otherwise the last_change of the last row received.
     */
    public long last_date = 0;

    /**
     * Dividing the millisecond clock by 1000 gives seconds, the same unit as the date values in
     * the JSON and in last_date.
     */
    public long getTimeMll() {
        return Calendar.getInstance().getTimeInMillis()/1000;
    }

    public int visibleItemCount, totalItemCount, pastVisiblesItems;


    public Type type_poll;
    public ArrayList<TypePoll> arr_poll = new ArrayList<>();
    /**
     * Every call appends to array rather than replacing it, so callers that want a fresh list
     * clear array and reset last_date before calling.
     */
    public void load_data(){
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setRefreshing(true);
        // The category, city, cursor and language go into the query string; the response is
        // expected to be a JSON array of post objects.
        String url = Constants.site + "/get_posts.php?k=" + vid + "&city=" + city + "&d=" + last_date + "&l="+lang;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            if (response.length() > 0) {
                                JSONObject jResp;
                                for(int i=0; i< response.length(); i++){
                                    jResp = response.getJSONObject(i);
                                    // Each field falls back to 0 or "" when missing or null, so a
                                    // sparse row still builds an ItemCat.
                                    int messg = (jResp.isNull("mess"))? 0 : jResp.getInt("mess");
                                    int likes = (jResp.isNull("likes"))? 0 : jResp.getInt("likes");
                                    String country = "";
                                    // The location text is built only when both country and city
                                    // are present and non-empty, for example "Spain, Madrid";
                                    // otherwise it stays "".
                                    if(!jResp.isNull("city") && !jResp.isNull("country"))
                                        if(!jResp.getString("country").equals("") && !jResp.getString("city").equals(""))
                                            country = jResp.getString("country") + ", " + jResp.getString("city");
                                    int poll = (jResp.isNull("poll"))? 0 : jResp.getInt("poll");
                                    String poll_text = (jResp.isNull("poll_text"))? "" : jResp.getString("poll_text");
                                    int pin = (jResp.isNull("pin"))? 0 : jResp.getInt("pin");
                                    String imgs = (jResp.isNull("imgs"))? "" : jResp.getString("imgs");
                                    String name_change =(jResp.isNull("name_change"))? "" : jResp.getString("name_change");
                                    String auth_name = (jResp.isNull("name"))? "" : jResp.getString("name");
                                    String avatar_link = (jResp.isNull("avatar_link"))? "" : jResp.getString("avatar_link");
                                    int id = (jResp.isNull("id"))? 0 : jResp.getInt("id");
                                    int iduser = jResp.isNull("id_user")? 0 : jResp.getInt("id_user");
                                    String title = (jResp.isNull("title"))? "" : jResp.getString("title");
                                    String body = (jResp.isNull("descr"))? "" : jResp.getString("descr");
                                    long date = jResp.isNull("date_created")? 0 : jResp.getLong("date_created");
                                    long date_change =jResp.isNull("last_change")? 0 : jResp.getLong("last_change");
                                    String like_data =(jResp.isNull("like_data"))? "" : jResp.getString("like_data");
                                    String stat = "";
                                    String thank_data = (jResp.isNull("thank_data"))? "" : jResp.getString("thank_data");
                                    int letter = 0;
                                    // The letter string is turned into its index in
                                    // Constants.letter; a value that is missing or not in the list
                                    // leaves 0.
                                    if(!jResp.isNull("letter")) {
                                        String s_l = jResp.getString("letter");
                                        int pos_l =  list_letter.indexOf(s_l);
                                        if (pos_l >= 0)
                                            letter = pos_l;
                                    }
                                    array.add(new ItemCat(id, title,body,imgs,name_change,vid, city, iduser, date
                                            ,date_change,0, messg,auth_name, avatar_link, stat, pin,likes, letter, country, like_data, thank_data, poll, poll_text));
                                    // After the loop this holds the last row's last_change, which
                                    // becomes the d parameter of the next page request.
                                    last_date = date_change;
                                }
                                adapter.notifyDataSetChanged();
                                conn.setVisibility(View.GONE);
                                mSwipeRefreshLayout.setRefreshing(false);
                                loading = true;
                            } else {
                                TextView no = (TextView) root.findViewById(R.id.no);
                                no.setVisibility(View.VISIBLE);
                                try {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }catch (Exception e_cat){

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        TextView no;
                        if(array.size() > 0) {
                            no = (TextView) root.findViewById(R.id.no);
                            no.setVisibility(View.GONE);
                        } else {
                            no = (TextView) root.findViewById(R.id.no);
                            no.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TextView no = (TextView) root.findViewById(R.id.no);
                no.setVisibility(View.GONE);
                conn.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(false);
                loading = true;
            }
        });
        mRequestQueue.add(jsonArrayRequest);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity reference is kept for the layout manager, divider, colours and the account
        // intents used later.
        if (context instanceof Activity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.list_forum_cat, container, false);
        sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        mCartItemCount = sp.getInt("count_notifi", 0);
        titles = getResources().getStringArray(R.array.cat_forum);
        String loc_l = Locale.getDefault().getLanguage();
        if(loc_l.equals("ru")){
            lang = 2;
        }
        else
            lang = 1;
        // A list copy allows indexOf lookups when parsing each post's letter field.
        list_letter = new ArrayList<String>(Arrays.asList(Constants.letter));
        if(getArguments() != null){
            vid  = getArguments().getInt("vid", 0);
            city  = getArguments().getInt("city", 0);
            ((MainActivity)getContext()).setTitle(titles[getArguments().getInt("vid", 0)]);
        }
        my_id = sp.getInt("user_id", 0);
        // Each view creation builds its own Volley queue, used by every load_data call of this
        // fragment.
        mRequestQueue = Volley.newRequestQueue(getContext());
        gson = new Gson();
        type_poll = new TypeToken<List<TypePoll>>(){}.getType();
        db = new DB(getContext());
        database = db.getWritableDatabase();
        conn = (LinearLayout) root.findViewById(R.id.conn);
        recyclerView = (RecyclerView) root.findViewById(R.id.list);

        mManager = new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new Divider(activity));
        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(activity, R.color.md_light_blue_400),
                ContextCompat.getColor(getContext(), R.color.md_light_green_400),
                ContextCompat.getColor(getContext(), R.color.md_amber_400),
                ContextCompat.getColor(getContext(), R.color.md_deep_orange_400));
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        array.clear();
                        adapter.notifyDataSetChanged();
                        last_date = getTimeMll();
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.setRefreshing(true);
                        recyclerView.scrollToPosition(0);
                        load_data();
                    }
                }
        );
        mSwipeRefreshLayout.setRefreshing(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls check for the next page.
                if(dy > 0) {
                    visibleItemCount = mManager.getChildCount();
                    totalItemCount = mManager.getItemCount();
                    pastVisiblesItems = mManager.findFirstVisibleItemPosition();

                    // load the next page once the end of a full list is reached
                    if(loading && array.size()>49) {
                        // With 50 rows, 6 visible and the first visible at position 44, 6 + 44 =
                        // 50 reaches the item count and triggers the next page.
                        if((visibleItemCount + pastVisiblesItems) >= totalItemCount){
                            loading = false;
                            load_data();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {

            }
        });
        // Volley delivers responses on the main thread after this method has returned, so the
        // adapter created just below already exists when onResponse notifies it.
        load_data();
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        final FloatingActionMenu menu_add = (FloatingActionMenu) root.findViewById(R.id.menu);
        menu_add.setClosedOnTouchOutside(true);
        FloatingActionButton fab1 = (FloatingActionButton) root.findViewById(R.id.fab1);
        // Both add buttons pass the current category and city to the editor screen and then close
        // the floating menu.
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), AddPost.class);
                Bundle bundle = new Bundle();
                bundle.putInt("vid", vid);
                bundle.putInt("city", city);
                i.putExtras(bundle);
                SelectedCat.this.startActivity(i);
                menu_add.close(true);
            }
        });
        FloatingActionButton fab2 = (FloatingActionButton) root.findViewById(R.id.fab2);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), AddPoll.class);
                Bundle bundle = new Bundle();
                bundle.putInt("vid", vid);
                bundle.putInt("city", city);
                i.putExtras(bundle);
                SelectedCat.this.startActivity(i);
                menu_add.close(true);
            }
        });
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.forum, menu);
        this.menu = menu;
        // Get the notifications MenuItem and its action view
        final MenuItem menuItem = menu.findItem(R.id.notifi);

        View actionView = menuItem.getActionView();
        // The badge view inside the notification action view receives the count saved in
        // count_notifi.
        textCartItemCount = (TextView) actionView.findViewById(R.id.cart_badge);

        setupBadge();

        // A custom action view takes the click itself, so it is forwarded to onOptionsItemSelected
        // to open the notification log.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // pos_list names the row another screen just changed; likes of -1, an empty poll_data and
        // a last_d of 0 mean that value was not changed. A missing row, as in an empty list,
        // throws and is ignored.
        try {
            ItemCat item = array.get(sp.getInt("pos_list", 0));

            if (sp.getInt("likes", -1) != -1)
                item.likes = sp.getInt("likes", 0);
            if (!sp.getString("poll_data", "").equals(""))
                item.poll_text = sp.getString("poll_data", "");
            if (sp.getLong("last_d", 0) != 0) {
                item.change = sp.getLong("last_d", 0);
                item.mess = sp.getInt("comm", 0);
                item.user_change = sp.getString("last_n", "");
            }
            array.set(sp.getInt("pos_list", 0), item);
            adapter.notifyDataSetChanged();
        }catch (Exception e){

        }
        // The handed-over values are reset so the same change is not applied again on the next
        // resume.
        sp.edit().putString("poll_data", "").commit();
        sp.edit().putInt("likes", -1).commit();
        sp.edit().putString("last_n", "").commit();
        sp.edit().putLong("last_d", 0).commit();
        sp.edit().putInt("mess", 0).commit();
        // The update flag set elsewhere triggers a full reload from cursor 0 and is then cleared.
        if(sp.getBoolean("update", false)){
            array.clear();
            adapter.notifyDataSetChanged();
            last_date = 0;
            load_data();
            sp.edit().putBoolean("update", false).commit();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.search) {
            Intent go_search = new Intent(getContext(), SearchableActivity.class);
            startActivity(go_search);
            return true;
        }  else if(id == R.id.notifi) {
            LogNotifi logNotifi = new LogNotifi();
            getFragmentManager().beginTransaction().replace(R.id.container, logNotifi).addToBackStack(null).commit();
            return true;
        } else if(id == R.id.account) {
            // A stored user_id other than 0 opens the user's own profile; 0 means no signed-in
            // user, so the sign-in screen opens.
            if (sp.getInt("user_id", 0) != 0) {
                Intent i = new Intent(activity, UserProfile.class);
                Bundle extras = new Bundle();
                extras.putInt("id", sp.getInt("user_id", 0));
                extras.putBoolean("flag", true);
                i.putExtras(extras);
                startActivity(i);
            } else {
                Intent i = new Intent(activity, Signin.class);
                startActivity(i);
            }
            return true;
        }
        return false;
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public RelativeTimeTextView time;
            public TextView title, body, last, answer, count_votes;
            public ImageView icon, pin;
            public LinearLayout ll_votes;

            public MyViewHolder(View view) {
                super(view);
                time = (RelativeTimeTextView) view.findViewById(R.id.timestamp);
                title = (TextView) view.findViewById(R.id.title);
                body = (TextView) view.findViewById(R.id.body);
                last = (TextView) view.findViewById(R.id.last);
                answer = (TextView) view.findViewById(R.id.answer);
                icon = (ImageView) view.findViewById(R.id.icon);
                pin = (ImageView) view.findViewById(R.id.pin);
                ll_votes = (LinearLayout) view.findViewById(R.id.ll_votes);
                count_votes = (TextView) view.findViewById(R.id.count_votes);
            }
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_forum_arcticle, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.title.setText(array.get(position).title);
            Calendar localCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // change is stored in seconds, so it is multiplied by 1000 to get milliseconds for the
            // relative time view.
            localCalendar.setTimeInMillis(array.get(position).change * 1000);

            Calendar localCalendar2 = Calendar.getInstance(TimeZone.getDefault());
            localCalendar2.setTime(localCalendar.getTime());
            holder.time.setReferenceTime(localCalendar2.getTimeInMillis());
            holder.answer.setText(array.get(position).mess+" "+getString(R.string.answ));
            holder.body.setVisibility(View.VISIBLE);
            // The body is HTML-unescaped, then parsed as HTML and flattened to plain text for the
            // preview.
            holder.body.setText(Html.fromHtml(StringEscapeUtils.unescapeHtml4(array.get(position).body.trim())).toString());
            holder.body.setClickable(false);
            holder.last.setText(array.get(position).user_change);
            if(array.get(position).pin == 1)
                holder.pin.setVisibility(View.VISIBLE);
            else
                holder.pin.setVisibility(View.INVISIBLE);
            // Poll posts show the vote count and poll icon instead of the body text.
            if(array.get(position).poll == 1) {
                holder.ll_votes.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.ic_vote);
                holder.body.setVisibility(View.GONE);
                try {
                    // poll_text is a JSON array of option objects whose v values are summed; for
                    // [{"t":"A","v":3},{"t":"B","v":5}] the count shows 8. An option that fails to
                    // parse is skipped, and text that is not a JSON array leaves the count view
                    // unchanged.
                    JSONArray json = new JSONArray(array.get(position).poll_text);
                    int total_votes = 0;
                    JSONObject obj;
                    for (int i = 0; i < json.length(); i++) {
                        try {
                            obj = json.getJSONObject(i);
                            String txt = obj.getString("t");

                            int votes = obj.getInt("v");
                            total_votes += votes;
                        } catch (JSONException e) {
                        }
                    }
                    holder.count_votes.setText(""+total_votes);
                }catch (Exception e){}
            } else {
                holder.ll_votes.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.ic_question_answer_white_24dp);
            }

            // The icon colour follows the answer count: 12 answers give amber, 45 give deep
            // orange, and 0 gives light green.
            if(array.get(position).mess>0 && array.get(position).mess <= 30){
                holder.icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.md_amber_400));
            } else if(array.get(position).mess > 30){
                holder.icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.md_deep_orange_400));
            } else {
                holder.icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.md_light_green_400));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getContext(), ForumMessage.class);
                    Bundle extras = new Bundle();
                    // The whole row is passed to ForumMessage as Gson JSON, together with the
                    // category title, the category index and the row position.
                    extras.putString("json", gson.toJson(array.get(position)));
                    extras.putString("title", titles[SelectedCat.this.getArguments().getInt("vid", 0)]);
                    extras.putInt("pos", SelectedCat.this.getArguments().getInt("vid", 0));
                    extras.putBoolean("list_flag", true);
                    extras.putInt("position", position);
                    i.putExtras(extras);
                    startActivity(i);
                }
            });
        }

        @Override
        public int getItemCount() {
            return array.size();
        }
    }
}
