/*
 * Runs a timed squeeze-and-relax exercise session and keeps a history of finished sessions in the
 * KEGEL table. The level index stored in the "level" preference picks a row of the parallel sq,
 * relax and times arrays, and from it time, total_time, sc, r and rep are derived. The start
 * button creates a Reminder whose Timer ticks once per second and posts each tick to the main
 * thread, which alternates the squeeze and relax phases with a countdown, vibration and sounds.
 * When the countdown reaches zero the tick saves a row, and get_init rebuilds the five-row
 * history, the per-level counts and the 30-day bar chart from the table. Every level change
 * recomputes the five derived fields and then calls stop_kegel and refresh_kegel, and
 * refresh_kegel must run after get_init because it reads the counts.
 */
package com.sellevan.pregnancy.more;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.Help;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.other.Divider;
import com.sellevan.pregnancy.type.TypeKegel;
import com.sellevan.pregnancy.type.TypeNotifiPill;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Across the lifecycle, onCreate loads the level and the history, onStop ends any running session
 * without saving it, and onDestroy clears the keep-screen-on flag.
 */
public class Kegel extends AppCompatActivity {

    /**
     * Squeeze seconds per level. sq, relax and times are parallel: indexes 0 to 14 are the fixed
     * levels and index 15 is the custom level, whose trailing 0 is replaced from the "sq", "rl"
     * and "tm" preferences in onCreate and whenever the custom editor saves.
     */
    public int sq[] = {3,3,3,4,5,6,7,8,9,10,11,12,13,14,15,0};     //squeeze
    public int relax[] = {3,3,3,4,5,5,5,5,5,5,5,5,5,5,5,0};         //relax
    /**
     * A level lasts times[i] * (sq[i] + relax[i]) seconds; index 0 gives 8 * (3 + 3) = 48 s and
     * index 14 gives 20 * (15 + 5) = 400 s.
     */
    public int times[] = {8,9,10,11,12,13,14,15,16,17,18,19,20,20,20,0};     //times
    /**
     * Starting values copied into each new Reminder; stop_kegel and a finished run set all three
     * back to 0.
     */
    public int s_elapsedTime = 0;
    public int s_tic = 0;
    public int s_val = 0;
    /**
     * Writable handle opened in onCreate; the delete path closes it and stores a newly opened one
     * in this field.
     */
    public SQLiteDatabase database;
    public DB db;
    /**
     * time is the seconds still left in the current run and drops by one per tick, and total_time
     * is the full run length of the selected level; sc, r and rep are that level's squeeze
     * seconds, relax seconds and repetitions. Every level change recomputes all five together, and
     * the running task reads them on each tick.
     */
    public int time, total_time, sc, r, rep;
    public MenuItem favoriteItem;
    public SharedPreferences sp;
    public Toolbar toolbar;
    public Reminder session;
    public Type type_notifi;
    public TextView  start_time3, date_end, no_notifi, quant2;
    /**
     * Date and time chosen through the two picker callbacks below; only SH3 gets an initial value
     * (12), the other four start at 0.
     */
    public int SD3, SM3, SY3, SMin3, SH3 = 12;
    public RecyclerView lvMain;
    public AdapterKegel boxAdapter;
    public String[] arr_period;
    public String[] arr_time;
    public int[] offset_minutes;
    public Gson gson;
    public String time_format;
    public AlertDialog adb_dialog;
    public Adapter adapter;
    /**
     * Up to five of the most recent stored sessions, newest first, bound by AdapterKegel.
     */
    public ArrayList<TypeKegel> arr = new ArrayList<>();
    /**
     * Number of stored sessions per level index, rebuilt by get_init as 17 zeroed slots; the level
     * picker and the header turn it into a completion percentage.
     */
    public ArrayList<Integer> arr_count_level = new ArrayList<>();
    /**
     * Seconds exercised per calendar day over the last 30 days; index 0 is today and index 29 is
     * 29 days ago, the same order as date_30.
     */
    public ArrayList<Integer> l_30 = new ArrayList<>();
    public ArrayList<String> date_30 = new ArrayList<>();
    /**
     * The same 30 days as dd.MM labels, newest first; date2_30 holds them reversed so index 0 is
     * the oldest day, which is the order of the chart's x positions.
     */
    public ArrayList<String> date_temp_30 = new ArrayList<>();
    public ArrayList<String> date2_30 = new ArrayList<>();
    public ArrayList<BarEntry> yVals3 = new ArrayList<>();
    /**
     * Largest daily total seen in l_30, used as the chart's y-axis top; get_init only ever raises
     * it and turns 0 into 5.
     */
    public int max2=0;

    public BarChart chart2;
    /**
     * Parallel row texts for the level picker, 16 rows: the 15 fixed levels and then the custom
     * level. dialog() rebuilds them before each showing and Adapter reads them by position.
     */
    public List<String> title = new ArrayList<>();
    public List<String> title2 = new ArrayList<>();
    public List<String> subtitle = new ArrayList<>();

    /**
     * Stores the picked date in SY3, SM3 and SD3, with the month zero-based as the picker delivers
     * it, and shows it in date_end using the date_format resource.
     */
    public DatePickerDialog.OnDateSetListener myCallBackSD3 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar myCalendar1 = Calendar.getInstance();
            myCalendar1.set(year, monthOfYear, dayOfMonth);
            SY3 = year;
            SM3 = monthOfYear;
            SD3 = dayOfMonth;
            date_end.setText(DateFormat.format(getString(R.string.date_format), myCalendar1));
        }
    };

    public TimePickerDialog.OnTimeSetListener myCallBackTS3 = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            // Today's date with the chosen hour and minute is built only so time_format can render
            // it; SH3 and SMin3 keep the raw values.
            Calendar myCalendar1 = Calendar.getInstance();
            myCalendar1.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar1.set(Calendar.MINUTE, minute);
            SH3 = hourOfDay;
            SMin3 = minute;
            start_time3.setText(DateFormat.format(time_format, myCalendar1));

        }
    };

    public int p=0,per=0;
    /**
     * -----------------------------------------------------------dialog level -------------------------------------------
     */
    public void dialog()
    {
        // The lists are cleared first because dialog() can be opened many times and would
        // otherwise append a second set of rows.
        title.clear();
        title2.clear();
        subtitle.clear();
        // times.length - 1 leaves out the custom slot, so this adds 15 rows. Completion is the
        // level's stored session count out of 15, rounded: 6 sessions give round(6 * 100 / 15) =
        // 40%, 15 give 100%, and more than 15 are shown as 100% too.
        for (int i=0;i<times.length-1;i++){
            title.add(getString(R.string.level)+" "+(i+1));
            title2.add(sq[i]+getString(R.string.s)+" - "+relax[i]+getString(R.string.s)+", "+times[i]+getString(R.string.times));
            subtitle.add(getString(R.string.performed)+": "+(arr_count_level.get(i)>15 ? 100 : Math.round(arr_count_level.get(i)*100f/15f))+"%");
        }
        // The custom row reads its values straight from preferences, with the same defaults 3, 3
        // and 10 as onCreate.
        title.add(getString(R.string.custom_level));
        title2.add(sp.getInt("sq", 3)+getString(R.string.s)+" - "+sp.getInt("rl", 3)+getString(R.string.s)+", "+sp.getInt("tm", 10)+getString(R.string.times));
        // An empty subtitle keeps all three lists the same length, which Adapter relies on when it
        // binds by position.
        subtitle.add("");
        // The RecyclerView layout becomes the dialog's content. adb_dialog keeps the reference
        // because the row click handler in Adapter dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(Kegel.this);
        builder.setTitle(getString(R.string.levels));
        LinearLayout v2= (LinearLayout) getLayoutInflater().inflate(R.layout.select_level, null);
        // A local RecyclerView, separate from the lvMain field that holds the history list.
        RecyclerView lvMain=(RecyclerView)v2.findViewById(R.id.recycler);
        RecyclerView.LayoutManager layoutManager2 = new LinearLayoutManager(Kegel.this, LinearLayoutManager.VERTICAL, false);
        lvMain.setLayoutManager(layoutManager2);
        lvMain.setHasFixedSize(true);
        lvMain.addItemDecoration(new Divider(Kegel.this));
        adapter = new Adapter();
        lvMain.setAdapter(adapter);
        // Brings the row of the currently selected level into view.
        lvMain.scrollToPosition(sp.getInt("level", 0));
        builder.setView(v2);

        // Cancel only closes the dialog and leaves the selected level unchanged.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
            {}
        });
        adb_dialog=builder.create();
        adb_dialog.show();

    }



    /**-----------------------------------------------------------------------------------------------------------
     *
     *
     * -------------------------------------------------------------------- oncreate -------------------------
     *
     *
     * **/
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kegel);
        // Keeps the display on while the exercise screen is open; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.
                FLAG_KEEP_SCREEN_ON);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper.setupToolbar(Kegel.this,toolbar,true,false,R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.kegel));
        sp= PreferenceManager.getDefaultSharedPreferences(Kegel.this);
        gson = new Gson();
        chart2=(BarChart)findViewById(R.id.chart);

        type_notifi = new TypeToken<TypeNotifiPill>(){}.getType();
        if(DateFormat.is24HourFormat(this)){ time_format="kk:mm"; }else{ time_format="hh:mma";}
        // The custom slot is filled before any level-based value is computed, so a stored level of
        // 15 reads the saved squeeze, relax and repetition values instead of the placeholder 0.
        sq[15]=sp.getInt("sq", 3);
        relax[15]=sp.getInt("rl", 3);
        times[15]=sp.getInt("tm", 10);
        arr_period = getResources().getStringArray(R.array.period);
        arr_time = new String[]{30 + getString(R.string.min),
                1 + getString(R.string.h),2 + getString(R.string.h),
                3 + getString(R.string.h),4 + getString(R.string.h),
                5 + getString(R.string.h),6 + getString(R.string.h),
                7 + getString(R.string.h),8 + getString(R.string.h),
                9 + getString(R.string.h),12 + getString(R.string.h),
                24 + getString(R.string.h)};

        // Parallel to arr_time: entry i is the same interval in minutes, so index 0 is 30 minutes
        // and index 10, the 12 h label, is 720.
        offset_minutes = new int[]{30,60,120,180,240,300,360,420,480,540,12*60,24*60};

        Log.e("size",sp.getInt("level",0)+"="+times.length);
        // With no stored level, index 0 is used; for it time and total_time are 8 * (3 + 3) = 48
        // s, sc and r are 3 and rep is 8.
        time=times[sp.getInt("level", 0)] * (sq[sp.getInt("level", 0)] + relax[sp.getInt("level", 0)]);
        total_time=times[sp.getInt("level", 0)] * (sq[sp.getInt("level", 0)] + relax[sp.getInt("level", 0)]);
        sc=sq[sp.getInt("level", 0)];
        r=relax[sp.getInt("level", 0)];
        rep=times[sp.getInt("level", 0)];
        // A finished run inserts a row into KEGEL with DAT in milliseconds, DAT_STR as dd.MM.yyyy,
        // TIME in seconds and ID_LEVEL.
        db = new DB(this);
        database = db.getWritableDatabase();
        AppCompatButton level = (AppCompatButton)findViewById(R.id.level);
        level.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog();
            }
        });
        AppCompatButton start = (AppCompatButton)findViewById(R.id.start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts and stops. A null session means idle, so a new Reminder
                // ticking every 1000 ms is created; otherwise the run is cancelled and nothing is
                // saved.
                if(session==null) {
                    session = new Reminder(1000);
                }else{
                    stop_kegel();
                }

            }
        });
        ((ImageView)findViewById(R.id.vibra)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vibration and sound default to on. Each tap flips the preference and the icon
                // together, and the running task reads the preference at each cue, so a change
                // applies during a run.
                if(sp.getBoolean("vibra", true)) {
                    ((ImageView) findViewById(R.id.vibra)).setImageResource(R.drawable.ic_vibration_white_off_24dp);
                    sp.edit().putBoolean("vibra", false).commit();
                }else{
                    ((ImageView) findViewById(R.id.vibra)).setImageResource(R.drawable.ic_vibration_white_24dp);
                    sp.edit().putBoolean("vibra", true).commit();
                }
            }
        });
        ((ImageView)findViewById(R.id.sound)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sp.getBoolean("sound", true)) {
                    ((ImageView) findViewById(R.id.sound)).setImageResource(R.drawable.ic_volume_mute_white_24dp);
                    sp.edit().putBoolean("sound", false).commit();
                }else{
                    ((ImageView) findViewById(R.id.sound)).setImageResource(R.drawable.ic_volume_down_white_24dp);
                    sp.edit().putBoolean("sound", true).commit();
                }
            }
        });
        ((TextView)findViewById(R.id.time)).setText(getString(R.string.time_left)+" "+time+" "+getString(R.string.s));
        // boxAdapter has to exist before get_init, which calls its notifyDataSetChanged.
        boxAdapter = new AdapterKegel();
        lvMain=(RecyclerView)findViewById(R.id.listview);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(Kegel.this, LinearLayoutManager.VERTICAL, false);
        lvMain.setLayoutManager(layoutManager2);
        lvMain.setHasFixedSize(true);
        lvMain.addItemDecoration(new Divider(Kegel.this));
        lvMain.setAdapter(boxAdapter);
        // get_init fills arr_count_level before refresh_kegel reads it by level index; in the
        // other order refresh_kegel would read from an empty list.
        get_init();
        refresh_kegel();
        ((TextView)findViewById(R.id.more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Kegel.this, MoreKegel.class));
            }
        });
    }

    /**
     * Splits a second count into hours, minutes and seconds and joins them with unit suffixes from
     * resources.
     */
    public String calc_sec(int time_sec){

        int hours = time_sec/3600;
        int temp = time_sec - hours * 3600;
        int mins = temp / 60;
        temp = temp - mins * 60;
        int secs = temp;

        // With hours present the seconds are dropped: 3725 gives 1 hour with 125 s left, then 2
        // minutes and 5 seconds, shown as hours and minutes only. 125 gives minutes and seconds,
        // 120 minutes only, and 45 or 0 seconds only.
        if(hours>0){
            return hours + getString(R.string.h) + " " + mins + getString(R.string.min);
        }else if(mins>0){
            if(secs!=0) {
                return mins + getString(R.string.min) + " " + secs + getString(R.string.s);
            }else{
                return mins + getString(R.string.min);
            }
        }else{
            return secs + getString(R.string.s);
        }

    }
    /**
     * Editor for the custom level, with fields for repetitions, squeeze seconds and relax seconds,
     * prefilled from preferences with defaults 10, 3 and 3.
     */
    public void dialog_lvl()
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        LayoutInflater adbInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogLayout = adbInflater.inflate(R.layout.dialog_custom, null);
        final EditText t1 =(EditText)dialogLayout.findViewById(R.id.autotext);
        final EditText t2 =(EditText)dialogLayout.findViewById(R.id.autotext2);
        final EditText t3 =(EditText)dialogLayout.findViewById(R.id.autotext3);
        t1.setText(String.valueOf(sp.getInt("tm", 10)));
        t2.setText(""+sp.getInt("sq", 3));
        t3.setText(""+sp.getInt("rl", 3));
        adb.setView(dialogLayout).setPositiveButton("OK",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // All three fields must be positive, because sc + r is later used as a divisor and
                // as the cycle length. A field that is empty or not an integer makes parseInt
                // throw here, before anything is stored, and the dialog closes without a change.
                try {
                if(Integer.parseInt(t1.getText().toString())>0&&Integer.parseInt(t2.getText().toString())>0&&Integer.parseInt(t3.getText().toString())>0) {
                    // Each value is written to its own preference and then copied into slot 15, so
                    // the arrays and the preferences agree.
                    sp.edit().putInt("tm", Integer.parseInt(t1.getText().toString())).commit();
                    sp.edit().putInt("sq", Integer.parseInt(t2.getText().toString())).commit();
                    sp.edit().putInt("rl", Integer.parseInt(t3.getText().toString())).commit();
                    sq[15]=sp.getInt("sq", 3);
                    relax[15]=sp.getInt("rl", 3);
                    times[15]=sp.getInt("tm", 10);
                    // Recomputes from the stored level, which is the custom index when the editor
                    // is opened from the level picker; stop_kegel then resets the countdown to the
                    // new total_time and refresh_kegel updates the header.
                    time=times[sp.getInt("level", 0)] * (sq[sp.getInt("level", 0)] + relax[sp.getInt("level", 0)]);
                    total_time=times[sp.getInt("level", 0)] * (sq[sp.getInt("level", 0)] + relax[sp.getInt("level", 0)]);
                    sc=sq[sp.getInt("level", 0)];
                    r=relax[sp.getInt("level", 0)];
                    rep=times[sp.getInt("level", 0)];
                    stop_kegel();
                    refresh_kegel();
                }
                } catch (NumberFormatException e) {
                }
            }
        }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        adb.create();
        adb.show();

    }
    /**
     * Rebuilds every derived list from the KEGEL table, namely the five newest sessions, the
     * per-level counts and the 30-day totals, and then sets up the chart. It is called on start,
     * after a deletion and after each finished run.
     */
    public void get_init(){
        l_30.clear();
        date_30.clear();
        date_temp_30.clear();
        date2_30.clear();
        yVals3.clear();
        arr.clear();
        arr_count_level.clear();
        // 17 slots cover level indexes 0 to 16; stored ID_LEVEL values come from the level
        // preference, which the picker sets to 0 through 15.
        for(int i=0;i<17;i++)arr_count_level.add(0);
        Calendar myCalendar1 = Calendar.getInstance();
        // Steps back one day at a time from today so each index maps to one date string; sessions
        // are matched on the full dd.MM.yyyy form, so the same day and month in another year does
        // not match.
        for (int i=0;i<30;i++) {
            l_30.add(0);
            date_30.add(DateFormat.format("dd.MM.yyyy", myCalendar1).toString());
            date_temp_30.add(DateFormat.format("dd.MM", myCalendar1).toString());
            myCalendar1.add(Calendar.DATE, -1);
        }
        for(int i=date_temp_30.size()-1;i>=0;i--)
            date2_30.add(date_temp_30.get(i));
        // Rows come sorted by DAT ascending; starting at the last row and moving back visits them
        // newest first, which is why the first five added to arr are the five most recent.
        Cursor query = database.query("KEGEL", null, null,null, null, null, "DAT");
        if (query.moveToLast()) {
            do {
                int count=arr_count_level.get(query.getInt(query.getColumnIndex("ID_LEVEL")))+1;
                arr_count_level.set( query.getInt(query.getColumnIndex("ID_LEVEL")),count);
                if(arr.size()<5)
                    arr.add(new TypeKegel(query.getInt(0), query.getString(query.getColumnIndex("DAT_STR")), query.getInt(query.getColumnIndex("TIME")), query.getInt(query.getColumnIndex("ID_LEVEL")), query.getLong(query.getColumnIndex("DAT"))));
                // A session counts toward the chart only if its DAT_STR equals one of the 30 date
                // strings; older rows give -1 and are skipped. Two sessions on one day add up, so
                // 48 s and 60 s give 108 s.
                int day=date_30.indexOf(query.getString(query.getColumnIndex("DAT_STR")));
                if(day>=0) {
                    int total=l_30.get(day) + query.getInt(query.getColumnIndex("TIME"));
                    l_30.set(day, total);
                }
            } while (query.moveToPrevious());
        }

        boxAdapter.notifyDataSetChanged();
        if(arr.size()>0)
            ((TextView)findViewById(R.id.nodata)).setVisibility(View.GONE);
        else
            ((TextView)findViewById(R.id.nodata)).setVisibility(View.VISIBLE);

        // arr stops growing at five, so a size of exactly five means there may be older sessions,
        // and the link to the full history is shown.
        if(arr.size()==5){
            findViewById(R.id.div).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.more)).setVisibility(View.VISIBLE);
        }else {
            ((TextView)findViewById(R.id.more)).setVisibility(View.GONE);
        }
        // Bar x = i takes l_30[29 - i], so x 0 is the oldest day and x 29 is today, which lines up
        // with date2_30 for the x labels.
        for(int i=0;i<30;i++) {
            if(l_30.get(i)>max2)
                max2=l_30.get(i);
            yVals3.add(new BarEntry(i, l_30.get(29-i)));
        }
        final AxisBase leftAxis = chart2.getAxisLeft();
        // Y labels go through calc_sec so large values read as minutes or hours; zero and negative
        // positions get no label.
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                try
                {
                    if(value>0)
                        return ""+calc_sec((int)value);
                    else
                        return "";

                }catch (Exception e) {
                    return "";
                }
            }
        });
        leftAxis.setDrawGridLines(false);
        leftAxis.setLabelCount(6, false);

        final XAxis xAxis = chart2.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);

        // With no sessions in range the axis still spans 0 to 6 instead of collapsing; otherwise
        // its top is one second above the largest day.
        if(max2==0)
            max2=5;
        leftAxis.setAxisMaximum((float) max2 + 1);
        leftAxis.setAxisMinimum(0f);

        Description description2 = new Description();
        description2.setText("");
        chart2.setDescription(description2);
        // Horizontal zoom is capped at twice the default width.
        chart2.getViewPortHandler().setMaximumScaleX(2f);
        chart2.setDrawGridBackground(false);
        chart2.setDrawBarShadow(false);
        chart2.setDrawValueAboveBar(false);
        chart2.setHighlightFullBarEnabled(false);

        Legend l2 = chart2.getLegend();
        l2.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        l2.setWordWrapEnabled(true);

        chart2.getAxisRight().setEnabled(false);
        chart2.getLegend().setEnabled(false);
        chart2.getXAxis().setTextColor(ContextCompat.getColor(this, R.color.md_black_1000));
        chart2.getAxisLeft().setTextColor(ContextCompat.getColor(this, R.color.md_black_1000));
        chart2.getLegend().setTextColor(ContextCompat.getColor(this, R.color.md_black_1000));

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis)
            {
                try
                {
                    // The axis value is a bar index; it is cast to int, and a position outside the
                    // 30 labels is caught and gets an empty label.
                    return date2_30.get((int)value);

                }catch (Exception e) {
                    return "";
                }
            }
        });
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        BarDataSet set1;

        set1 = new BarDataSet(yVals3, "");
        // Bar values are not drawn, so the value formatter set below takes effect only if drawing
        // is turned on.
        set1.setDrawValues(false);
        set1.setHighlightEnabled(false);
        set1.setColors(new int[]{ContextCompat.getColor(this,R.color.md_amber_500)});
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        BarData data = new BarData(dataSets);
        data.setValueFormatter( new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                if(value>0)
                {
                    try
                    {
                        return ""+calc_sec((int)value);

                    }catch (Exception e) {
                        return "";
                    }}
                else {
                    return "";
                }

            }
        });
        data.setValueTextColor(Color.WHITE);
        chart2.setData(data);
        chart2.notifyDataSetChanged();
        chart2.setFitBars(true); // make the x-axis fit exactly all bars
        chart2.invalidate();
    }
    /*** -------------------------------------------- menu --------------------------------------------*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_kegel, menu);
        return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the flag set in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.
                FLAG_KEEP_SCREEN_ON);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the screen, and onStop then stops any running session.
        if (id == android.R.id.home) {
            finish();
        }

        if(id == R.id.help){
            // Help is opened with key 2 in its extras; every menu item returns true whether or not
            // it was handled.
            Intent i = new Intent(this, Help.class);
            Bundle bundle = new Bundle();
            bundle.putInt("key", 2);
            i.putExtras(bundle);
            startActivity(i);
        }
        return true;
    }
@Override
    public void onStop() {
        super.onStop();
        // Leaving the screen cancels the run and resets the countdown; a run that has not finished
        // is not saved.
        stop_kegel();
    }

    /**------------------------------------------------------RecycleView-----------------------------------------------**/
    public class AdapterKegel extends RecyclerView.Adapter<AdapterKegel.VersionViewHolder> {

        @Override
        public VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_kegel, viewGroup, false);

            return new VersionViewHolder(view);
        }

        //--- заполнение RecyclerView элементов данными
        @Override
        public void onBindViewHolder(final VersionViewHolder versionViewHolder, final int i2) {
            final TypeKegel pe= arr.get(i2);
            // pe.mls is formatted twice, as a date with the date_format3 resource and as a clock
            // time with time_format.
            versionViewHolder.t2.setText( DateFormat.format(getString(R.string.date_format3), pe.mls));
            versionViewHolder.t5.setText( DateFormat.format(time_format, pe.mls));
            versionViewHolder.t3.setText( calc_sec(pe.dur));
            // Values 0 to 14 are the preset levels, shown numbered from 1; any larger value is
            // labeled as the custom level.
            versionViewHolder.t4.setText( pe.count<=14 ? (getString(R.string.level)+" "+(pe.count+1)) : getString(R.string.custom_level));

            versionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(Kegel.this);
                    adb.setMessage(getString(R.string.do_you_want_to_delete));
                    adb.setTitle(getString(R.string.delete));
                    adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The database handle is closed and reopened before the delete;
                            // get_init then rebuilds the list, the counts and the chart, so the
                            // removed session disappears from all of them.
                            database.close();
                            DB db = new DB(Kegel.this);
                            database = db.getWritableDatabase();
                            // Deletes by the row id held in the item, an int, so the where clause
                            // is built from a number.
                            database.delete("KEGEL", "id=" + pe.id, null);
                            get_init();
                        }
                    });
                    adb.setNegativeButton(Kegel.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog ad = adb.create();
                    ad.show();
                }
            });

        }


        // внутренний класс, который хранит ссылки на виджеты элемента списка
        class VersionViewHolder extends RecyclerView.ViewHolder {
            public TextView t2,t3,t4,t5;

            public VersionViewHolder(View itemView) {
                super(itemView);
                t2 = (TextView)itemView.findViewById(R.id.t2);
                t5 = (TextView)itemView.findViewById(R.id.t5);
                t3 = (TextView)itemView.findViewById(R.id.t3);
                t4 = (TextView)itemView.findViewById(R.id.t4);
            }
        }

        // - служебные методы
        @Override
        public int getItemCount() {
            return arr.size();
        }


    }
    /**
     * Level picker rows built from title, title2 and subtitle; a row's position is the level index
     * stored in preferences.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.VersionViewHolder> {

        @Override
        public VersionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_level, viewGroup, false);

            return new VersionViewHolder(view);
        }

        //--- заполнение RecyclerView элементов данными
        @Override
        public void onBindViewHolder(final VersionViewHolder versionViewHolder, final int i2) {
            versionViewHolder.title.setText(title.get(i2));
            versionViewHolder.title2.setText(title2.get(i2));
            versionViewHolder.subTitle.setText(subtitle.get(i2));
            // The icon of the currently selected level is tinted green and every other one grey.
            versionViewHolder.icon.setColorFilter(sp.getInt("level", 0) == i2 ? ContextCompat.getColor(Kegel.this,R.color.md_light_green_500) : ContextCompat.getColor(Kegel.this, R.color.md_grey_200),PorterDuff.Mode.SRC_IN);
            versionViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row position is the level index. The last row (the custom level) takes
                    // its stored values here too and then opens the editor, which recomputes once
                    // the user saves.
                    sp.edit().putInt("level",i2).commit();
                    time = times[sp.getInt("level", 0)] * (sq[sp.getInt("level", 0)] + relax[sp.getInt("level", 0)]);
                    total_time = times[sp.getInt("level", 0)] * (sq[sp.getInt("level", 0)] + relax[sp.getInt("level", 0)]);
                    sc = sq[sp.getInt("level", 0)];
                    r = relax[sp.getInt("level", 0)];
                    rep = times[sp.getInt("level", 0)];
                    // stop_kegel cancels any running session so the countdown starts over at the
                    // new level's length.
                    stop_kegel();
                    refresh_kegel();
                    if(i2==title.size()-1) {
                        dialog_lvl();
                    }
                    // Rebinding recolors the icons for the new selection before the dialog is
                    // dismissed.
                    Adapter.this.notifyDataSetChanged();
                    adb_dialog.dismiss();
                }
            });

        }


        // внутренний класс, который хранит ссылки на виджеты элемента списка
        class VersionViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public TextView title2;
            public TextView subTitle;
            public ImageView icon;

            public VersionViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                title2 = itemView.findViewById(R.id.title2);
                subTitle = itemView.findViewById(R.id.subtitle);
                icon=(ImageView)itemView.findViewById(R.id.icon);

            }
        }

        // - служебные методы
        @Override
        public int getItemCount() {
            return title.size();
        }


    }
    /**
     * Redraws the header from preferences and counts: the two toggle icons, the level summary as
     * squeeze - relax x repetitions (3 - 3 x 8 for index 0), the level name and its completion
     * percentage.
     */
    public void refresh_kegel(){
        if(sp.getBoolean("vibra", true))
            ((ImageView)findViewById(R.id.vibra)).setImageResource(R.drawable.ic_vibration_white_24dp);
        else
            ((ImageView)findViewById(R.id.vibra)).setImageResource(R.drawable.ic_vibration_white_off_24dp);
        if(sp.getBoolean("sound", true))
            ((ImageView)findViewById(R.id.sound)).setImageResource(R.drawable.ic_volume_down_white_24dp);
        else
            ((ImageView)findViewById(R.id.sound)).setImageResource(R.drawable.ic_volume_mute_white_24dp);
        ((TextView)findViewById(R.id.name_level)).setText(sq[sp.getInt("level", 0)]+" - "+relax[sp.getInt("level", 0)]+" x "+times[sp.getInt("level", 0)]);
        // 14 is the last preset index; the custom level shows its name and no percentage.
        if(sp.getInt("level",0)<=14) {
            ((TextView) findViewById(R.id.name_level2)).setText(getString(R.string.level)+" "+(sp.getInt("level", 0) + 1));
            ((TextView) findViewById(R.id.performed)).setText(getString(R.string.performed) + ": " + (arr_count_level.get(sp.getInt("level", 0)) > 15 ? 100 : Math.round(arr_count_level.get(sp.getInt("level", 0)) * 100f / 15f)) + "%");
        }else{
            ((TextView) findViewById(R.id.name_level2)).setText(getString(R.string.custom_level));
            ((TextView) findViewById(R.id.performed)).setText("");
        }

    }
    /**
     * Resets the run to its initial state. It cancels any timer, restores the countdown to the
     * full session length, and clears the carried-over counters. It is safe to call when nothing
     * is running, because session is null-checked.
     */
    public void stop_kegel(){
        s_elapsedTime = 0;
        s_tic = 0;
        s_val = 0;
        if(session!=null){
            session.stoptimer();
            session = null;
        }
        // Callers that change level set total_time first, so this shows the new level's full
        // length.
        time = total_time;
        ((AppCompatButton) findViewById(R.id.start)).setBackgroundResource(R.drawable.button_g);
        ((AppCompatButton) findViewById(R.id.start)).setText(getString(R.string.start));
        ((ProgressBar) findViewById(R.id.progressBar)).setProgress(0);

        ((LinearLayout) findViewById(R.id.ll_kegel)).setVisibility(View.INVISIBLE);
        ((LinearLayout) findViewById(R.id.text_start)).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.time)).setText(getString(R.string.time_left)+" "+time+" "+getString(R.string.s));
    }
    /**
     * A running session. It exists only while the session field is non-null, and the start button
     * toggles between creating one and stop_kegel.
     */
    class Reminder {
        /**
         * Player for the phase sounds; before a new one is created, the previous one is reset and
         * released, so this Reminder holds one at a time.
         */
        public MediaPlayer mp;
        public Timer timer = null;
        public Vibrator v;
        /**
         * elapsedTime drives the progress bar, tic is the second within the current squeeze-relax
         * cycle (1 to sc + r), and val is the number of repetitions already finished when the
         * current cycle began.
         */
        public int elapsedTime;
        public int tic;
        public int val;
        public boolean stop;
        /**
         * Period is the tick interval in milliseconds; the start button passes 1000.
         */
        public Reminder(int Period) {
            elapsedTime = s_elapsedTime;
            tic = s_tic;
            val = s_val;
            stop = false;
            if (timer == null) {
                timer = new Timer();
                v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                // A delay of 0 runs the first tick at once, so the first squeeze second and its
                // cue start immediately.
                timer.schedule(new RemindTask(), 0, Period);
                ((LinearLayout) findViewById(R.id.ll_kegel)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.text_start)).setVisibility(View.INVISIBLE);
                ((AppCompatButton) findViewById(R.id.start)).setBackgroundResource(R.drawable.button_r);
                ((AppCompatButton) findViewById(R.id.start)).setText(getString(R.string.stop));
            }
        }
        public int getElapsedTime() {
            return elapsedTime;
        }

        public int getTic() {
            return tic;
        }

        public int getVal() {
            return val;
        }

        /**
         * Runs on the Timer's background thread and posts each tick to mHandler. The handler is
         * created with the task inside the Reminder constructor, which the start button's click
         * handler calls on the main thread, so the posted work can update views.
         */
        class RemindTask extends TimerTask {
            public Handler mHandler = new Handler();
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        // tic advances before the checks, so the first tick of a cycle sees 1.
                        tic++;
                        // time reaches 0 only after total_time ticks through the other branch, and
                        // this next tick finishes the run.
                        if (time == 0) {
                            elapsedTime = 0;
                            // time is restored before the insert below, so TIME stores the full
                            // session length, for example 48 s for index 0.
                            time = total_time;
                            ((TextView)findViewById(R.id.time)).setText(getString(R.string.time_left)+" "+time+" "+getString(R.string.s));
                            ((AppCompatButton) findViewById(R.id.start)).setBackgroundResource(R.drawable.button_g);
                            ((AppCompatButton) findViewById(R.id.start)).setText(getString(R.string.start));
                            ((LinearLayout) findViewById(R.id.ll_kegel)).setVisibility(View.INVISIBLE);
                            ((LinearLayout) findViewById(R.id.text_start)).setVisibility(View.VISIBLE);
                            s_elapsedTime = 0;
                            s_tic = 0;
                            s_val = 0;
                            ((ProgressBar) findViewById(R.id.progressBar)).setMax(total_time);
                            ((ProgressBar) findViewById(R.id.progressBar)).setProgress(elapsedTime);
                            // session is cleared so the next press of start creates a fresh Reminder
                            // instead of calling stop_kegel.
                            session.stoptimer();
                            session=null;
                            ContentValues newValues;
                            newValues = new ContentValues();
                            Calendar myCalendar2 = Calendar.getInstance();
                            // DAT_STR uses the same dd.MM.yyyy pattern that get_init matches
                            // against its 30 dates.
                            newValues.put("DAT", myCalendar2.getTimeInMillis());
                            newValues.put("DAT_STR", DateFormat.format("dd.MM.yyyy", myCalendar2).toString());
                            newValues.put("TIME", time);
                            newValues.put("ID_LEVEL", sp.getInt("level",0));
                            database.insert("KEGEL", null, newValues);
                            // Rebuilding after the insert adds the run to the history, the
                            // per-level counts and the chart, and refresh_kegel then shows the new
                            // percentage.
                            get_init();
                            refresh_kegel();
                            AlertDialog.Builder adb = new AlertDialog.Builder(Kegel.this);
                            adb.setMessage(getString(R.string.next));
                            adb.setTitle(getString(R.string.well));
                            adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            adb.show();

                        }else {
                            // In the squeeze phase the counter shows the seconds left in it: with
                            // sc = 3, tic 1, 2 and 3 show 3, 2 and 1.
                            if(tic<=sc) {
                                ((TextView) findViewById(R.id.act)).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.count)).setVisibility(View.VISIBLE);
                                ((TextView)findViewById(R.id.act)).setText(getString(R.string.squeeze));
                                ((TextView)findViewById(R.id.act)).setTextColor(ContextCompat.getColor(Kegel.this, R.color.md_deep_orange_500));
                                ((TextView)findViewById(R.id.count)).setTextColor(ContextCompat.getColor(Kegel.this, R.color.md_deep_orange_500));
                                ((TextView) findViewById(R.id.count)).setText("" + (sc + 1 - tic));
                            }
                            // In the relax phase, with sc = 3 and r = 3, tic 4, 5 and 6 show 3, 2
                            // and 1.
                            if(tic>sc){
                                ((TextView) findViewById(R.id.act)).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.count)).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.count)).setText("" + (sc + r + 1 - tic));
                                ((TextView)findViewById(R.id.act)).setTextColor(ContextCompat.getColor(Kegel.this, R.color.md_light_green_500));
                                ((TextView)findViewById(R.id.count)).setTextColor(ContextCompat.getColor(Kegel.this, R.color.md_light_green_500));
                                ((TextView)findViewById(R.id.act)).setText(getString(R.string.relax));
                            }
                            // A 200 ms vibration and the lock sound mark the start of a squeeze,
                            // each only if its preference is on at that moment.
                            if(tic==1) {
                                if (sp.getBoolean("vibra", true)) {
                                    v.vibrate(200);
                                }
                                if(sp.getBoolean("sound",true)) {
                                    if (mp != null) {
                                        mp.reset();
                                        mp.release();
                                    }
                                    mp = MediaPlayer.create(Kegel.this, R.raw.crystal_lock);
                                    mp.start();
                                }
                            }
                            // sc + 1 is the first relax second and is marked with the unlock
                            // sound.
                            if(tic==sc+1) {
                                if (sp.getBoolean("vibra", true)) {
                                    v.vibrate(200);
                                }
                                if(sp.getBoolean("sound", true)) {
                                    if (mp != null) {
                                        mp.reset();
                                        mp.release();
                                    }
                                    mp = MediaPlayer.create(Kegel.this, R.raw.crystal_unlock);
                                    mp.start();
                                }
                            }
                            // Wrapping to 0 after the last relax second makes the next tick's
                            // increment start a new cycle at 1.
                            if(tic==sc+r){
                                tic = 0;
                            }

                            ((TextView) findViewById(R.id.time)).setText(getString(R.string.time_left)+" "+time+" "+getString(R.string.s));
                            ((ProgressBar) findViewById(R.id.progressBar)).setMax(total_time);
                            ((ProgressBar) findViewById(R.id.progressBar)).setProgress(elapsedTime+1);
                            // At each cycle boundary the remaining time is a whole number of
                            // cycles: with rep = 8 and a 6 s cycle, time 48 gives val 0, time 42
                            // gives 1 and time 6 gives 7.
                            if(time%(sc+r)==0){
                                val=rep-time/(sc+r);
                            }
                            // The decrement comes after the label update, so the label shows the
                            // count before this second: 48 first and 1 last for index 0.
                            time--;
                            elapsedTime++;

                        }
                    }
                });
            }
        }

        /**
         * Cancels the timer so no further ticks are scheduled, drops the Timer reference and
         * clears elapsedTime.
         */
        public void stoptimer() {
            timer.cancel();
            timer = null;
            elapsedTime = 0;
        }


    }

}
