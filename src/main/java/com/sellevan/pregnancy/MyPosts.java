/*
 * Shows a user's own forum posts as a paged list inside a UserProfile screen. onAttach stores the
 * host activity. onCreateView builds the list and sends the first load_data request. Each JSON
 * response is parsed into ItemCat rows, which are appended to the shared array that the inner
 * Adapter renders. Paging is keyed by the last_change of the last row received: it is kept in
 * last_date and sent as the d parameter, and the loading flag stops a second request while one is
 * pending. onResume patches one row from values left in SharedPreferences, or reloads everything
 * when the update flag is set.
 */
package com.sellevan.pregnancy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPosts extends Fragment{

	public Adapter adapter;
    /**
     * Host activity, set in onAttach. onCreateView, the adapter and every callback dereference it,
     * so the fragment must be attached before any of them run.
     */
    public UserProfile activity;
    public SharedPreferences sp;
    public ProgressBar spinner;
    public RecyclerView recyclerView;
    public Bundle b;
    public View root;
    /**
     * Category names from R.array.cat_forum, indexed by a row's vid in onBindViewHolder.
     */
    public String[] titles;
    /**
     * Whose posts are requested: the intent's id extra when the intent has any extras, otherwise
     * user_id from preferences, with 0 as the default in both cases.
     */
    public int id_user;
    public Gson gson;
    public DB db;
    public RequestQueue mRequestQueue; 
    public SQLiteDatabase database;
    public LinearLayout conn;
    /**
     * Copy of Constants.letter. A post's letter string is stored as its index in this list, or 0
     * when it is absent or not found.
     */
    public ArrayList<String> list_letter;

    /**
     * All loaded rows in display order. load_data appends to it, a forced reload in onResume
     * clears it, and the adapter reads it directly.
     */
    public ArrayList<ItemCat> array=new ArrayList<ItemCat>();

    public LinearLayoutManager mManager;
    public int visibleItemCount;
    public int totalItemCount;
    public int pastVisiblesItems;
    /**
     * True while another page may be requested. It is cleared when a scroll triggers load_data and
     * is set again after a non-empty response or a failed request.
     */
    public boolean loading = true;
    /**
     * last_change of the last row received, sent as d so that the server returns the following
     * page; 0 asks for the first page.
     */
    public long last_date = 0;
    /**
     * Sent as lang: 2 when the default locale's language is Russian, otherwise 1.
     */
    public int lang = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.list_forum_my_cat, container, false);

        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        titles = getResources().getStringArray(R.array.cat_forum);
        if (Locale.getDefault().getLanguage().equals("ru")) {
            lang = 2;
        } else lang = 1;
        list_letter =  new ArrayList<String>(Arrays.asList(Constants.letter));

        spinner =  root.findViewById(R.id.progressBar1); spinner.setVisibility(View.VISIBLE);

        b = activity.getIntent().getExtras();
        id_user = b!= null ? b.getInt("id",0):sp.getInt("user_id",0);
        mRequestQueue = Volley.newRequestQueue(activity);
        gson = new Gson();
        db =new DB(activity) ;
        database = db.getWritableDatabase();

        conn = root.findViewById(R.id.conn);
        recyclerView =  root.findViewById(R.id.list);
        mManager= new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new Divider(activity));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){


            @Override
            public void onScrolled(RecyclerView recyclerView,int dx,int dy){
                // Only downward scrolls can reach the end of the list, so upward scrolls are
                // ignored.
                if(dy > 0) {
                    visibleItemCount =  mManager.getChildCount();
                    totalItemCount = mManager.getItemCount();
                    pastVisiblesItems = mManager.findFirstVisibleItemPosition();
                    // More than 49 rows means at least 50 are loaded, so a shorter first result
                    // never triggers paging. For example, with 50 rows, first visible index 42 and
                    // 8 visible children, 42 + 8 = 50 >= 50, so the next page is requested.
                    if (loading && array.size() > 49) {
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Cleared before the request so that further scroll events do not
                            // queue duplicates. A non-empty or failed response sets it back, so
                            // only an empty page stops further paging.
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
        // Paging starts from the first page. The response is delivered asynchronously after this
        // method returns, by which time the adapter below is attached.
        last_date = 0;
        load_data();
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        return root;
    }

    /**
     * Current time in whole seconds since the epoch, the same unit as the row timestamps that
     * onBindViewHolder multiplies by 1000.
     */
    public long getTimeMll()
    {
        return Calendar.getInstance().getTimeInMillis()/1000;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {

            // pos_list selects the row to patch. An empty list or an out-of-range index throws,
            // and the catch then skips the whole patch.
            ItemCat item = array.get(sp.getInt("pos_list", 0));
            // An empty string means there is no pending value, so the row keeps its loaded data.
            if (!sp.getString("like_data", "").equals(""))
                item.like_data = sp.getString("like_data", "[]");
            if (!sp.getString("poll_data", "").equals(""))
                item.poll_text = sp.getString("poll_data", "");
            // A non-zero last_d marks a newer last change. The comment count and the last author's
            // name are copied together with it.
            if (sp.getLong("last_d", 0) != 0) {
                item.change = sp.getLong("last_d", 0);
                item.mess  = sp.getInt("comm", 0);
                item.user_change = sp.getString("last_n", "");
            }
            array.set(sp.getInt("pos_list", 0), item);
            adapter.notifyDataSetChanged();

        }catch (Exception e){

        }

        // The pending values are cleared after use so that the same patch is not applied again on
        // the next resume.
        sp.edit().putString("poll_data", "").commit();
        sp.edit().putString("like_data", "").commit();
        sp.edit().putString("last_n", "").commit();
        sp.edit().putLong("last_d", 0).commit();
        sp.edit().putInt("mess", 0).commit();
        // update requests a full reload: a request still pending is cancelled, the list is
        // emptied, paging restarts from d=0, and the flag is reset.
        if (sp.getBoolean("update",false)) {
            mRequestQueue.cancelAll(this);
            array.clear();
            adapter.notifyDataSetChanged();
            last_date = 0;
            load_data();
            sp.edit().putBoolean("update", false).commit();
        }
    }

    public void load_data(){
        // Example first request: d=0, with lang=1 for a non-Russian locale. Later pages send the
        // last_change of the last row received.
        String url=Constants.site+"/get_my_posts.php?id_user="+id_user+"&d="+last_date+"&lang="+lang;
        database = db.getWritableDatabase();
        voll =  new VolleyCallback()
        {

            @Override
            public void onSuccess(JSONArray response) {
                try {
                    spinner.setVisibility(View.GONE);
                    int mess = 0;
                    String country = "";
                    int total_thanks = 0;
                    String imgs= "";
                    String name_change = "";
                    String name = "";
                    String avatar_link="";
                    String baby_info = "";
                    int poll = 0;
                    String poll_text = "";
                    int id = 0;
                    int vid = 0;
                    int id_user = 0;
                    int repost = 0;
                    int anonym = 0;
                    String title = "";
                    String descr = "";
                    long date_created= 0;
                    long last_change = 0;
                    String like_data="";
                    String thank_data="";
                    int letter = 0;

                    if (response.length() > 0) {
                        // Every field falls back to 0 or an empty string when it is missing or
                        // JSON null. The locals are reassigned on each iteration, so no value
                        // carries over from the previous row.
                        for (int i=0; i<response.length();i++) {
                            JSONObject cat = response.getJSONObject(i);

                            if (!cat.isNull("mess"))
                                mess = cat.getInt("mess");
                            else
                                mess = 0;

                            // Location is filled only when both country and city are present and
                            // non-empty, joined as "country, city".
                            if (!cat.isNull("country") &&
                                    !cat.isNull("city") &&
                                    !cat.getString("country").equals("") &&
                                    !cat.getString("city").equals(""))
                                country = cat.getString("country") + ", " + cat.getString("city");
                            else
                                country = "";
                            // the status is read but each post is stored with status 0
                            if (!cat.isNull("status"))
                                cat.getInt("status");

                            if (!cat.isNull("poll"))
                                poll = cat.getInt("poll");
                            else poll = 0;

                            if (!cat.isNull("poll_text"))
                                poll_text = cat.getString("poll_text");
                            else poll_text = "";

                            if (!cat.isNull("total_thanks"))
                                total_thanks = cat.getInt("total_thanks");
                            else total_thanks = 0;

                            if (!cat.isNull("anonym"))
                                anonym = cat.getInt("anonym");
                            else anonym = 0;

                            if (!cat.isNull("imgs")) {
                                imgs = cat.getString("imgs");
                            }else imgs = "";


                            if (!cat.isNull("name_change"))
                                name_change = cat.getString("name_change");
                            else name_change = "";

                            if (!cat.isNull("name"))
                                name = cat.getString("name");
                            else name = "";

                            if (!cat.isNull("avatar_link"))
                                avatar_link = cat.getString("avatar_link");
                            else avatar_link = "";

                            if (!cat.isNull("baby_info"))
                                baby_info = cat.getString("baby_info");
                            else baby_info = "";

                            if (!cat.isNull("id"))
                                id = cat.getInt("id");
                            else id = 0;

                            if (!cat.isNull("vid"))
                                vid = cat.getInt("vid");
                            else vid = 0;

                            if (!cat.isNull("id_user"))
                                id_user = cat.getInt("id_user");
                            else id_user = 0;

                            if (!cat.isNull("title"))
                                title = cat.getString("title");
                            else title = "";

                            if (!cat.isNull("descr"))
                                descr = cat.getString("descr");
                            else descr = "";

                            if (!cat.isNull("date_created"))
                                date_created = cat.getLong("date_created");
                            else date_created = 0;

                            if (!cat.isNull("last_change"))
                                last_change = cat.getLong("last_change");
                            else last_change = 0;

                            if (!cat.isNull("like_data"))
                                like_data = cat.getString("like_data");
                            else like_data = "";
                            if (!cat.isNull("thank_data"))
                                thank_data = cat.getString("thank_data");
                            else thank_data = "";

                            // Reset for each row. indexOf returns -1 for an unknown letter, which
                            // leaves the default 0.
                            letter = 0;
                            if (!cat.isNull("letter"))
                                if (list_letter.indexOf(cat.getString("letter"))>=0)
                                    letter =  list_letter.indexOf(cat.getString("letter"));

                            // repost is never read from the response, so every row is built with
                            // 0.
                            array.add(new ItemCat(id,  title, descr, imgs,
                                    name_change, vid, repost, id_user, date_created, last_change,
                                    anonym, mess, name, avatar_link, baby_info, 0, total_thanks, letter,
                                    country, like_data, thank_data, poll, poll_text));

                            // After the loop, last_date holds the last_change of the final row in
                            // server order, which becomes the cursor for the next page.
                            last_date = last_change;
                        }
                        adapter.notifyDataSetChanged();

                        conn.setVisibility(View.GONE);
                        // Scroll paging is re-enabled only after a page that added rows.
                        loading =true;
                    }else{

                        // An empty response shows the empty-state text, including on a later page;
                        // the check below then settles the final state.
                        TextView no = root.findViewById(R.id.no);

                        no.setVisibility(View.VISIBLE);
                    }

                    // This check runs for every response and decides the final visibility. An
                    // empty later page, with rows already loaded, hides the empty-state text
                    // again.
                    TextView no = root.findViewById(R.id.no);

                    if (array.size() > 0) {
                        no.setVisibility(View.GONE);
                    } else {
                        no.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailed(String error) {

            }
        };
        voll2 = new VolleyCallbackError()
        {
            @Override
            public void onSuccess(VolleyError error){
                // A request error shows the connection view and hides both the empty-state text
                // and the spinner. loading is set back, so scrolling sends the request again.
                loading = true;
                conn.setVisibility(View.VISIBLE);

                TextView no = root.findViewById(R.id.no);
                no.setVisibility(View.GONE);

                spinner.setVisibility(View.GONE);

            }
        };
        // Both callbacks are wrapped by Utils listeners that also take the activity. A
        // JsonArrayRequest built from only a URL and listeners is sent as GET.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Utils.SListener(activity, voll),

                new Utils.SListenerError(activity, voll2));
        jsonArrayRequest.setTag(this);
        mRequestQueue.add(jsonArrayRequest);
    }

	/**
	 * Callbacks kept in fields while a request is pending; onDestroy sets them to null.
	 */
	public VolleyCallback voll ;

	public VolleyCallbackError voll2 ;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any Activity host is cast to UserProfile, so a host of another type throws
        // ClassCastException here.
        if (context instanceof Activity){
            activity=(UserProfile) context;
        }
    }



    /**
     * Renders rows straight from the enclosing fragment's array; it holds no data of its own.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public RelativeTimeTextView time;
            public TextView title,last, answer;
            public ImageView icon;

            public MyViewHolder(View view) {
                super(view);
                time =(RelativeTimeTextView)  view.findViewById(R.id.timestamp);
                title =(TextView)  view.findViewById(R.id.title);
                last =(TextView)  view.findViewById(R.id.last);
                answer =(TextView)  view.findViewById(R.id.answer);
                icon = (ImageView) view.findViewById(R.id.icon);
            }
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity)
                    .inflate(R.layout.item_forum_my_arcticle, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.title.setText(array.get(position).title);

            // change is in seconds, hence the multiplication by 1000. Passing the value through a
            // UTC Calendar and a default-zone Calendar keeps the same instant, so the reference
            // time equals change*1000 milliseconds.
            Calendar utcCal =  Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcCal.setTimeInMillis(array.get(position).change*1000);
            Calendar localCal = Calendar.getInstance(TimeZone.getDefault());
            localCal.setTime(utcCal.getTime());
            holder.time.setReferenceTime(localCal.getTimeInMillis());

            // vid must be a valid index into titles, or binding throws.
            holder.answer.setText(titles[array.get(position).vid]);

            if (array.get(position).poll == 1)
                holder.icon.setImageResource(R.drawable.ic_vote);
            else holder.icon.setImageResource(R.drawable.ic_question_answer_white_24dp);

            // The icon is tinted by reply count: 1 to 30 gives amber, above 30 gives deep orange,
            // and 0 or less gives light green. For example, mess=31 gives deep orange.
            if (array.get(position).mess>0 && array.get(position).mess<=30)
                holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.md_amber_400));
            else if (array.get(position).mess>30)
                holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.md_deep_orange_400));
            else holder.icon.setColorFilter(ContextCompat.getColor(activity, R.color.md_light_green_400));

            // The listener captures the bound position and passes that row's id to the host's
            // to_message.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.to_message(array.get(position).id);
                }
            });
        }



        @Override
        public int getItemCount() {
            return array.size();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter from the list and drops the fragment's references to both
        // callbacks.
        recyclerView.setAdapter(null);
        voll = null;
        voll2 = null;
        db.close();
    }
}
