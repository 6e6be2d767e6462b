/*
 * A fragment that shows a paged feed of picture posts fetched as JSON over Volley, with banner ads
 * placed between them, a search box, a bookmarks-only mode and per-post like and bookmark buttons.
 * Each reload path clears the shared posts list, sets last_date to the current time and calls
 * load(). In bookmark mode load() first reads a page of ids from the local BOOKMARK table, and
 * then load_data() builds the request URL. The success callback appends PinPost objects, moves
 * last_date forward for paging and inserts AdView slots every ITEMS_PER_AD positions.
 * FirebaseAdapter renders that same list by position, while likes are confirmed by a POST before
 * they are mirrored in the local ART_LIKE table.
 */
package com.sellevan.pregnancy;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sellevan.pregnancy.holder.AdViewHolder;
import com.sellevan.pregnancy.other.WrapContentLinearLayoutManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pin extends Fragment {
    /**
     * Local database helper; database is opened from it each time load_data runs and in the
     * bookmark and like handlers.
     */
    public DB db;
    public RecyclerView mRecycler;
    public LinearLayoutManager mManager;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    public RequestQueue mRequestQueue;
    /**
     * Writable handle taken from db; load() queries it in bookmark mode, which relies on load_data
     * having run at least once, as it does from onCreateView before fav can become 1.
     */
    public SQLiteDatabase database;
    /**
     * Connection-error layout: the error callback shows it and a successful response hides it,
     * both through linearViewReference.
     */
    public LinearLayout conn;
    public AlertDialog ad = null;
    public View root;
    /**
     * Category value sent as the k query parameter.
     */
    public int cat =0;
    /**
     * 0 shows the full feed, 1 shows bookmarked posts only; the bookmark menu item toggles it and
     * it is sent as f.
     */
    public int fav =0;
    public Menu menu;
    public SharedPreferences sp;
    /**
     * 2 when the device language is Russian, otherwise 1; sent as the lang parameter.
     */
    public int lang=1;
    /**
     * Current search text, trimmed and URL-encoded into the q parameter; an empty string means no
     * search.
     */
    public String mquery = "";
    public FirebaseAdapter mAdapter;
    /**
     * Paging cursor in seconds sent as d: the current time on every reload, then the timestamp of
     * the last post received, so the next request continues after it; load() forces it to 0 for a
     * bookmark page.
     */
    public long last_date = 0;
    public boolean load_fav = true;

    /**
     * SQL where clause for the next page of BOOKMARK rows.
     */
    public String q = "";
    /**
     * Query-string tail appended after f; load() sets it to "&arr", or for bookmarks to a list
     * such as "&arr[]=90&arr[]=75".
     */
    public String q2 = "0";
    public StringBuffer sb;
    public String q_age;
    public String q_cat;

    /**
     * Smallest bookmark id from the previous bookmark page; the next page asks for ids below it,
     * and 0 restarts from the newest.
     */
    public int q_id = 0;
    /**
     * Bookmark ids of the current page, rebuilt by every load() call.
     */
    public ArrayList<Integer> arr_ids = new ArrayList<>();

    public MainActivity activity;
    /**
     * Network callbacks reach the error layout and the refresh spinner through these references
     * and skip whichever has been cleared.
     */
    public WeakReference<LinearLayout> linearViewReference;
    public WeakReference<SwipeRefreshLayout> swipeViewReference;

    /**
     * Screen size in pixels, read once in onCreateView; the width sets the height of each post's
     * image pager.
     */
    public int measuredWidth = 0;
    public int measuredHeight=0;


    /** Hides the image counter legend after a delay */
    public final Handler mHandler = new Handler();
    public SearchView searchView;


    /**
     * Spacing of ad slots: when ads are on, positions 0, 8, 16 and so on hold AdView objects, and
     * getItemViewType assumes exactly this layout.
     */
    public static final int ITEMS_PER_AD = 8;
    /**
     * Ad unit given to every AdView created in addBannerAds.
     */
    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Gate for scroll-triggered paging: cleared just before a scroll calls load() and set again by
     * the success callback, so only one scroll load is pending at a time.
     */
    public boolean loading = true;
    public int pastVisiblesItems, visibleItemCount, totalItemCount;


    /**
     * Mixed list of PinPost and AdView items; the adapter is built on this same instance, so any
     * change here shows up after the adapter is notified.
     */
    public ArrayList<Object> posts = new ArrayList<>();


    /**
     * Walks the list in steps of ITEMS_PER_AD and inserts an AdView where none exists yet; the
     * test i <= size allows appending at the end. Example with 30 posts: inserts at 0, 8, 16, 24
     * and 32 give 35 items. After a second page of 30 (65 items), slots 0 to 32 are skipped and
     * ads go on from 40.
     */
    private void addBannerAds() {
        // Loop through the items array and place a new banner ad in every ith position in
        // the items List.
        for (int i = 0; i <= posts.size(); i += ITEMS_PER_AD) {
            // Slots filled by an earlier page keep their ad; only the new range gets ads.
            if (i < posts.size() && posts.get(i) instanceof AdView) continue;
            final AdView adView = new AdView(activity);
            // Only the top slot gets a smart banner; every later slot gets a medium rectangle.
            if (i==0)
                adView.setAdSize(AdSize.SMART_BANNER);
            else
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(AD_UNIT_ID);
            // Inserting shifts the following items right by one, so each ad is followed by seven
            // posts before the next ad slot.
            posts.add(i, adView);
        }
    }


    /**
     * Loads the first banner ad in the items list. The remaining
     * banner ads are loaded in {@link #loadBannerAd(int)} after the previous ad
     * has finished loading.
     */
    private void loadBannerAds() {
        // Load the first ad in the items list.
        for (int i = 0; i <= 0; i++) {
            loadBannerAd(i);
        }
    }

    /**
     * Loads the banner ads in the items list.
     */
    private void loadBannerAd(final int index) {

        if (index >= posts.size()) {
            return;
        }
        Object item = posts.get(index);
        if (!(item instanceof AdView)) {
            throw new ClassCastException("Expected item at index " + index + " to be a banner ad" + " ad.");
        }

        final AdView adView = (AdView) item;

        // Set an AdListener on the AdView to wait for the previous banner ad
        // to finish loading before loading the next ad in the items list.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The previous banner ad loaded successfully, call this method again to
                // load the next ad in the items list.
                loadBannerAd(index + ITEMS_PER_AD);
                // A loaded ad is shown; a failed one is set GONE, so its slot takes no space in
                // the list.
                adView.setVisibility(View.VISIBLE);
            }

            @Override public void onAdFailedToLoad(int errorCode) {
                // The previous banner ad failed to load. Call this method again to load
                // the next ad in the items list.
                adView.setVisibility(View.GONE);
                loadBannerAd(index + ITEMS_PER_AD);
            }
        });

        // Load the banner ad.
        adView.loadAd(new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("50EB7B08DCDFB2893F814F69212F7A0D")
                .addTestDevice("9C1E737E941987E31FEDE7D3DCA66339")
                .addTestDevice("66A4FC7F841F3861CEDE694360EC3AC4")
                .addTestDevice("0C4A2868D1C55491F18F13F97B108B70")
                .setGender(AdRequest.GENDER_FEMALE)
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        if (c instanceof Activity) {
            activity = (MainActivity) c;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){

        inflater.inflate(R.menu.pin, menu);
        this.menu = menu;

        SearchManager manager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(manager.getSearchableInfo(activity.getComponentName()));

        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String query)
            {
                // Typing alone never starts a search; only a submitted query does.
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // A submitted query restarts the feed: the list is emptied, last_date goes back to
                // now and q_id to 0, so paging starts over for the new text.
                mquery = query;
                last_date = getTimeMll();

                mAdapter.notifyItemRangeRemoved(0, posts.size());
                posts.clear();

                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
                q_id = 0;
                mRecycler.scrollToPosition(0);
                mAdapter.notifyItemRemoved(posts.size());
                load();

                return true;
            }
        };
        // Closing the search runs the same reset with an empty query; returning false lets the
        // search view handle its usual close behaviour too.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mquery = "";
                last_date = getTimeMll();

                mAdapter.notifyItemRangeRemoved(0, posts.size());
                posts.clear();

                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
                q_id = 0;
                mRecycler.scrollToPosition(0);
                mAdapter.notifyItemRemoved(posts.size());
                load();

                return false;
            }
        });
        searchView.setOnQueryTextListener(textChangeListener);

        searchView.setSubmitButtonEnabled(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The request queue is created first because load() below uses it.
        mRequestQueue = Volley.newRequestQueue(activity);
        handleIntent(activity.getIntent());

        activity.setTitle(getString(R.string.news));
        db = new DB(activity);
        root = inflater.inflate(R.layout.pin, container, false);
        sp = PreferenceManager.getDefaultSharedPreferences(activity);

        conn = (LinearLayout) root.findViewById(R.id.conn);
        linearViewReference = new WeakReference<>(conn);

        ImageView refr = (ImageView) root.findViewById(R.id.refr);
        // The refresh icon reloads from the current time and keeps both the search text and q_id
        // as they are.
        refr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                last_date = getTimeMll();
                mAdapter.notifyItemRangeRemoved(0, posts.size());
                posts.clear();

                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
                load();

            }
        });

        if(Locale.getDefault().getLanguage().equals("ru")){
            lang=2;
        }else lang=1;


        WindowManager wm = activity.getWindowManager();

        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // now you can get width and height separately
        measuredWidth = size.x;
        measuredHeight = size.y;


        mRecycler = (RecyclerView) root.findViewById(R.id.messages_list);
        mRecycler.setHasFixedSize(true);

        // Vertical list; the onScrolled handler below reads child count and first visible position
        // from this manager.
        mManager = new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mManager);

        mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
        swipeViewReference = new WeakReference<>(mSwipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(activity, R.color.md_blue_400),
                ContextCompat.getColor(activity, R.color.md_green_400),
                ContextCompat.getColor(getContext(), R.color.md_amber_400),
                ContextCompat.getColor(getContext(), R.color.md_deep_orange_400)
        );
        // Swipe-to-refresh takes the query from the search view's current text, so it needs
        // onCreateOptionsMenu to have created searchView.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                mquery = searchView.getQuery().toString();
                last_date = getTimeMll();

                mAdapter.notifyItemRangeRemoved(0, posts.size());
                posts.clear();

                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                mSwipeRefreshLayout.setRefreshing(true);
                q_id = 0;
                mRecycler.scrollToPosition(0);
                mAdapter.notifyItemRemoved(posts.size());
                load();

            }
        });
        // Shows the spinner for the first load started at the end of this method.
        mSwipeRefreshLayout.setRefreshing(true);

        // Loads the next page when the user scrolls down, the last item is on screen, no scroll
        // load is pending and the list holds more than 28 items. A short first page (20 posts plus
        // 3 ads = 23 items) therefore never pages on.
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mManager.getChildCount();
                    totalItemCount = mManager.getItemCount();
                    pastVisiblesItems = mManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // The last item is visible when first visible position plus visible count
                        // reaches the total, for example 30 + 5 >= 35.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            if (posts.size()>28) {

                                loading = false;

                                load();

                            }

                            //Do pagination.. i.e. fetch new data
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        last_date = getTimeMll();

        // load() runs before mAdapter exists. In feed mode it does not touch the adapter, and the
        // Volley response arrives later on the main thread, after the adapter below has been set.
        load();

        mAdapter = new FirebaseAdapter(posts);
        mRecycler.setAdapter(mAdapter);


        return root;
    }

    /**
     * Reads the SearchManager query only when the launching intent is a search action.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String input = "";

        if (Intent.ACTION_SEARCH.equals(action)) {
            input = intent.getStringExtra(SearchManager.QUERY);
        }
    }

    /**
     * Current time in whole seconds, the unit used for d and for post timestamps; the adapter
     * multiplies by 1000 when showing them.
     */
    public long getTimeMll(){
        return Calendar.getInstance().getTimeInMillis()/1000;
    }

    /**
     * User id stored in shared preferences under "id", 0 when absent.
     */
    public int getUid(){
        return sp.getInt("id",0);

    }

    /**
     * In bookmark mode reads up to 30 BOOKMARK rows, newest id first, below q_id, and sends their
     * ids instead of a date range. In feed mode it goes straight to load_data with q2 = "&arr".
     */
    public void load() {

        sb = new StringBuffer();
        arr_ids.clear();
        q2 = "&arr";

        Cursor cursor;
        if (fav == 1) {
            if (q_id==0)
                q = "ID_POST>0 ";
            else q = "ID_POST<" +q_id;

            // Example: rows with ids 90, 75, 60 give arr_ids [90, 75, 60], leave q_id at 60 for
            // the next page and build q2 = "&arr[]=90&arr[]=75&arr[]=60". Column index 1 is read
            // as the post id.
            cursor = database.query("BOOKMARK", null, q, null, null, null, "ID_POST DESC", "30");
            if (cursor.moveToFirst()) {

                do {
                    arr_ids.add(cursor.getInt(1));
                    q_id = cursor.getInt(1);
                } while (cursor.moveToNext());

                sb.append("&");
                for (int j = 0; j < arr_ids.size(); j++) {
                    if (j != arr_ids.size() - 1) {
                        sb.append("arr[]=").append(arr_ids.get(j)).append("&");

                    } else sb.append("arr[]=").append(arr_ids.get(j));

                }
                q2 = sb.toString();
                // A bookmark page is selected by its id list, so the date cursor is sent as 0.
                last_date = 0;
                ((TextView)root.findViewById(R.id.no)).setVisibility(View.GONE);
                load_data();

            } else {
                // No bookmark rows left: no request is sent; the spinner just stops.
                mSwipeRefreshLayout.setRefreshing(false);
                mAdapter.notifyDataSetChanged();
            }
            cursor.close();

        } else {
            load_data();
        }

    }

    /**
     * Builds the article URL from lang, k, d, f, the q2 tail and the encoded query, then queues a
     * JSON array request. Example: "...&f=0&arr&q=baby+food" in feed mode. The first assignment
     * remains the URL only if encoding throws.
     */
    public void load_data() {

        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setRefreshing(true);

        String url = Constants.site + "/get_articles2.php?lang=" + lang + "&k=" + cat + "&d=" + last_date + "&f=" + fav + q2;

        try {

            url = Constants.site + "/get_articles2.php?lang=" + lang + "&k=" + cat + "&d=" + last_date + "&f=" + fav + q2 + "&q=" +
                    URLEncoder.encode(
                            mquery.trim(), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        database = db.getWritableDatabase();

        // Turns each JSON object into a PinPost. Missing fields fall back to defaults: cat 1,
        // likes 0, id 0, empty title and description, null source, and empty image and tag arrays.
        // The like and bookmark flags come from the local ART_LIKE and BOOKMARK tables.
        voll = new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray result) {

                try {
                    if (result.length() > 0) {
                        for (int i = 0; i < result.length(); i++) {

                            JSONObject jobj = result.getJSONObject(i);
                            int cat = 1;
                            if (!jobj.isNull("cat")) {
                                cat = jobj.getInt("cat");
                            }
                            int likes = 0;
                            if (!jobj.isNull("likes")) {
                                likes = jobj.getInt("likes");
                            }
                            int ID_POST = 0;
                            if (!jobj.isNull("id")) {
                                ID_POST = jobj.getInt("id");
                            }
                            String title = "";
                            if (!jobj.isNull("title")) {
                                title = jobj.getString("title");
                            }

                            String descr = "";
                            if (!jobj.isNull("descr")) {
                                descr = jobj.getString("descr");
                            }

                            String[] source = null;
                            if (!jobj.isNull("source")) {
                                // The source string is split on ";" and trimmed; the adapter reads
                                // part 0 as the name, part 1 as the domain and part 2 as the link.
                                source = jobj.getString("source").split(";");
                                for (int j = 0; j < source.length; j++) {
                                    source[j] = source[j].trim();
                                }

                            }
                            boolean like = false;
                            Cursor cursor = database.query("ART_LIKE", null, "ID_POST=" + ID_POST, null, null, null, null);
                            if (cursor.moveToFirst()) {

                                like = true;
                            }
                            cursor.close();

                            boolean bookmark = false;
                            Cursor cursor1 = database.query("BOOKMARK", null, "ID_POST=" + ID_POST, null, null, null, null);
                            if (cursor1.moveToFirst()) {

                                bookmark = true;
                            }
                            cursor1.close();

                            String[] imgs = null;
                            String image = "";
                            if (!jobj.isNull("imgs")) {
                                imgs = jobj.getString("imgs").split(";");
                                for (int j = 0; j < imgs.length; j++) {
                                    imgs[j] = imgs[j].trim();
                                }
                                // image keeps the raw joined string, while imgs holds the trimmed
                                // URLs the pager shows.
                                image = jobj.getString("imgs");
                            } else {
                                imgs = new String[]{};
                            }

                            String[] tags = null;
                            if (!jobj.isNull("tags")) {
                                tags = jobj.getString("tags").split(";");
                                for (int j = 0; j < tags.length; j++) {
                                    tags[j] = tags[j].trim();
                                }
                            } else {
                                tags = new String[]{};

                            }


                            long timestamp = 0;
                            if (!jobj.isNull("dat")) {
                                timestamp = jobj.getLong("dat");
                            }

                            // Overwritten for every item, so after the loop it holds the last
                            // post's timestamp, which becomes d for the next page.
                            last_date = timestamp;

                            posts.add(new PinPost(ID_POST, cat, title, descr, source, likes, timestamp,
                                    imgs, like, bookmark, image, tags));
                        }

                        // Ads are added only while the RemAds preference is 0; getItemViewType
                        // reads the same preference, so both must agree for positions to line up.
                        if (sp.getInt("RemAds", 0) == 0) {
                            addBannerAds();
                            loadBannerAds();
                        }
                    }

                    // Re-arms scroll paging even when the response was empty; with no new items
                    // the list size does not change.
                    loading = true;

                    mAdapter.notifyDataSetChanged();

                    LinearLayout connLayout = linearViewReference.get();
                    SwipeRefreshLayout swipeRefreshLayout = swipeViewReference.get();
                    if (connLayout != null) {
                        connLayout.setVisibility(View.GONE);
                    }
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String message) {
            }
        };

        // Network errors show the connection layout and stop the spinner; posts already in the
        // list stay.
        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError mes) {

                LinearLayout connLayout = linearViewReference.get();
                SwipeRefreshLayout swipeRefreshLayout = swipeViewReference.get();
                if (connLayout != null) {
                    connLayout.setVisibility(View.VISIBLE);
                }
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        // Both callbacks are handed to Utils listener wrappers together with the host activity.
        JsonArrayRequest strR2 = new JsonArrayRequest(url, new Utils.SListener(getActivity(), voll), new Utils.SListenerError(getActivity(), voll2));
        mRequestQueue.add(strR2);
    }

    /**
     * Success callback of the latest load_data call; each call replaces it.
     */
    public VolleyCallback voll;

    public VolleyCallbackError voll2;

    @Override
    public void onDestroy() {
        super.onDestroy();

        mRecycler.setAdapter(null);

        posts.clear();

        voll = null;
        voll2 = null;
        voll3 = null;
        voll4 = null;
        mRequestQueue.stop();
    }

    /**
     * Adapter over the fragment's posts list with two view types: PinPost rows inflated from
     * item_pin and ad cards from item_ad.
     */
    public class FirebaseAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder > {

        /**
         * The constructor replaces this empty list with the list passed in, which is the
         * fragment's own posts.
         */
        public ArrayList<Object> posts = new ArrayList<>();
        public AdRequest adRequest;

        public final static int TYPE_AD = 0;
        public final static int TYPE_ITEM = 1;

        public FirebaseAdapter(ArrayList<Object> k){
            this.posts = k;

        }

        @Override
        public int getItemViewType (int position){

            // Example: with RemAds 0, position 16 is TYPE_AD and 17 is TYPE_ITEM; with RemAds
            // non-zero every position is TYPE_ITEM. onBindViewHolder casts the item by this type,
            // so the list must hold an AdView exactly at each multiple of ITEMS_PER_AD.
            return (sp.getInt("RemAds",0)!=0) ? TYPE_ITEM : (position % ITEMS_PER_AD == 0) ? TYPE_AD : TYPE_ITEM;

        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


            switch (viewType){
                case TYPE_ITEM :
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_pin, parent, false);
                    return new PinPostViewHolder(v);
                default :
                    View v1 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_ad, parent, false);
                    return new AdViewHolder(v1);

            }
        }

        /**
         * Loads an image URL into a drawee view through Fresco and drops the URI from the
         * pipeline's memory cache once the final image is set.
         */
        public void get_image(String image, SimpleDraweeView imageView){
            final Uri uri = Uri.parse(image);

            BaseControllerListener listener = new BaseControllerListener<ImageInfo>(){
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    Fresco.getImagePipeline().evictFromMemoryCache(uri);
                }

                @Override
                public void onFailure(String id, Throwable throwable) {

                }
            };
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .build();

            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(request);

            AbstractDraweeController controller = builder.setControllerListener(listener).build();
            try {
                imageView.setController(controller);
            }catch (Exception e){

            }

        }


        /**
         * Binds by view type: post rows get like, bookmark, time, image pager, category icon, tags
         * and source; ad rows get their AdView moved into the card.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {


            switch (getItemViewType(position)) {
                case TYPE_ITEM:

                    final PinPostViewHolder viewHolder = (PinPostViewHolder) holder;
                    final PinPost pinPost = (PinPost) posts.get(position);

                    if (pinPost.like) {
                        viewHolder.like.setImageResource(R.drawable.ic_favorite_white_24dp);
                        viewHolder.like.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));
                        viewHolder.count_like.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                    } else {
                        viewHolder.like.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                        viewHolder.like.setColorFilter(ContextCompat.getColor(activity, R.color.md_blue_grey_400));
                        viewHolder.count_like.setTextColor(ContextCompat.getColor(activity, R.color.md_blue_grey_400));

                    }

                    if (pinPost.bookmark) {
                        viewHolder.bm.setImageResource(R.drawable.ic_bookmark_white_24dp);
                        viewHolder.bm.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));
                    } else {
                        viewHolder.bm.setImageResource(R.drawable.ic_bookmark_border_white_24dp);
                        viewHolder.bm.setColorFilter(ContextCompat.getColor(activity, R.color.md_blue_grey_400));
                    }
                    // Bookmarks are toggled locally at once with no network call: the PinPost
                    // flag, the icon and a BOOKMARK row are inserted or deleted together.
                    viewHolder.bm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            database = db.getWritableDatabase();

                            if (!pinPost.bookmark) {
                                pinPost.bookmark = true;
                                viewHolder.bm.setImageResource(R.drawable.ic_bookmark_white_24dp);
                                viewHolder.bm.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));

                                ContentValues values = new ContentValues();
                                values.put("ID_POST", pinPost.id);
                                database.insert("BOOKMARK", null, values);

                            } else {
                                pinPost.bookmark = false;
                                viewHolder.bm.setImageResource(R.drawable.ic_bookmark_border_white_24dp);
                                database.delete("BOOKMARK", "ID_POST=" + pinPost.id, null);
                                viewHolder.bm.setColorFilter(ContextCompat.getColor(activity, R.color.md_blue_grey_400));

                            }
                        }
                    });

                    viewHolder.like.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The like button stays disabled until the server answers; both the
                            // success and the error callback in setlike re-enable it.
                            viewHolder.like.setEnabled(false);

                            // 1 asks the server to set the like, 2 to remove it.
                            if (!pinPost.like)
                                FirebaseAdapter.this.setlike(1, pinPost.id, viewHolder, position);
                            else FirebaseAdapter.this.setlike(2, pinPost.id, viewHolder, position);
                        }
                    });


                    if (pinPost.likeCount > 0) {
                        viewHolder.count_like.setVisibility(View.VISIBLE);
                        viewHolder.count_like.setText(pinPost.likeCount + "");
                    } else {
                        viewHolder.count_like.setVisibility(View.INVISIBLE);
                    }

                    // Timestamps are seconds, hence the factor 1000; the calendar steps keep the
                    // instant, so 3600 becomes 3,600,000 ms as the reference time.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calendar.setTimeInMillis(pinPost.timestamp * 1000);
                    Calendar currentLocalTime = Calendar.getInstance(TimeZone.getDefault());
                    currentLocalTime.setTime(calendar.getTime());
                    viewHolder.timestamp.setReferenceTime(currentLocalTime.getTimeInMillis());


                    viewHolder.ll_pager.removeAllViews();
                    // The height set here is replaced further down by the width minus two
                    // margin_pin.
                    viewHolder.vp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, measuredWidth));
                    CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter(activity, pinPost.imgs);
                    viewHolder.vp.setAdapter(customPagerAdapter);

                    viewHolder.vp.setClipToPadding(false);


                    viewHolder.vp.setPageMargin(16);
                    // Page dots appear only for more than one image; the dot of the current page
                    // is drawn larger in the accent colour.
                    if (pinPost.imgs.length > 1) {
                        for (int vi = 0; vi < pinPost.imgs.length; vi++) {

                            ImageView dot = new ImageView(activity);
                            LinearLayout.LayoutParams params;
                            if (viewHolder.vp.getCurrentItem() == vi) {
                                dot.setImageResource(R.drawable.circle_accent);
                                params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.circle_width2), (int) getResources().getDimension(R.dimen.circle_width2));

                            } else {
                                dot.setImageResource(R.drawable.circle_gray2);
                                params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.circle_width), (int) getResources().getDimension(R.dimen.circle_width));
                            }
                            int pading = (int) getResources().getDimension(R.dimen.circle_margin);

                            params.setMargins(pading, 0, pading, 0);
                            params.gravity = Gravity.CENTER_VERTICAL;
                            dot.setLayoutParams(params);

                            viewHolder.ll_pager.addView(dot);
                        }
                    }

                    // The pager height is the screen width minus twice margin_pin, e.g. 1080 - 2 *
                    // 24 = 1032 px.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(measuredWidth - getResources().getDimension(R.dimen.margin_pin) * 2));
                    viewHolder.vp.setLayoutParams(params);

                    viewHolder.vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {


                            try {
                                if (pinPost.imgs.length > 1) {

                                    // Pages carry the tag "View" + position from instantiateItem.
                                    // The selected page shows "position+1/count", e.g. "3/5", and
                                    // DoneRunnable hides it after 2 seconds. If the page cannot be
                                    // found, the exception is caught and the legend is left as it
                                    // was.
                                    View page = viewHolder.vp.findViewWithTag("View" + position);

                                    final LinearLayout ll_legend = (LinearLayout) page.findViewById(R.id.bg_legend);
                                    ll_legend.setVisibility(View.VISIBLE);
                                    TextView dt_legend = (TextView) page.findViewById(R.id.dt_legend);
                                    dt_legend.setText((position + 1) + "/" + pinPost.imgs.length);

                                    mHandler.postDelayed(new DoneRunnable(ll_legend), 2000);
                                }
                            }catch(Exception e){

                            }

                            // Rebuilds all dots so only the selected page's dot is highlighted.
                            viewHolder.ll_pager.removeAllViews();
                            for (int vi = 0; vi < pinPost.imgs.length; vi++) {

                                ImageView dot = new ImageView(activity);
                                LinearLayout.LayoutParams params;
                                if (position == vi) {
                                    dot.setImageResource(R.drawable.circle_accent);
                                    params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.circle_width2), (int) getResources().getDimension(R.dimen.circle_width2));
                                } else {
                                    dot.setImageResource(R.drawable.circle_gray2);
                                    params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.circle_width), (int) getResources().getDimension(R.dimen.circle_width));
                                }
                                int pading = (int) getResources().getDimension(R.dimen.circle_margin);
                                params.setMargins(pading, 0, pading, 0);
                                dot.setLayoutParams(params);

                                viewHolder.ll_pager.addView(dot);
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });

                    viewHolder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.md_grey_200), PorterDuff.Mode.MULTIPLY);

                    // Only categories 1 to 5 set an icon; for any other value the image view keeps
                    // what it had.
                    if (pinPost.cat == 1)
                        viewHolder.cat.setImageResource(R.drawable.ic_p1);
                    else if (pinPost.cat == 2)
                        viewHolder.cat.setImageResource(R.drawable.ic_p2);
                    else if (pinPost.cat == 3)
                        viewHolder.cat.setImageResource(R.drawable.ic_p3);
                    else if (pinPost.cat == 4)
                        viewHolder.cat.setImageResource(R.drawable.ic_p4);
                    else if (pinPost.cat == 5)
                        viewHolder.cat.setImageResource(R.drawable.ic_p5);

                    viewHolder.cat.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

                    // Each tag becomes a tappable view; setQuery with submit true runs
                    // onQueryTextSubmit, which reloads the feed for that tag.
                    viewHolder.ll_tags.removeAllViews();
                    for(int j = 0 ; j < pinPost.tags.length ; j++) {

                        View tagView;

                        LayoutInflater li = activity.getLayoutInflater();
                        tagView = li.inflate(R.layout.view_tag, null);

                        ((TextView) tagView.findViewById(R.id.title)).setText(pinPost.tags[j]);
                        final int j2 = j;

                        ((TextView) tagView.findViewById(R.id.title)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                                        searchView.setSubmitButtonEnabled(true);
                                        searchView.setIconified(false);
                                        searchView.setQuery(pinPost.tags[j2], true);
                                        searchView.clearFocus();

                            }
                        });

                        viewHolder.ll_tags.addView(tagView);
                    }


                    // A post with a source shows name and domain from parts 0 and 1 and opens part
                    // 2 in a browser, so the source needs at least three ";"-separated parts.
                    if (pinPost.source == null) {

                        viewHolder.view_site.setVisibility(View.GONE);
                    } else {

                        viewHolder.view_site.setVisibility(View.VISIBLE);
                        viewHolder.name.setText(pinPost.source[0]);
                        viewHolder.domen.setText(pinPost.source[1]);

                        viewHolder.view_site.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pinPost.source[2]));
                                startActivity(browserIntent);
                            }
                        });

                    }

                    break;


                default:

                    // An AdView can have only one parent, so it is taken out of any earlier card
                    // before being added to this one.
                    AdViewHolder adViewHolder = (AdViewHolder) holder;
                    AdView adView = (AdView)posts.get(position);
                    ViewGroup adCardView = (ViewGroup) adViewHolder.itemView;
                    if (adCardView.getChildCount() > 0) {
                        adCardView.removeAllViews();
                    }
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }

                    // Add the banner ad to the ad view.
                    adCardView.addView(adView);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return posts.size();
        }

        /**
         * Replaces the list the adapter reads; the fragment's posts field is not changed by this.
         */
        public void setItem(ArrayList<Object> posts) {
            this.posts = posts;

        }

        /**
         * Sends id_art by POST to set_like.php (vid 1) or unset_like.php (vid 2). On success it
         * updates the post at the bound position and the ART_LIKE table, so a count of 4 becomes 5
         * after a like and 3 after an unlike.
         */
        public void setlike(int vid, final int id_post, final PinPostViewHolder viewHolder, final int position) {

            String Url = Constants.site + "/set_like.php";
            if (vid==2) Url = Constants.site + "/unset_like.php";

            voll3 = new VolleyCallback2() {
                @Override
                public void onSuccess(String result) {

                    viewHolder.like.setEnabled(true);

                    final PinPost pinPost = (PinPost) posts.get(position);
                    database = db.getWritableDatabase();
                    if (vid==1) {

                        pinPost.like = true;
                        pinPost.likeCount++;
                        viewHolder.like.setImageResource(R.drawable.ic_favorite_white_24dp);
                        viewHolder.like.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));
                        viewHolder.count_like.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                        ContentValues values = new ContentValues();
                        values.put("ID_POST", pinPost.id);
                        database.insert("ART_LIKE", null, values);
                    }else{
                        pinPost.like = false;
                        pinPost.likeCount--;
                        viewHolder.like.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                        viewHolder.like.setColorFilter(ContextCompat.getColor(activity, R.color.md_blue_grey_400));
                        viewHolder.count_like.setTextColor(ContextCompat.getColor(activity, R.color.md_blue_grey_400));

                        database.delete("ART_LIKE", "ID_POST=" + pinPost.id, null);
                    }
                    if (pinPost.likeCount > 0) {
                        viewHolder.count_like.setVisibility(View.VISIBLE);
                        viewHolder.count_like.setText(pinPost.likeCount + "");
                    } else {
                        viewHolder.count_like.setVisibility(View.INVISIBLE);
                    }
                    viewHolder.count_like.setText(pinPost.likeCount+"");


                }
            };

            // On a request error the message is shown as a toast and the button is enabled again,
            // leaving the like state unchanged.
            voll4 = new VolleyCallbackError() {
                @Override
                public void onSuccess(VolleyError mes) {
                    Toast.makeText(activity, mes.toString(), Toast.LENGTH_LONG).show();
                    viewHolder.like.setEnabled(true);

                }
            };

            Map<String, String> params = new HashMap<String, String>();
            params.put("id_art", id_post+"");

            Utils.SStringRequest strR2 = new Utils.SStringRequest(Request.Method.POST, Url, new Utils.SListener2(getActivity(), voll3), new Utils.SListenerError(getActivity(), voll4), params);
            mRequestQueue.add(strR2);
        }
    }

    /**
     * Hides the image-counter legend posted by onPageSelected; the null check covers a missing
     * layout.
     */
    private final class DoneRunnable implements Runnable {
        public LinearLayout mLl;

        public DoneRunnable(LinearLayout ll) {
            mLl = ll;
        }

        @Override public void run() {
            if (mLl != null) {
                mLl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The bookmark item switches between feed and bookmark mode. It clears the search text and the
     * list, resets paging and swaps the icon, then reloads; the "no" text shown on entering
     * bookmark mode is hidden again by load() once it finds a bookmark. Any other item returns
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


            case R.id.bookmark:
                mAdapter.notifyItemRangeRemoved(0, posts.size());
                mquery="";
                last_date = getTimeMll();
                posts.clear();

                q2="0";
                q_id = 0;
                if (fav==0) {
                    fav = 1;
                    menu.findItem(R.id.bookmark).setIcon(getResources().getDrawable(R.drawable.ic_bookmark_white_24dp));
                    ((TextView)root.findViewById(R.id.no)).setVisibility(View.VISIBLE);
                }
                else {
                    fav = 0;
                    menu.findItem(R.id.bookmark).setIcon(getResources().getDrawable(R.drawable.ic_bookmark_border_white_24dp));
                    ((TextView)root.findViewById(R.id.no)).setVisibility(View.GONE);
                }

                mRecycler.scrollToPosition(0);
                load();

                return true;


        }
        return false;

    }

    public void scrollTop(){
        mRecycler.scrollToPosition(0);

    }

    /**
     * Pager with one page per image URL; the page root from pager_item must be a RelativeLayout,
     * since isViewFromObject and destroyItem cast to it.
     */
    class CustomPagerAdapter extends PagerAdapter {

        public Context mContext;
        public LayoutInflater mLayoutInflater;
        public String[] arr_img;
        public File file;

        public CustomPagerAdapter(Context context, String[] arr_img) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.arr_img = arr_img;
        }

        @Override
        public int getCount() {
            return arr_img.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
            // onPageSelected looks pages up by this tag to show their counter.
            itemView.setTag("View" + position);

            LinearLayout ly = (LinearLayout) itemView.findViewById(R.id.bg_legend);
            // With several images only the first page shows "1/n" from the start; later pages get
            // their counter when selected, and single images hide the legend.
            if (arr_img.length > 1) {

                if (position == 0){
                    ly.setVisibility(View.VISIBLE);
                    TextView dt_legend = (TextView) itemView.findViewById(R.id.dt_legend);
                    dt_legend.setText("1/" + arr_img.length);
                }
            }
            else ly.setVisibility(View.GONE);

            final SimpleDraweeView imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageView);

            final Uri uri = Uri.parse(arr_img[position]);
            BaseControllerListener listener = new BaseControllerListener<ImageInfo>(){
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    Fresco.getImagePipeline().evictFromMemoryCache(uri);
                }

                @Override
                public void onFailure(String id, Throwable throwable) {

                }
            };
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .build();
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(request);
            // Animated images start on their own; as in get_image, the URI leaves the memory cache
            // once set.
            AbstractDraweeController controller = builder.setAutoPlayAnimations(true).setControllerListener(listener).build();

            imageView.setController(controller);


            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }
    }

    /**
     * Callbacks of the latest like request; each setlike call replaces them and onDestroy clears
     * them.
     */
    public VolleyCallback2 voll3;

    public VolleyCallbackError voll4;
}
