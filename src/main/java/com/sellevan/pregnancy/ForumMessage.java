/*
 * Shows one forum post with its comments and lets a signed-in user reply, edit, delete, like,
 * vote, report, bookmark and attach an image or link. onCreate parses the post from the intent's
 * "json" extra and rebuilds the user's earlier bookmark, like and vote state from local SQLite
 * tables. It then wires the compose bar and starts the first load. load pages comments from the
 * server into comms, the list behind MessAdapter, where a header sentinel stays at index 0 and a
 * null entry marks the loading spinner. Each server action builds a Volley request whose callback
 * updates the shared fields, the local tables and SharedPreferences, then refreshes the adapter.
 */
package com.sellevan.pregnancy;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.other.WrapContentLinearLayoutManager;
import com.sellevan.pregnancy.type.TypePoll;
import com.sellevan.pregnancy.other.ToolbarHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all fields are shared, mutable state read and written by the anonymous listeners and
 * Volley callbacks below, all of which run on the main thread, so the order in which callbacks
 * fire decides what each field holds.
 */
public class ForumMessage extends AppCompatActivity{
    public Toolbar toolbar;
    /**
     * Endpoint URLs are built from Constants.site when the activity object is constructed; other
     * endpoints are built inline where they are used.
     */
    public String UPLOAD_URL = Constants.site + "/uploadImage.php";
    public String LIKE_URL = Constants.site + "/set_like_message.php";
    public String LIKE_POST_URL = Constants.site + "/set_like_post.php";
    /**
     * Each callback field is reassigned just before the request that uses it is built, so a field
     * only ever refers to the most recent callback of its kind; voll9 and voll10 are shared by the
     * poll vote and the comment like.
     */
    public VolleyCallback voll;
    public VolleyCallback2 voll3, voll7, voll11, voll13, voll15, voll17;
    public VolleyCallbackError voll2, voll4, voll6, voll8, voll10, voll12, voll14, voll16, voll18;
    public VolleyCallback voll5;
    public VolleyCallback2 voll9;
    public RequestQueue mRequestQueue;
    public RecyclerView mRecycler;
    public Bundle b;
    /**
     * Backing list for MessAdapter. Index 0 must be the header sentinel (a RecForumComment whose
     * text_header is "123"), null entries are loading placeholders, and every other entry is one
     * comment in server order.
     */
    public ArrayList<RecForumComment> comms = new ArrayList<>();
    public EditText mess;
    /**
     * Holds the message after [link:…] markers have been expanded, so the upload callback can
     * still send it once the image link comes back.
     */
    public String text_mess;
    public LinearLayoutManager mManager;
    public MessAdapter mAdapter;
    public ItemCat item_art;
    public SQLiteDatabase database;
    public DB db;
    public ImageView send;
    public String POLL_URL = Constants.site + "/add_vote.php";
    public String[] items_spam;
    public Menu menu;
    public Gson gson;
    public Type type, type_baby, type_poll;
    /**
     * URLs added through the link dialog; when sending, each "[link:u]" marker in the text is
     * replaced by an HTML anchor for u.
     */
    public ArrayList<String> arr_link = new ArrayList<>();
    public Bundle args;
    public SharedPreferences sp;
    public int my_id;
    public String DELETE_URL = Constants.site + "/deleteImage.php";
    /**
     * Images chosen in the picker; only the first one is uploaded when sending, and clearing the
     * list makes the next send text-only.
     */
    public ArrayList<Image> images = new ArrayList<>();
    public final int RC_CODE_PICKER = 2000;
    /**
     * Sort order sent to the server as "order". Refresh, a successful post or delete, and the
     * first sort menu item set it to 1; the second sort item sets it to 0. With order 1 the first
     * row's timestamp is also recorded.
     */
    public int order = 0;
    /**
     * loading is the paging gate: load closes it while a request is in flight and setLoaded
     * reopens it, so the scroll listener never starts two page loads at once.
     */
    public boolean lk, loading = true;
    /**
     * Body of the comment being replied to; when non-empty, a successful send also notifies that
     * comment's author with it as the preview text.
     */
    public String recip = "";
    /**
     * lk_count is the post's like count shown in the header; the other three are scratch values
     * that the scroll listener fills on each downward scroll.
     */
    public int lk_count = 0, th_count = 0, visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * fl_list and pos_list come from the intent; when fl_list is true, load writes the newest
     * comment details to SharedPreferences under keys that include pos_list.
     */
    public boolean th, fl_list = false;
    public int pos_list = 0;
    public List<String> tags = new ArrayList<>();
    public List<Integer> ids_tags = new ArrayList<>();
    public int k = 0;
    /**
     * Letter alphabet from Constants.letter; the index of a letter in this list picks the avatar
     * background colour from Constants.colors.
     */
    public ArrayList<String> list_letter;
    /**
     * Language code sent with every request, local query and topic name: 2 when the device
     * language is Russian, 1 otherwise.
     */
    public int lang = 1;
    /**
     * send_mess is false while a comment post is in flight, which blocks a second send.
     * forum_notifi mirrors whether a FORUM_NOTIFI row exists for this post and language.
     */
    public boolean send_mess = true, forum_notifi = false;
    /**
     * Server path of the attached image, set by the upload response or, when editing, copied from
     * the edited comment; it is sent as link_img and then reset to "".
     */
    public String upload_name = "", upload_path = "";
    /**
     * id_com_edit is non-zero only in edit mode and is sent as the "edit" parameter; rep_id is
     * only ever reset to 0.
     */
    public int rep_id = 0, id_com_edit = 0;
    /**
     * vote is true once this device has voted on the post's poll, and pos_vote is the option index
     * chosen, restored from the POLL table.
     */
    public boolean vote = false;
    public int pos_vote = 0;
    /**
     * last_date is the paging cursor: the timestamp of the last comment loaded, sent as "d".
     * Resetting it to 0 restarts from the first page. last_dat keeps the first row's timestamp
     * when order is 1.
     */
    public long last_dat = 0, last_date = 0;
    /**
     * Author id of the comment being replied to or edited, sent as id_recipient and used in the
     * reply notification topic; 0 means no recipient.
     */
    public int id_recip = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forum_message);

        // The default preferences hold the session values read below and throughout: user_id,
        // secure, drive, ava, display_name, user_name, letter and RemAds.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = findViewById(R.id.toolbar);
        ToolbarHelper.setupToolbar(ForumMessage.this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);

        // Labels for the two report reasons shown in both report dialogs.
        items_spam = new String[]{getString(R.string.spam1), getString(R.string.spam2)};

        // A user id of 0 means signed out; the send and photo actions check this and open Signin
        // instead.
        my_id = sp.getInt("user_id", 0);
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        list_letter = new ArrayList<String>(Arrays.asList(Constants.letter));

        db = new DB(this);
        database = db.getWritableDatabase();

        // Only the language code "ru" yields 2; every other locale, including a missing language,
        // falls back to 1.
        if (Locale.getDefault().getLanguage().equals("ru"))
            lang = 2;
        else
            lang = 1;

        gson = new Gson();
        // Gson type tokens; type parses the post extra into ItemCat.
        type = new TypeToken<ItemCat>() {
        }.getType();
        type_poll = new TypeToken<ArrayList<TypePoll>>() {
        }.getType();

        // Compose-bar avatar: with no stored avatar URL, a "res:" URI of a colour resource is
        // used, picked by the position of the first character of "drive" in list_letter (−1
        // becomes 0), and the first letter of display_name is overlaid. Any exception, for example
        // substring on an empty name, is swallowed and leaves the default image.
        try {
            Uri ava = null;
            if (sp.getString("ava", "").equals("")) {
                int i = list_letter.indexOf(sp.getString("drive", "abc").substring(0, 1));
                if (i < 0)
                    i = 0;
                ava = new Uri.Builder().scheme("res").path(String.valueOf(Constants.colors[i])).build();
                ((TextView) findViewById(R.id.letter)).setText(sp.getString("display_name", "abc").substring(0, 1));
                ((TextView) findViewById(R.id.letter)).setVisibility(View.VISIBLE);
            } else {
                ava = Uri.parse(sp.getString("ava", ""));
                ((TextView) findViewById(R.id.letter)).setVisibility(View.GONE);
            }

            ((SimpleDraweeView) findViewById(R.id.ava)).setImageURI(ava);
        } catch (Exception ignored) {
        }

        // The extras must carry "title" and "json". Unlike list_flag and position, which sit
        // inside the try below, those two are read without a guard.
        b = getIntent().getExtras();

        try {
            fl_list = b.getBoolean("list_flag");
            pos_list = b.getInt("position");
        } catch (Exception ignored) {
        }
        toolbar.setTitle(b.getString("title"));

        // The post itself; every header field, id and title used below comes from this parsed
        // object.
        item_art = gson.fromJson(b.getString("json"), type);

        // A FORUM_NOTIFI row for this post and language means the user has bookmarked it and
        // subscribed to its notification topic.
        Cursor c = database.query("FORUM_NOTIFI", null, "ID_POST=? AND LANG=?", new String[]{String.valueOf(item_art.id) + "", String.valueOf(lang) +""}, null, null, null);
        if (c.moveToFirst()) {
            forum_notifi = true;
        }
        else {
            forum_notifi = false;
        }
        c.close();

        // Starts from the server's count; set_like_thank_post then moves it by ±1 locally without
        // re-reading it.
        lk_count = item_art.likes;

        // LIKE_FORUM rows with VID=1 record a liked post and rows with VID=2 a liked comment, both
        // keyed by ID_P_C and LANG.
        Cursor c_like = database.query("LIKE_FORUM", null, "VID=1 AND ID_P_C=" + item_art.id + " AND LANG=" + lang, null, null, null, null);
        if (c_like.moveToFirst()){
            lk = true;
        }
        else {
            lk = false;
        }
        c_like.close();

        // A POLL row means this device already voted, so the header shows results instead of
        // clickable options; POS holds the chosen option index.
        Cursor poll_c = database.query("POLL", null, "ID_POST=" + item_art.id, null, null, null, null);
        if (poll_c.moveToFirst()){
            vote = true;
            pos_vote = poll_c.getInt(poll_c.getColumnIndex("POS"));
        }
        poll_c.close();

        // Header sentinel: its non-empty text_header makes MessAdapter treat it as the header. It
        // has to be at index 0 before load appends any comments, and every reset path below adds
        // it again.
        comms.add(new RecForumComment("123", 0, 0, "", "", "", 0, 0, 0, true, true, 0, "", "", 0, "", "", 0, 0, 0));

        // Keeps the soft keyboard closed when the screen opens, even though the comment field is
        // on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mess = findViewById(R.id.mess);
        mess.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-evaluates whether the send button is enabled.
                check_sel();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        send = findViewById(R.id.send);
        // setText runs the watcher, so check_sel starts the send button disabled and grey.
        mess.setText("");

        ((TextView) findViewById(R.id.send_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sp.getInt("user_id", 0) != 0) {
                    text_mess = mess.getText().toString();
                    // A message counts as sendable if it has non-blank text or an attached image,
                    // and only then is it expanded and sent.
                    if (text_mess.trim().length() > 0 || images.size() > 0) {
                        // Marker expansion example: text "see [link:u]" with arr_link ["u"]
                        // becomes "see <a href='u'>u</a>". Markers the user typed by hand for a
                        // URL not in arr_link stay literal.
                        if (arr_link.size() > 0) {
                            for (int i = 0; i < arr_link.size(); i++)
                                text_mess = text_mess.replace("[link:" + arr_link.get(i) + "]", "<a href='" + arr_link.get(i) + "'>" + arr_link.get(i) + "</a>");
                        }
                        // With an image attached, the upload runs first and its success callback
                        // calls send(text_mess) with upload_path set; otherwise the text is sent
                        // straight away.
                        if (images.size() > 0) {
                            uploadImage(images.get(0).getPath());
                        } else {
                            send(text_mess);
                        }
                    }
                } else {
                    startActivity(new Intent(ForumMessage.this, Signin.class));
                }
            }
        });
        // Any focus change, gained or lost, shows the send bar; nothing here hides it again.
        mess.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ((LinearLayout) findViewById(R.id.ll_send)).setVisibility(View.VISIBLE);
            }
        });

        ((ImageView) findViewById(R.id.del)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RelativeLayout) findViewById(R.id.rl_photo)).setVisibility(View.GONE);
                // Clears the attachment; upload_path is untouched because it is only set after an
                // upload.
                images.clear();
            }
        });

        ((ImageView) findViewById(R.id.add_photo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sp.getInt("user_id", 0) != 0) {
                    // single() mode returns one image, and origin(images) preselects the current
                    // attachment when the picker reopens; the result arrives in onActivityResult
                    // with RC_CODE_PICKER.
                    ImagePicker imagePicker = new ImagePicker.ImagePickerWithActivity(ForumMessage.this).folderMode(true).folderTitle("Folder").imageTitle("Tap to select").single().limit(4).showCamera(true).imageDirectory("Camera").origin(images);
                    imagePicker.start(RC_CODE_PICKER);
                } else {
                    startActivity(new Intent(ForumMessage.this, Signin.class));
                }
            }
        });

        ((ImageView) findViewById(R.id.add_link)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ForumMessage.this);
                dialog.setTitle(getString(R.string.add_link));
                final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.add_link, null);
                dialog.setView(layout);
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Blank input is ignored. Otherwise the URL is remembered and a "[link:…]"
                        // marker is appended to the field, to be turned into an anchor on send.
                        String t = ((EditText) layout.findViewById(R.id.link)).getText().toString();
                        if (t.trim().length() > 0){
                            arr_link.add(t);
                            mess.setText(mess.getText() + " [link:"+t+"]");
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dialog.create();
                dialog.show();
            }
        });

        mRecycler = findViewById(R.id.messages_list);
        // Item changes do not resize the RecyclerView itself, so adapter updates avoid a full
        // layout pass of the parent.
        mRecycler.setHasFixedSize(true);

        // WrapContentLinearLayoutManager is the vertical, top-to-bottom manager whose counts the
        // scroll listener reads.
        mManager = new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecycler.setLayoutManager(mManager);

        mAdapter = new MessAdapter();
        mRecycler.addItemDecoration(new Divider(this));
        mRecycler.setAdapter(mAdapter);
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    // Example: 8 children on screen, first visible position 42 and 50 items in
                    // total gives 8 + 42 = 50 ≥ 50, so the next page is requested.
                    visibleItemCount = mManager.getChildCount();
                    totalItemCount = mManager.getItemCount();
                    pastVisiblesItems = mManager.findFirstVisibleItemPosition();

                    // Only while the gate is open; closing it here stops further scroll events
                    // from firing duplicate loads before load itself runs.
                    if (loading) {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            load(false);
                        }
                    }
                }
            }
        });

        // First page: order 0 and cursor 0 unless the fields were changed before this point.
        load(false);
    }

    /**
     * True only when there is an active network and it reports connected; onActivityResult uses it
     * to refuse picked images while offline.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Fetches one page of comments after the last_date cursor and appends it to comms. With
     * scrollToTop true, the list then scrolls to the first comment below the header.
     */
    public void load(final boolean scrollToTop) {
        loading = false;
        // The null entry becomes a spinner row at the end; both callbacks remove the last element
        // on the assumption that it is still this placeholder.
        comms.add(null);
        mAdapter.notifyItemInserted(comms.size() - 1);

        // The query carries the post id, sort order, paging cursor and language; the cursor is 0
        // for the first page.
        String post_url = Constants.site + "/get_forum_comments.php?id_post=" + item_art.id + "&order=" + order + "&d=" + last_date + "&lang=" + lang;

        voll5 = new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                try {
                    // Removing first and then notifying at comms.size() reports the placeholder's
                    // old index: for example, with 31 entries the placeholder at 30 goes and index
                    // 30 is notified.
                    comms.remove(comms.size() - 1);
                    mAdapter.notifyItemRemoved(comms.size());

                    // The header's comment count is raised to the page size if the post's stored
                    // count is smaller; it is never lowered.
                    if (item_art.mess < result.length())
                    item_art.mess = result.length();

                    // An empty page skips setLoaded, so the gate stays closed and later scrolls
                    // request nothing more; a parse error leaves it closed too.
                    if (result.length() > 0) {
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject post = result.getJSONObject(i);

                            // Each field defaults to an empty string or 0 when the JSON key is
                            // null, so rows with missing values still render.
                            String name = "", comment = "", ava = "", img = "", name_recip = "";
                            int id = 0, likes = 0, status = 0, id_recip = 0, id_user = 0;
                            long timestamp = 0;

                            if(!post.isNull("name"))
                            name = post.getString("name");

                            if(!post.isNull("del")) {
                                int del = post.getInt("del");
                            }

                            if(!post.isNull("comment"))
                            comment = post.getString("comment");

                            if(!post.isNull("avatar_link"))
                            ava = post.getString("avatar_link");

                            if(!post.isNull("link_img"))
                            img = post.getString("link_img");

                            if(!post.isNull("recipient"))
                            name_recip = post.getString("recipient");

                            if(!post.isNull("id"))
                            id = post.getInt("id");

                            if(!post.isNull("like_com"))
                            likes = post.getInt("like_com");

                            if(!post.isNull("status"))
                            status = post.getInt("status");

                            if(!post.isNull("id_recipient"))
                                id_recip = post.getInt("id_recipient");

                            if(!post.isNull("id_author"))
                                id_user = post.getInt("id_author");

                            if(!post.isNull("dat")) {
                                timestamp = post.getLong("dat");
                                // With order 1 the first row is the newest. Its timestamp, the
                                // comment count, the list position and its author name are saved
                                // so the screen that opened this one can update its entry.
                                if (order == 1) {
                                    if(i == 0) {
                                        last_dat = timestamp;

                                        if (fl_list) {
                                            sp.edit().putLong("last_d", last_dat).commit();
                                            sp.edit().putInt("comm", item_art.mess).commit();
                                            sp.edit().putInt("pos_list", pos_list).commit();
                                            sp.edit().putString("last_n", name).commit();
                                        }
                                    }
                                }
                            }

                            // Index of the author's letter in list_letter, used to pick the avatar
                            // colour; a missing letter or one not in the list gives 0.
                            int pos = 0;

                            try {
                                pos = list_letter.indexOf(post.getString("letter"));
                                if (pos < 0)
                                    pos = 0;

                            } catch (Exception ignored) {
                            }

                            // The location reads "country, city" only when both values are present
                            // and non-empty; otherwise it stays blank and the row hides it.
                            String mycity = "";
                            try {
                                if (!post.isNull("city") && !post.isNull("country"))
                                    if (!post.getString("country").equals("") && !post.getString("city").equals(""))
                                        mycity = post.getString("country") + ", " + post.getString("city");
                            } catch (Exception ignored) {
                            }

                            // Comment like state comes from the local LIKE_FORUM table (VID=2),
                            // not from the server.
                            boolean liked = false;
                            Cursor c = database.query("LIKE_FORUM", null,"VID=2 AND ID_P_C=" + id + " AND LANG=" + lang, null,null, null, null);
                            if (c.moveToFirst()){
                                liked = true;
                            }
                            c.close();

                            // Overwritten for every row, so after the loop it holds the last row's
                            // timestamp, which becomes the "d" cursor for the next page; a row
                            // without "dat" resets it to 0.
                            last_date = timestamp;
                            // The constructor gets an empty text_header so the row binds as a
                            // comment; the header-only flags are passed false.
                            comms.add(new RecForumComment("", id, id_user, name, comment, ava, 0, 0, timestamp, liked, false, id_recip, name_recip, img, status, "", mycity, 0, likes, pos));
                        }
                        // A full refresh, because the placeholder removal and the appended rows
                        // change positions in several places.
                        mAdapter.notifyDataSetChanged();
                        mAdapter.setLoaded();

                        // The scroll is posted so it runs after the RecyclerView has laid out the
                        // new data; position 1 is the first comment under the header.
                        if (scrollToTop) {
                            mRecycler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (comms.size() > 0)
                                            mRecycler.scrollToPosition(1);
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
            }
        };

        voll6 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                // On a network error the placeholder is removed and the gate reopened, so the next
                // downward scroll retries the same page.
                comms.remove(comms.size() - 1);
                mAdapter.notifyItemRemoved(comms.size());
                mAdapter.setLoaded();
            }
        };

        // Utils.SListener and SListenerError wrap the callbacks with this activity; the page
        // request uses the shared queue.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(post_url, new Utils.SListener(ForumMessage.this, voll5), new Utils.SListenerError(ForumMessage.this, voll6));
        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     * Binds comms into three row kinds: a loading spinner for null entries, the post header for
     * the sentinel and a comment row for everything else. Click handlers capture the bound
     * position and look the item up again when clicked.
     */
    public class MessAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final int TYPE_HEADER = 0;
        public final int TYPE_ITEM = 1;
        public final int TYPE_LOAD = 2;

        /**
         * Only the sentinel has a non-empty text_header; comment rows are always built with "".
         */
        private boolean isPositionHeader(int position) {
            return !comms.get(position).text_header.equals("");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_LOAD) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_loading_item, parent, false);
                return new LoadingViewHolder(view);
            } else if (viewType == TYPE_HEADER) {
                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.forum_message_header, parent, false);
                return new MessForumViewHolderHeader(header);
            } else if (viewType == TYPE_ITEM) {
                View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forum_comment, parent, false);
                return new MessForumViewHolder(item);
            } else {
                throw new RuntimeException("No match for " + viewType + ".");
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The null test has to come first, because isPositionHeader would throw on a null
            // entry.
            if (comms.get(position) == null) {
                return TYPE_LOAD;
            } else if (isPositionHeader(position)) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return comms.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder_n, final int position) {
            // Exactly one branch runs per holder type. The header branch rebuilds the poll, ad and
            // images on every bind, because notifyDataSetChanged rebinds it after each like, vote
            // or page load.
            if (viewHolder_n instanceof LoadingViewHolder) {
                LoadingViewHolder view = (LoadingViewHolder) viewHolder_n;
                view.progressBar.setIndeterminate(true);
            } else if (viewHolder_n instanceof MessForumViewHolderHeader) {
                final MessForumViewHolderHeader viewHolder = (MessForumViewHolderHeader) viewHolder_n;

                // Ads load only while RemAds is 0. The divider is shown only once an ad loads and
                // hidden if loading fails; otherwise both stay hidden.
                if (sp.getInt("RemAds", 0) == 0) {
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("50EB7B08DCDFB2893F814F69212F7A0D")
                            .addTestDevice("9C1E737E941987E31FEDE7D3DCA66339")
                            .addTestDevice("66A4FC7F841F3861CEDE694360EC3AC4")
                            .addTestDevice("0C4A2868D1C55491F18F13F97B108B70").setGender(2).build();
                    viewHolder.mAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            viewHolder.divider.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAdLoaded() {
                            viewHolder.divider.setVisibility(View.VISIBLE);
                            viewHolder.mAdView.setVisibility(View.VISIBLE);
                        }
                    });
                    viewHolder.mAdView.loadAd(adRequest);
                }
                else {
                    viewHolder.divider.setVisibility(View.GONE);
                    viewHolder.mAdView.setVisibility(View.GONE);
                }

                // The body view is hidden only when the post has no body text; it is never set
                // back to visible here.
                if (item_art.body.equals("")){
                    viewHolder.body.setVisibility(View.GONE);
                }

                // Old option rows are removed first, because each rebind inflates a fresh row per
                // option.
                viewHolder.poll.removeAllViews();
                if (item_art.poll == 1){
                    viewHolder.ll_votes.setVisibility(View.VISIBLE);
                    try {
                        // poll_text is a JSON array of objects with "t" (option text) and "v"
                        // (vote count). The first pass sums the counts and skips any entry that
                        // fails to parse.
                        final JSONArray jsonArray = new JSONArray(item_art.poll_text);
                        int sum = 0;
                        for (int i = 0; i < jsonArray.length(); i++) {

                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String t = jsonObject.getString("t");
                                int v = jsonObject.getInt("v");
                                sum = sum + v;
                            } catch (JSONException e) {
                            }
                        }
                        // Percentages are Math.round(v·100/sum): counts 3 and 1 give sum 4, so 75
                        // % and 25 %. When every count is 0, v·100.0/0 is NaN, and Math.round then
                        // yields 0.
                        for (int i = 0; i < jsonArray.length(); i++) {

                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                final String t = jsonObject.getString("t");

                                final int v = jsonObject.getInt("v");
                                final View inflate = LayoutInflater.from(ForumMessage.this).inflate(R.layout.layout_poll, null, false);
                                ((TextView) inflate.findViewById(R.id.title)).setText(t);
                                // After a vote the results are shown and the user's own option is
                                // tinted; before voting the bars start empty and each bar carries
                                // its option index as a tag for the click below.
                                if (vote) {
                                    ((TextView) inflate.findViewById(R.id.percent)).setVisibility(View.VISIBLE);
                                    ((TextView) inflate.findViewById(R.id.percent)).setText(""+Math.round(((v * 100.0)/sum)) + " %");
                                    if (i == pos_vote)
                                        ((TextView) inflate.findViewById(R.id.percent)).setTextColor(ContextCompat.getColor(ForumMessage.this, R.color.colorAccent));

                                    ((RoundCornerProgressBar) inflate.findViewById(R.id.progress)).setProgress(Math.round(((v * 100.0)/sum)));
                                }
                                else {
                                    ((TextView) inflate.findViewById(R.id.percent)).setVisibility(View.GONE);
                                    ((RoundCornerProgressBar) inflate.findViewById(R.id.progress)).setProgress(0.0f);
                                    ((RoundCornerProgressBar) inflate.findViewById(R.id.progress)).setTag(i);
                                    ((RoundCornerProgressBar) inflate.findViewById(R.id.progress)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The tag set during binding gives the chosen option
                                            // index as a string, for example "2".
                                            String poss = view.getTag() + "";
                                            final ProgressDialog loading = ProgressDialog.show(ForumMessage.this, null, getString(R.string.please_wait), false, false);
                                            // Only a response of true with non-null poll_data
                                            // counts. The new counts replace poll_text, vote flips
                                            // to true, the POLL row is stored and the poll data is
                                            // saved to preferences. Any other reply returns before
                                            // anything is stored.
                                            voll9 = new VolleyCallback2() {
                                                @Override
                                                public void onSuccess(String result) {
                                                    loading.dismiss();
                                                    try {
                                                        ContentValues cv;
                                                        JSONObject resp = new JSONObject(result);
                                                        if (resp.getBoolean("response"))
                                                        {
                                                            if (!resp.isNull("poll_data")) {
                                                                vote = true;
                                                                item_art.poll_text = resp.getString("poll_data");
                                                                mAdapter.notifyDataSetChanged();
                                                                cv = new ContentValues();
                                                                cv.put("ID_POST", item_art.id);
                                                                cv.put("POS", poss);
                                                            }
                                                            else
                                                                return;
                                                        }
                                                        else
                                                            return;

                                                        // A tag that isn't an integer leaves pos_vote
                                                        // unchanged, but the row is still stored with the
                                                        // raw string.
                                                        try {
                                                            pos_vote = Integer.parseInt(poss);
                                                        }catch (Exception ignored){}

                                                        database.insert("POLL", null, cv);
                                                        sp.edit().putString("poll_data", item_art.poll_text).commit();
                                                        sp.edit().putInt("pos_list", pos_list).commit();
                                                    } catch(JSONException e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            };
                                            voll10 = new VolleyCallbackError() {
                                                @Override
                                                public void onSuccess(VolleyError error) {
                                                    try {
                                                        loading.dismiss();
                                                        Toast.makeText(ForumMessage.this, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            };
                                            // The vote is sent with the post author id, the
                                            // voter's id, the option index and the stored "secure"
                                            // value.
                                            StringRequest postRequest = new StringRequest(Request.Method.POST, POLL_URL, new Utils.SListener2(ForumMessage.this, voll9), new Utils.SListenerError(ForumMessage.this, voll10)) {
                                                @Override
                                                public Map<String, String> getParams() {
                                                    Map<String, String> params = new Hashtable<String, String>();
                                                    params.put("id_user", item_art.id_user + "");
                                                    params.put("id_user_send", my_id + "");
                                                    params.put("id_post", item_art.id + "");
                                                    params.put("poss", poss);
                                                    params.put("lang", lang + "");
                                                    params.put("pass", sp.getString("secure", ""));
                                                    return params;
                                                }
                                            };
                                            // Poll, report, like and upload requests each go on a
                                            // new queue made for that call; page loads, sends and
                                            // notifications use mRequestQueue.
                                            Volley.newRequestQueue(ForumMessage.this).add(postRequest);
                                        }
                                    });
                                }
                                viewHolder.poll.addView(inflate);
                            } catch (JSONException e) {
                            }
                        }
                        // The total shown is the sum from the first pass, over the entries that
                        // parsed.
                        viewHolder.count_votes.setText(sum + "");
                    } catch (Exception e) {
                        Log.e("error", "" + e);
                    }
                }
                else {
                    viewHolder.ll_votes.setVisibility(View.GONE);
                }

                if (forum_notifi) {
                    viewHolder.bookmark.setImageResource(R.drawable.ic_bookmark_white_24dp);
                    viewHolder.bookmark.setColorFilter(ContextCompat.getColor(ForumMessage.this, R.color.colorAccent));
                } else {
                    viewHolder.bookmark.setImageResource(R.drawable.ic_bookmark_border_white_24dp);
                    viewHolder.bookmark.setColorFilter(ContextCompat.getColor(ForumMessage.this, R.color.md_blue_grey_400));
                }

                // The bookmark toggles at once on the device: the local row and the topic
                // subscription change together, with no server round trip. Example topic for
                // language 2 and post 15: "/topics/preg_2_post_id_15".
                viewHolder.bookmark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (forum_notifi) {
                            forum_notifi = false;
                            menu.findItem(R.id.notifi);
                            viewHolder.bookmark.setImageResource(R.drawable.ic_bookmark_border_white_24dp);
                            viewHolder.bookmark.setColorFilter(ContextCompat.getColor(ForumMessage.this, R.color.md_blue_grey_400));

                            database.delete("FORUM_NOTIFI", "ID_POST=" + item_art.id + " AND LANG=" + lang, null);
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/preg_" + lang + "_post_id_" + item_art.id);

                        } else {
                            forum_notifi = true;
                            viewHolder.bookmark.setImageResource(R.drawable.ic_bookmark_white_24dp);
                            viewHolder.bookmark.setColorFilter(ContextCompat.getColor(ForumMessage.this, R.color.colorAccent));

                            // VID stores the intent's "pos" extra, or 0 when absent, along with
                            // the title for listing saved posts.
                            ContentValues cv = new ContentValues();
                            cv.put("VID", b.getInt("pos", 0));
                            cv.put("ID_POST", item_art.id);
                            cv.put("TITLE", item_art.title);
                            cv.put("LANG", lang);

                            database.insert("FORUM_NOTIFI", null, cv);

                            FirebaseMessaging.getInstance().subscribeToTopic("/topics/preg_" + lang + "_post_id_" + item_art.id);
                        }
                    }
                });
                // Reports the post itself. The dialog preselects the index stored under "unit_w".
                // The request then sends the post id and title, with the value 100000000 in both
                // id_comm and user_spam.
                viewHolder.spam.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ForumMessage.this);
                        alertDialog.setSingleChoiceItems(items_spam, sp.getInt("unit_w", 0), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int item) {
                            }
                        }).setTitle(getString(R.string.report_post));
                        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final ProgressDialog loading = ProgressDialog.show(ForumMessage.this, null, getString(R.string.please_wait), false, false);
                                voll13 = new VolleyCallback2() {
                                    @Override
                                    public void onSuccess(String result) {
                                        loading.dismiss();
                                        try {
                                            JSONObject resp = new JSONObject(result);
                                            if (resp.getBoolean("response")) {
                                                Toast.makeText(ForumMessage.this, getString(R.string.send_request_spam), Toast.LENGTH_LONG).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                voll14 = new VolleyCallbackError() {
                                    @Override
                                    public void onSuccess(VolleyError error) {
                                        try {
                                            loading.dismiss();
                                            Toast.makeText(ForumMessage.this, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                };
                                // A reply of true shows a confirmation toast; any other reply is
                                // dropped silently.
                                StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.site + "/set_spam.php",
                                        new Utils.SListener2(ForumMessage.this, voll13),
                                        new Utils.SListenerError(ForumMessage.this, voll14)) {
                                    @Override
                                    public Map<String, String> getParams() {
                                        try {
                                            Map<String, String> params = new Hashtable<String, String>();
                                            params.put("id_post", item_art.id + "");
                                            params.put("id_comm", 100000000 + "");
                                            params.put("user_spam", 100000000+"");
                                            params.put("user_send", sp.getInt("user_id", 0)+"");
                                            params.put("comm", item_art.title);
                                            params.put("lang", lang + "");
                                            params.put("pass", sp.getString("secure", ""));
                                            return params;
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                        return null;
                                    }
                                };
                                Volley.newRequestQueue(ForumMessage.this).add(postRequest);
                            }
                        }).show();
                    }
                });

                viewHolder.title.setText(item_art.title);
                viewHolder.count.setText(item_art.mess + "");
                // Re-sorting clears every row, resets the cursor, picks order 1 (menu1) or 0
                // (menu2), puts the header sentinel back and reloads from the first page,
                // scrolling to the first comment.
                viewHolder.sort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(ForumMessage.this, v);
                        popup.inflate(R.menu.sort);
                        popup.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                // The removal is notified while comms still holds the old rows, so
                                // the count passed is the real number of rows removed.
                                mAdapter.notifyItemRangeRemoved(0, comms.size());
                                comms.clear();
                                last_date = 0;

                                switch (item.getItemId()) {
                                    case R.id.menu1: {
                                        order = 1;
                                        break;
                                    }
                                    case R.id.menu2: {
                                        order = 0;
                                        break;
                                    }
                                }
                                comms.add(new RecForumComment("123", 0, 0, "", "", "", 0, 0, 0, true, true, 0, "", "", 0, "", "", 0, 0, 0));
                                load(true);
                                return false;
                            }
                        });
                        popup.show();
                    }
                });
                // unescapeJava runs before the newline swap, so an escaped "\n" in the stored text
                // also becomes a real line break and then <br/>. The API 24+ overload adds the
                // line-break separator flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    viewHolder.body.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(item_art.body).replace("\n", "<br/>").trim(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE));
                } else {
                    viewHolder.body.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(item_art.body).replace("\n", "<br/>").trim()));
                }
                // Makes anchors in the rendered HTML clickable.
                viewHolder.body.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.name.setText(item_art.name);

                if (item_art.mycity.length() > 0) {
                    viewHolder.city.setVisibility(View.VISIBLE);
                    viewHolder.city.setText(" · " + item_art.mycity);
                } else {
                    viewHolder.city.setVisibility(View.GONE);
                }

                // Opens the author's profile with flag false.
                viewHolder.ava.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        Intent myIntent = new Intent(ForumMessage.this, UserProfile.class);
                        args.putInt("id", item_art.id_user);
                        args.putBoolean("flag", false);
                        myIntent.putExtras(args);
                        startActivity(myIntent);
                    }
                });

                // Heart icon and count colour follow lk; both the icon and the count toggle the
                // like through set_like_thank_post, where flag 0 removes the like and 1 adds it.
                if (lk) {
                    viewHolder.like.setImageResource(R.drawable.ic_favorite_white_24dp);
                    viewHolder.like.setColorFilter(ContextCompat.getColor(ForumMessage.this, R.color.colorAccent));
                    viewHolder.text_like.setTextColor(ContextCompat.getColor(ForumMessage.this, R.color.colorAccent));
                } else {
                    viewHolder.like.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                    viewHolder.like.setColorFilter(ContextCompat.getColor(ForumMessage.this, R.color.md_blue_grey_400));
                    viewHolder.text_like.setTextColor(ContextCompat.getColor(ForumMessage.this, R.color.md_blue_grey_400));
                }

                viewHolder.like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (lk) {
                            set_like_thank_post(0, 0, item_art.id_user, item_art.id);
                        } else {
                            set_like_thank_post(0, 1, item_art.id_user, item_art.id);
                        }
                    }
                });
                viewHolder.text_like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (lk) {
                            set_like_thank_post(0, 0, item_art.id_user, item_art.id);
                        } else {
                            set_like_thank_post(0, 1, item_art.id_user, item_art.id);
                        }
                    }
                });
                // A count of zero or less shows as blank instead of "0".
                viewHolder.text_like.setText(lk_count + "");
                if (lk_count <= 0) {
                    viewHolder.text_like.setText("");
                }

                // With no avatar URL, a colour resource chosen by item_art.pos is shown under the
                // author's first letter. An empty name or an index outside Constants.colors
                // throws, and the catch leaves the view as it was.
                Uri ava = null;
                try {
                    if (item_art.ava.trim().equals("")) {
                        ava = new Uri.Builder().scheme("res").path(String.valueOf(Constants.colors[item_art.pos])).build();
                        viewHolder.letter.setText(item_art.name.substring(0, 1));
                        viewHolder.letter.setVisibility(View.VISIBLE);
                    } else {
                        ava = Uri.parse(item_art.ava);
                        viewHolder.letter.setVisibility(View.GONE);
                    }
                    viewHolder.ava.setImageURI(ava);
                } catch (Exception ignored) {
                }

                // imgs is a ";"-separated list of paths relative to Constants.site, and the count
                // picks the layout: 1 uses img, 2 ll2, 3 ll3 and 4 ll4, and the other containers
                // are hidden. For example, "a.jpg;b.jpg" shows only ll2. Five or more hide all of
                // them, and an all-";" string splits to length 0.
                if (!item_art.imgs.equals("")) {
                    String[] linkImages = item_art.imgs.split(";");
                    if (linkImages.length == 0) {
                        viewHolder.img.setVisibility(View.GONE);
                    }

                    if (linkImages.length == 1) {
                        viewHolder.img.setVisibility(View.VISIBLE);
                        get_image(Constants.site + "/" + linkImages[0], viewHolder.img);
                        viewHolder.img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show_img(0);
                            }
                        });
                    } else {
                        viewHolder.img.setVisibility(View.GONE);
                    }

                    if (linkImages.length == 2) {
                        viewHolder.ll2.setVisibility(View.VISIBLE);
                        get_image(Constants.site + "/" + linkImages[0], viewHolder.img2);
                        viewHolder.img2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show_img(0);
                            }
                        });
                        get_image(Constants.site + "/" + linkImages[1], viewHolder.img3);
                        viewHolder.img3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show_img(1);
                            }
                        });
                    } else {
                        viewHolder.ll2.setVisibility(View.GONE);
                    }

                    if (linkImages.length == 3) {
                        viewHolder.ll3.setVisibility(View.VISIBLE);
                        get_image(Constants.site + "/" + linkImages[0], viewHolder.img4);
                        viewHolder.img4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show_img(0);
                            }
                        });
                        get_image(Constants.site + "/" + linkImages[1], viewHolder.img5);
                        viewHolder.img5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show_img(1);
                            }
                        });
                        get_image(Constants.site + "/" + linkImages[2], viewHolder.img6);
                        viewHolder.img6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show_img(2);
                            }
                        });
                    } else {
                        viewHolder.ll3.setVisibility(View.GONE);
                    }

                    if (linkImages.length == 4) {
                        viewHolder.ll4.setVisibility(View.VISIBLE);
                        get_image(Constants.site + "/" + linkImages[0], viewHolder.img7);
                        get_image(Constants.site + "/" + linkImages[1], viewHolder.img8);
                        get_image(Constants.site + "/" + linkImages[2], viewHolder.img9);
                        get_image(Constants.site + "/" + linkImages[3], viewHolder.img10);
                        viewHolder.img7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show_img(0);
                            }
                        });
                        viewHolder.img8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show_img(1);
                            }
                        });
                        viewHolder.img9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show_img(2);
                            }
                        });
                        viewHolder.img10.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show_img(3);
                            }
                        });
                    } else {
                        viewHolder.ll4.setVisibility(View.GONE);
                    }
                }

                // The Calendar round trip keeps the same instant, so the reference time is just
                // create × 1000 ms. For example, create 1,000 gives 1,000,000 ms whatever the
                // device time zone.
                Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utcCal.setTimeInMillis(item_art.create * 1000L);

                Calendar localCal = Calendar.getInstance(TimeZone.getDefault());
                localCal.setTime(utcCal.getTime());

                viewHolder.v.setReferenceTime(localCal.getTimeInMillis());

            }
            else {
                // Every view state is set explicitly on each bind because comment holders are
                // recycled between rows.
                final MessForumViewHolder viewHolder = (MessForumViewHolder) viewHolder_n;

                viewHolder.ll.setVisibility(View.VISIBLE);
                viewHolder.del.setVisibility(View.GONE);

                if (comms.get(position).body.length() > 0) {
                    viewHolder.body.setVisibility(View.VISIBLE);
                    // Stored comments carry Java escapes, added by escapeJava in send, so they are
                    // unescaped before newlines become <br/> and the text is parsed as HTML.
                    String mess = StringEscapeUtils.unescapeJava(comms.get(position).body.trim()).replace("\n", "<br/>");
                    // Replies get a coloured "@name, " prefix. htmlEncode makes markup in the
                    // recipient's name show as plain text instead of being parsed.
                    if (comms.get(position).id_recipient != 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            viewHolder.body.setText(Html.fromHtml("<font color='#00AA8d'>@" + TextUtils.htmlEncode(comms.get(position).name_recipient) + "</font>, " + mess.trim(), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            viewHolder.body.setText(Html.fromHtml("<font color='#00AA8d'>@" + TextUtils.htmlEncode(comms.get(position).name_recipient) + "</font>, " + mess.trim()));
                        }
                    }
                    else {
                        // Comments without a recipient use the one-argument fromHtml on every API
                        // level.
                        viewHolder.body.setText(Html.fromHtml(mess.trim()));
                    }
                }
                else {
                    viewHolder.body.setVisibility(View.GONE);
                }

                Uri ava = null;
                try {
                    if (comms.get(position).ava.trim().equals("")) {
                        ava = new Uri.Builder().scheme("res").path(String.valueOf(Constants.colors[comms.get(position).pos])).build();
                        viewHolder.letter.setText(comms.get(position).name.substring(0, 1));
                        viewHolder.letter.setVisibility(View.VISIBLE);
                    } else {
                        ava = Uri.parse(comms.get(position).ava);
                        viewHolder.letter.setVisibility(View.GONE);
                    }
                    viewHolder.ava.setImageURI(ava);
                } catch (Exception ignored) {
                }

                viewHolder.ll_childs.removeAllViews();

                viewHolder.name.setText(comms.get(position).name);
                Uri imageUri = null;
                // Comment images are single paths relative to Constants.site; an empty path hides
                // the view.
                if (!comms.get(position).img.equals("")) {
                    viewHolder.image.setVisibility(View.VISIBLE);
                    imageUri = Uri.parse(Constants.site + "/" + comms.get(position).img);
                    viewHolder.image.setImageURI(imageUri);
                } else {
                    viewHolder.image.setVisibility(View.GONE);
                }

                // The listener is set even when the image is hidden. It opens the viewer with the
                // one path as the whole list and position 0.
                viewHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        Intent intent = new Intent(ForumMessage.this, ShowImage.class);
                        b.putInt("vid", 3);
                        b.putString("arr", comms.get(position).img);
                        b.putInt("pos", 0);
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                });

                viewHolder.text_like.setText(comms.get(position).likes + "");
                if (comms.get(position).likes <= 0) {
                    viewHolder.text_like.setText("");
                }

                if (comms.get(position).city.length() > 0) {
                    viewHolder.city.setVisibility(View.VISIBLE);
                    viewHolder.city.setText(" · " + comms.get(position).city);
                } else {
                    viewHolder.city.setVisibility(View.GONE);
                }

                if (comms.get(position).like) {
                    viewHolder.text_like.setTextColor(ContextCompat.getColor(ForumMessage.this, R.color.colorAccent));
                    viewHolder.like.setImageResource(R.drawable.ic_heart_fill);
                    viewHolder.like.setColorFilter(ContextCompat.getColor(ForumMessage.this, R.color.colorAccent));
                } else {
                    viewHolder.like.setImageResource(R.drawable.ic_heart);
                    viewHolder.like.setColorFilter(ContextCompat.getColor(ForumMessage.this, R.color.md_blue_grey_400));
                    viewHolder.text_like.setTextColor(ContextCompat.getColor(ForumMessage.this, R.color.md_blue_grey_400));
                }

                Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utcCal.setTimeInMillis(comms.get(position).timestamp * 1000L);

                Calendar localCal = Calendar.getInstance(TimeZone.getDefault());
                localCal.setTime(utcCal.getTime());

                viewHolder.v.setReferenceTime(localCal.getTimeInMillis());
                viewHolder.body.setMovementMethod(LinkMovementMethod.getInstance());

                // position is captured at bind time and the item is looked up again on click, so
                // the current like flag decides between unlike (0) and like (1).
                viewHolder.like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (comms.get(position).like) {
                            set_like_thank(0, 0, comms.get(position).id_user, comms.get(position).id, position);
                        } else {
                            set_like_thank(0, 1, comms.get(position).id_user, comms.get(position).id, position);
                        }
                    }
                });

                viewHolder.text_like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (comms.get(position).like) {
                            set_like_thank( 0, 0, comms.get(position).id_user, comms.get(position).id, position);
                        } else {
                            set_like_thank( 0, 1, comms.get(position).id_user, comms.get(position).id, position);
                        }
                    }
                });

                // Replying shows the reply bar and points id_recip at the comment's author. The
                // field itself is left as it is, so the reply text is whatever the user types
                // next.
                viewHolder.reply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((LinearLayout) findViewById(R.id.ll_reply)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.reply_name)).setText(comms.get(position).name + ", ");
                        id_recip = comms.get(position).id_user;
                        mess.setFocusable(true);
                        mess.requestFocus();

                        // Kept for the reply notification preview; send unescapes it once more and
                        // cuts it to 120 characters.
                        recip = StringEscapeUtils.unescapeJava(comms.get(position).body.trim()).replace("\n", "<br/>");

                        ((ImageView) findViewById(R.id.reply_close)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((LinearLayout) findViewById(R.id.ll_reply)).setVisibility(View.GONE);
                                id_recip = 0;
                                id_com_edit = 0;
                                recip = "";
                            }
                        });
                    }
                });

                viewHolder.more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(ForumMessage.this, view);
                        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // Age of the comment in milliseconds. A comment posted 23 hours ago gives
                        // 82,800,000 ≤ 86,400,000 and gets the edit/delete menu; one from 25 hours
                        // ago gets comment2.
                        long ageInMillis = date.getTimeInMillis() - comms.get(position).timestamp * 1000L;

                        // Own comments can be edited or deleted during the first 24 hours
                        int menu = R.menu.comment2;
                        if (comms.get(position).id_user == my_id && ageInMillis <= 86400 * 1000){
                            menu = R.menu.comment;
                        }

                        popup.inflate(menu);
                        popup.setOnMenuItemClickListener(new androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    // Edit mode: id_com_edit marks the send as an edit, and
                                    // upload_path keeps the existing image. The recipient is kept
                                    // so the edit preserves the reply target, and the field is
                                    // filled with the unescaped body.
                                    case R.id.menu1: {
                                        ((LinearLayout) findViewById(R.id.ll_reply)).setVisibility(View.VISIBLE);
                                        ((TextView) findViewById(R.id.reply_name)).setText(getString(R.string.edit));
                                        id_recip = comms.get(position).id_recipient;
                                        id_com_edit = comms.get(position).id;
                                        upload_path = comms.get(position).img;
                                        mess.setText(StringEscapeUtils.unescapeJava(comms.get(position).body));
                                        mess.setFocusable(true);
                                        mess.requestFocus();
                                        break;
                                    }
                                    case R.id.menu2: {

                                        // Confirm deletion of the comment
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ForumMessage.this);
                                        alertDialogBuilder.setMessage(getString(R.string.do_you_want_to_delete));
                                        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                // The delete request carries the comment body and
                                                // ids. A successful reply resets the list to order 1
                                                // from the first page; a refusal shows the server's
                                                // "text" message.
                                                final ProgressDialog loading = ProgressDialog.show(ForumMessage.this, null, getString(R.string.please_wait), false, false);
                                                voll11 = new VolleyCallback2() {
                                                    @Override
                                                    public void onSuccess(String result) {
                                                        try {
                                                            // Exceptions in this callback are swallowed.
                                                            // loading.dismiss sits at the end of the try, so a
                                                            // parse failure skips it.
                                                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                                                            JSONObject resp = new JSONObject(result);
                                                            if (resp.getBoolean("response")) {
                                                                comms.clear();
                                                                order = 1;
                                                                last_date = 0;
                                                                comms.add(new RecForumComment("123", 0, 0, "", "", "", 0, 0, 0, true, true, 0, "", "", 0, "", "", 0, 0, 0));

                                                                load(true);
                                                            } else {
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(ForumMessage.this);
                                                                builder.setMessage(resp.getString("text"));
                                                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                    }
                                                                });
                                                                AlertDialog alert = builder.create();
                                                                alert.show();
                                                            }
                                                            loading.dismiss();
                                                        } catch (Exception e1) {
                                                        }
                                                    }
                                                };
                                                voll12 = new VolleyCallbackError() {
                                                    @Override
                                                    public void onSuccess(VolleyError error) {
                                                        try {
                                                            loading.dismiss();
                                                            Toast.makeText(ForumMessage.this, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                };
                                                StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.site + "/delete_comment.php",
                                                        new Utils.SListener2(ForumMessage.this, voll11),
                                                        new Utils.SListenerError(ForumMessage.this, voll12)) {
                                                    @Override
                                                    public Map<String, String> getParams() {
                                                        try {
                                                            Map<String, String> params = new Hashtable<String, String>();
                                                            params.put("comm", comms.get(position).body + "");
                                                            params.put("id_comm", comms.get(position).id + "");
                                                            params.put("id_post", item_art.id + "");
                                                            params.put("id_user", "" + sp.getInt("user_id", 0));
                                                            // secure is Constants.md5 over the "drive"
                                                            // preference, a constant string and the user id; the
                                                            // same "drive" value goes out as "email".
                                                            params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + sp.getInt("user_id", 0)));
                                                            params.put("email", sp.getString("drive", ""));
                                                            params.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                                                            params.put("lang", lang + "");
                                                            params.put("pass", sp.getString("secure", ""));
                                                            return params;
                                                        } catch (Exception e1) {
                                                            e1.printStackTrace();
                                                        }
                                                        return null;
                                                    }
                                                };
                                                Volley.newRequestQueue(ForumMessage.this).add(postRequest);

                                            }
                                        });
                                        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {

                                            }
                                        });

                                        alertDialogBuilder.create().show();
                                        break;
                                    }
                                    // Copies the unescaped body, so the clipboard gets real
                                    // characters instead of escape sequences.
                                    case R.id.menu3: {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText(getResources().getString(R.string.app_name), StringEscapeUtils.unescapeJava(comms.get(position).body));
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(ForumMessage.this, getString(R.string.copy_to_clipboard), Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                    // Reports one comment: the request names the comment, its
                                    // author as user_spam, the reporting user and the unescaped
                                    // body.
                                    case R.id.menu4: {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ForumMessage.this);
                                        alertDialog.setSingleChoiceItems(items_spam, sp.getInt("unit_w", 0), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, final int item) {
                                            }
                                        }).setTitle(getString(R.string.report_comment));
                                        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        });
                                        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                final ProgressDialog loading = ProgressDialog.show(ForumMessage.this, null, getString(R.string.please_wait), false, false);
                                                voll13 = new VolleyCallback2() {
                                                    @Override
                                                    public void onSuccess(String result) {
                                                        loading.dismiss();
                                                        try {
                                                            JSONObject resp = new JSONObject(result);
                                                            if (resp.getBoolean("response")) {
                                                                Toast.makeText(ForumMessage.this, getString(R.string.send_request_spam), Toast.LENGTH_LONG).show();
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                };
                                                voll14 = new VolleyCallbackError() {
                                                    @Override
                                                    public void onSuccess(VolleyError error) {
                                                        try {
                                                            loading.dismiss();
                                                            Toast.makeText(ForumMessage.this, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                                                        } catch (Exception ignored) {
                                                        }
                                                    }
                                                };
                                                StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.site + "/set_spam.php",
                                                        new Utils.SListener2(ForumMessage.this, voll13),
                                                        new Utils.SListenerError(ForumMessage.this, voll14)) {
                                                    @Override
                                                    public Map<String, String> getParams() {
                                                        try {
                                                            Map<String, String> params = new Hashtable<String, String>();
                                                            params.put("id_post", item_art.id + "");
                                                            params.put("id_comm", comms.get(position).id + "");
                                                            params.put("user_send", sp.getInt("user_id", 0)+"");
                                                            params.put("user_spam", comms.get(position).id_user+"");
                                                            params.put("lang", lang + "");
                                                            params.put("comm", StringEscapeUtils.unescapeJava(comms.get(position).body));
                                                            params.put("pass", sp.getString("secure", ""));
                                                            return params;
                                                        } catch (Exception e1) {
                                                            e1.printStackTrace();
                                                        }
                                                        return null;
                                                    }
                                                };
                                                Volley.newRequestQueue(ForumMessage.this).add(postRequest);
                                            }
                                        }).show();
                                        break;
                                    }
                                }
                                // Returning true marks any item click as handled.
                                return true;
                            }
                        });
                        popup.show();
                    }
                });

                // Opens the comment author's profile.
                viewHolder.ava.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        Intent myIntent = new Intent(ForumMessage.this, UserProfile.class);
                        args.putInt("id", comms.get(position).id_user);
                        args.putBoolean("flag", false);
                        myIntent.putExtras(args);
                        startActivity(myIntent);
                    }
                });
            }
        }

        /**
         * Reopens the paging gate; load calls it only after a non-empty page or after an error.
         */
        public void setLoaded() {
            loading = true;
        }
    }

    /**
     * Posts a new comment, or an edit when id_com_edit is non-zero. It needs a signed-in user,
     * non-empty field text or an uploaded image path, and no other send in flight.
     */
    public void send(final String message) {
        if (sp.getInt("user_id", 0) != 0) {
            // The check reads the field, not the message argument. An image-only post passes
            // because upload_path is already set when the upload callback calls send.
            if (mess.getText().toString().trim().length() > 0 || !upload_path.equals("")) {
                if (send_mess){
                    send_mess = false;
                    mess.setEnabled(false);
                    final ProgressDialog loading = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);

                    final String toServerUnicodeEncoded = StringEscapeUtils.escapeJava(message.trim());

                    String ADD_COMMENT_URL = Constants.site + "/add_forum_new_comment.php";

                    // send_mess is reset before parsing, so a malformed response still allows
                    // another attempt.
                    voll17 = new VolleyCallback2() {
                        @Override
                        public void onSuccess(String result) {
                            send_mess = true;
                            try {
                                ForumMessage.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                                JSONObject resp = new JSONObject(result);
                                if (resp.getBoolean("response")) {
                                    // Edits notify nobody; only a new comment sends notifications.
                                    if (id_com_edit == 0) {
                                        // Notify the replied-to user first, then the post's subscribers
                                        Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                        if (ForumMessage.this.recip.length() > 0) {
                                            String rec = StringEscapeUtils.unescapeJava(ForumMessage.this.recip.trim()).replace("\n", "<br/>");
                                            // The preview is cut to 120 characters. vid "1"
                                            // targets the recipient's user topic, for example
                                            // "/topics/preg_1_user_id_7".
                                            send_message( "send_notifi_forum.php", item_art.id + "", message, rec.length() > 120 ? rec.substring(0, 120) : rec, sp.getString("drive", ""),  "/topics/preg_" + lang + "_user_id_" + id_recip, "1", sp.getString("user_name", "user"), sp.getString("ava", ""), utcCal.getTimeInMillis(), sp.getString("letter", "0"), upload_path);
                                        }
                                        // vid "2" targets everyone subscribed to the post's topic,
                                        // with the post title as the preview.
                                        send_message( "send_notifi_forum.php", item_art.id + "", message, item_art.title, sp.getString("drive", ""), "/topics/preg_" + lang + "_post_id_" + item_art.id, "2", sp.getString("user_name", "user"), sp.getString("ava", ""), utcCal.getTimeInMillis(), sp.getString("letter", "0"), upload_path);
                                    }
                                    // The list is rebuilt from the first page in order 1, so the
                                    // new or edited comment comes in from the server rather than
                                    // being inserted locally.
                                    comms.clear();
                                    order = 1;
                                    last_date = 0;
                                    comms.add(new RecForumComment("123", 0, 0, "", "", "", 0, 0, 0, true, true, 0, "", "", 0, "", "", 0, 0, 0));

                                    load(true);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ForumMessage.this);
                                    builder.setMessage(resp.getString("text"));
                                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                // Reached whether the server accepted or refused the comment. In
                                // both cases the compose state is cleared: text, attachment,
                                // links, reply target and edit id.
                                loading.dismiss();

                                ((RelativeLayout) findViewById(R.id.rl_photo)).setVisibility(View.GONE);

                                mess.setEnabled(true);
                                mess.setText("");
                                text_mess = "";
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mess.getWindowToken(), 0);
                                mess.clearFocus();
                                upload_path = "";
                                upload_name = "";
                                id_com_edit = 0;

                                arr_link.clear();

                                id_recip = 0;
                                recip = "";
                                ((LinearLayout) findViewById(R.id.ll_reply)).setVisibility(View.GONE);
                                rep_id = 0;
                            } catch (Exception e1) {
                                loading.dismiss();
                            }
                        }
                    };
                    // On a network failure the input is re-enabled and the guard released, but the
                    // text and attachment are kept so the user can retry.
                    voll18 = new VolleyCallbackError() {
                        @Override
                        public void onSuccess(VolleyError error) {
                            Toast.makeText(ForumMessage.this, error.toString(), Toast.LENGTH_LONG).show();
                            send_mess = true;
                            mess.setEnabled(true);
                            loading.dismiss();
                        }
                    };
                    StringRequest postRequest = new StringRequest(Request.Method.POST, ADD_COMMENT_URL,
                            new Utils.SListener2(ForumMessage.this, voll17),
                            new Utils.SListenerError(ForumMessage.this, voll18)) {
                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id_recipient", id_recip + "");
                            params.put("id_post", item_art.id + "");
                            params.put("comm", toServerUnicodeEncoded);
                            // "comm2" carries the unescaped text, which the server receives
                            // alongside the escaped "comm".
                            params.put("comm2", message);
                            params.put("link_img", upload_path);
                            params.put("id_user", sp.getInt("user_id", 0) + "");
                            params.put("secure", Constants.md5(sp.getString("drive", "") + "SECURE_SALT_PLACEHOLDER" + sp.getInt("user_id", 0)));
                            params.put("pass", sp.getString("secure", ""));
                            params.put("email", sp.getString("drive", ""));
                            params.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                            params.put("title_mess", item_art.title);
                            params.put("lang", lang + "");
                            // "0" means a new comment; any other value is the id of the comment
                            // being edited.
                            params.put("edit", id_com_edit + "");
                            params.put("title_mess2", getString(R.string.answer_your));
                            return params;
                        }
                    };
                    // Zero initial timeout, with Volley's default retry count and backoff
                    // multiplier.
                    postRequest.setRetryPolicy(new DefaultRetryPolicy(
                            0,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    mRequestQueue.add(postRequest);
                }
            }
        }
    }

    /**
     * Fire-and-forget notification: posts the notification fields to the given page under
     * Constants.site. Both callbacks are empty, so success and failure alike leave no trace in the
     * UI.
     */
    public void send_message( final String page, final String id, final String m, final String t, final String email, final String topic, final String vid, final String name, final String ava, final long time, final String letter, final String img){
        voll3 = new VolleyCallback2() {
            @Override
            public void onSuccess(String result) {
            }
        };
        voll4 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
            }
        };

        String url = Constants.site + "/" + page;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Utils.SListener2(ForumMessage.this, voll3), new Utils.SListenerError(ForumMessage.this, voll4)) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", id);
                params.put("m", m);
                params.put("t", t);
                params.put("name", name);
                params.put("ava", ava);
                params.put("img", img);
                params.put("time", time + "");
                params.put("letter", letter);
                params.put("vid", vid);
                params.put("email", email);
                params.put("topic", topic);
                params.put("lang", lang + "");
                params.put("pass", sp.getString("secure", ""));
                return params;
            }
        };
        mRequestQueue.add(postRequest);
    }

    /**
     * Uploads one image file as Base64 in a form field. On success it records the server link and
     * name, then calls send(text_mess) to post the comment that references it.
     */
    private void uploadImage(final String selectedPath) {
        final ProgressDialog loading = ProgressDialog.show(this, getString(R.string.uploading), getString(R.string.please_wait), false, false);
        voll15 = new VolleyCallback2() {
            @Override
            public void onSuccess(String result) {
                try {
                    loading.dismiss();
                    JSONObject resp = new JSONObject(result);
                    // A reply of false dismisses the dialog and does nothing else, so the comment
                    // is not sent and the attachment stays.
                    if (resp.getBoolean("response")) {
                        upload_path = resp.getString("link");
                        upload_name = resp.getString("name");
                        send(text_mess);
                        images.clear();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        voll16 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                try {
                    loading.dismiss();
                    Toast.makeText(ForumMessage.this, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }
        };
        StringRequest postRequest = new StringRequest(Request.Method.POST, UPLOAD_URL,
                new Utils.SListener2(ForumMessage.this, voll15),
                new Utils.SListenerError(ForumMessage.this, voll16)) {
            // Volley calls getParams while building the request body on its network thread, so the
            // decode, rotate and compress work runs off the main thread.
            @Override
            public Map<String, String> getParams() {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // If the EXIF read fails, ei stays null. The getAttributeInt call then throws,
                    // the outer catch logs it and getParams returns null.
                    ExifInterface ei = null;
                    try {
                        ei = new ExifInterface(selectedPath);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    Bitmap bitmap = BitmapFactory.decodeFile(selectedPath, options);
                    // Constants.rotateBitmap takes the EXIF orientation so the photo is upright
                    // before encoding; 1000.0f is passed through as given.
                    bitmap = Constants.rotateBitmap(bitmap, 1000.0f, orientation);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // JPEG at quality 80.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    Calendar cal = Calendar.getInstance();
                    // Base64.DEFAULT inserts line breaks every 76 characters.
                    String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    // File name: the user id, an underscore, a 32-hex-digit UUID without dashes
                    // and ".jpeg", so names stay unique per upload.
                    String imageName = sp.getInt("user_id", 0) + "_" + UUID.randomUUID().toString().replaceAll("-", "") + ".jpeg";
                    Map<String, String> params = new Hashtable<String, String>();
                    params.put("image", encodedImage);
                    params.put("name", imageName);
                    // The folder is year/month/day, where Calendar.MONTH counts from 0: day 5 of
                    // the third month gives "uploads_image/<year>/2/5".
                    params.put("dir", "uploads_image" + "/" + cal.get(Calendar.YEAR) + "/" + cal.get(Calendar.MONTH) + "/" + cal.get(Calendar.DAY_OF_MONTH));

                    return params;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return null;
            }
        };
        Volley.newRequestQueue(this).add(postRequest);
    }

    /**
     * Likes (flag 1) or unlikes (flag 0) the comment at position. Any successful response,
     * whatever its body, updates the local row, the like flag and the count by one.
     */
    public void set_like_thank(final int vid, final int flag, final int id_user, final int id, final int position) {
        final ProgressDialog loading = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        voll9 = new VolleyCallback2() {
            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                // comms.get(position) is read when the response arrives, so a reload in between
                // points it at whatever now sits at that index.
                if (flag == 0) {
                    database.delete("LIKE_FORUM", "VID=2 AND ID_P_C=" + comms.get(position).id + " AND LANG=" + lang, null);

                    comms.get(position).like = false;
                    comms.get(position).likes = comms.get(position).likes - 1;
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("ID_P_C", comms.get(position).id);
                    cv.put("LANG", lang);
                    cv.put("VID", "2");
                    database.insert("LIKE_FORUM", null, cv);

                    comms.get(position).likes = comms.get(position).likes + 1;
                    comms.get(position).like = true;
                }
                // A full rebind rather than notifyItemChanged, which also redraws the header.
                mAdapter.notifyDataSetChanged();
            }
        };
        voll10 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                try {
                    loading.dismiss();
                    Toast.makeText(ForumMessage.this, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }
        };
        StringRequest postRequest = new StringRequest(Request.Method.POST, LIKE_URL, new Utils.SListener2(ForumMessage.this, voll9), new Utils.SListenerError(ForumMessage.this, voll10)) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new Hashtable<String, String>();
                params.put("like", vid + "");
                params.put("flag", flag + "");
                params.put("id_user", id_user + "");
                params.put("id_user_send", my_id + "");
                params.put("id_comm", id + "");
                params.put("lang", lang + "");
                params.put("pass", sp.getString("secure", ""));
                return params;
            }
        };
        Volley.newRequestQueue(this).add(postRequest);
    }

    /**
     * Likes or unlikes the post. Any successful response updates lk, lk_count and the VID=1 row,
     * and saves the count and list position for the previous screen.
     */
    public void set_like_thank_post(final int vid, final int flag, final int id_user, final int id) {
        final ProgressDialog loading = ProgressDialog.show(this, null, getString(R.string.please_wait), false, false);
        voll7 = new VolleyCallback2() {
            @Override
            public void onSuccess(String result) {
                loading.dismiss();

                if (flag == 0) {
                    database.delete("LIKE_FORUM", "VID=1 AND ID_P_C=" + item_art.id + " AND LANG=" + lang, null);

                    lk = false;
                    lk_count--;
                }
                else {
                    ContentValues cv = new ContentValues();
                    cv.put("ID_P_C", item_art.id);
                    cv.put("LANG", lang);
                    cv.put("VID", "1");
                    database.insert("LIKE_FORUM", null, cv);

                    lk_count++;
                    lk = true;
                }
                // Saved under "likes" and "pos_list" so the list screen can show the new count on
                // the matching entry.
                sp.edit().putInt("likes", lk_count).commit();
                sp.edit().putInt("pos_list", pos_list).commit();

                mAdapter.notifyDataSetChanged();
            }
        };
        voll8 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                try {
                    loading.dismiss();
                    Toast.makeText(ForumMessage.this, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }
        };
        // The post author id is taken from item_art, and the like flag and voter id come from the
        // arguments and my_id.
        StringRequest postRequest = new StringRequest(Request.Method.POST, LIKE_POST_URL, new Utils.SListener2(ForumMessage.this, voll7), new Utils.SListenerError(ForumMessage.this, voll8)) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new Hashtable<String, String>();
                params.put("like", vid + "");
                params.put("flag", flag + "");
                params.put("id_user", item_art.id_user + "");
                params.put("id_user_send", my_id + "");
                params.put("id_post", item_art.id + "");
                params.put("lang", lang + "");
                params.put("pass", sp.getString("secure", ""));
                return params;
            }
        };
        Volley.newRequestQueue(this).add(postRequest);
    }

    /**
     * Opens the full-screen viewer with the whole ";"-separated image string and the index of the
     * tapped image.
     */
    public void show_img(int pos) {
        Bundle args = new Bundle();
        Intent intent = new Intent(this, ShowImage.class);
        args.putInt("vid", 3);
        args.putString("arr", item_art.imgs);
        args.putInt("pos", pos);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Loads one header image through Fresco, downscaled to 400×400 with progressive rendering.
     */
    public void get_image(final String url, final SimpleDraweeView draweeView) {
        final Uri uri = Uri.parse(url);

        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable)
            {
                // Once the final image is in the view, the URI is evicted from Fresco's memory
                // cache, so the bitmaps aren't kept beyond this view.
                Fresco.getImagePipeline().evictFromMemoryCache(uri);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
            }
        };

        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).setProgressiveRenderingEnabled(true).setResizeOptions(new ResizeOptions(400, 400)).build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setControllerListener(controllerListener).build();
        // Any exception from attaching the controller is swallowed and the view keeps its previous
        // image.
        try {
            draweeView.setController(controller);
        }
        catch (Exception e){}
    }


    /**
     * Send is enabled and accent-coloured only while the field has at least one character. Spaces
     * count here, though the click handler later drops blank text.
     */
    public void check_sel(){
        if (mess.length() > 0){
            ((TextView) findViewById(R.id.send_text)).setTextColor(ContextCompat.getColor(ForumMessage.this, R.color.colorAccent));
            ((TextView) findViewById(R.id.send_text)).setEnabled(true);
        }
        else{
            ((TextView) findViewById(R.id.send_text)).setTextColor(ContextCompat.getColor(ForumMessage.this, R.color.md_grey_400));
            ((TextView) findViewById(R.id.send_text)).setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored so the bookmark handler can reach it.
        getMenuInflater().inflate(R.menu.forum_post, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes the screen; refresh does the same reset as a successful post: order 1,
        // cursor 0, header sentinel re-added and a reload.
        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.refresh) {
            comms.clear();
            order = 1;
            last_date = 0;
            comms.add(new RecForumComment("123", 0, 0, "", "", "", 0, 0, 0, true, true, 0, "", "", 0, "", "", 0, 0, 0));

            load(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // While offline, any successful result is refused with a toast before it is handled,
            // so the picked image is dropped.
            if (!isDeviceOnline()) {
                Toast.makeText(ForumMessage.this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();
                return;
            }
            if (requestCode == RC_CODE_PICKER && resultCode == RESULT_OK && data != null) {
                // Replaces the attachment list with the picker's result and shows the preview
                // panel.
                images = (ArrayList<Image>) ImagePicker.getImages(data);
                for (int i = 0; i < images.size(); i++) {
                    ((RelativeLayout) findViewById(R.id.rl_photo)).setVisibility(View.VISIBLE);
                    // Every picked image is loaded into the same add_img view at 200×200, so with
                    // more than one the last one stays visible.
                    ImageRequest imageRequest =
                            ImageRequestBuilder
                                    .newBuilderWithSource(Uri.fromFile(new File(images.get(i).getPath())))
                                    .setProgressiveRenderingEnabled(true)
                                    .setResizeOptions(new ResizeOptions(200, 200))
                                    .build();
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .build();
                    ((SimpleDraweeView) findViewById(R.id.add_img)).setController(controller);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on return, for example from Signin, so permission checks and request parameters
        // use the current user.
        my_id = sp.getInt("user_id", 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaches the adapter so the RecyclerView drops its references to the holders and the
        // adapter.
        mRecycler.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holder for the null placeholder row; onBindViewHolder only sets its bar to indeterminate.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);

            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
        }
    }

    private Period calcDiff( Date startDate, Date endDate )
    {
        Calendar nowDate = Calendar.getInstance();
        DateTime now = new DateTime(nowDate);
        // A null date is passed on as null, which Joda's Period constructor treats as the current
        // instant.
        DateTime start = startDate == null ? null : new DateTime( startDate );
        DateTime end = endDate == null ? null : new DateTime( endDate );
        return new Period( start, end );
    }
}
