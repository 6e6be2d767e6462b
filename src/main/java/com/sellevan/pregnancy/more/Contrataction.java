/*
 * Tracks labour contractions: the button either opens a row in the CONTRA table with END 0 or
 * closes it with the stop time. fill_contra then lists the completed rows newest first, each with
 * its duration and the gap since the previous start. Whether a contraction is running, when it
 * began and when the latest one began are kept in default SharedPreferences. This lets onCreate
 * rebuild both chronometers and the ongoing notification (id 4) when the activity is recreated.
 * create_contra, the button's stop branch and clear_contra each update the flag, the prefs, the
 * table and the button together to keep them in step.
 */
package com.sellevan.pregnancy.more;

import com.sellevan.pregnancy.other.ToolbarHelper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.Help;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.products.ProductContra;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Contrataction extends AppCompatActivity {

    public DB database;
    public SQLiteDatabase db;
    public AdapterContra boxAdapter_contra;
    public ListView lvMain;
    @SuppressLint("SimpleDateFormat") public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat") public SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd MMM, yyyy");
    public Chronometer chron2, chron_last;
    /**
     * True while no contraction is running, so the button starts one; false while one is open. It
     * mirrors the "flag_contra" preference, which defaults to true.
     */
    public boolean flag_contra;
    public SharedPreferences sp;
    public LineChart mChart;
    public String time_format;
    public Toolbar toolbar;
    /**
     * Completed contractions, newest first. fill_contra clears and refills this same list object,
     * the one passed to AdapterContra, so callers follow it with notifyDataSetChanged.
     */
    public ArrayList<ProductContra> products = new ArrayList<>();
    /**
     * Scratch list that fill_contra builds in ascending START order before copying it, reversed,
     * into products.
     */
    public ArrayList<ProductContra> products2 = new ArrayList<>();

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contrataction);
        toolbar = findViewById(R.id.toolbar);
        ToolbarHelper.setupToolbar(this, toolbar, true, false, R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.contr));
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        //get the chronometers
        chron2 = findViewById(R.id.timer);
        // With "%s" the chronometer shows its own elapsed text, which the tick listener below
        // widens to a fixed HH:MM:SS.
        chron2.setFormat("%s");
        chron2.setText("00:00:00");
        //check its length
        chron2.setOnChronometerTickListener(chronometer -> {
            //add needed number of zeros
            switch (chronometer.getText().length()) {
                // A 5-character text is MM:SS, so "03:07" becomes "00:03:07".
                case 5:
                    chronometer.setText("00:" + chronometer.getText().toString());
                    break;
                // A 7-character text is H:MM:SS, so "1:03:07" becomes "01:03:07"; other lengths
                // are left unchanged.
                case 7:
                    chronometer.setText("0" + chronometer.getText().toString());
                    break;
            }
        });
        chron_last = findViewById(R.id.timer2);
        chron_last.setFormat("%s");
        // A 24-hour pattern or a 12-hour one with an AM/PM marker, following the device setting;
        // fill_contra uses it for each row's start and stop times.
        time_format = DateFormat.is24HourFormat(this) ? "kk:mm" : "hh:mma";
        //database
        database = new DB(this);
        db = database.getWritableDatabase();
        // Runs before the adapter exists; because products is filled in place, the adapter created
        // below sees these rows.
        fill_contra();
        flag_contra = sp.getBoolean("flag_contra", true);
        if (flag_contra) {
            ((AppCompatButton) findViewById(R.id.start)).setText(getString(R.string.start_contr));
            ((AppCompatButton) findViewById(R.id.start)).setBackgroundResource(R.drawable.button_y);
        } else {
            ((AppCompatButton) findViewById(R.id.start)).setText(getString(R.string.stop_contr));
            ((AppCompatButton) findViewById(R.id.start)).setBackgroundResource(R.drawable.button_r);
            //restore the duration of the running contraction
            if (sp.getLong("start_contra", 0) != 0) {
                // The start was saved as wall-clock millis, but the chronometer counts on
                // elapsedRealtime, so only the elapsed span is carried over. A contraction begun
                // 90000 ms ago gives a base 90000 ms in the past, and the display resumes at
                // 00:01:30.
                Long duration2 = Calendar.getInstance().getTimeInMillis() - sp.getLong("start_contra", 0);
                chron2.setBase(SystemClock.elapsedRealtime() - duration2);
                chron2.start();
            }
        }
        // last_contra is the start of the most recent contraction and is 0 only before the first
        // one or after clear_contra; in that case neither the notification nor chron_last is
        // started.
        if (sp.getLong("last_contra", 0) != 0) {
            Long last_interval = Calendar.getInstance().getTimeInMillis() - sp.getLong("last_contra", 0);
            //get actual last interval if last contraction was recorded
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android O and later a notification needs a channel; creating "channel1" again
            // with the same id is allowed, and it is set to low importance with no sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("channel1", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("description");
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Calendar calNot = Calendar.getInstance();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, null);
            mBuilder.setSmallIcon(R.drawable.ic_stat_contra);
            //create intent
            Intent notificationIntent = new Intent(this, Contrataction.class);
            Bundle bundle = new Bundle();
            bundle.putInt("vid", 4);
            notificationIntent.putExtras(bundle);
            notificationIntent.setAction("contr");
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
            // activity, so tapping the notification reopens Contrataction with the extra and
            // action set above.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setContentTitle(getString(R.string.contr));
            mBuilder.setAutoCancel(false);
            mBuilder.setOngoing(true);
            mBuilder.setColor(ContextCompat.getColor(this, R.color.md_deep_orange_500));
            // Now minus last_interval equals the saved last_contra time, so the notification's
            // chronometer counts up from the start of the latest contraction, as chron_last does.
            mBuilder.setUsesChronometer(true).setWhen(calNot.getTimeInMillis() - last_interval).setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_HIGH).setShowWhen(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId("channel1");
                mBuilder.setColorized(true);
            }
            Notification notification = mBuilder.build();
            // Id 4 is shared with create_contra, which replaces this notification, and with
            // clear_contra, which cancels it.
            notificationManager.notify(4, notification);
            // Same wall-clock to elapsedRealtime carry-over as for chron2, here measuring the time
            // since the latest contraction began.
            chron_last.setBase(SystemClock.elapsedRealtime() - last_interval);
            chron_last.start();
        }
        boxAdapter_contra = new AdapterContra(this, products);
        lvMain = findViewById(R.id.listview);
        lvMain.setAdapter(boxAdapter_contra);
        ((AppCompatButton) findViewById(R.id.start)).setOnClickListener(new View.OnClickListener() {
            // Wall-clock time of the stop click, saved as the "stop_contra" preference.
            public long start_contra;

            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View v) {
                if (flag_contra) {
                    create_contra();
                } else {
                    start_contra = Calendar.getInstance().getTimeInMillis();
                    flag_contra = true;
                    sp.edit().putBoolean("flag_contra", true).commit();
                    // start_contra set to 0 tells onCreate that no contraction is running, so it
                    // will not restart chron2.
                    sp.edit().putLong("start_contra", 0).commit();
                    sp.edit().putLong("stop_contra", start_contra).commit();
                    //stop chronometer
                    chron2.stop();
                    ((AppCompatButton) findViewById(R.id.start)).setText(getString(R.string.start_contr));
                    ((AppCompatButton) findViewById(R.id.start)).setBackgroundResource(R.drawable.button_y);
                    ContentValues values = new ContentValues();
                    values.put("END", Calendar.getInstance().getTimeInMillis());
                    // The only row with END 0 is the one create_contra inserted. Setting its END
                    // brings it into fill_contra's query, so the refresh shows it as the newest
                    // entry.
                    db.update("CONTRA", values, "END=0", null);
                    fill_contra();
                    boxAdapter_contra.notifyDataSetChanged();
                }
            }
        });
    }

    //record contraction
    @SuppressLint("ApplySharedPref")
    public void create_contra() {
        // Read once, so the three preferences and the START column hold the same instant.
        long start_contra = Calendar.getInstance().getTimeInMillis();
        flag_contra = false;
        //write contraction start to shared prefs
        sp.edit().putBoolean("flag_contra", false).commit();
        sp.edit().putLong("start_contra", start_contra).commit();
        sp.edit().putLong("last_contra", start_contra).commit();
        //set stop button text
        ((AppCompatButton) findViewById(R.id.start)).setText(getString(R.string.stop_contr));
        ((AppCompatButton) findViewById(R.id.start)).setBackgroundResource(R.drawable.button_r);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel1", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("description");
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Calendar calNot = Calendar.getInstance();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, null);
        mBuilder.setSmallIcon(R.drawable.ic_stat_contra);
        //create intent
        Intent notificationIntent = new Intent(this, Contrataction.class);
        Bundle bundle = new Bundle();
        bundle.putInt("vid", 4);
        notificationIntent.putExtras(bundle);
        notificationIntent.setAction("contr");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setContentTitle(getString(R.string.contr));
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        mBuilder.setColor(ContextCompat.getColor(this, R.color.md_deep_orange_500));
        // The shown time is now, the start of this contraction.
        mBuilder.setUsesChronometer(true).setWhen(calNot.getTimeInMillis()).setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_HIGH).setShowWhen(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId("channel1");
            mBuilder.setColorized(true);
        }
        Notification notification = mBuilder.build();
        // Replaces any id-4 notification posted by onCreate and restarts its count from this
        // contraction's start.
        notificationManager.notify(4, notification);
        // Both preferences were just set to start_contra, so these branches reset both
        // chronometers to zero and start them.
        if (sp.getLong("start_contra", 0) != 0) {
            //stop current chronometer
            chron2.stop();
            chron2.setBase(SystemClock.elapsedRealtime());
            //restart chronometer
            chron2.start();
        }
        if (sp.getLong("last_contra", 0) != 0) {
            //stop current chronometer
            chron_last.stop();
            chron_last.setBase(SystemClock.elapsedRealtime());
            //restart chronometer
            chron_last.start();
        }
        //write in database
        ContentValues values = new ContentValues();
        values.put("START", start_contra);
        // END 0 marks the running contraction: fill_contra skips the row, and the stop click fills
        // in its END.
        values.put("END", 0);
        db.insert("CONTRA", null, values);
    }

    //clear all record in table
    @SuppressLint("ApplySharedPref")
    public void clear_contra() {
        // Nothing changes unless the positive button is pressed; the negative button only closes
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(Contrataction.this);
        builder.setMessage(getString(R.string.do_you_want));
        builder.setTitle(getString(R.string.delete));
        builder.setPositiveButton("Ok", (dialog, which) -> {
            // удаляем все записи
            db.delete("CONTRA", null, null);
            fill_contra();
            boxAdapter_contra.notifyDataSetChanged();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("channel1", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("description");
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.cancel(4);
            //reset flags and shared prefs
            flag_contra = true;
            sp.edit().putBoolean("flag_contra", true).commit();
            sp.edit().putLong("start_contra", 0).commit();
            sp.edit().putLong("last_contra", 0).commit();
            sp.edit().putLong("stop_contra", 0).commit();
            // reset chronometers
            chron2.setBase(SystemClock.elapsedRealtime());
            chron2.stop();
            ((AppCompatButton) findViewById(R.id.start)).setText(getString(R.string.start_contr));
            ((AppCompatButton) findViewById(R.id.start)).setBackgroundResource(R.drawable.button_y);
            chron_last.setBase(SystemClock.elapsedRealtime());
            chron_last.stop();
            dialog.dismiss();
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    //fill list with contractions records
    public void fill_contra() {
        // Both lists are rebuilt from the table on every call, so repeated calls do not duplicate
        // rows.
        products.clear();
        products2.clear();
        //cursor for all table records with contraction's END != 0
        @SuppressLint("Recycle") Cursor cursor = db.query("CONTRA", null, "END<>" + 0 + " ", null, null, null, "START");
        if (cursor.moveToFirst()) {
            // The first row has no predecessor, so its interval stays " - ".
            String interval_time = " - ";
            // Seeded with the first row's start, so the check below is false for that row.
            long last_time = cursor.getLong(1);
            int i = 1;
            do {
                // The interval is this start minus the previous start. Starts of 10:00:00 and
                // 10:05:30 give time 330 and m 5, so the text is "5" + R.string.m + " 30" +
                // R.string.s. A row whose start equals the previous one keeps the previous
                // interval text.
                if (last_time != cursor.getLong(1)) {
                    String duration = "";
                    int time = (int) (cursor.getLong(1) - last_time) / 1000;
                    int m = time / 60;
                    if (m > 0)
                        duration = m + getString(R.string.m) + " " + time % 60 + getString(R.string.s);
                    else duration = time + getString(R.string.s);
                    interval_time = duration;
                    last_time = cursor.getLong(1);
                }
                Date start_time = new Date(cursor.getLong(1));
                Date stop_time = new Date(cursor.getLong(2));
                String duration = "";
                // The duration is END minus START in whole seconds, formatted the same way; 45 s
                // gives m 0 and just "45" + R.string.s.
                int time = (int) (cursor.getLong(2) - cursor.getLong(1)) / 1000;
                int m = time / 60;
                if (m > 0)
                    duration = m + getString(R.string.m) + " " + time % 60 + getString(R.string.s);
                else duration = time + getString(R.string.s);
                // i numbers rows from 1 in time order, so the oldest contraction stays 1 even
                // after the list is reversed.
                products2.add(new ProductContra(i, DateFormat.format(time_format, start_time) + " - " + DateFormat.format(time_format, stop_time), duration, interval_time));
                i++;
            } while (cursor.moveToNext());
        }
        if (products2.size() > 0) {
            // Copied in reverse, so the newest contraction comes first in the adapter's list.
            for (int f = products2.size() - 1; f >= 0; f--) {
                products.add(products2.get(f));
            }
            // The nodata view shows only when there is no completed contraction.
            findViewById(R.id.nodata).setVisibility(View.GONE);
        } else
            findViewById(R.id.nodata).setVisibility(View.VISIBLE);
        cursor.close();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contra, menu);
        return true;
    }

    /**
     * Every item, handled or not, is reported as consumed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.delete:
                clear_contra();
                break;
            case R.id.help:
                Intent intent = new Intent(this, Help.class);
                Bundle bundle = new Bundle();
                bundle.putInt("key", 3);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
        return true;
    }
}
