/*
 * Shows the saved notification log as a scrolling list. When the view is created, it sets a stored
 * unread counter to zero and reads every LOG_NOTIFI row into arr, newest first. It then gives arr
 * to an inner RecyclerView adapter, which binds each entry to an item layout. onAttach must run
 * before onCreateView, because the activity it stores is used for the database, preferences, title
 * and inflation. The adapter reads arr directly, so the contents and order of arr decide which
 * rows appear and where.
 */
package com.sellevan.pregnancy;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.type.TypeLogNotifi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;

public class LogNotifi extends Fragment {

    public ForumAdapter adapter;
    public MainActivity activity;
    /**
     * Copy of Constants.letter used as a lookup table: the position of an entry's letter picks a
     * color from Constants.colors.
     */
    public ArrayList<String> list_letter;
    public View root;
    public DB db;
    public SQLiteDatabase database;
    public Cursor c;
    public RecyclerView recyclerView;
    /**
     * Rows loaded from LOG_NOTIFI in descending DAT order; the adapter reads this list by
     * position.
     */
    public ArrayList<TypeLogNotifi> arr = new ArrayList<>();

    public void LogNotifi() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.forum, container, false);

        list_letter = new ArrayList<>(Arrays.asList(Constants.letter));

        db = new DB(activity);
        database = db.getWritableDatabase();

        // Opening this screen resets the saved unread count to 0; commit writes it synchronously.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("count_notifi", 0).commit();

        // Cleared first so that building the view again on the same fragment instance does not
        // append duplicate rows.
        arr.clear();
        // A null projection returns all columns, and "DAT DESC" puts the latest entry first.
        // Column 0 is read by index as the first constructor argument; the other columns are read
        // by name.
        c = database.query("LOG_NOTIFI", null, null, null, null, null, "DAT DESC");
        // moveToFirst returns false on an empty result, so the loop is skipped and the list stays
        // empty.
        if (c.moveToFirst()) {
            do {
                arr.add(new TypeLogNotifi(c.getInt(0),
                        c.getInt(c.getColumnIndex("VID")),
                        c.getInt(c.getColumnIndex("ID_POST")),
                        c.getString(c.getColumnIndex("TITLE")),
                        c.getString(c.getColumnIndex("BODY")),
                        c.getString(c.getColumnIndex("NAME")),
                        c.getString(c.getColumnIndex("AVA")),
                        c.getString(c.getColumnIndex("LETTER")),
                        c.getLong(c.getColumnIndex("DAT")),
                        c.getString(c.getColumnIndex("IMG"))));
            } while (c.moveToNext());
        }
        c.close();
        activity.setTitle(getString(R.string.notifications));

        // The rows are already loaded synchronously, so the progress bar in the forum layout is
        // hidden at once.
        root.findViewById(R.id.progressBar).setVisibility(View.GONE);

        recyclerView = root.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new Divider(activity));
        adapter = new ForumAdapter();
        recyclerView.setAdapter(adapter);

        return root;
    }


    public class ForumAdapter extends RecyclerView.Adapter<ForumAdapter.ForumViewHolder> {

        public class ForumViewHolder extends RecyclerView.ViewHolder {
            public TextView name, letter, body, text;
            public RelativeTimeTextView v;
            public SimpleDraweeView image, ava;

            public ForumViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.name);
                v = view.findViewById(R.id.timestamp);
                body = view.findViewById(R.id.body);
                image = view.findViewById(R.id.img);
                letter = view.findViewById(R.id.letter);
                text = view.findViewById(R.id.text);
                ava = view.findViewById(R.id.ava);
            }
        }

        @Override
        public ForumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_log_notifi, parent, false);
            return new ForumViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ForumViewHolder holder, final int position) {
            // The body is shown only when it is non-null and non-empty. Java escapes such as \n
            // are unescaped, and the real newlines then become <br/> so the HTML rendering keeps
            // the line breaks.
            if (arr.get(position).body != null && arr.get(position).body.length() > 0) {
                holder.body.setVisibility(View.VISIBLE);
                String text = StringEscapeUtils.unescapeJava(arr.get(position).body.trim()).replace("\n", "<br/>");
                // The flagged Html.fromHtml overload exists from API 24 (N); older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.body.setText(Html.fromHtml(text.trim(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.body.setText(Html.fromHtml(text.trim()));
                }
            } else {
                holder.body.setVisibility(View.GONE);
            }
            // Any exception while choosing the avatar is caught and ignored, so the rest of the
            // row still binds.
            try {
                Uri myUri;
                if (arr.get(position).ava.trim().equals("")) {
                    // No avatar: show the first letter of the name on a colored background
                    int color = list_letter.indexOf(arr.get(position).letter);
                    // indexOf returns -1 when the letter is not in the table. For example, an
                    // unknown letter gives -1, which becomes 0, the first color.
                    if (color < 0) color = 0;
                    // Builds a res: URI from the color resource id so that SimpleDraweeView loads
                    // it as a local drawable.
                    myUri = new Uri.Builder().scheme("res").path(String.valueOf(Constants.colors[color])).build();
                    holder.letter.setText(arr.get(position).name.substring(0, 1));
                    holder.letter.setVisibility(View.VISIBLE);
                } else {
                    myUri = Uri.parse(arr.get(position).ava);
                    holder.letter.setVisibility(View.GONE);
                }
                holder.ava.setImageURI(myUri);
            } catch (Exception e) {
            }

            holder.name.setText(arr.get(position).name);

            if (arr.get(position).img != null && !arr.get(position).img.equals("")) {
                holder.image.setVisibility(View.VISIBLE);
                // img holds a relative path, which is joined to Constants.site with a slash.
                Uri uri = Uri.parse(Constants.site + "/" + arr.get(position).img);
                holder.image.setImageURI(uri);
            } else {
                holder.image.setVisibility(View.GONE);
            }

            // DAT is treated as epoch milliseconds. Passing it through the UTC and local Calendars
            // keeps the same instant, so the value handed on equals the stored one.
            Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcCal.setTimeInMillis(arr.get(position).time);
            Calendar localCal = Calendar.getInstance(TimeZone.getDefault());
            localCal.setTime(utcCal.getTime());
            // RelativeTimeTextView shows the time elapsed since this reference instant.
            holder.v.setReferenceTime(localCal.getTimeInMillis());

            // Makes the links in the rendered body clickable.
            holder.body.setMovementMethod(LinkMovementMethod.getInstance());
            // A vid of 1 uses the answer_your prefix, and any other value uses answer_post. The
            // title follows in a green font tag.
            if (arr.get(position).vid == 1) {
                holder.text.setText(Html.fromHtml(getString(R.string.answer_your) + " <font color='#00BF9A'>" + arr.get(position).title + "</font>"));
            } else {
                holder.text.setText(Html.fromHtml(getString(R.string.answer_post) + " <font color='#00BF9A'>" + arr.get(position).title + "</font>"));
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows arr, so an empty log shows an empty list.
            return arr.size();
        }
    }
}
