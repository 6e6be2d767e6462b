/*
 * Hosts the user's profile area. It shows a toolbar and one of two bottom navigation bars, whose
 * items swap the Profile, MyMessages, MyPosts and ForumNotifi fragments into R.id.container. The
 * "flag" extra picks the bar and the title. Selecting id1 at the end of onCreate loads Profile as
 * the first screen. The public to_message method fetches a forum post by id from get_post.php in
 * the device language, rebuilds it as an ItemCat and opens ForumMessage with that item serialized
 * to JSON.
 */
package com.sellevan.pregnancy;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends AppCompatActivity {
    public ViewPager viewPager;
    public SharedPreferences sp;
    public TabLayout tabLayout;
    /**
     * Forum category names from R.array.cat_forum, indexed by a post's vid.
     */
    public String[] titles;
    /**
     * A new queue is created on every to_message call.
     */
    public RequestQueue mRequestQueue;
    public Bundle b;
    public DB db;
    public Gson gson;
    /**
     * Letter codes from Constants.letter. A post's letter is passed on as its index in this list.
     */
    public ArrayList<String> list_letter;
    public Toolbar toolbar;
    public int day;
    /**
     * 2 when the default locale's language is Russian, 1 for any other language. It is sent with
     * each post request.
     */
    public int lang=1;

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        // The extras must be present, because "flag" is read from b without a null check. A
        // missing "flag" reads as false.
        b = getIntent().getExtras();
        if(Locale.getDefault().getLanguage().equals("ru"))
            lang=2;
        else
            lang=1;


        BottomNavigationView bottomNavigationView;
        // A true flag means the user's own profile, with the my_profile title and the first bar. A
        // false flag uses bottom_navigation2 and the general title. Only the chosen bar is made
        // visible.
        if (b.getBoolean("flag")) {
            toolbar.setTitle(getString(R.string.my_profile));
            bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);

        }else
        {
            bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation2);
            toolbar.setTitle(getString(R.string.general));
        }
            bottomNavigationView.setVisibility(View.VISIBLE);



        // Each selection creates a fresh fragment by reflection and replaces whatever the
        // container holds. Returning true marks the tapped item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        Fragment fragment = null;
                        Class fragmentClass=null;
                        // Both bars' menus must use only the ids id1 to id4, since any other id
                        // leaves fragmentClass null.
                        switch (item.getItemId()) {
                            case R.id.id1:
                                fragmentClass = Profile.class;

                                break;

                            case R.id.id2:
                                fragmentClass = MyMessages.class;

                                break;

                            case R.id.id3:
                                fragmentClass = MyPosts.class;

                                break;
                            case R.id.id4:
                                fragmentClass = ForumNotifi.class;

                                break;
                        }

                        try {
                            // newInstance requires a public no-argument constructor on each
                            // fragment class.
                            fragment = (Fragment) fragmentClass.newInstance();
                            // commit() schedules the replace rather than running it immediately.
                            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });

        // Setting the selected id fires the listener above, which is why this call comes after
        // setOnNavigationItemSelectedListener.
        bottomNavigationView.setSelectedItemId(R.id.id1);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                finish();

                break;
            default:
                break;
        }

        // The home arrow finishes the activity. Every item, handled or not, returns true.
        return true;
    }
    /**
     * Builds the gson, list_letter and titles fields on every call, before the request, so the
     * response listener finds them ready.
     */
    public void to_message(int id_post) {
        mRequestQueue = Volley.newRequestQueue(this);

        gson = new Gson();

        list_letter = new ArrayList<String>(Arrays.asList(Constants.letter));

        titles = getResources().getStringArray(R.array.cat_forum);

        // Non-cancelable progress dialog. Both listeners dismiss it before doing anything else.
        final ProgressDialog loading = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        // For example, id_post 57 on a Russian device requests get_post.php?id_post=57&lang=2.
        String url = Constants.site + "/get_post.php?id_post=" + id_post+
                "&lang="+lang;

        JsonArrayRequest jsonRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                try {
                    loading.dismiss();
                    // An empty array opens nothing. Each element starts its own ForumMessage
                    // activity.
                    if (response.length() > 0) {


                        for (int i = 0; i < response.length(); i++) {

                            JSONObject json_data = response.getJSONObject(i);


                            // JSONObject.isNull is true for both a missing key and a JSON null. So
                            // each field keeps its default of 0 or "" in either case, and a
                            // partial row still builds an ItemCat.
                            int mess = 0;
                            String mycity = "";
                            if (!json_data.isNull("mess")) {
                                mess = json_data.getInt("mess");
                            }
                            // The location text is used only when both country and city are
                            // non-null and non-empty, joined as "country, city", for example
                            // "France, Lyon".
                            if (!json_data.isNull("city") && !json_data.isNull("country")&&!json_data.getString("country").equals("")&&!json_data.getString("city").equals("")) {
                                mycity = json_data.getString("country")+", "+json_data.getString("city");
                            }

                            int status = 0;
                            if (!json_data.isNull("status")) {
                                status = json_data.getInt("status");
                            }
                            int poll = 0;
                            if (!json_data.isNull("poll")) {
                                poll = json_data.getInt("poll");
                            }
                            String poll_text = "";
                            if (!json_data.isNull("poll_text")) {
                                poll_text = json_data.getString("poll_text");
                            }
                            int likes = 0;
                            if (!json_data.isNull("likes")) {
                                likes = json_data.getInt("likes");
                            }
                            int anonym = 0;
                            if (!json_data.isNull("anonym")) {
                                anonym = json_data.getInt("anonym");
                            }
                            String imgs = "";
                            if (!json_data.isNull("imgs")) {
                                imgs = json_data.getString("imgs");
                            }
                            String name_change = "";
                            if (!json_data.isNull("name_change")) {
                                name_change = json_data.getString("name_change");
                            }
                            String name = "";
                            if (!json_data.isNull("name")) {
                                name = json_data.getString("name");
                            }
                            String avatar_link = "";
                            if (!json_data.isNull("avatar_link")) {
                                avatar_link = json_data.getString("avatar_link");
                            }

                            String baby_info = "";
                            if (!json_data.isNull("baby_info")) {
                                baby_info = json_data.getString("baby_info");
                            }

                            int id = 0;
                            if (!json_data.isNull("id")) {
                                id = json_data.getInt("id");
                            }
                            int id_user = 0;
                            if (!json_data.isNull("id_user")) {
                                id_user = json_data.getInt("id_user");
                            }
                            String title = "";
                            if (!json_data.isNull("title")) {
                                title = json_data.getString("title");
                            }
                            String descr = "";
                            if (!json_data.isNull("descr")) {
                                descr = json_data.getString("descr");
                            }
                            long date_created = 0;
                            if (!json_data.isNull("date_created")) {
                                date_created = json_data.getLong("date_created");
                            }
                            long last_change = 0;
                            if (!json_data.isNull("last_change")) {
                                last_change = json_data.getLong("last_change");
                            }
                            // vid also indexes titles further down, so it must lie within the
                            // cat_forum array. The default of 0 picks the first title.
                            int vid = 0;
                            if (!json_data.isNull("vid")) {
                                vid = json_data.getInt("vid");
                            }
                            String like_data = "";
                            if (!json_data.isNull("like_data")) {
                                like_data = json_data.getString("like_data");
                            }
                            String thank_data = "";
                            if (!json_data.isNull("thank_data")) {
                                thank_data = json_data.getString("thank_data");
                            }
                            // pin stays 0, because the server value is not read.
                            int pin = 0;

                            // The letter string becomes its position in Constants.letter. An
                            // unknown letter becomes index 0, and so does a missing one, because
                            // letter starts at 0.
                            int letter = 0;
                            if (!json_data.isNull("letter")) {
                                letter = list_letter.indexOf(json_data.getString("letter"));

                                if (letter < 0) {
                                    letter = 0;
                                }
                            }

                            Intent intent = new Intent(UserProfile.this, ForumMessage.class);
                            Bundle arg = new Bundle();
                            // The argument order must match the ItemCat constructor. The literal 0
                            // after vid is passed unchanged.
                            arg.putString("json", gson.toJson(new ItemCat(id, title, descr, imgs, name_change, vid, 0, id_user,
                                    date_created, last_change, anonym, mess, name, avatar_link, baby_info, pin, likes,
                                    letter, mycity, like_data, thank_data, poll, poll_text)));
                            arg.putString("title", titles[vid]);
                            intent.putExtras(arg);
                            startActivity(intent);
                        }


                    }
                } catch (JSONException e) {
                    // A malformed row stops the loop, but rows before it have already opened their
                    // activities. The dialog was already dismissed at the top of the try.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // An error only closes the progress dialog. Nothing else is shown to the user.
                loading.dismiss();


            }
        });

        mRequestQueue.add(jsonRequest);
    }

}
