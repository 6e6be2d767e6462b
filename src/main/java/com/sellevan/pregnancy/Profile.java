/*
 * Loads one user's profile from the server and shows it as a header plus a list of rows for name,
 * city, about text, phone and email. It can be opened in an editable mode or a read-only mode. In
 * editable mode each row has an edit icon that opens a dialog, posts the new value to the server
 * and, once the server confirms, rewrites the row in place. In read-only mode the phone and email
 * rows open the dialer or an email app instead. The list is driven by two parallel lists, vids and
 * titles. onStart fills both lists from the server response. The edit dialogs overwrite entries by
 * looking up the row's code in vids.
 */
package com.sellevan.pregnancy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.other.WrapContentLinearLayoutManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android calls onAttach, onCreate and onCreateView in that order, and each one sets up state the
 * next steps need. onAttach sets activity. onCreateView sets root, conn, mAdapter, mRequestQueue,
 * my_id and flag. onStart reads all of these, so it depends on that order. The dialog methods and
 * the adapter also read root and flag, so they are only usable after the view exists.
 */
public class Profile extends Fragment {
    /**
     * Host screen, cast in onAttach; it is the context for dialogs, toasts, preferences and the
     * layout manager.
     */
    public UserProfile activity;
    /**
     * The conn layout; it is shown when loading the profile fails and hidden when loading
     * succeeds.
     */
    public LinearLayout conn;
    /**
     * Per-view request queue, created in onCreateView; it carries the profile fetch and the city
     * search.
     */
    public RequestQueue mRequestQueue;
    public int country = 1;
    /**
     * Phone number and public email of a read-only profile, captured in onStart. They are used
     * only by the row taps that dial or compose a message, and stay empty in editable mode.
     */
    public String tel = "", mail = "";
    public RecyclerView mRecycler;
    /**
     * True means editable: edit icons are shown, the avatar opens AddAvatar, and empty fields
     * still get a placeholder row. False means read-only: empty fields get no row, and tapping the
     * phone or email row contacts the user. It defaults to true and is reset in onCreateView.
     */
    public boolean flag = true;
    public Adapter mAdapter;
    public Bundle b;
    public SharedPreferences sp;
    public Gson gson;
    public View root, layoutd;
    public Type type_baby;
    public WrapContentLinearLayoutManager mManager;
    /**
     * Row codes, index-aligned with titles: 1 name, 2 city, 3 about, 4 phone, 5 email. Every add
     * to one list is paired with an add to the other, so both always have the same size. The edit
     * dialogs find a row with vids.indexOf(code).
     */
    public ArrayList<Integer> vids = new ArrayList<>();
    /**
     * Text shown for each row, at the same index as its code in vids. An empty string means the
     * field is unset; the adapter then shows a grey not-specified hint instead.
     */
    public ArrayList<String> titles = new ArrayList<>();
    public int gend = 0, position = 0, SD = 0, SM = 0, SY = 0;
    /**
     * Id of the profile being shown. It comes from the intent extras, or from the stored user_id
     * preference when no extras are present. It is sent as id_user in every update.
     */
    public int  my_id;
    /**
     * Success and error callbacks for the profile fetch; they are rebuilt on every onStart.
     */
    public VolleyCallback voll;
    public VolleyCallbackError voll2;
    public SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd MMM, yyyy");

    @Override
    public void onStart() {
        // Both lists are emptied before the fetch, because onStart runs again each time the
        // fragment becomes visible and would otherwise append a second copy of every row.
        vids.clear();
        titles.clear();
        super.onStart();
        // The profile is requested by id as a query parameter. The response is expected to be a
        // JSON array of profile objects.
        String url = Constants.site + "/get_profile.php?id=" + my_id;
        voll = new VolleyCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                try {
                    ((NestedScrollView) root.findViewById(R.id.nested)).setVisibility(View.VISIBLE);
                    // An empty array fills nothing, but the code after the loop still hides the
                    // spinner and the conn layout.
                    if (response.length() > 0) {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject jsonObject = response.getJSONObject(i);
                            // Each field is checked with isNull first. A missing or null field
                            // therefore leaves its header view untouched and adds no row, in
                            // either mode.
                            if (!jsonObject.isNull("total_post"))
                                ((TextView) root.findViewById(R.id.total_like)).setText(jsonObject.getString("total_post"));
                            if (!jsonObject.isNull("total_mess"))
                                ((TextView) root.findViewById(R.id.total_mess)).setText(jsonObject.getString("total_mess"));
                            // The name row is added only when the name is non-null. Unlike the
                            // other fields, an empty name still yields a row with an empty title.
                            if (!jsonObject.isNull("name")) {
                                ((TextView) root.findViewById(R.id.name)).setText(jsonObject.getString("name"));
                                vids.add(1);
                                titles.add(jsonObject.getString("name"));
                            }
                            // City and country are joined as "country, city". For example, country
                            // "France" and city "Lyon" produce the header text and row title
                            // "France, Lyon". A row is only considered when both fields are
                            // non-null; if either is empty, the field counts as unset.
                            if (!jsonObject.isNull("country") && !jsonObject.isNull("city")) {
                                if (!jsonObject.getString("country").equals("") && !jsonObject.getString("city").equals("")) {
                                    ((TextView) root.findViewById(R.id.city2)).setVisibility(View.VISIBLE);
                                    ((TextView) root.findViewById(R.id.city)).setVisibility(View.GONE);
                                    ((TextView) root.findViewById(R.id.city2)).setText(jsonObject.getString("country") + ", " + jsonObject.getString("city"));
                                    vids.add(2);
                                    titles.add(jsonObject.getString("country") + ", " + jsonObject.getString("city"));
                                } else {
                                    // Only editable mode adds a placeholder row for an unset
                                    // field. This gives the user an edit icon to fill the field
                                    // in. Read-only mode shows no row at all.
                                    if (flag) {
                                        vids.add(2);
                                        titles.add("");
                                    }
                                    ((TextView) root.findViewById(R.id.city2)).setVisibility(View.GONE);
                                    ((TextView) root.findViewById(R.id.city)).setVisibility(View.VISIBLE);
                                }
                            }
                            // The about text is stored escaped, so it is unescaped before display.
                            // The same unescaped text goes into the row title.
                            if (!jsonObject.isNull("about")) {
                                if (!jsonObject.getString("about").equals("")) {
                                    ((TextView) root.findViewById(R.id.about)).setVisibility(View.GONE);
                                    ((TextView) root.findViewById(R.id.about2)).setVisibility(View.VISIBLE);
                                    ((TextView) root.findViewById(R.id.about2)).setText(StringEscapeUtils.unescapeJava(jsonObject.getString("about")));
                                    titles.add(StringEscapeUtils.unescapeJava(jsonObject.getString("about")));
                                    vids.add(3);
                                } else {
                                    ((TextView) root.findViewById(R.id.about)).setVisibility(View.VISIBLE);
                                    ((TextView) root.findViewById(R.id.about2)).setVisibility(View.GONE);
                                    if (flag) {
                                        vids.add(3);
                                        titles.add("");
                                    }
                                }
                            }
                            // The phone row follows the same pattern: filled view and row when
                            // set, placeholder row in editable mode only when empty.
                            if (!jsonObject.isNull("telephone")) {
                                if (!jsonObject.getString("telephone").equals("")) {
                                    ((TextView) root.findViewById(R.id.phone)).setVisibility(View.GONE);
                                    ((TextView) root.findViewById(R.id.phone2)).setVisibility(View.VISIBLE);
                                    ((TextView) root.findViewById(R.id.phone2)).setText(jsonObject.getString("telephone"));
                                    titles.add(jsonObject.getString("telephone"));
                                    vids.add(4);
                                    // Only in read-only mode is the call button revealed and the
                                    // number kept in tel for the dial intent used by the row tap.
                                    if (!jsonObject.getString("telephone").equals("") && !flag) {
                                        ((LinearLayout) root.findViewById(R.id.call)).setVisibility(View.VISIBLE);
                                        tel = jsonObject.getString("telephone");
                                    }
                                } else {
                                    if (flag) {
                                        vids.add(4);
                                        titles.add("");
                                    }
                                    ((TextView) root.findViewById(R.id.phone)).setVisibility(View.VISIBLE);
                                    ((TextView) root.findViewById(R.id.phone2)).setVisibility(View.GONE);
                                }
                            }
                            // The email is unescaped like the about text. In read-only mode the
                            // unescaped value is kept in mail and the write button is shown.
                            if (!jsonObject.isNull("public_email")) {
                                if (!jsonObject.getString("public_email").equals("")) {
                                    titles.add(StringEscapeUtils.unescapeJava(jsonObject.getString("public_email")));
                                    vids.add(5);
                                    ((TextView) root.findViewById(R.id.email)).setVisibility(View.GONE);
                                    ((TextView) root.findViewById(R.id.email2)).setVisibility(View.VISIBLE);
                                    ((TextView) root.findViewById(R.id.email2)).setText(StringEscapeUtils.unescapeJava(jsonObject.getString("public_email")));
                                    if (!StringEscapeUtils.unescapeJava(jsonObject.getString("public_email")).equals("") && !flag) {
                                        ((LinearLayout) root.findViewById(R.id.write)).setVisibility(View.VISIBLE);
                                        mail = StringEscapeUtils.unescapeJava(jsonObject.getString("public_email"));
                                    }
                                } else {
                                    if (flag) {
                                        vids.add(5);
                                        titles.add("");
                                    }
                                    ((TextView) root.findViewById(R.id.email)).setVisibility(View.VISIBLE);
                                    ((TextView) root.findViewById(R.id.email2)).setVisibility(View.GONE);
                                }
                            }
                            //avatar
                            if (!jsonObject.isNull("avatar_link"))
                                try {
                                    // Finds the position of the profile's letter field in
                                    // Constants.letter, which selects an entry of
                                    // Constants.colors. An unknown letter gives -1, which is
                                    // clamped to 0, so the first color is the fallback.
                                    int pos = new ArrayList<String>(Arrays.asList(Constants.letter)).indexOf(jsonObject.getString("letter"));
                                    if(pos<0)pos=0;
                                    // With a blank avatar link, the avatar shows the color
                                    // resource through a res-scheme Uri whose path is the resource
                                    // id. The first character of the name is overlaid on it.
                                    // Otherwise the link itself is loaded and the letter overlay
                                    // is hidden.
                                    if (jsonObject.getString("avatar_link").trim().equals("")) {
                                        Uri uri = new Uri.Builder()
                                                .scheme("res")
                                                .path(String.valueOf(Constants.colors[pos]))
                                                .build();
                                        ((TextView) root.findViewById(R.id.letter)).setText(jsonObject.getString("name").substring(0, 1));
                                        ((TextView) root.findViewById(R.id.letter)).setVisibility(View.VISIBLE);
                                        ((SimpleDraweeView) root.findViewById(R.id.image)).setImageURI(uri);
                                    } else {
                                        ((SimpleDraweeView) root.findViewById(R.id.image)).setImageURI(Uri.parse(jsonObject.getString("avatar_link")));
                                        ((TextView) root.findViewById(R.id.letter)).setVisibility(View.GONE);
                                    }
                                } catch (Exception exception) {
                                }
                            ((LinearLayout) root.findViewById(R.id.profile)).setVisibility(View.VISIBLE);
                            // The adapter is refreshed once per profile object, so rows appear
                            // after every object's fields have been appended.
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    ((ProgressBar) root.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                    // Reaching this point means parsing succeeded, so the conn layout is hidden
                    // even if it was shown by an earlier failed attempt.
                    conn.setVisibility(View.GONE);
                } catch (JSONException e) {
                    // A malformed response ends the fill part-way through. Rows already appended
                    // stay in the lists, and the conn layout is shown.
                    e.printStackTrace();
                    ((ProgressBar) root.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                    conn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailed(String response) {

            }
        };
        // A network or server error from Volley stops the spinner and shows the conn layout; the
        // lists stay empty.
        voll2 = new VolleyCallbackError() {
            @Override
            public void onSuccess(VolleyError error) {
                ((ProgressBar) root.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                conn.setVisibility(View.VISIBLE);
            }
        };
        // Both callbacks are handed to Utils.SListener and Utils.SListenerError together with the
        // host activity, rather than given to Volley directly.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Utils.SListener(activity, voll), new Utils.SListenerError(activity, voll2));
        // Adding request to request queue
        mRequestQueue.add(jsonArrayRequest);
    }

    /**
     * Returns true only when there is an active network and it reports connected. No active
     * network gives null from the manager, which yields false.
     */
    public boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any Activity host is cast to UserProfile, so hosting this fragment in a different
        // activity type throws ClassCastException here.
        if (context instanceof Activity)
            this.activity = (UserProfile) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment contributes to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.profile, container, false);
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        gson = new Gson();
        // Extras present means another profile is shown by id, with the mode taken from the "flag"
        // extra; a missing "flag" key reads as false. No extras means the stored user's own id, in
        // editable mode.
        b = ((UserProfile) getContext()).getIntent().getExtras();
        if (b != null) {
            my_id = b.getInt("id", 0);
            flag = b.getBoolean("flag");
        } else {
            my_id = sp.getInt("user_id", 0);
            flag = true;
        }
        // A fresh queue is created with each view, replacing any queue from an earlier view of
        // this fragment.
        mRequestQueue = Volley.newRequestQueue(getContext());
        conn = (LinearLayout) root.findViewById(R.id.conn);
        mRecycler = (RecyclerView) root.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter the list's own
        // size. The wrap-content layout manager lets the list size itself inside the surrounding
        // scroll view.
        mRecycler.setHasFixedSize(true);
        mManager = new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mManager);
        mAdapter = new Adapter();
        mRecycler.addItemDecoration(new Divider(activity));
        mRecycler.setAdapter(mAdapter);
        // Only editable mode makes the avatar open AddAvatar. Read-only mode hides the backg
        // layout instead.
        if (flag) {
            ((SimpleDraweeView) root.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(activity, AddAvatar.class));
                }
            });
        } else
            ((RelativeLayout) root.findViewById(R.id.backg)).setVisibility(View.GONE);
        return root;
    }

    public void set_about() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_about, null);
        ((EditText) layout.findViewById(R.id.about)).setText(((TextView) root.findViewById(R.id.about2)).getText());
        builder.setView(layout);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                final String text = ((EditText) layout.findViewById(R.id.about)).getText().toString().trim();
                final String toServerUnicodeEncoded = StringEscapeUtils.escapeJava(text);
                // The progress dialog cannot be cancelled (last argument false). Both the success
                // and the error listener dismiss it.
                final ProgressDialog loading = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);
                StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.site + "/set_about.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // response
                                loading.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // The UI changes only when the server answers with response
                                    // true. A false answer or an unparsable body leaves the old
                                    // value shown.
                                    if (jsonObject.getBoolean("response")) {
                                        // The escaped string is empty exactly when the trimmed
                                        // text is empty. An empty value therefore clears the row
                                        // title back to the placeholder and swaps the header views
                                        // back.
                                        if (toServerUnicodeEncoded.length() > 0) {
                                            ((TextView) root.findViewById(R.id.about2)).setVisibility(View.VISIBLE);
                                            ((TextView) root.findViewById(R.id.about)).setVisibility(View.GONE);
                                            ((TextView) root.findViewById(R.id.about2)).setText(text);
                                            // Writes into the row whose code is 3. This relies on
                                            // onStart having added that row.
                                            titles.set(vids.indexOf(3), text);
                                        } else {
                                            titles.set(vids.indexOf(3), "");
                                            ((TextView) root.findViewById(R.id.about2)).setVisibility(View.GONE);
                                            ((TextView) root.findViewById(R.id.about)).setVisibility(View.VISIBLE);
                                        }
                                        mAdapter.notifyDataSetChanged();

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // error
                                loading.dismiss();
                                try {
                                    // The try also absorbs the case where the error carries no
                                    // message, so a failed call cannot crash the dialog callback.
                                    Toast.makeText(activity, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {

                                }
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getParams() {
                        // Hashtable rejects null values, which is why every preference read
                        // supplies "" as the default.
                        Map<String, String> params = new Hashtable<String, String>();
                        params.put("text", toServerUnicodeEncoded);
                        params.put("id_user", "" + my_id);
                        params.put("email", sp.getString("drive", ""));
                        params.put("pass", sp.getString("secure", ""));
                        // The secure value is Constants.md5 over the stored drive value, a fixed
                        // string and the user id. The same value is computed in every update
                        // request.
                        params.put("secure", Constants.md5(sp.getString("drive", "") + "SECRET_SALT_PLACEHOLDER" + my_id));
                        return params;
                    }
                };
                // A new queue is created for each update request, separate from mRequestQueue.
                Volley.newRequestQueue(activity).add(postRequest);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    public void set_email() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_email, null);
        ((EditText) layout.findViewById(R.id.email)).setText(((TextView) root.findViewById(R.id.email2)).getText());
        builder.setView(layout);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                // The email is sent exactly as typed, without trimming, so a value of only spaces
                // counts as set.
                final String text = ((EditText) layout.findViewById(R.id.email)).getText().toString();
                final ProgressDialog loading = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);
                StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.site + "/set_email.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // response
                                loading.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject.getBoolean("response")) {
                                        // An empty value clears the email row back to the
                                        // placeholder and shows the unset email view again.
                                        if (text.length() > 0) {
                                            titles.set(vids.indexOf(5), text);
                                            ((TextView) root.findViewById(R.id.email2)).setVisibility(View.VISIBLE);
                                            ((TextView) root.findViewById(R.id.email)).setVisibility(View.GONE);
                                            ((TextView) root.findViewById(R.id.email2)).setText(text);
                                        } else {
                                            titles.set(vids.indexOf(5), "");
                                            ((TextView) root.findViewById(R.id.email2)).setVisibility(View.GONE);
                                            ((TextView) root.findViewById(R.id.email)).setVisibility(View.VISIBLE);
                                        }
                                        mAdapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // error
                                loading.dismiss();
                                try {
                                    Toast.makeText(activity, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {

                                }
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new Hashtable<String, String>();
                        params.put("public_email", text);
                        params.put("id_user", "" + my_id);
                        params.put("email", sp.getString("drive", ""));
                        params.put("pass", sp.getString("secure", ""));
                        params.put("secure", Constants.md5(sp.getString("drive", "") + "SECRET_SALT_PLACEHOLDER" + my_id));
                        return params;
                    }
                };
                Volley.newRequestQueue(activity).add(postRequest);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    public void set_name() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_name, null);
        ((EditText) layout.findViewById(R.id.name)).setText(((TextView) root.findViewById(R.id.name)).getText());
        builder.setView(layout);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                final String text = ((EditText) layout.findViewById(R.id.name)).getText().toString();
                // A blank or whitespace-only name is ignored. The dialog still closes, but nothing
                // is sent. A non-blank name is sent untrimmed.
                if (text.trim().length() > 0) {
                    {

                        final ProgressDialog loading = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);
                        StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.site + "/set_name.php",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // response
                                        loading.dismiss();
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            if (jsonObject.getBoolean("response")) {
                                                // Once the server confirms, the name row, the header
                                                // and the display_name preference are all updated.
                                                // commit writes the preference synchronously.
                                                titles.set(vids.indexOf(1), text);
                                                ((TextView) root.findViewById(R.id.name)).setText(text);
                                                sp.edit().putString("display_name", text).commit();
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // error
                                        loading.dismiss();
                                        try {
                                            Toast.makeText(activity, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                        ) {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> params = new Hashtable<String, String>();
                                params.put("name", text);
                                params.put("id_user", "" + my_id);
                                params.put("email", sp.getString("drive", ""));
                                params.put("pass", sp.getString("secure", ""));
                                params.put("secure", Constants.md5(sp.getString("drive", "") + "SECRET_SALT_PLACEHOLDER" + my_id));
                                return params;
                            }
                        };
                        Volley.newRequestQueue(activity).add(postRequest);
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    public void set_phone() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_phone, null);
        ((EditText) layout.findViewById(R.id.phone)).setText(((TextView) root.findViewById(R.id.phone2)).getText());
        builder.setView(layout);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                // The phone text is sent as typed. An empty string clears the field, just as it
                // does for email.
                final String text = ((EditText) layout.findViewById(R.id.phone)).getText().toString();
                final ProgressDialog loading = ProgressDialog.show(activity, null, getString(R.string.please_wait), false, false);
                StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.site + "/set_phone.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // response
                                loading.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject.getBoolean("response")) {
                                        // An empty phone turns the row back into the placeholder
                                        // and restores the unset phone view.
                                        if (text.length() > 0) {
                                            titles.set(vids.indexOf(4), text);
                                            ((TextView) root.findViewById(R.id.phone2)).setVisibility(View.VISIBLE);
                                            ((TextView) root.findViewById(R.id.phone)).setVisibility(View.GONE);
                                            ((TextView) root.findViewById(R.id.phone2)).setText(text);
                                        } else {
                                            titles.set(vids.indexOf(4), "");
                                            ((TextView) root.findViewById(R.id.phone2)).setVisibility(View.GONE);
                                            ((TextView) root.findViewById(R.id.phone)).setVisibility(View.VISIBLE);
                                        }
                                        mAdapter.notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // error
                                loading.dismiss();
                                try {
                                    Toast.makeText(activity, error.getMessage().toString(), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {

                                }
                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new Hashtable<String, String>();
                        params.put("phone", text);
                        params.put("id_user", "" + my_id);
                        params.put("email", sp.getString("drive", ""));
                        params.put("secure", Constants.md5(sp.getString("drive", "") + "SECRET_SALT_PLACEHOLDER" + my_id));
                        params.put("pass", sp.getString("secure", ""));
                        return params;
                    }
                };
                Volley.newRequestQueue(activity).add(postRequest);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
            }
        });
        builder.create().show();
    }

    /**
     * Renders the rows described by vids and titles. All click handling is wired here: edit icons
     * in editable mode, and dial or email taps in read-only mode.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        @Override
        public int getItemCount() {
            // The row count comes from titles, which always has the same length as vids.
            return titles.size();
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.title.setText(titles.get(position));
            // The text colour is reset to black on every bind. A recycled holder may still carry
            // the grey placeholder colour from an earlier empty row.
            holder.title.setTextColor(ContextCompat.getColor(activity, R.color.md_black_1000));
            // The row code picks the icon. For codes 2 to 5, an empty title is replaced by a grey
            // not-specified hint. The name row (code 1) has no hint and can render empty.
            switch (vids.get(position)) {
                case 1:
                    holder.icon.setImageResource(R.drawable.ic_person_white_24dp);
                    break;
                case 2:
                    holder.icon.setImageResource(R.drawable.ic_city);
                    if (titles.get(position).equals("")) {
                        holder.title.setTextColor(ContextCompat.getColor(activity, R.color.secondary_black));
                        holder.title.setText(getString(R.string.city_not_specified));
                    }
                    break;
                case 3:
                    holder.icon.setImageResource(R.drawable.ic_format_quote_white_24dp);
                    if (titles.get(position).equals("")) {
                        holder.title.setTextColor(ContextCompat.getColor(activity, R.color.secondary_black));
                        holder.title.setText(getString(R.string.about_not_specified));
                    }
                    break;
                case 4:
                    holder.icon.setImageResource(R.drawable.ic_phone_android_white_24dp);
                    if (titles.get(position).equals("")) {
                        holder.title.setTextColor(ContextCompat.getColor(activity, R.color.secondary_black));
                        holder.title.setText(getString(R.string.tel_not_specified));
                    }
                    break;
                case 5:
                    holder.icon.setImageResource(R.drawable.ic_email_white_24dp);
                    if (titles.get(position).equals("")) {
                        holder.title.setTextColor(ContextCompat.getColor(activity, R.color.secondary_black));
                        holder.title.setText(getString(R.string.email_not_specified));
                    }
                    break;
            }
            // In read-only mode the edit icon is hidden. In editable mode its visibility is never
            // changed, so it stays as the layout defines it.
            if (flag == false)
                holder.edit.setVisibility(View.GONE);
            // position is captured at bind time. notifyDataSetChanged rebinds every row, so after
            // any list change the listeners are rebuilt with current indices.
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The edit icon dispatches on the row code. Name, about, phone and email open
                    // their own dialogs. City is handled inline because it needs a search step
                    // first.
                    switch (vids.get(position)) {
                        case 1:
                            set_name();
                            break;
                        case 2:
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // City editing takes two steps. The typed text is searched through the
                            // GeoNames service, and the user picks one match from a list. Only
                            // that choice is posted to the server.
                            final View layout = inflater.inflate(R.layout.dialog_live_city, null);
                            builder.setView(layout);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    final String text = ((EditText) layout.findViewById(R.id.city)).getText().toString();
                                    final ProgressDialog loading = ProgressDialog.show(getContext(), null, getString(R.string.please_wait), false, false);
                                    String api;
                                    String es = "http://api.geonames.org/searchJSON?formatted=true&q=";
                                    String lan = "ru";
                                    String postFix = "&username=GEONAMES_USERNAME_PLACEHOLDER&cities=cities1000";
                                    try {
                                        // Results are requested in Russian when the device
                                        // language is Russian, and in English otherwise.
                                        if (!Locale.getDefault().getLanguage().equals("ru"))
                                            lan = "en";
                                        // The query is trimmed and URL-encoded, and at most ten
                                        // rows are requested. If encoding fails, the URL is left
                                        // empty and the request goes out with it.
                                        api = es + URLEncoder.encode(text.trim(), "UTF-8") + "&maxRows=10" + "&lang=" + lan + postFix;
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                        api = "";
                                    }
                                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                                            (api, null, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(final JSONObject response) {
                                                    try {
                                                        loading.dismiss();
                                                        JSONArray array = response.getJSONArray("geonames");
                                                        // A positive totalResultsCount gives a pick list.
                                                        // The list holds only the returned rows, at most
                                                        // ten. A count of zero shows a not-found toast that
                                                        // starts with the typed text.
                                                        if (response.getInt("totalResultsCount") > 0) {
                                                            final List<String> arr = new ArrayList<String>(),
                                                                    arr_city = new ArrayList<String>(), arr_country = new ArrayList<String>();
                                                            final List<Integer> arr_geonameId = new ArrayList<>();
                                                            // Four lists are built in step with one another, so
                                                            // a pick index selects the same place in each of
                                                            // them.
                                                            for (int i = 0; i < array.length(); i++) {
                                                                JSONObject object = array.getJSONObject(i);
                                                                arr_city.add(object.getString("name"));
                                                                arr_country.add(object.getString("countryName"));
                                                                // The label shows country, place name and top-level
                                                                // region, such as "France, Lyon,
                                                                // Auvergne-Rhône-Alpes". Only country and city are
                                                                // saved.
                                                                arr.add(object.getString("countryName") + ", " + object.getString("name") + ", " + object.getString("adminName1"));
                                                                arr_geonameId.add(object.getInt("geonameId"));
                                                            }
                                                            final CharSequence[] items = arr.toArray(new String[arr.size()]);
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                            builder.setTitle(getString(R.string.choise_list));
                                                            builder.setItems(items,
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int item) {
                                                                            // This progress dialog is separate from the search
                                                                            // dialog and covers the save request for the chosen
                                                                            // place.
                                                                            final ProgressDialog loading = ProgressDialog.show(getContext(), null, getString(R.string.please_wait), false, false);
                                                                            StringRequest postRequest = new StringRequest(Request.Method.POST, Constants.site + "/set_city.php",
                                                                                    new Response.Listener<String>() {
                                                                                        @Override
                                                                                        public void onResponse(String response) {
                                                                                            // response
                                                                                            loading.dismiss();
                                                                                            try {
                                                                                                JSONObject jsonObject = new JSONObject(response);
                                                                                                if (jsonObject.getBoolean("response")) {
                                                                                                    ((TextView) root.findViewById(R.id.city2)).setVisibility(View.VISIBLE);
                                                                                                    ((TextView) root.findViewById(R.id.city)).setVisibility(View.GONE);
                                                                                                    ((TextView) root.findViewById(R.id.city2)).setText(arr_country.get(item) + ", " + arr_city.get(item));
                                                                                                    // The header and the city row both get "country,
                                                                                                    // city" without the region. The chosen geonameId is
                                                                                                    // stored in preferences under geonameid.
                                                                                                    titles.set(vids.indexOf(2), arr_country.get(item) + ", " + arr_city.get(item));
                                                                                                    sp.edit().putInt("geonameid", arr_geonameId.get(item)).commit();
                                                                                                    mAdapter.notifyDataSetChanged();
                                                                                                }
                                                                                            } catch (JSONException e) {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                        }
                                                                                    },
                                                                                    new Response.ErrorListener() {
                                                                                        @Override
                                                                                        public void onErrorResponse(VolleyError error) {
                                                                                            // error
                                                                                            loading.dismiss();
                                                                                            try {
                                                                                                Toast.makeText(getContext(), error.getMessage().toString(), Toast.LENGTH_LONG).show();
                                                                                            } catch (Exception e) {

                                                                                            }
                                                                                        }
                                                                                    }
                                                                            ) {
                                                                                @Override
                                                                                public Map<String, String> getParams() {
                                                                                    // The save request sends the chosen country, city
                                                                                    // and geonameId with the user id, email and secure
                                                                                    // value. Unlike the other updates, it sends no pass.
                                                                                    Map<String, String> params = new Hashtable<String, String>();
                                                                                    params.put("country", arr_country.get(item));
                                                                                    params.put("city", arr_city.get(item));
                                                                                    params.put("geonameid", arr_geonameId.get(item) + "");
                                                                                    params.put("id_user", "" + my_id);
                                                                                    params.put("email", sp.getString("drive", ""));
                                                                                    params.put("secure", Constants.md5(sp.getString("drive", "") + "SECRET_SALT_PLACEHOLDER" + my_id));
                                                                                    return params;
                                                                                }
                                                                            };
                                                                            Volley.newRequestQueue(getContext()).add(postRequest);
                                                                        }
                                                                    });
                                                            AlertDialog alert = builder.create();
                                                            alert.show();
                                                        } else {
                                                            Toast.makeText(getContext(), text + getString(R.string.city_not_found), Toast.LENGTH_LONG).show();
                                                        }
                                                    } catch (JSONException e) {
                                                        // A response without the expected fields still
                                                        // dismisses the progress dialog, so the screen does
                                                        // not stay blocked.
                                                        e.printStackTrace();
                                                        loading.dismiss();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // A failed search only dismisses the progress
                                                    // dialog. No message is shown.
                                                    loading.dismiss();
                                                }
                                            });
                                    // The search goes through the fragment's queue, while the save
                                    // after a pick uses a new queue.
                                    mRequestQueue.add(jsonObjectRequest);

                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                }
                            });
                            builder.create().show();
                            break;
                        case 3:
                            set_about();
                            break;
                        case 4:
                            set_phone();
                            break;
                        case 5:
                            set_email();
                            break;
                    }
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Row taps do something only in read-only mode, and only for the email (5) and
                    // phone (4) rows. Every other tap is ignored.
                    if (flag == false) {
                        if (vids.get(position) == 5) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // The message/rfc822 type limits the chooser to apps that handle
                            // email. The address comes from mail, which was captured in onStart.
                            intent.setType("message/rfc822");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
                            try {
                                startActivity(Intent.createChooser(intent, "Send mail..."));
                            } catch (ActivityNotFoundException ex) {
                                // Without any matching app, createChooser cannot be started, and a
                                // toast is shown instead.
                                Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        if (vids.get(position) == 4) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            // ACTION_DIAL only opens the dialer with the number filled in, so no
                            // call permission is needed. The number comes from tel.
                            intent.setData(Uri.parse("tel:" + tel));
                            startActivity(intent);
                        }
                    }
                }
            });
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The item is inflated against the parent for its layout parameters without being
            // attached; RecyclerView attaches it itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile, parent, false);
            return new MyViewHolder(itemView);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView icon, edit;

            /**
             * The title, icon and edit views are looked up once per holder and reused on every
             * bind.
             */
            public MyViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                edit = (ImageView) itemView.findViewById(R.id.edit);
            }
        }
    }
}
