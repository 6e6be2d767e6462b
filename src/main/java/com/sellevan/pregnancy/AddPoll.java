/*
 * Lets the user compose a poll (a title, optional body text and two to five answer options) and
 * post it to the server for a forum category or a city. The option texts live in `arr`, which the
 * RecyclerView adapter shows one row per entry; each row's TextWatcher writes edits back into
 * `arr` and recomputes `flag_arr`. Tapping the send menu item checks login, connectivity and the
 * inputs, then posts form fields through Volley. A successful reply updates the local forum
 * tables, closes the screen and subscribes to a messaging topic for the new post. `flag_send`
 * blocks a second submission while one is in flight.
 */
package com.sellevan.pregnancy;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.sellevan.pregnancy.other.WrapContentLinearLayoutManager;
import com.sellevan.pregnancy.type.TypePoll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPoll extends AppCompatActivity {


    /**
     * Built and configured in onCreate; the send path shows its own dialog created by
     * ProgressDialog.show instead.
     */
    public ProgressDialog Progress;

    /**
     * Body text captured when send is tapped; getParams reads it later, when Volley builds the
     * request body.
     */
    public String text_mess;
    /**
     * Forum category index from the intent extras, used to index cat_forum and tit; 0 together
     * with a nonzero city means a city poll.
     */
    public int vid;
    public int city;
    public SharedPreferences sp;
    /**
     * True while no submission is pending; cleared just before the request is queued and set back
     * in both the success and error listeners.
     */
    public boolean flag_send;
    public String[] cat_forum;
    public Toolbar toolbar;

    public EditText body, title;

    /**
     * 2 when the default locale language is "ru", otherwise 1; sent to the server and embedded in
     * topic names.
     */
    public int lang = 1;

    public Bundle b;

    /**
     * Loaded from the same string array as cat_forum; tit[vid] is sent as title_notifi.
     */
    public String[] tit;
    public String[] titles;
    /**
     * Rebuilt from arr on each send, one TypePoll per option with a count of 0, then serialized by
     * Gson into the "poll" field.
     */
    public ArrayList<TypePoll> arr_json;

    /**
     * Application-context queue used by send_message; the poll submission creates a separate queue
     * per send.
     */
    public RequestQueue mRequestQueue;

    public String ADD_URL = Constants.site +"/add_poll.php";

    public MyAdapter adapter;
    public RecyclerView recyclerView;

    /**
     * Option texts, where the index equals the row position in the list. It starts with two blanks
     * (added at the end of onCreate) and the add button caps it at five.
     */
    public ArrayList<String> arr = new ArrayList<String>(2);
    public ArrayList<String> arr_link = new ArrayList<String>();
    public ArrayList<String> names = new ArrayList<String>();



    /**
     * True only when every entry in arr has non-whitespace text; recomputed after an add-button
     * tap and after each edit in a row.
     */
    public boolean flag_arr;

    /**
     * Returns false when there is no active network (null) or when the active one is not
     * connected.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        flag_send = true;
        flag_arr = false;

        arr_json = new ArrayList<TypePoll>();

        setContentView(R.layout.add_poll);

        sp = PreferenceManager.getDefaultSharedPreferences(AddPoll.this);

        if(Locale.getDefault().getLanguage().equals("ru"))lang = 2;
        else lang = 1;


        tit = getResources().getStringArray(R.array.cat_forum);

        Progress = new ProgressDialog(this);
        Progress.setCancelable(false);
        Progress.setMessage(getString(R.string.please_wait));


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        toolbar.setTitle(getString(R.string.poll));



        mRequestQueue = Volley.newRequestQueue(getApplicationContext());

        cat_forum = getResources().getStringArray(R.array.cat_forum);


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);



        // Without extras, vid and city both stay 0, so the (vid!=0 || city!=0) test in the send
        // handler never passes. With extras, missing keys default to 0, and cat_forum[vid]
        // supplies the category name for the header.
        b = getIntent().getExtras();
        if (b != null) {
            vid = b.getInt("vid", 0);
            city = b.getInt("city", 0);

            TextView tvIn = (TextView) findViewById(R.id.in);
            tvIn.setText(getString(R.string.new_poll_in)+" \""+cat_forum[vid]+" \"");
        }


        title = (EditText)findViewById(R.id.title);
        body = (EditText)findViewById(R.id.body);

        TextView tvAdd = (TextView)findViewById(R.id.add);
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends a blank option while there are fewer than five, then hides the button
                // once five exist. For example, with four options one tap makes five and hides it.
                if(arr.size()<5){
                    arr.add("");
                    adapter.notifyDataSetChanged();
                }

                if(arr.size()==5){
                    TextView tvAdd = (TextView)findViewById(R.id.add);
                    tvAdd.setVisibility(TextView.GONE);
                }

                // Stops at the first blank option and sets false, otherwise ends true. Right after
                // an add the newest entry is blank, so the result is false until the user types
                // into it.
                for(int i=0; i<arr.size(); i++){
                    if(arr.get(i).trim().equals("")){
                        flag_arr = false;
                        break;
                    }
                    else {
                        flag_arr = true;
                    }
                }
            }
        });

        // Guarantees the minimum of two options. getItemCount reads arr directly, so these rows
        // appear when the list is first laid out.
        arr.add("");
        arr.add("");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Send flow: a stored user_id of 0 opens Signin, no connection shows a toast, and failed
        // validation does nothing. Any other menu item, including the home/close arrow, finishes
        // the activity.
        int id = item.getItemId();

        if (id == R.id.send) {
            if(sp.getInt("user_id", 0)!=0) {
                if (isDeviceOnline()) {
                    text_mess =  body.getText().toString();

                    // Requires a non-blank title, no blank option, no request already pending, and
                    // a target category or city; the body may be empty.
                    if (!title.getText().toString().trim().equals("")  && flag_arr && flag_send && (vid!=0 || city!=0)) {

                        arr_json.clear();
                        for(int i=0; i<arr.size(); i++){
                            arr_json.add(new TypePoll(arr.get(i),0));
                        }

                        // Cleared before queuing so that repeated taps during the round trip
                        // cannot send duplicates.
                        flag_send = false;

                        final ProgressDialog loading = ProgressDialog.show(AddPoll.this, null, getString(R.string.please_wait), false, false);


                        StringRequest stringRequest = new StringRequest(Request.Method.POST, ADD_URL,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {


                                        flag_send = true;
                                        loading.dismiss();

                                        try {
                                            JSONObject jsonObject = new JSONObject(response);

                                            // A true "response" carries the new post's "id_post";
                                            // false carries a "text" message shown in a dialog.
                                            if (jsonObject.getBoolean("response")) {

                                                String topic;
                                                if (vid == 0) {
                                                    topic = "/topics/preg_post_city_" + city;
                                                } else {
                                                    topic = "/topics/preg_post_" + lang + "_" + 1 + "_" + vid;
                                                }

                                                DB dbHelper = new DB(AddPoll.this);
                                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                // Increments the local post total for this category
                                                // and sets the "update" preference; commit() writes
                                                // it synchronously.
                                                db.execSQL("UPDATE FORUM SET TOTAL=TOTAL+1  WHERE VID=?", new String[]{"" + vid});
                                                sp.edit().putBoolean("update", true).commit();

                                                // Records the new post id, title and language in
                                                // FORUM_NOTIFI.
                                                ContentValues cv = new ContentValues();
                                                cv.put("VID", vid);
                                                cv.put("ID_POST", jsonObject.getInt("id_post"));
                                                cv.put("TITLE", title.getText().toString());
                                                cv.put("LANG", lang);
                                                db.insert("FORUM_NOTIFI", null, cv);
                                                db.close();

                                                // finish() does not stop this callback, so the topic
                                                // subscription below still runs using lang and
                                                // id_post.
                                                finish();

                                                FirebaseMessaging.getInstance().subscribeToTopic("/topics/preg_" + lang + "_post_id_" + jsonObject.getInt("id_post"));

                                            } else {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(AddPoll.this);
                                                builder.setMessage(jsonObject.getString("text"))
                                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                            }
                                                        });
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                            }


                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Resets the in-flight flag and dialog. getMessage() can
                                        // return null; then toString() throws, the catch swallows
                                        // it and no toast appears.
                                        flag_send = true;
                                        loading.dismiss();
                                        try {
                                            Toast.makeText(AddPoll.this, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                        ) {
                            @Override
                            public Map<String, String> getParams() {

                                // Volley calls getParams when it builds the body, so title,
                                // text_mess and the preferences are read at that moment.
                                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                                Gson gson = new Gson();
                                Map<String, String> params = new Hashtable<String, String>();
                                params.put("id_user", "" + sp.getInt("user_id", 0));
                                params.put("title", "" + title.getText().toString().trim());
                                // descr is escapeJava-encoded (a newline becomes backslash-n, a
                                // quote becomes backslash-quote), while descr2 sends the untrimmed
                                // raw text.
                                params.put("descr", "" + StringEscapeUtils.escapeJava(text_mess.trim()));
                                params.put("descr2", "" + text_mess);
                                // A city id is sent only for city polls (vid 0); category polls
                                // send "0".
                                params.put("city", vid == 0 ? city + "" : "0");
                                params.put("vid", "" + vid);
                                params.put("lang", "" + lang);
                                params.put("poll", "" + gson.toJson(arr_json));
                                // MD5 of the stored "drive" string, a fixed string and the user id
                                // concatenated. The stored "secure" value goes as pass and "drive"
                                // as email.
                                params.put("secure", "" + Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + sp.getInt("user_id", 0)));
                                params.put("pass", "" + sp.getString("secure", ""));
                                params.put("email", "" + sp.getString("drive", ""));
                                // tit[vid] assumes vid is within the bounds of the cat_forum
                                // array.
                                params.put("title_notifi", tit[vid]);
                                params.put("device_id", androidId);


                                return params;
                            }
                        };
                        RequestQueue requestQueue = Volley.newRequestQueue(AddPoll.this);
                        // Initial timeout of 0 ms with Volley's default retry count and backoff
                        // multiplier.
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        requestQueue.add(stringRequest);
                    }
                } else Toast.makeText(AddPoll.this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
            }
            else {
                startActivity(new Intent(AddPoll.this, Signin.class));
            }
        }
        else {
            finish();
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * Binds each row to arr by position. Every row's EditText has one TextWatcher whose target
     * index is updated on each bind.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

                // The position must be set before setText, because setText fires onTextChanged.
                // Otherwise a recycled row's watcher would write this text into its previous
                // index.
                holder.myCustomEditTextListener.updatePosition(holder.getAdapterPosition());
                holder.mEditText.setText(arr.get(holder.getAdapterPosition()));

                // The remove icon is reset on every bind because holders are recycled, and it is
                // shown only from index 2 on.
                holder.close.setVisibility(View.INVISIBLE);

                // the first two options cannot be removed
                if(position>1) holder.close.setVisibility(View.VISIBLE);

                holder.close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Removes by the position captured at bind time, then refreshes all rows.
                        // Example: with five options, deleting index 3 leaves four and shows the
                        // add button again.
                        arr.remove(position);
                        adapter.notifyDataSetChanged();

                        if(arr.size()<5){
                            TextView tvAdd = (TextView)findViewById(R.id.add);
                            tvAdd.setVisibility(TextView.VISIBLE);
                        }
                    }
                });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_edittext, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(v, new MyCustomEditTextListener());
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return arr.size();
        }


        /**
         * The watcher is attached once, when the holder is created, and stays with it across
         * rebinds.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public EditText  mEditText;
            public MyCustomEditTextListener myCustomEditTextListener;
            public ImageView close;
            public ViewHolder(View itemView, MyCustomEditTextListener myCustomEditTextListener) {
                super(itemView);

                close = itemView.findViewById(R.id.close);

                mEditText = (EditText) itemView.findViewById(R.id.editText);
                this.myCustomEditTextListener = myCustomEditTextListener;
                mEditText.addTextChangedListener(myCustomEditTextListener);
            }
        }


        private class MyCustomEditTextListener implements TextWatcher {
            public int position;

            public void updatePosition(int position) {
                this.position = position;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the text at the tracked index and rescans every option, so flag_arr
                // becomes false if any entry is blank after trimming.
                arr.set(position, s.toString());
                for(int i=0; i<arr.size(); i++){
                    if(arr.get(i).trim().equals("")){
                        flag_arr = false;
                        break;
                    }
                    else flag_arr = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        }
    }


    /**
     * Posts the id, m, t, vid, email and topic form fields to Constants.site plus "/" plus url_php
     * on mRequestQueue; both the response and any error are ignored.
     */
    public void send_message(final String url_php, final String id, final String message, final String title, final String email, final String topic, final String vid) {
        String url = Constants.site + "/" + url_php;
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        })

        {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", id);
                params.put("m", message);
                params.put("t", title);
                params.put("vid", vid);
                params.put("email", email);
                params.put("topic", topic);
                return params;
            }
        };

        mRequestQueue.add(request);
    }
}
