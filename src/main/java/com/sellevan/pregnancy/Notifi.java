/*
 * Shows a system notification when a reminder broadcast arrives. onReceive reads the title,
 * subtitle and reminder id from the intent extras and looks that id up in the NOTIFI table. It
 * posts only if the row has OFF set to 1, which is the value NotificationList's switch writes when
 * a reminder is turned on. The row's VID picks the accent colour, the status icon and the screen a
 * tap opens. The instance fields are overwritten on every broadcast and carry nothing from one
 * call to the next.
 */
package com.sellevan.pregnancy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.sellevan.pregnancy.activity.AddDoctor;
import com.sellevan.pregnancy.activity.AddFitness;
import com.sellevan.pregnancy.activity.AddPill;
import com.sellevan.pregnancy.activity.AddPressure;
import com.sellevan.pregnancy.activity.AddWeight;
import com.sellevan.pregnancy.more.Kegel;
import com.sellevan.pregnancy.more.KickCounter;

import java.util.Random;

public class Notifi extends BroadcastReceiver {
    public SharedPreferences sp;
    public Bundle b;
    public String title;
    public String subtitle;
    public String descr;
    public int color;
    public int icon;

    @Override
    public void onReceive(Context context, Intent intent) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The extras are expected to hold "title", "subtitle" and "id"; a missing "id" reads as 0
        // through getInt's default.
        b = intent.getExtras();
        title = b.getString("title");
        subtitle = b.getString("subtitle");


        DB sqlh = new DB(context);
        SQLiteDatabase database = sqlh.getWritableDatabase();

        // The id is an int, so only a number is concatenated into the selection. When the reminder
        // is switched off or deleted, the cursor is empty and nothing is posted.
        Cursor c = database.query("NOTIFI", null, "OFF=1"+ " AND id=" + b.getInt("id"), null, null, null, null);
        if (c.moveToFirst()) {

            Intent notificationIntent = null;
            // VID 0 to 7 each stand for one reminder kind. Only the pill case adds CLEAR_TOP and
            // SINGLE_TOP, so an AddPill already in the task is brought forward instead of stacked
            // again. It also sets the action "pill" and passes the row's SOURCE as the "source"
            // extra.
            switch (c.getInt(c.getColumnIndex("VID"))){
                case 0:
                    color = R.color.md_light_blue_400; icon = R.drawable.ic_stat_pill;
                    notificationIntent = new Intent(context, AddPill.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notificationIntent.setAction("pill");
                    Bundle bb = new Bundle();
                    bb.putString("source", c.getString(c.getColumnIndex("SOURCE")));
                    notificationIntent.putExtras(bb);
                    break;
                case 1: color = R.color.md_light_blue_400; icon = R.drawable.ic_stat_doctor;
                    notificationIntent = new Intent(context, AddDoctor.class);
                    break;
                case 2: color = R.color.md_amber_400; icon = R.drawable.ic_stat_weight;
                    notificationIntent = new Intent(context, AddWeight.class);
                    break;
                case 3: color = R.color.md_light_green_400; icon = R.drawable.ic_stat_kick;
                    notificationIntent = new Intent(context, KickCounter.class);
                    break;
                case 4: color = R.color.md_light_blue_400; icon = R.drawable.ic_stat_kegel;
                    notificationIntent = new Intent(context, Kegel.class);
                    break;
                case 5: color = R.color.md_light_blue_400; icon = R.drawable.ic_stat_fitness;
                    notificationIntent = new Intent(context, AddFitness.class);
                    break;
                case 6: color = R.color.md_deep_orange_400; icon = R.drawable.ic_stat_pressure;
                    notificationIntent = new Intent(context, AddPressure.class);
                    break;
                case 7: color = R.color.md_amber_400; icon = R.drawable.ic_stat_reminder;
                    notificationIntent = new Intent(context, MainActivity.class);
                    break;
            }

            // Every reminder uses request code 333333. FLAG_CANCEL_CURRENT replaces any earlier
            // PendingIntent that matches this Intent, so a tap delivers the extras built here
            // rather than stale ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 333333, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, "channel1")
                            .setColor(ContextCompat.getColor(context, color))
                            .setContentTitle(title)
                            .setContentText(subtitle)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(subtitle))
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(pendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setAutoCancel(true)
                            .setSmallIcon(icon);

            long[] pattern = {500,500,500,500};
            mBuilder.setVibrate(pattern);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            mBuilder.setContentText(subtitle).setTicker(title);
            Random random = new Random();
            NotificationManager mNotifiMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from API 26, and the id "channel1" must match the one given to
            // the builder. For a channel that already exists, the system keeps its vibration,
            // light and sound settings, so the values here take effect only when the channel is
            // first made.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationChannel notificationChannel = new NotificationChannel("channel1", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setVibrationPattern(new long[]{0});
                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(false);
                notificationChannel.setSound(null, null);
                mNotifiMgr.createNotificationChannel(notificationChannel);
            }


            // nextInt(1000) yields an id from 0 to 999, so reminders normally appear as separate
            // notifications. If two draws coincide, the newer notification replaces the older one
            // while that one is still shown.
            mNotifiMgr.notify(random.nextInt(1000), mBuilder.build());


        }
        c.close();
        sqlh.close();

    }
}
