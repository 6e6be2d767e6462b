/*
 * Runs a kick-counting session backed by the KICK table. Start/stop and kick buttons, plus the
 * actions of an ongoing notification, all drive two fields: start holds the session start time in
 * wall-clock milliseconds (0 when idle), and kicks holds the count. get_init reloads both fields
 * from the single row whose END is 0 among the five newest rows and rebuilds the list. interf then
 * redraws the button, the counter and the chronometer from those fields. A bound KickActionService
 * calls back through refresh, so its notification actions update this screen. When the
 * count reaches exactly ten, a dialog offers to stop the session.
 */
package com.sellevan.pregnancy.more;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.Help;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.ServiceCallbacks;
import com.sellevan.pregnancy.services.KickActionService;
import com.sellevan.pregnancy.type.TypeKick;
import com.sellevan.pregnancy.type.TypeNotifiPill;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements ServiceCallbacks so the bound KickActionService can call refresh once
 * onServiceConnected has registered this activity.
 */
public class KickCounter  extends AppCompatActivity implements ServiceCallbacks{

    public String[] arr_period;
    /**
     * Filled in onCreate with twelve labels that pair index by index with the minute values in
     * offset_minutes; for example, index 0 is 30 minutes and index 11 is 24 hours (1440).
     */
    public String[] arr_time;
    public int[] offset_minutes;

    public Chronometer chron2;
    public TextView view_kick,no_notifi,date_end,start_time3,quant2;
    public DB db;
    public SQLiteDatabase database;
    public Gson gson;
    public Type type_notifi;
    /**
     * Wall-clock start of the running session in milliseconds; every branch in kick, onStart,
     * interf and the start button treats 0 as no session running.
     */
    public long start=0;
    /**
     * Kick count of the running session; stop resets it to 0, and get_init also resets it when no
     * open row is found.
     */
    public int kicks=0;
    /**
     * Backing list for AdapterKick, cleared and refilled by get_init with at most five rows,
     * newest first.
     */
    public ArrayList<TypeKick> arr=new ArrayList<TypeKick>();
    public ListView lvMain;
    public AdapterKick boxAdapter;
    public AppCompatButton btn_start,btn_kick;
    public Toolbar toolbar;
    public int p = 0;
    public int per = 0;
    public String time_format;
    public MenuItem favoriteItem;
    public KickActionService myService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; onStop
     * checks it so it only unbinds a connection that was actually made.
     */
    public boolean bound = false;
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            KickActionService.LocalBinder serviceBinder = (KickActionService.LocalBinder) binder;
            myService = serviceBinder.getService();
            bound = true;

            // Hands this activity to the service so it can call refresh; onStop passes null
            // here before unbinding.
            myService.setCallbacks(KickCounter.this);
            Log.e("connect","connect");

        }



        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            Log.e("disconnect","disconnect");
        }
    };

    /**
     * Increments the count first. If no session is running, play starts one and inserts the row
     * with the already incremented count, so a first tap on kick begins a session at one kick.
     * Otherwise the notification is rebuilt with the new count and the open row gets KICKS and
     * LAST_KICK. get_init then reloads, and reaching exactly ten raises the finish dialog.
     */
    public void kick(){
        kicks=kicks+1;
        if(start==0) {
            play();
            interf();

        }
        else{

            // Elapsed time since start; now minus this value, used further down, gives back start,
            // up to the gap between the two clock reads.
            long time = Calendar.getInstance().getTimeInMillis() - start;
            // On Android 8 and later the channel is created every time; creating a channel whose
            // id already exists does not add a second one.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel = new NotificationChannel("channel1", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

                notificationChannel.setDescription("description");
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Calendar calendar = Calendar.getInstance();
            NotificationCompat.Builder n = new NotificationCompat.Builder(this, null);
            n.setSmallIcon(R.drawable.ic_stat_kick);
            // Tapping the notification reopens this activity with extra vid = 5 and action "kick".
            Intent intent1 = new Intent(this, KickCounter.class);

            Bundle bun = new Bundle();
            bun.putInt("vid", 5);
            intent1.putExtras(bun);
            intent1.setAction("kick");

            // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous content PendingIntent
            // on each rebuild.
            PendingIntent contentIntent1 = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
            n.setContentIntent(contentIntent1);

            n.setContentText(getString(R.string.kicks) + ": " + kicks);
            n.setContentTitle(getString(R.string.kick));

            n.setAutoCancel(false);
            // Stop action: the service intent carries action = 1 under request code 100.
            Intent intent = new Intent(this, KickActionService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Bundle b = new Bundle();
            b.putInt("action", 1);
            intent.putExtras(b);
            PendingIntent contentIntent = PendingIntent.getService(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            n.addAction(R.drawable.ic_media_stop_dark, getString(R.string.stop), contentIntent);

            // Kick action: action = 2 under request code 200. Intent equality ignores extras, so
            // without distinct request codes the two service PendingIntents would collapse into
            // one.
            Intent intent2 = new Intent(this, KickActionService.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Bundle b2 = new Bundle();
            b2.putInt("action", 2);
            intent2.putExtras(b2);
            PendingIntent contentIntent22 = PendingIntent.getService(this, 200, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
            n.addAction(R.drawable.ic_kick_24, getString(R.string.kick2), contentIntent22);

            n.setOngoing(true);

            n.setColor(ContextCompat.getColor(this, R.color.md_deep_orange_500));

            n.setUsesChronometer(true).setWhen(calendar.getTimeInMillis() - time).setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_MAX).setShowWhen(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                n.setChannelId("channel1");
                n.setColorized(true);
            }
            // Notification id 5 is reused, so each rebuild replaces the one shown; stop cancels
            // the same id.
            notificationManager.notify(5, n.build());
            // Up to ten the counter reads as a fraction and above ten as a plain number: 7 shows
            // "7/10" and 12 shows "12".
            if(kicks>10)view_kick.setText(kicks+"");
            else view_kick.setText(kicks+"/10");
            ContentValues cv = new ContentValues();

            cv.put("KICKS",kicks);
            cv.put("LAST_KICK",Calendar.getInstance().getTimeInMillis());
            // Only the open session row, marked by END = 0, is touched; if there is none, nothing
            // is updated.
            database.update("KICK", cv, "END=0", null);
        }
        // Runs on both branches; since the row was just written, start and kicks reload with the
        // same values while the list item is refreshed.
        get_init();
        // The check is for exactly ten, so kicks past ten never prompt again. Yes calls stop, and
        // No leaves the session running.
        if(kicks==10) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setMessage(getString(R.string.finish_kick));
            alert.setTitle(getString(R.string.cong));
            alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    stop();

                }
            });
            alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alert.create().show();
        }
    }

    /**
     * Binds the service, reloads state from the database, and, if a session is open, reposts the
     * notification with the elapsed time; the ten-kick dialog appears again on each start while
     * the count is exactly ten.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent = new Intent(this, KickActionService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives asynchronously,
        // so bound stays false until onServiceConnected.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // Must run before the start > 0 check, because start and kicks are only filled from the
        // database by get_init; on a fresh activity both are still 0 here.
        refresh();
        if(start>0){
            long time = Calendar.getInstance().getTimeInMillis() - start;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel = new NotificationChannel("channel1", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

                notificationChannel.setDescription("description");
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Calendar calendar = Calendar.getInstance();
            NotificationCompat.Builder n = new NotificationCompat.Builder(this, null);
            n.setSmallIcon(R.drawable.ic_stat_kick);
            Intent intent1 = new Intent(this, KickCounter.class);

            Bundle bun = new Bundle();
            bun.putInt("vid", 5);
            intent1.putExtras(bun);
            intent1.setAction("kick");

            PendingIntent contentIntent1 = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
            n.setContentIntent(contentIntent1);

            n.setContentText(getString(R.string.kicks) + ": " + kicks);
            n.setContentTitle(getString(R.string.kick));

            n.setAutoCancel(false);
            // The same stop (action 1, code 100) and kick (action 2, code 200) service actions as
            // in kick and play.
            Intent intent2 = new Intent(this, KickActionService.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Bundle b = new Bundle();
            b.putInt("action", 1);
            intent2.putExtras(b);
            PendingIntent contentIntent = PendingIntent.getService(this, 100, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
            n.addAction(R.drawable.ic_media_stop_dark, getString(R.string.stop), contentIntent);

            Intent intent3 = new Intent(this, KickActionService.class);
            intent3.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Bundle b2 = new Bundle();
            b2.putInt("action", 2);
            intent3.putExtras(b2);
            PendingIntent contentIntent2 = PendingIntent.getService(this, 200, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
            n.addAction(R.drawable.ic_kick_24, getString(R.string.kick2), contentIntent2);

            n.setOngoing(true);

            n.setColor(ContextCompat.getColor(this, R.color.md_deep_orange_500));

            n.setUsesChronometer(true).setWhen(calendar.getTimeInMillis() - time).setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_MAX).setShowWhen(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                n.setChannelId("channel1");
                n.setColorized(true);
            }
            notificationManager.notify(5, n.build());
        }
        // Because onStart runs every time the activity becomes visible, leaving and returning with
        // exactly ten kicks shows this dialog again.
        if(kicks==10){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setMessage(getString(R.string.finish_kick));
            alert.setTitle(getString(R.string.cong));
            alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    stop();

                }
            });
            alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alert.create().show();
        }
    }

    /**
     * Starts a session: start becomes now, the notification is posted with the current count, the
     * screen is redrawn, and a row is inserted with START = start, END = 0, LAST_KICK = 0 and
     * KICKS = kicks. END = 0 is the marker that kick, stop and get_init use to find the open
     * session.
     */
    public void play (){
        start=Calendar.getInstance().getTimeInMillis();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("channel1", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription("description");
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Calendar calendar = Calendar.getInstance();
        NotificationCompat.Builder n = new NotificationCompat.Builder(this, null);
        n.setSmallIcon(R.drawable.ic_stat_kick);
        Intent intent1 = new Intent(this, KickCounter.class);

        Bundle bun = new Bundle();
        bun.putInt("vid", 5);
        intent1.putExtras(bun);
        intent1.setAction("kick");

        PendingIntent contentIntent1 = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
        n.setContentIntent(contentIntent1);

        n.setContentText(getString(R.string.kicks) + ": " + kicks);
        n.setContentTitle(getString(R.string.kick));

        n.setAutoCancel(false);
        Intent intent = new Intent(this, KickActionService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Bundle b = new Bundle();
        b.putInt("action", 1);
        intent.putExtras(b);
        PendingIntent contentIntent = PendingIntent.getService(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.addAction(R.drawable.ic_media_stop_dark, getString(R.string.stop), contentIntent);

        Intent intent2 = new Intent(this, KickActionService.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Bundle b2 = new Bundle();
        b2.putInt("action", 2);
        intent2.putExtras(b2);
        PendingIntent contentIntent2 = PendingIntent.getService(this, 200, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        n.addAction(R.drawable.ic_kick_24, getString(R.string.kick2), contentIntent2);

        n.setOngoing(true);

        n.setColor(ContextCompat.getColor(this, R.color.md_deep_orange_500));

        // Now equals start here, because the session has just begun.
        n.setUsesChronometer(true).setWhen(calendar.getTimeInMillis()).setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_MAX).setShowWhen(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            n.setChannelId("channel1");
            n.setColorized(true);
        }
        notificationManager.notify(5, n.build());
        // interf only reads the fields, so it can run before the insert.
        interf();
        ContentValues cv = new ContentValues();	cv.put("START",start);
        cv.put("LAST_KICK",0);
        cv.put("END",0);
        cv.put("KICKS",kicks);
        database.insert("KICK", null, cv);
        // Reads the new row back so it appears at the top of the list as the in-progress session.
        get_init();
    }

    /**
     * Closes the open row with END and LAST_KICK set to now and the final count, then resets start
     * and kicks, cancels notification 5 and rewinds the chronometer. With no open row the update
     * changes nothing, but the reset still happens.
     */
    public void stop (){


        ContentValues cv = new ContentValues();	cv.put("END",Calendar.getInstance().getTimeInMillis());
        cv.put("LAST_KICK",Calendar.getInstance().getTimeInMillis());
        cv.put("KICKS",kicks);
        database.update("KICK", cv, "END=0", null);
        // Reset before interf and get_init so the screen shows the idle state.
        start=0;
        kicks=0;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("channel1", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription("description");
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.cancel(5);
        chron2.stop();
        chron2.setBase(SystemClock.elapsedRealtime());
        interf();
        get_init();
    }

    /**
     * Splits a duration in milliseconds into hours, minutes and seconds. For 3,723,000 ms:
     * hours = 1, rest = 123,000, minutes = 2, seconds = 3, and the hours branch builds from 1, the
     * h string and 2, so seconds are dropped. For 125,000 ms: hours = 0, minutes = 2, seconds = 5,
     * giving minutes and seconds.
     */
    public String calc_mill(long millis){
        int hours = (int) (millis/(1000*60*60));
        long rest = millis - (1000*60*60) * hours;
        int minutes = (int) rest/(1000*60);
        int seconds = (int) (rest- minutes*(1000*60))/1000;
        if(hours>0)return hours + getString(R.string.h) + " " + minutes + getString(R.string.min);
        else if(minutes>0)return minutes + getString(R.string.min) + " " + seconds + getString(R.string.s);
        else   return seconds + getString(R.string.s);
    }

    /**
     * The ServiceCallbacks entry point; also called locally after a row is deleted and from
     * onStart to reload data and redraw.
     */
    @Override
    public void refresh() {
        get_init();
        interf();
    }
    /**
     * Rebuilds arr from the five newest KICK rows ordered by START descending. A row with END = 0
     * sets start and kicks and becomes an in-progress item; the rest become finished items with a
     * start–end time range and a duration. Afterwards it toggles the empty-state, divider and
     * "more" views.
     */
    public void get_init(){
        arr.clear();

        // Closes the previous database, then opens a fresh helper and replaces the database field
        // that kick, play and stop write through, so get_init must have run once, which onStart
        // ensures, before those are used.
        if(database!=null)database.close();
        db = new DB(this);
        database = db.getWritableDatabase();
        boolean f=false;
        Cursor cursor = database.query("KICK", null, null, null, null, null, "START DESC","5");
        // ставим позицию курсора на первую строку выборки
        // если в выборке нет строк, вернется false
        if (cursor.moveToFirst()) {
            do {
                // columns: 0 id, 1 START, 2 END, 3 KICKS, 4 LAST_KICK
                if(cursor.getLong(2)==0) {

                    // If more than one of the five rows had END = 0, the last one visited, which
                    // is the oldest, would set start and kicks.
                    f = true;
                    start=cursor.getLong(1);
                    kicks=cursor.getInt(3);
                    // An in-progress item shows only the start time. Its duration is LAST_KICK −
                    // START once a kick time is stored, otherwise " - "; play stores LAST_KICK =
                    // 0, so a new session shows " - " until its next kick.
                    arr.add(new TypeKick(cursor.getInt(0),
                            DateFormat.format(getString(R.string.date_format), cursor.getLong(1)).toString(),
                            DateFormat.format(time_format, cursor.getLong(1)).toString(),
                            cursor.getLong(4)>0? calc_mill(cursor.getLong(4)-cursor.getLong(1)):" - ",
                            String.valueOf(cursor.getInt(3)),
                            true));
                }
                else
                    arr.add(new TypeKick(cursor.getInt(0),
                            DateFormat.format(getString(R.string.date_format), cursor.getLong(1)).toString(),
                            DateFormat.format(time_format, cursor.getLong(1))+" - "+DateFormat.format(time_format, cursor.getLong(2)),
                            calc_mill(cursor.getLong(2)-cursor.getLong(1)),
                            String.valueOf(cursor.getInt(3)),
                            false));
            } while (cursor.moveToNext());
        }
        // With no open row among the five, the screen falls back to idle.
        if(!f){
            start=0;
            kicks=0;
        }

        cursor.close();
        // The adapter reads arr directly, so it only needs to be told to redraw.
        boxAdapter.notifyDataSetChanged();
        findViewById(R.id.div).setVisibility(View.GONE);
        if(arr.size()>0)(( TextView) findViewById(R.id.nodata)).setVisibility(View.GONE);
        else(( TextView) findViewById(R.id.nodata)).setVisibility(View.VISIBLE);
        // Exactly five rows means older sessions may exist, so the divider and the MoreKicks link
        // are shown; the divider was hidden first so that fewer rows leave it gone.
        if(arr.size()==5) {
            findViewById(R.id.div).setVisibility(View.VISIBLE);
            (( TextView) findViewById(R.id.more)).setVisibility(View.VISIBLE);
        }
        else (( TextView) findViewById(R.id.more)).setVisibility(View.GONE);
    }

    /**
     * Redraws from start and kicks alone. When idle it shows "0/10", the green start button and a
     * reset chronometer. When running it shows the red stop button and restarts the chronometer so
     * that it reads the time since start, even after the activity has been recreated.
     */
    public void interf(){

        if(start==0){
            view_kick.setText("0/10");
            btn_start.setBackgroundResource(R.drawable.button_g);
            btn_start.setText(getString(R.string.start));
            chron2.stop();
            chron2.setBase(SystemClock.elapsedRealtime());
            chron2.setText("00:00:00");
        }
        else{
            long time = Calendar.getInstance().getTimeInMillis() - start;
            // The chronometer counts from an elapsedRealtime base while start is wall-clock time,
            // so the elapsed wall time is moved onto that clock. For example, if start was 90 s
            // ago, base = elapsedRealtime − 90,000, and the display reads 01:30, which the tick
            // listener pads to 00:01:30.
            chron2.setBase(SystemClock.elapsedRealtime() - time);
            chron2.start();
            if(kicks>10)view_kick.setText(kicks+"");
            else view_kick.setText(kicks+"/10");
            btn_start.setBackgroundResource(R.drawable.button_r);
            btn_start.setText(getString(R.string.stop));
        }
    }

    /**
     * Sets up the views, labels, time format and listeners only; no database access happens here,
     * which waits until onStart calls refresh.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kick_counter);

        toolbar = findViewById(R.id.toolbar);

        ToolbarHelper.setupToolbar(this,toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.kick));
        gson = new Gson();
        type_notifi = new TypeToken<TypeNotifiPill>() {}.getType();
        arr_period = getResources().getStringArray(R.array.period);
        arr_time = new String[]{30 + getString(R.string.min),1 + getString(R.string.h),2 + getString(R.string.h),3 + getString(R.string.h),4 + getString(R.string.h),5 + getString(R.string.h),6 + getString(R.string.h),7 + getString(R.string.h),8 + getString(R.string.h),9 + getString(R.string.h),12 + getString(R.string.h),24 + getString(R.string.h)};
        offset_minutes = new int[]{30,60,120,180,240,300,360,420,480,540,720,1440};
        // A 12-hour pattern with an AM/PM marker is the default; it is replaced when the system is
        // set to a 24-hour clock.
        time_format="hh:mma";
        if (DateFormat.is24HourFormat(this)) {
            time_format="kk:mm";
        }
        btn_start = findViewById(R.id.start);
        btn_kick = findViewById(R.id.kick);
        btn_kick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                kick();
            }
        });

        // One button toggles: it starts a session when idle and stops the running one otherwise.
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(start==0)play();
                else stop();
            }
        });
        view_kick=(TextView)findViewById(R.id.view_kick);
        chron2=(Chronometer)findViewById(R.id.timer);
        chron2.setFormat("%s");
        chron2.setText("00:00:00");
        // pad the chronometer text to the HH:MM:SS form
        chron2.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            public void onChronometerTick(Chronometer chronometer) {
                // The chronometer prints "MM:SS" under an hour and "H:MM:SS" from one to nine
                // hours, so "05:07" becomes "00:05:07" and "1:02:03" becomes "01:02:03"; other
                // lengths are left as they are.
                int length = chronometer.getText().length();
                switch (length){
                    case 7:
                        chronometer.setText("0"+chronometer.getText().toString());
                        break;
                    case 5:
                        chronometer.setText("00:"+chronometer.getText().toString());
                        break;
                }
            }
        });
        // The adapter is created empty of its own data; rows appear once get_init fills arr in
        // onStart.
        boxAdapter=new AdapterKick();
        lvMain=(ListView)findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter);
        (( TextView) findViewById(R.id.more)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "more" link, visible only when five rows are shown, opens MoreKicks.
                startActivity(new Intent(KickCounter.this, MoreKicks.class));
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_kick, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.help:
                // Opens Help with key = 1.
                Intent intent3 = new Intent(this, Help.class);
                Bundle b3 = new Bundle();
                b3.putInt("key", 1);
                intent3.putExtras(b3);
                startActivity(intent3);
                break;
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }
    @Override
    public void onStop() {
        super.onStop();


        // Without this guard, unbindService would throw IllegalArgumentException when the
        // connection was never made.
        if (!bound) return;
        // Disconnect from the service
        myService.setCallbacks(null); // unregister
        unbindService(serviceConnection);
        bound = false;
    }
    /**
     * Inner adapter over the outer arr; the item id is simply the position.
     */
    class AdapterKick extends BaseAdapter {
        public LayoutInflater lInflater;
        public AdapterKick() {
            lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public void drop(){
            arr.remove(this);
        }
        @Override
        public int getCount() {
            return arr.size();
        }

        @Override
        public Object getItem(int position) {
            return arr.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        public TypeKick getProduct(int position) {

            return ((TypeKick) getItem(position));
        }
        // fills the list item with the data of one kick session
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view and inflates item_kick2 only when none is given.
            View view = convertView;
            if (view == null) {

                view = lInflater.inflate(R.layout.item_kick2, parent, false);

            }

            final TypeKick p = getProduct(position);
            if(p.progress){
                ((TextView) view.findViewById(R.id.t2)).setText(p.time);
                ((TextView) view.findViewById(R.id.t1)).setText(p.date);
                ((TextView) view.findViewById(R.id.t3)).setText(p.dur);
                ((TextView) view.findViewById(R.id.t4)).setText(p.kicks);
            }else{

                ((TextView) view.findViewById(R.id.t2)).setText(p.time);
                ((TextView) view.findViewById(R.id.t1)).setText(p.date);
                ((TextView) view.findViewById(R.id.t3)).setText(p.dur);
                ((TextView) view.findViewById(R.id.t4)).setText(p.kicks);

            }


            // A tap on a row asks for confirmation. Ok deletes that session by id and reloads;
            // deleting the open session leaves get_init with no END = 0 row, so start and kicks
            // drop to 0.
            view.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(KickCounter.this);

                    alert.setMessage(getString(R.string.do_you_want_to_delete));
                    alert.setTitle(getString(R.string.delete));
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the outer database, opens a new helper and replaces the
                            // field, which kick, play and stop then use.
                            database.close();
                            DB db = new DB(KickCounter.this);
                            database = db.getWritableDatabase();
                            // Uses the id of the final p captured when this row view was bound.
                            database.delete("KICK", "id=" + p.id, null);
                            refresh();
                        }
                    });
                    alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    alert.create().show();
                }
            });

            return view;
        }
    }
    /**
     * Stores the chosen year and month, which is zero-based as in Calendar, and the day in SY3,
     * SM3 and SD3, then writes the formatted date into date_end.
     */
    public DatePickerDialog.OnDateSetListener myCallBackSD3 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar c2 = Calendar.getInstance();
            c2.set(year, monthOfYear, dayOfMonth);
            SY3 = year;
            SM3 = monthOfYear;
            SD3 = dayOfMonth;
            date_end.setText(DateFormat.format(getString(R.string.date_format), c2));
        }
    };
    /**
     * Stores the chosen hour and minute in SH3 and SMin3 and shows them with time_format; the date
     * part of c stays today.
     */
    public TimePickerDialog.OnTimeSetListener myCallBackTS3 = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            SH3 = hourOfDay;
            SMin3 = minute;
            start_time3.setText(DateFormat.format(time_format, c));
        }
    };
    /**
     * Date fields start at 0, and the time fields start at 12:00 until the pickers set them.
     */
    public int SD3 = 0;
    public int SM3 = 0;
    public int SY3 = 0;
    public int SMin3 = 0;
    public int SH3 = 12;
}
