/*
 * Home-screen fragment that shows pregnancy progress and a list of twelve tools. onCreateView
 * inflates the layout, opens the DB database, may ask once for a weight unit and installs the
 * RecyclerView adapter. onStart then reads the first SETT row to compute weeks, days, trimester,
 * the header date and days left, and calc fills the row descriptions. The adapter binds row i from
 * mDataset, descr, icons and colors at the same index and opens the matching activity when tapped.
 * onStart relies on root, database and adapter, which onCreateView sets earlier in the fragment
 * lifecycle.
 */
package com.sellevan.pregnancy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sellevan.pregnancy.camera.ListPhotos;
import com.sellevan.pregnancy.more.BabyNames;
import com.sellevan.pregnancy.more.Budget;
import com.sellevan.pregnancy.more.Contrataction;
import com.sellevan.pregnancy.more.HospitalBag;
import com.sellevan.pregnancy.more.Kegel;
import com.sellevan.pregnancy.more.KickCounter;
import com.sellevan.pregnancy.more.Music;
import com.sellevan.pregnancy.more.Weight;
import com.sellevan.pregnancy.other.Divider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class More extends Fragment {

    /**
     * Host set in onAttach; used to start activities, set the title and finish when no start date
     * exists.
     */
    public MainActivity activity;

    /**
     * Opened in onCreateView and queried in onStart, so the view must be created before the
     * fragment starts.
     */
    public DB db;
    public SQLiteDatabase database;

    public View root;

    /**
     * Row titles whose length (12) sets the item count, so descr, icons and colors need at least
     * as many entries, in the same order.
     */
    public String[] mDataset;
    public Adapter adapter;
    public SharedPreferences sp;

    /**
     * Parses the yyyy-MM-dd strings kept in the SETT date columns.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Stays null when no birth date is stored or it fails to parse; onStart branches on this.
     */
    public Date date_end;

    /**
     * Localized labels indexed by whole weeks and leftover days; onStart reads str_weeks up to
     * index 42 and str_days up to index 6.
     */
    public String[] str_days;
    public String[] str_weeks;

    /**
     * Choice from the first-run unit dialog: 0 is the metric entry, 1 the English one; written to
     * unit_w only when Ok is pressed.
     */
    public int unit = 0;
    public Integer[] icons = {R.drawable.ic_calendar_24, R.drawable.ic_bar_chart, R.drawable.ic_photo,
            R.drawable.ic_kegel_24, R.drawable.ic_kick_24, R.drawable.ic_contr_24, R.drawable.ic_music_24,
            R.drawable.ic_bag_24, R.drawable.ic_names_24, R.drawable.ic_wallet, R.drawable.ic_rss, R.drawable.ic_ribbon};

    /**
     * Row descriptions appended by calc in row order; onBindViewHolder reads descr.get(position),
     * so it must hold an entry for every bound row.
     */
    public ArrayList<String> descr = new ArrayList<>();

    /**
     * Per-row background tints, applied with a MULTIPLY filter in onBindViewHolder.
     */
    public Integer[] colors = {R.color.md_deep_orange_400, R.color.md_amber_400, R.color.md_blue_400, R.color.md_green_400, R.color.md_deep_orange_400, R.color.md_blue_400, R.color.md_amber_400,
                        R.color.md_green_400, R.color.md_deep_orange_400, R.color.md_blue_400, R.color.md_green_400, R.color.md_amber_400};

    @Override
    public void onStart() {
        super.onStart();

        // Only the first row of SETT is read; if the table is empty the header is left untouched
        // and only calc runs.
        Cursor cc = database.query("SETT", null, null, null, null, null, null);
        if (cc.moveToFirst()) {
            Date dat_pdr = null;
            date_end = null;

            ((TextView) root.findViewById(R.id.textView3)).setVisibility(View.VISIBLE);

            // A stored DATE_END means a birth date exists: the days-left line is hidden and the
            // header shows that date instead of the countdown.
            if (cc.getString(cc.getColumnIndex("DATE_END")) != null && !cc.getString(cc.getColumnIndex("DATE_END")).equals("")) {
                ((TextView) root.findViewById(R.id.textView3)).setVisibility(View.GONE);
                try {
                    date_end = dateFormat.parse(cc.getString(cc.getColumnIndex("DATE_END")));
                } catch (ParseException e) {
                    // On a parse failure date_end stays null, so the rest of onStart behaves as if
                    // no birth date were stored.
                    e.printStackTrace();
                }

                if (date_end != null) {

                    ((TextView) root.findViewById(R.id.textView2)).setText(getString(R.string.dat_of_birth) + " : " + DateFormat.format(getString(R.string.date_format), date_end));
                }
            }

            // dat_pdr is only shown when date_end is null; a bad value is swallowed and leaves it
            // null, and the header then shows "-" for it.
            if (cc.getString(cc.getColumnIndex("DATE_PDR")) != null && !cc.getString(cc.getColumnIndex("DATE_PDR")).equals("")) {
                try {
                    dat_pdr = dateFormat.parse(cc.getString(cc.getColumnIndex("DATE_PDR")));
                } catch (Exception e) {
                }
            }

            // Gestational age is counted from DATE_MENSTR; without it the else branch shows
            // placeholders and sends the user to PDR.
            if ((cc.getString(cc.getColumnIndex("DATE_MENSTR")) != null && !cc.getString(cc.getColumnIndex("DATE_MENSTR")).equals(""))) {
                try {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(dateFormat.parse(cc.getString(cc.getColumnIndex("DATE_MENSTR"))).getTime());
                    // Both ends are cut to midnight so the difference reflects whole calendar
                    // days, not the time of day the dates were built at.
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    long tm = c.getTimeInMillis();

                    // The end point is today, or the birth date if one is stored, so the count
                    // stops advancing once a birth date is entered.
                    Calendar c2 = Calendar.getInstance();
                    if (date_end != null) {
                        c2.setTimeInMillis(date_end.getTime());
                    }

                    c2.set(Calendar.HOUR_OF_DAY, 0);
                    c2.set(Calendar.MINUTE, 0);
                    c2.set(Calendar.SECOND, 0);
                    c2.set(Calendar.MILLISECOND, 0);

                    long timeDiffMilli = c2.getTimeInMillis() - tm;

                    // toDays truncates, so this holds whole days, not hours; for example 100 days
                    // gives weeks 14 and days 2. The added hour keeps a day shortened by a
                    // daylight-saving change whole, and a start after the end point counts as 0.
                    long timeDiffDays = Math.max(0, TimeUnit.MILLISECONDS.toDays(timeDiffMilli + TimeUnit.HOURS.toMillis(1)));

                    int weeks = (int) timeDiffDays / 7;
                    int days = (int) (timeDiffDays % 7);

                    // Trimester: days 0–91 give 1, 92–189 (91*2+7) give 2, and anything else,
                    // including a negative span, stays 3; 100 days gives 2.
                    int tr = 3;
                    if (timeDiffDays >= 0 && timeDiffDays <= 91) {
                        tr = 1;
                    } else if (timeDiffDays >= 92 && timeDiffDays <= 91 * 2 + 7) {
                        tr = 2;
                    }

                    // The suffix is appended straight after the number (2 followed by the nd2
                    // string); from 296 days on, the week label is pinned to str_weeks[42] +
                    // str_days[0].
                    String week_str = get_week_str(tr);

                    ((TextView) root.findViewById(R.id.textView4)).setText(tr + week_str + " " + getString(R.string.trimestr));
                    ((TextView) root.findViewById(R.id.textView)).setText((timeDiffDays < 296 ? str_weeks[weeks] + " + " + str_days[days] : str_weeks[42] + " + " + str_days[0]) + ", " + tr + week_str + " " + getString(R.string.trimestr));

                    // Without a birth date the header shows DATE_PDR and a countdown; with one,
                    // both were already handled above.
                    if (date_end == null) {
                        ((TextView) root.findViewById(R.id.textView2)).setText(getString(R.string.date_birth) + ": " + (dat_pdr == null ? "-" : DateFormat.format(getString(R.string.date_format2), dat_pdr)));
                        // Days left out of 280, clamped at 0: 100 elapsed days (14 weeks 2 days)
                        // give 180; the progress bar below is likewise capped at 40 weeks.
                        int d = 280 - (weeks * 7 + days);
                        ((TextView) root.findViewById(R.id.textView3)).setText((d < 0 ? 0 : d) + " " + getString(R.string.days_left));
                    }

                    ((RoundCornerProgressBar)root.findViewById(R.id.progress)).setProgress(weeks >= 40 ? 40 : weeks);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                ((TextView) root.findViewById(R.id.textView)).setText("0 " + str_weeks[0] + " + 0 " + str_days[0] + " " + "\u00b7 1" + get_week_str(1) + " " + getString(R.string.trimestr));
                ((TextView) root.findViewById(R.id.textView4)).setText("1 " + get_week_str(1) + getString(R.string.trimestr));
                ((TextView) root.findViewById(R.id.textView2)).setText(getString(R.string.date_birth) + ": " + "-");
                ((TextView) root.findViewById(R.id.textView3)).setText("0 " + getString(R.string.days_left));
                ((RoundCornerProgressBar)root.findViewById(R.id.progress)).setProgress(0);

                // Without a start date the user must enter one: PDR is opened and the host
                // activity is closed.
                startActivity(new Intent(activity, PDR.class));
                activity.finish();
            }
        }

        // Runs on every onStart, after the header has been filled.
        calc();
    }

    /**
     * Appends the twelve descriptions in mDataset's row order; the resource numbering doesn't
     * follow that order (descr_9 sits at index 6, descr_11 at 9), then redraws the rows.
     */
    public void calc() {
        descr.add(getString(R.string.personal_calendar));
        descr.add(getString(R.string.descr_2));
        descr.add(getString(R.string.descr_3));
        descr.add(getString(R.string.descr_4));
        descr.add(getString(R.string.descr_5));
        descr.add(getString(R.string.descr_6));
        descr.add(getString(R.string.descr_9));
        descr.add(getString(R.string.descr_7));
        descr.add(getString(R.string.descr_8));
        descr.add(getString(R.string.descr_11));
        descr.add(getString(R.string.descr_10));
        descr.add(getString(R.string.prem_upd3));

        adapter.notifyDataSetChanged();
    }

    /**
     * Ordinal suffix for a trimester number: st2, nd2 or rd2 for 1–3, th for any other value.
     */
    public String get_week_str(int num) {
        String week_str = getString(R.string.th);
        switch (num) {
            case 1:
                week_str = getString(R.string.st2);
                break;
            case 2:
                week_str = getString(R.string.nd2);
                break;
            case 3:
                week_str = getString(R.string.rd2);
                break;
        }

        return week_str;
    }

    /**
     * Like get_week_str but uses st, nd and rd and also covers 21–23, 31–33 and 41–43, so 22 gives
     * nd while 11–13 fall through to th.
     */
    public String get_week_str2(int num) {
        String week_str = getString(R.string.th);
        switch (num) {
            case 1:
                week_str = getString(R.string.st);
                break;
            case 2:
                week_str = getString(R.string.nd);
                break;
            case 3:
                week_str = getString(R.string.rd);
                break;
            case 21:
                week_str = getString(R.string.st);
                break;
            case 22:
                week_str = getString(R.string.nd);
                break;
            case 23:
                week_str = getString(R.string.rd);
                break;
            case 31:
                week_str = getString(R.string.st);
                break;
            case 32:
                week_str = getString(R.string.nd);
                break;
            case 33:
                week_str = getString(R.string.rd);
                break;
            case 41:
                week_str = getString(R.string.st);
                break;
            case 42:
                week_str = getString(R.string.nd);
                break;
            case 43:
                week_str = getString(R.string.rd);
                break;
        }

        return week_str;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // activity stays null for a non-Activity context; the host Activity must be a MainActivity
        // or the cast throws ClassCastException.
        if (context instanceof Activity){
            activity = (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate (R.menu.today, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unmatched ids leave intent null and start nothing; true is returned for every item, so
        // the event never reaches other handlers.
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.reminder:
                intent = new Intent(activity, NotificationList.class);
                break;
            case R.id.sett:
                intent = new Intent(activity, Settings.class);
                break;
        }

        if (intent != null) startActivity(intent);

        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in root because onStart looks up the header views through it.
        root = inflater.inflate(R.layout.more, container, false);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Row titles in click order; position i here must match case i in onBindViewHolder's
        // switch.
        mDataset = new String[] {getString(R.string.calendar_and_diary), getString(R.string.chart_weight), getString(R.string.photogallery),
        getString(R.string.kegel), getString(R.string.kick), getString(R.string.contr), getString(R.string.music), getString(R.string.bag),
                getString(R.string.names), getString(R.string.preg_cost), getString(R.string.rss), getString(R.string.prem_upd)};

        str_weeks = getResources().getStringArray(R.array.weeks);
        str_days = getResources().getStringArray(R.array.days);

        ((LinearLayout) root.findViewById(R.id.ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header opens PDR so the dates can be edited.
                startActivity(new Intent(activity, PDR.class));
            }
        });

        // Fresco res: URI whose path is the drawable's resource id.
        Uri imageUri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.test)).build();

        SimpleDraweeView draweeView = (SimpleDraweeView) root.findViewById(R.id.test);
        draweeView.setImageURI(imageUri);

        // database
        db = new DB(activity);
        // Must be open before onStart queries SETT.
        database = db.getWritableDatabase();

        Calendar selectedDate = Calendar.getInstance();
        // The title always shows today's date in date_format2.
        activity.setTitle(DateFormat.format(getString(R.string.date_format2), selectedDate).toString());

        String[] str_arr = {getString(R.string.metric), getString(R.string.english)};

        // First-run prompt: unit_w reads -1 until Ok stores unit; closing the dialog any other way
        // leaves it at -1, so it appears again the next time the view is created.
        if (sp.getInt("unit_w", -1) == -1) {
            new AlertDialog.Builder(getActivity()).setSingleChoiceItems(str_arr, sp.getInt("unit_w", 0), new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            // Only records the choice; nothing is stored until Ok.
                            unit = which;
                        }
                    })
                    .setTitle(getString(R.string.system_metric))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // commit writes synchronously before the dialog closes.
                            sp.edit().putInt("unit_w", unit).commit();
                        }
                    })
                    .show();
        }

        RecyclerView mRecyclerView = (RecyclerView) root.findViewById(R.id.recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Built here, before onStart, because calc calls notifyDataSetChanged on it.
        adapter = new Adapter();
        mRecyclerView.setAdapter(adapter);
        // Row sizes don't depend on the adapter's contents.
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addItemDecoration(new Divider(getActivity()));

        return root;
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView name, descr;
            public ImageView icon;
            public RelativeLayout rl;

            public MyViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                descr = (TextView) itemView.findViewById(R.id.descr);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                rl = (RelativeLayout) itemView.findViewById(R.id.rl);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_more, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Always 12 here; every bound position also indexes descr, icons and colors.
            return mDataset.length;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            holder.name.setText(mDataset[position]);
            holder.descr.setText(descr.get(position));
            holder.icon.setImageResource(icons[position]);
            // The row's background drawable is tinted by multiplying it with colors[position].
            holder.rl.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), colors[position]), PorterDuff.Mode.MULTIPLY);

            // The final position chosen at bind time picks the target activity below.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = null;
                    switch (position) {
                        case 0: i = new Intent(getActivity(), CalDiary.class); break;
                        case 1: i = new Intent(getActivity(), Weight.class); break;
                        case 2: i = new Intent(getActivity(), ListPhotos.class); break;
                        case 3: i = new Intent(getActivity(), Kegel.class); break;
                        case 4: i = new Intent(getActivity(), KickCounter.class); break;
                        case 5: i = new Intent(getActivity(), Contrataction.class); break;
                        case 6: i = new Intent(getActivity(), Music.class); break;
                        case 7: i = new Intent(getActivity(), HospitalBag.class); break;
                        case 8: i = new Intent(getActivity(), BabyNames.class); break;
                        case 9: i = new Intent(getActivity(), Budget.class); break;
                        case 10: i = new Intent(getActivity(), Rss.class); break;
                        case 11: i = new Intent(getActivity(), Premium.class); break;
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
            });
        }
    }
}
