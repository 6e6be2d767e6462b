/*
 * Shows diary rows from the DIARY table as a list that runs newest first, with month header rows,
 * loaded fifty rows at a time. onCreateView opens the database, loads the first page and the SETT
 * dates, then builds the RecyclerLog adapter over items and the lookup lists that load fills from
 * SPR. Paging works from a key: load keeps the TIMESTAMP of the last row it read in timestamp, and
 * the next call asks only for older rows. d, m and y carry the previous row's date across pages,
 * so headers and day labels continue without a break. The filter dialog and onResume reset the
 * list and reload it, the scroll listener appends to it, and each then notifies the adapter.
 */
package com.sellevan.pregnancy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.sellevan.pregnancy.other.WrapContentLinearLayoutManager;
import com.sellevan.pregnancy.type.LogItems;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds the list state that load, the adapter and the listeners share. The adapter receives these
 * same list objects in onCreateView, so load clears and refills them in place and never replaces
 * them.
 */
public class Explore extends Fragment {
    public CalDiary activity;
    
    /**
     * Parallel lists: index i of names_symp, ids_symp and icon_symp describes one SPR row of kind
     * 2. The _pill, _sport, _analiz and _mood lists below follow the same pattern for their own
     * kinds.
     */
    public ArrayList<String> names_symp = new ArrayList<String>();
    public ArrayList<Integer> ids_symp = new ArrayList<Integer>();
    public ArrayList<Integer> icon_symp = new ArrayList<Integer>();

    public ArrayList<String> names_pill = new ArrayList<String>();
    public ArrayList<Integer> ids_pill = new ArrayList<Integer>();

    public ArrayList<String> names_sport = new ArrayList<String>();
    public ArrayList<Integer> ids_sport = new ArrayList<Integer>();

    public ArrayList<String> names_analiz = new ArrayList<String>();
    public ArrayList<Integer> ids_analiz = new ArrayList<Integer>();
    
    public ArrayList<String> names_mood = new ArrayList<String>();
    public ArrayList<Integer> ids_mood = new ArrayList<Integer>();
    public ArrayList<Integer> icons_mood = new ArrayList<Integer>();
    public ArrayList<Integer> icons_sport = new ArrayList<Integer>();   

    public RecyclerView recyclerView;
    
    /**
     * Arms the scroll listener. It is cleared when the end of the list is reached and set back to
     * true at the end of every load.
     */
    public boolean loading = true;

    public AdView mAdView;
    
    /**
     * Day, month and year of the last row that load added. A value of -1 means no row yet, so the
     * first row always gets a month header and a day number. Reset all three whenever items is
     * cleared.
     */
    public int d = -1;
    public int m = -1;
    public int y = -1;
    
    public List<LogItems> items = new ArrayList<LogItems>();
    public WrapContentLinearLayoutManager mManager;
    public DB db;
    public SQLiteDatabase database;

    public final Handler mHandler = new Handler();

    /**
     * Parsed from the SETT columns DATE_MENSTR and DATE_END as yyyy-MM-dd and passed to the
     * adapter. They stay as they were when the column is null, empty or fails to parse.
     */
    public Date date_start = null;
    public Date date_end = null;

    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Optional TIMESTAMP range for load. It is applied only when both values are above zero.
     */
    public Long time_start = 0L;
    public Long time_end = 0L;
    public SharedPreferences sp;

    public LinearLayout bg_legend;
    public FloatingActionButton fab;
    public BottomSheetBehavior bottomSheetBehavior;
    public View layout_period;
    public View root;
    public Type type_pill;
    
/**
 * Snapshot taken from the layout manager in onScrolled: position of the first visible row, number
 * of attached rows, and total row count.
 */
public int pastVisiblesItems, visibleItemCount, totalItemCount;
public Menu menu;

@Override
    public void onResume() {
    super.onResume();

    // A set refresh flag means the SETT dates may have changed. The flag is cleared first, then
    // both dates are reread and handed to the adapter. Any date that parses also forces the reload
    // below.
    if (sp.getBoolean("refresh", false)) {
        sp.edit().putBoolean("refresh", false).commit();
        Cursor cursor_set = database.query("SETT", null, null, null, null, null, null);
        if (cursor_set.moveToFirst()) {
            if (cursor_set.getString(cursor_set.getColumnIndex("DATE_MENSTR")) != null && !cursor_set.getString(cursor_set.getColumnIndex("DATE_MENSTR")).equals("")) {
                try {
                    date_start = dateFormat.parse(cursor_set.getString(cursor_set.getColumnIndex("DATE_MENSTR")));
                    reload = true;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (cursor_set.getString(cursor_set.getColumnIndex("DATE_END")) != null && !cursor_set.getString(cursor_set.getColumnIndex("DATE_END")).equals("")) {
                try {
                    date_end = dateFormat.parse(cursor_set.getString(cursor_set.getColumnIndex("DATE_END")));
                    reload = true;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            log_adapter.set_date(date_start, date_end);
        }
    }
	// reload is false on the first resume after onCreateView, which already loaded page one, so that
	// resume only arms it; later resumes reload from the top.
	if (reload) {
		// Clearing the date markers and the paging key makes load start again from the newest row
		// and emit the first month header again.
		d = -1;
        m = -1;
        y = -1;
		items.clear();
		timestamp = 0;
		load(timestamp);
		
		log_adapter.notifyDataSetChanged();
	} else {
		reload = true;	
	}
}

    // Russian locale uses the nominative month names from months_ru
    public String get_month(Calendar cal){
        // Only the exact locale string ru_RU takes the months_ru names; other Russian variants fall
        // back to DateFormat's "MMMM yyyy".
        if (getResources().getConfiguration().locale.toString().equals("ru_RU")) {
            return months_ru[cal.get(Calendar.MONTH)] + " " + DateFormat.format("yyyy", cal);
        }
        return DateFormat.format("MMMM yyyy", cal).toString();
    }

public void scrollTop(){
}
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without this call onCreateOptionsMenu is never invoked, and filter_icon would stay null.
    setHasOptionsMenu(true);
}
/**
 * Paging key: TIMESTAMP of the oldest row loaded so far. A value of 0 means start from the newest
 * row.
 */
public long timestamp = 0;
public boolean reload = false;

public MenuItem filter_icon;
@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.explore_menu, menu);
        // Kept so the filter dialog's Ok handler can swap its icon.
        filter_icon = menu.findItem(R.id.filter);
    }
/**
 * Appends up to fifty DIARY rows older than the timestamp argument to items, then rebuilds all
 * lookup lists from SPR. Callers that want a fresh list must first clear items, set d, m and y to
 * -1 and pass 0.
 */
public void load(long timestamp){
    gson = new Gson();
    names_symp.clear();
    ids_symp.clear();
    names_pill.clear();
    ids_pill.clear();
    names_sport.clear();
    ids_sport.clear();
    names_analiz.clear();
    ids_analiz.clear();
    names_mood.clear();
    ids_mood.clear();
    icons_mood.clear();
    icon_symp.clear();
    icons_sport.clear();
	String arr_filt_str = "";
	// Example: filt holding 1 and 5 gives "AND (VID=1 OR VID=5)". An empty filt adds no clause.
	if (filt.size() > 0) {
        arr_filt_str = "AND (";
        for (int i = 0; i < filt.size(); i++) {
            if (i != filt.size() - 1) {
                arr_filt_str = arr_filt_str+"VID="+filt.get(i)+" OR ";
            } else {
                arr_filt_str = arr_filt_str+"VID="+filt.get(i);
            }
        }
        arr_filt_str = arr_filt_str + ")";
	}
	String time_filt_str = "";
	// Example: with timestamp 1000 and filt holding 3, the selection becomes "TIMESTAMP<1000 AND
	// id>0  AND (VID=3)". The trailing AND joins onto the id>0 term.
	if (timestamp != 0) {
		time_filt_str = "TIMESTAMP<"+timestamp+" AND ";
	}
	String time_interval_st = "";
	if (time_start>0 && time_end>0) {
		time_interval_st = " AND (TIMESTAMP>="+time_start+" AND TIMESTAMP<="+time_end+")";
	}
    // Newest first, capped at fifty rows; the string "50" is the LIMIT argument.
    Cursor cursor_diary = database.query("DIARY", null, time_filt_str + " id>0  " + arr_filt_str + time_interval_st, null, null, null, "TIMESTAMP DESC", "50");
    if (cursor_diary.moveToFirst()) {
        do {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(cursor_diary.getLong(cursor_diary.getColumnIndex("TIMESTAMP")));

            // Updates the field, not the parameter, so once the loop ends it holds the oldest
            // TIMESTAMP on this page. A page with no rows leaves it unchanged.
            this.timestamp = cursor_diary.getLong(cursor_diary.getColumnIndex("TIMESTAMP"));

            // A header row goes in whenever the month or the year differs from the previous row.
            if (m != cal.get(Calendar.MONTH) || y != cal.get(Calendar.YEAR)){
                // Rows built with 0 as the second argument carry only the month label; entry rows
                // use 1.
                items.add(new LogItems(0, 0, get_month(cal), 0, "0", 0, "", 0, 0));
            }

            String short_text = cursor_diary.getString(cursor_diary.getColumnIndex("TITLE"));
            // A row on the same day as the previous one gets 0 in the day slot, so only the first
            // row of each day shows its day number. Example: three rows on one day give d, 0 and
            // 0.
            if (d == cal.get(Calendar.DATE) && m == cal.get(Calendar.MONTH) && y == cal.get(Calendar.YEAR)) {
                items.add(new LogItems(cursor_diary.getInt(cursor_diary.getColumnIndex("id")), 1, cursor_diary.getString(cursor_diary.getColumnIndex("DAT")), 0, DateFormat.format("EE", cal).toString(), cursor_diary.getInt(cursor_diary.getColumnIndex("VID")), short_text, cursor_diary.getLong(cursor_diary.getColumnIndex("TIMESTAMP")), cursor_diary.getInt(cursor_diary.getColumnIndex("ID_SPR"))));
            } else {
                // d, m and y are updated before the row is added, so the next row's header and day
                // checks compare against this row.
                d = cal.get(Calendar.DATE);
                m = cal.get(Calendar.MONTH);
                y = cal.get(Calendar.YEAR);
                items.add(new LogItems(cursor_diary.getInt(cursor_diary.getColumnIndex("id")), 1, cursor_diary.getString(cursor_diary.getColumnIndex("DAT")), d, DateFormat.format("EE", cal).toString(), cursor_diary.getInt(cursor_diary.getColumnIndex("VID")), short_text, cursor_diary.getLong(cursor_diary.getColumnIndex("TIMESTAMP")), cursor_diary.getInt(cursor_diary.getColumnIndex("ID_SPR"))));
            }
        } while (cursor_diary.moveToNext());
    }
    cursor_diary.close();
    Cursor cursor_spr = database.query("SPR", null, null, null, null, null, null);
    if (cursor_spr.moveToFirst()) {
        do {
            // SPR columns are read by position: 0 is the id, 1 the kind, 2 the name and 3 the
            // icon. Kinds 2, 1, 3 and 5 go to the _symp, _pill, _analiz and _sport lists, and
            // every other kind goes to the _mood lists.
            if (cursor_spr.getInt(1) == 2) {
                names_symp.add(cursor_spr.getString(2));
                ids_symp.add(cursor_spr.getInt(0));
                icon_symp.add(cursor_spr.getInt(3));
            } else if(cursor_spr.getInt(1) == 1) {
                names_pill.add(cursor_spr.getString(2));
                ids_pill.add(cursor_spr.getInt(0));
            } else if(cursor_spr.getInt(1) == 3) {
                names_analiz.add(cursor_spr.getString(2));
                ids_analiz.add(cursor_spr.getInt(0));
            } else if(cursor_spr.getInt(1) == 5) {
                names_sport.add(cursor_spr.getString(2));
                ids_sport.add(cursor_spr.getInt(0));
                icons_sport.add(cursor_spr.getInt(3));
            } else {
                names_mood.add(cursor_spr.getString(2));
                ids_mood.add(cursor_spr.getInt(0));
                icons_mood.add(cursor_spr.getInt(3));
            }
        } while (cursor_spr.moveToNext());
    }
    // Re-arms the scroll listener so that the next time the end of the list is reached, another
    // page loads.
    loading = true;

    cursor_spr.close();
}
@Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            // The host must be a CalDiary; any other Activity makes this cast throw
            // ClassCastException.
            activity=(CalDiary) context;

        }
    }

public AlertDialog.Builder builder;
@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	getActivity().finish();
            	return true;
            case R.id.filter:
            	final String [] items_filter = getResources().getStringArray(R.array.menu);
            	// Maps a dialog row position to its VID value, so its order must match
            	// R.array.menu. Example: ticking row 2 adds VID 4.
            	Integer [] ids_filter = {1, 2, 4, 5, 3, 7, 8, 6, 9, 10};
            	builder = new AlertDialog.Builder(getContext());
            	builder.setTitle(getString(R.string.filter));
            	// filt and checks change as soon as a box is ticked. Cancel leaves them as ticked,
            	// and only Ok reloads the list.
            	builder.setMultiChoiceItems(items_filter, checks, new DialogInterface.OnMultiChoiceClickListener() {
            	
            		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            			if (isChecked) {
            				filt.add(ids_filter[which]);
            				checks[which] = true;
            			} else {
            				// indexOf finds the position, and remove(int) drops that one entry.
            				filt.remove(filt.indexOf(ids_filter[which]));
            				checks[which] = false;
            			}
            		}
            	});
            	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	if (filt.size() > 0) {
                            // The clear-filter icon is shown while any VID is selected.
                            filter_icon.setIcon(getResources().getDrawable(R.drawable.ic_clear_filter));
                        } else {
                            filter_icon.setIcon(getResources().getDrawable(R.drawable.ic_filter));
                    	    }
            		    // Rebuilds the list from the newest row under the new filter.
            		    items.clear();
						timestamp = 0;
						d = -1;
                        m = -1;
                        y = -1;
						load(timestamp);
						log_adapter.notifyDataSetChanged();
                    }
            	});
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int id) {
                	}
                });
                builder.create().show();
            	return true;
            case R.id.share:
            	Toast.makeText(activity, getString(R.string.under_develop), Toast.LENGTH_LONG).show();
            	return true;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }
/**
 * VID values currently selected, in the order they were ticked. An empty list means no filter.
 */
public ArrayList<Integer> filt = new ArrayList<Integer>();
/**
 * Checked state per dialog row, kept across dialog openings; longer than the ten filter entries.
 */
public boolean[] checks = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
public RecyclerLog log_adapter;
/**
 * Indexed by Calendar.MONTH, 0 to 11, in get_month.
 */
public String[] months_ru = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};

/**
 * Posted to the UI thread after the scroll callback, so load mutates items and the lookup lists
 * where the adapter reads them; returnRes then notifies the adapter.
 */
public Runnable loadMoreListItems = new Runnable() {
	   public void run() {
		   // Set before loading so the scroll listener does not post a second load meanwhile.
		   loadingMore = true;
		   // The field timestamp is the oldest row already shown, so this call appends the next
		   // older page.
		   load(timestamp);
		   
		   // This returns the result back to the main thread
		   ((CalDiary) getContext()).runOnUiThread(returnRes);
	   }
};

/**
 * True from the start of a posted load until returnRes runs, so the scroll listener posts at most
 * one load at a time.
 */
public boolean loadingMore = false;

public Gson gson;

/**
 * Runs after the page is appended to items and tells the adapter the data has changed.
 */
public Runnable returnRes = new Runnable() {
    public void run() {

        log_adapter.notifyDataSetChanged();

        // Done loading more.
        loadingMore = false;
    }
};

@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.first_explore, container, false);

    // Relies on onAttach having already set activity.
    activity.toolbar.setTitle(getString(R.string.diary));

    recyclerView = root.findViewById(R.id.recycler_view);

    fab = root.findViewById(R.id.fab);

    sp = PreferenceManager.getDefaultSharedPreferences(getContext());

    db = new DB(getContext());
    // The database must be open before load, which queries DIARY and SPR through it.
    database = db.getWritableDatabase();

    d = -1;
    m = -1;
    y = -1;
    // On a new fragment the field timestamp is 0, so this loads the newest page.
    load(timestamp);

    // SETT is read before the adapter is built, because the dates go into the RecyclerLog
    // constructor.
    Cursor cursor_set = database.query("SETT", null, null, null, null, null, null);
    if (cursor_set.moveToFirst()) {
        if (cursor_set.getString(cursor_set.getColumnIndex("DATE_MENSTR")) != null && !cursor_set.getString(cursor_set.getColumnIndex("DATE_MENSTR")).equals("")) {
            try {
                date_start = dateFormat.parse(cursor_set.getString(cursor_set.getColumnIndex("DATE_MENSTR")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (cursor_set.getString(cursor_set.getColumnIndex("DATE_END")) != null && !cursor_set.getString(cursor_set.getColumnIndex("DATE_END")).equals("")) {
            try {
                date_end = dateFormat.parse(cursor_set.getString(cursor_set.getColumnIndex("DATE_END")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    mManager = new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

    recyclerView.setLayoutManager(mManager);
    // The adapter gets the very lists that load refills, so later loads only need a notify call.
    log_adapter = new RecyclerLog(getContext(), items, names_symp, ids_symp, icon_symp, names_pill, ids_pill, names_sport, ids_sport, icons_sport, names_analiz, ids_analiz, names_mood, ids_mood, icons_mood, date_start, date_end);
    recyclerView.setAdapter(log_adapter);

    fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Calendar now = Calendar.getInstance();
            // Opens the bottom sheet for today's date.
            DialogFragment newFragment = CustomBottomSheetDialogFragment.newInstance(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
            newFragment.show(getActivity().getSupportFragmentManager(), "Dialog");
        }
    });

    bg_legend = root.findViewById(R.id.bg_legend);

    final TextView dt_legend = root.findViewById(R.id.dt_legend);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Hides the date legend 3000 ms after scrolling stops. DoneRunnable holds the
                // fragment weakly, so a pending post does not keep it alive.
                mHandler.postDelayed(new DoneRunnable(Explore.this), 3000);
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView v, int dx, int dy) {
            // The end of the list is only checked while scrolling down.
            if (dy > 0) {
                visibleItemCount = mManager.getChildCount();
                totalItemCount = mManager.getItemCount();
                pastVisiblesItems = mManager.findFirstVisibleItemPosition();

                if (loading) {
                    // Example: 10 attached rows and first visible position 40 with 50 rows in
                    // total gives 50 >= 50, so the next page is requested.
                    if ((visibleItemCount+pastVisiblesItems) >= totalItemCount) {
                        loading = false;
                        // With no rows at all, the list and its recycled views are cleared, and
                        // the else branch below finishes the host activity.
                        if (totalItemCount == 0) {
                            v.getRecycledViewPool().clear();
                            items.clear();
                            log_adapter.notifyDataSetChanged();
                        }

                        if (totalItemCount>0) {

                            if (!loadingMore) {
                                mHandler.post(loadMoreListItems);
                            }
                        } else {
                            ((CalDiary) getContext()).finish();
                        }
                    }
                }
            }

            int first = ((LinearLayoutManager)v.getLayoutManager()).findFirstVisibleItemPosition(); //здесь получаем позицию первого отображаемого элемента
            try {
                // Header rows carry timestamp 0, which hides the legend. An empty list yields
                // position -1, and the exception from get is swallowed.
                long time = items.get(first).timestamp;
                    dt_legend.setText(DateFormat.format(getString(R.string.date_format6), time).toString());
                    bg_legend.setVisibility((time != 0) ? View.VISIBLE : View.INVISIBLE);
            } catch (Exception e) {

            }

            if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
                scrolledDistance += dy;
            }
        };
    });


    return root;
    }
public static final int HIDE_THRESHOLD = 10;
public int scrolledDistance = 0;
public boolean controlsVisible = true;
/**
 * Drops seconds and milliseconds. Example: a time of 12:34:56.789 returns the millis for
 * 12:34:00.000 on the same day.
 */
public long sec0(long timestamp){
    Calendar cal_now = Calendar.getInstance();
    cal_now.setTimeInMillis(timestamp);
    cal_now.set(Calendar.SECOND, 0);
    cal_now.set(Calendar.MILLISECOND, 0);
    return cal_now.getTimeInMillis();
}
    /**
     * Hides the date legend if the fragment is still reachable through its weak reference.
     */
    private static final class DoneRunnable2 implements Runnable {
        public final WeakReference<Explore> mFragment;

        public DoneRunnable2(Explore fragment) {
            mFragment = new WeakReference<Explore>(fragment);
        }

        @Override
        public void run() {
            final Explore fragment = mFragment.get();
            if (fragment != null) {
                fragment.bg_legend.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Posted from onScrollStateChanged; it sets bg_legend to GONE unless the fragment has already
     * been collected.
     */
    private static final class DoneRunnable implements Runnable {
        public final WeakReference<Explore> mFragment;

        public DoneRunnable(Explore fragment) {
            mFragment = new WeakReference<Explore>(fragment);
        }

        @Override
        public void run() {
            final Explore fragment = mFragment.get();
            if (fragment != null) {
                fragment.bg_legend.setVisibility(View.GONE);
            }
        }
   }


}
