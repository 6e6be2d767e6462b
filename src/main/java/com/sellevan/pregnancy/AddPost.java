/*
 * Activity for composing a forum post with a title, a body, inline links and up to four picked
 * photos. Each photo is uploaded as soon as it is picked. Its server path, name and picker Image
 * go into three parallel lists that the grid adapter, deleteImg and the send request all read by
 * the same index. Sending posts the form once, guarded by flag_send. On success it requests a push
 * notification, updates the local SQLite tables and subscribes to the new post's topic. Leaving
 * through back or close asks the server to delete every uploaded photo.
 */
package com.sellevan.pregnancy;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextThemeWrapper;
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
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sellevan.pregnancy.other.ToolbarHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all form state in public fields shared by the anonymous listeners, the Volley callbacks
 * and the inner Adapter.
 */
public class AddPost extends AppCompatActivity {
    public Toolbar toolbar;
    public EditText title, body;
    public SharedPreferences sp;
    public Bundle b;
    public int vid, city;
    public RecyclerView recyclerView;
    public Adapter adapter;
    public Bitmap bitmap;
    /**
     * Raw link texts added through the link dialog, in insertion order; on send each one turns its
     * matching "[link:...]" marker in the body into an anchor or plain text.
     */
    public ArrayList<String> arr_link = new ArrayList<>();
    public String[] cat_forum;
    public String[] titles;
    /**
     * 2 when the device language is Russian, otherwise 1; sent with the post and used in topic
     * names.
     */
    public int lang = 1;
    /**
     * Built in onCreate but not used by the code here; upload and send each show their own
     * ProgressDialog.
     */
    public ProgressDialog Progress;

    /**
     * Queue on the application context, used only by send_message; the other requests create a
     * fresh queue on the activity.
     */
    public RequestQueue mRequestQueue;


    /**
     * Opens the multi-select picker with a limit of 4 and the current images as its origin, so
     * already-uploaded photos show as selected; the result arrives in onActivityResult under
     * RC_CODE_PICKER.
     */
    public void start() {
        new ImagePicker.ImagePickerWithActivity(this)
                .folderMode(true)
                .folderTitle("Folder")
                .imageTitle("Tap to select")
                .multi()
                .limit(4)
                .showCamera(true)
                .imageDirectory("Camera")
                .origin(images)
                .start(RC_CODE_PICKER);
    }

    //images
    public static final int RC_CODE_PICKER = 2000;
    /**
     * images, path_images and names are index-aligned: entry i of each describes the same uploaded
     * photo, and they only grow together in uploadImage's success branch.
     */
    public ArrayList<Image> images = new ArrayList<>();
    public ArrayList<String> path_images = new ArrayList<>();
    public ArrayList<String> names = new ArrayList<>();
    public String UPLOAD_URL = Constants.site + "/uploadImage.php";
    public String DELETE_URL = Constants.site + "/deleteImage.php";

    /**
     * Encodes one picked photo and POSTs it to UPLOAD_URL behind a non-cancelable dialog; the
     * lists change only when the server's JSON says "response" is true.
     */
    private void uploadImage(final Image picked) {
        final String path = picked.getPath();
        final ProgressDialog loading = ProgressDialog.show(this, "Uploading...", "Please wait...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UPLOAD_URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        loading.dismiss();

                        try {
                            JSONObject jo = new JSONObject(s);
                            // Appends to all three lists before notifying the adapter, keeping
                            // their indexes aligned; a false response or unparsable JSON leaves
                            // them unchanged with no message to the user.
                            if (jo.getBoolean("response")) {
                                path_images.add(jo.getString("link"));
                                names.add(jo.getString("name"));
                                images.add(picked);
                                adapter.notifyDataSetChanged();
                                bitmap = null;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loading.dismiss();

                        try {
                            // getMessage() can be null for some Volley errors; the empty catch
                            // then swallows the exception, so no toast is shown.
                            Toast.makeText(AddPost.this, volleyError.getMessage().toString(), Toast.LENGTH_LONG).show();

                        } catch (Exception e) {

                        }
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                // Runs when Volley builds the request body, so decoding, rotating and compressing
                // the photo happens at send time rather than at pick time.
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    ExifInterface exif = null;
                    try {
                        // If EXIF reading fails, exif stays null and the next line throws; the
                        // outer catch then prints the trace and returns null instead of a
                        // parameter map.
                        exif = new ExifInterface(path);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    // Decodes the full file as ARGB_8888 and passes it through
                    // Constants.rotateBitmap with the EXIF orientation before compressing it.
                    bitmap = Constants.rotateBitmap(BitmapFactory.decodeFile(path, options), 1000f, orientation);

                    ByteArrayOutputStream dat = new ByteArrayOutputStream();
                    // Re-encodes as JPEG at quality 80; Base64.DEFAULT below wraps the output in
                    // lines of 76 characters.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, dat);
                    byte[] im = dat.toByteArray();
                    final Calendar cal = Calendar.getInstance();

                    String image = Base64.encodeToString(im, Base64.DEFAULT);

                    //Getting Image Name
                    String name = sp.getInt("user_id", 0) + "_" + UUID.randomUUID().toString().replaceAll("-", "") + ".jpeg";

                    //Creating parameters
                    Map<String, String> params = new Hashtable<String, String>();

                    //Adding parameters
                    params.put(KEY_IMAGE, image);
                    params.put(KEY_NAME, name);

                    // Server folder by year/month/day; Calendar.MONTH counts from 0, so a photo
                    // taken in March goes under month segment 2.
                    params.put("dir", "uploads_image/" + cal.get(Calendar.YEAR) + "/" + cal.get(Calendar.MONTH) + "/" + cal.get(Calendar.DAY_OF_MONTH));


                    //returning parameters
                    return params;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };

        //Creating a Request Queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        //Adding request to the queue
        requestQueue.add(stringRequest);
    }

    public String KEY_IMAGE = "image";
    public String KEY_NAME = "name";

    /**
     * Asks the server to delete the photo at position. With flag true, the entry is also dropped
     * from all three lists once the server answers; with flag false the lists stay as they are,
     * which suits callers that are leaving the screen.
     */
    public void deleteImg(int position, boolean flag) {
        final int pos = position;
        final boolean internalFlag = flag;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, DELETE_URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (internalFlag) {
                            // Removes the same index from every parallel list so the adapter,
                            // later deletes and the send request still line up.
                            path_images.remove(pos);
                            names.remove(pos);
                            images.remove(pos);
                            adapter.notifyDataSetChanged();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        try {
                            Toast.makeText(AddPost.this, volleyError.getMessage().toString(), Toast.LENGTH_LONG).show();

                        } catch (Exception e) {

                        }
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new Hashtable<String, String>();
                params.put("id", sp.getInt("user_id", 0) + "");
                // Reads the path and name by index at request time, not when deleteImg was called.
                params.put("path", path_images.get(pos));
                params.put("name", names.get(pos));

                //returning parameters
                return params;
            }
        };

        //Creating a Request Queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        //Adding request to the queue
        requestQueue.add(stringRequest);
    }

    /**
     * True only when there is an active network and it reports connected; a null NetworkInfo (no
     * network) gives false.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public String[] tit;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (!isDeviceOnline()) {

                Toast.makeText(this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();

            } else {

                if (requestCode == RC_CODE_PICKER && resultCode == RESULT_OK && data != null) {
                    ArrayList<Image> picked = (ArrayList<Image>) ImagePicker.getImages(data);
                    for (int i = 0; i < picked.size(); i++) {
                        // Skips images already present in images, so reselecting an uploaded photo
                        // through origin does not upload it twice; each new photo starts its own
                        // upload and dialog.
                        if (!images.contains(picked.get(i)))
                            uploadImage(picked.get(i));
                    }

                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; the loop then fires server deletes with flag false,
        // so the lists are left untouched while it iterates.
        super.onBackPressed();
        if (path_images.size() > 0) {
            for (int i = 0; i < path_images.size(); i++) {
                deleteImg(i, false);
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_post);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Any language other than "ru" falls back to 1.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            lang = 2;
        } else {
            lang = 1;
        }
        // tit and cat_forum are loaded from the same array; tit supplies the category title for
        // notifications and cat_forum the header label.
        tit = getResources().getStringArray(R.array.cat_forum);
        Progress = new ProgressDialog(this);
        Progress.setCancelable(false);
        Progress.setMessage(getString(R.string.please_wait));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper.setupToolbar(AddPost.this, toolbar, true, false, R.drawable.ic_close_white_24dp);
        toolbar.setTitle(getString(R.string.add_article));
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        cat_forum = getResources().getStringArray(R.array.cat_forum);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        b = getIntent().getExtras();
        // Without extras, vid and city stay 0, and the send check later refuses to post.
        if (b != null) {
            vid = b.getInt("vid", 0);
            city = b.getInt("city", 0);
            ((TextView) findViewById(R.id.in))
                    .setText(getString(R.string.new_post_in) + " \"" + cat_forum[vid] + " \"");
        }

        title = (EditText) findViewById(R.id.title);
        body = (EditText) findViewById(R.id.body);
        ((ImageView) findViewById(R.id.photo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user_id 0 means not signed in; the picker opens only for a signed-in user,
                // otherwise Signin is started.
                if (sp.getInt("user_id", 0) != 0) {

                    start();
                } else {
                    startActivity(new Intent(AddPost.this, Signin.class));
                }
            }
        });

        ((ImageView) findViewById(R.id.add_link)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(AddPost.this);
                builder.setTitle(getString(R.string.add_link));
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.add_link, null);
                builder
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String txt = ((EditText) layout.findViewById(R.id.link)).getText().toString();
                                // Blank input is ignored. Otherwise the raw text is stored and a "
                                // [link:text]" marker is appended to the body, for the send step
                                // to find later.
                                if (txt.trim().length() > 0) {
                                    arr_link.add(txt);
                                    body.setText(body.getText() + " [link:" + txt + "]");
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                builder.create();
                builder.show();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_post, menu);
        return true;
    }

    /**
     * Prevents a second send while one is in flight; cleared to false just before the request and
     * set back to true in both Volley listeners.
     */
    public boolean flag_send = true;
    public String text_mess;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.send:
                // Send needs a signed-in user, a connection, a non-blank title and body, no send
                // in progress, and a forum category or a city (vid or city nonzero).
                if (sp.getInt("user_id", 0) != 0) {
                    if (!isDeviceOnline()) {

                        Toast.makeText(AddPost.this, getString(R.string.no_conn), Toast.LENGTH_LONG).show();

                    } else {

                        text_mess = body.getText().toString();
                        if (!title.getText().toString().trim().equals("") && !body.getText().toString().trim().equals("") && flag_send && (vid != 0 || city != 0)) {

                            // HTML-escapes the whole body first, so user text cannot inject
                            // markup; only the link markers below are turned into tags.
                            text_mess = TextUtils.htmlEncode(text_mess);
                            if (arr_link.size() > 0) {
                                for (int i = 0; i < arr_link.size(); i++) {
                                    // The link is escaped the same way as the body, and "[link:"
                                    // and "]" are left unchanged by htmlEncode, so the search
                                    // string matches the escaped marker. A marker the user edited
                                    // is not found and stays as text.
                                    String link = TextUtils.htmlEncode(arr_link.get(i));
                                    text_mess = text_mess.replace("[link:" + link + "]",
                                            isWebLink(arr_link.get(i)) ? "<a href='" + link + "'>" + link + "</a>" : link);
                                }
                            }
                            flag_send = false;
                            final ProgressDialog loading = ProgressDialog.show(AddPost.this, null, getString(R.string.please_wait), false, false);
                            StringRequest stringRequest = new StringRequest(Request.Method.POST, ADD_URL,
                                    new com.android.volley.Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String s) {
                                            flag_send = true;
                                            loading.dismiss();
                                            try {

                                                JSONObject jOb = new JSONObject(s);
                                                if (jOb.getBoolean("response")) {
                                                    String channel = "";
                                                    // A city post (vid 0) goes to the city topic, e.g.
                                                    // city 5 gives "/topics/preg_post_city_5";
                                                    // otherwise, e.g. lang 2 and vid 3, it goes to
                                                    // "/topics/preg_post_2_1_3".
                                                    if (vid == 0) {
                                                        channel = "/topics/preg_post_city_" + city;
                                                    } else {
                                                        channel = "/topics/preg_post_" + lang + "_1_" + vid;
                                                    }

                                                    // Notification request carrying the new post id,
                                                    // title, category title and sender's stored "drive"
                                                    // value; the last argument "1" fills send_message's
                                                    // own vid parameter, not the vid field.
                                                    send_message("send_notifi_forum.php", (jOb.getInt("id_post")) + "", title.getText().toString(), tit[vid],
                                                            sp.getString("drive", ""), channel, "1");

                                                    DB mDatabaseHelper = new DB(AddPost.this);
                                                    SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

                                                    // Raises the local post count of this category's
                                                    // FORUM row and sets the "update" preference flag.
                                                    db.execSQL("UPDATE FORUM SET TOTAL=TOTAL+1  WHERE VID=?", new String[]{vid + ""});
                                                    sp.edit().putBoolean("update", true).commit();


                                                    ContentValues values = new ContentValues();
                                                    values.put("VID", vid);
                                                    values.put("ID_POST", jOb.getInt("id_post"));
                                                    values.put("TITLE", title.getText().toString());
                                                    values.put("LANG", lang);
                                                    // Records the new post in FORUM_NOTIFI with its
                                                    // category, server id, title and language.
                                                    db.insert("FORUM_NOTIFI", null, values);
                                                    db.close();

                                                    AddPost.this.finish();
                                                    // Subscribes to a topic for this post, e.g. lang 1
                                                    // and id 42 give "/topics/preg_1_post_id_42"; this
                                                    // runs after finish() is called, in the same
                                                    // callback.
                                                    FirebaseMessaging.getInstance().subscribeToTopic("/topics/preg_" + lang + "_post_id_" + jOb.getInt("id_post"));

                                                } else {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(AddPost.this);
                                                    // A refused post shows the server's "text" message,
                                                    // and the form stays open so the user can edit and
                                                    // send again.
                                                    builder.setMessage(jOb.getString("text"));
                                                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    };
                                                    builder.setPositiveButton("Ok", okListener);
                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                    new com.android.volley.Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            flag_send = true;
                                            loading.dismiss();
                                            try {
                                                Toast.makeText(AddPost.this, volleyError.getMessage().toString(), Toast.LENGTH_LONG).show();

                                            } catch (Exception e) {

                                            }
                                        }
                                    }) {
                                @Override
                                public Map<String, String> getParams() {
                                    // Joins the uploaded paths into one string with ';' after
                                    // each, e.g. ["a.jpg", "b.jpg"] gives "a.jpg;b.jpg;".
                                    String imgs = "";
                                    for (int i = 0; i < path_images.size(); i++) {
                                        if (i <= path_images.size())
                                            imgs += path_images.get(i) + ";";
                                        else
                                            imgs += path_images.get(i);
                                    }
                                    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                    Map<String, String> params = new Hashtable<String, String>();
                                    params.put("id_user", sp.getInt("user_id", 0) + "");
                                    params.put("title", title.getText().toString().trim());
                                    // descr is the trimmed HTML-encoded body escaped with Java
                                    // string escapes; descr2 is the same body untrimmed and
                                    // without the Java escaping.
                                    params.put("descr", StringEscapeUtils.escapeJava(text_mess.trim()));
                                    params.put("descr2", text_mess);
                                    params.put("imgs", imgs);
                                    // A city is sent only for city posts (vid 0); category posts
                                    // send city "0".
                                    params.put("city", (vid == 0) ? (city + "") : (0 + "") + "");
                                    params.put("vid", vid + "");
                                    params.put("lang", lang + "");
                                    // An MD5 hash of the stored "drive" value, a fixed string and
                                    // the user id, sent together with the stored "secure"
                                    // preference as "pass".
                                    params.put("secure", Constants.md5(sp.getString("drive", "") + "APP_SECRET_SALT" + sp.getInt("user_id", 0)));
                                    params.put("pass", sp.getString("secure", ""));
                                    params.put("email", sp.getString("drive", ""));
                                    params.put("title_notifi", tit[vid]);
                                    params.put("device_id", deviceId);
                                    return params;
                                }
                            };


                            RequestQueue requestQueue = Volley.newRequestQueue(AddPost.this);
                            //Adding request to the queue
                            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            requestQueue.add(stringRequest);
                        }

                    }
                } else {
                    startActivity(new Intent(AddPost.this, Signin.class));
                }

                return true;

            default:
                // Any other menu item, including the toolbar close icon, deletes the uploaded
                // photos on the server and finishes without posting.
                if (path_images.size() > 0) {
                    for (int i = 0; i < path_images.size(); i++) {
                        deleteImg(i, false);
                    }
                }
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public String ADD_URL = Constants.site + "/add_post.php";

    /**
     * A link with no scheme, such as a bare host name, counts as a web link, as do http and https
     * in any letter case.
     */
    private static boolean isWebLink(String link) {
        String scheme = Uri.parse(link.trim()).getScheme();
        return scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
    }

    /**
     * Shows uploaded photos in the two-column grid; its item count is path_images.size(), so it
     * reflects only photos the server accepted.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        public Uri uri = null;

        public Adapter() {

        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView img;
            public ImageView del;

            public MyViewHolder(View view) {
                super(view);
                img = (SimpleDraweeView) view.findViewById(R.id.img);
                del = (ImageView) view.findViewById(R.id.del);
            }
        }

        @Override
        public int getItemCount() {
            return path_images.size();
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Loads each thumbnail from the site root plus the server-relative path that
            // uploadImage stored.
            uri = Uri.parse(Constants.site + "/" + path_images.get(position));
            holder.img.setImageURI(uri);
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is fixed when the view is bound; the size check stops a delete
                    // from reading past the end if the list has shrunk since then.
                    if (path_images.size() > position)
                        deleteImg(position, true);

                }
            });

        }

        @Override
        public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_img, parent, false);
            return new MyViewHolder(itemView);
        }
    }


    /**
     * Fire-and-forget POST to the given page on the site, with empty success and error handlers.
     * It goes through mRequestQueue, which is built on the application context, not the activity.
     */
    public void send_message(final String page, final String id, final String m, final String t, final String email, final String topic, final String vid) {

        StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.site + "/" + page,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", id);
                params.put("m", m);
                params.put("t", t);
                params.put("vid", vid);
                params.put("email", email);
                params.put("topic", topic);

                return params;
            }
        };

        mRequestQueue.add(postRequest);


    }


}
