/*
 * Tracks a kick-count session in the local database and keeps an ongoing notification showing it.
 * Each start command first reads the open KICK row, the one whose END is 0. Action 1 closes that
 * row and removes the notification. Any other action value adds one kick, rebuilds the
 * notification with a chronometer and Stop and Kick buttons that restart this service, and writes
 * the new count back. Bound clients reach the instance through LocalBinder and may register
 * callbacks, which are refreshed after each handled command.
 */
package com.sellevan.pregnancy.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.ServiceCallbacks;
import com.sellevan.pregnancy.more.KickCounter;

import java.util.Calendar;

public class KickActionService extends Service {

    public final String LOG_TAG = "myLogs";
    /**
     * One binder per service instance, so every bound client gets this same object.
     */
    public final IBinder binder = new LocalBinder();
    public Bundle b;
    public DB db;
    public SQLiteDatabase database;
    /**
     * start and kicks are overwritten only when an open row exists; otherwise they keep the values
     * from the previous command on this instance.
     */
    public long start = 0;
    public int kicks = 0, id_rec, last_b;
    public String baby;

    /**
     * Set by a bound client through setCallbacks; while it is null, nothing is told about changes.
     */
    public ServiceCallbacks serviceCallbacks;

    public KickActionService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart the service with a null intent; the whole body is skipped then.
        if (intent != null) {
            b = intent.getExtras();

            db = new DB(this);
            database = db.getWritableDatabase();

            // the running session is the one not yet ended
            Cursor cursor = database.query("KICK", null, " END=0", null, null, null, "START");
            // Columns are read by position, index 1 as the start time and index 3 as the count, so
            // the KICK column order must match; if several rows are open, the earliest START wins.
            if (cursor.moveToFirst()) {
                start = cursor.getLong(1);
                kicks = cursor.getInt(3);
            }
            cursor.close();

            // Action 1 comes from the Stop button; stamping END makes later END=0 queries find no
            // open session.
            if (b.getInt("action") == 1) {
                ContentValues cv = new ContentValues();
                cv.put("END", Calendar.getInstance().getTimeInMillis());
                cv.put("LAST_KICK", Calendar.getInstance().getTimeInMillis());
                cv.put("KICKS", kicks);
                database.update("KICK", cv, "END=0", null);

                String CHANNEL_ID = "channel1";

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                    mChannel.setDescription("description");
                    mChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(mChannel);
                }

                // Id 5 matches the notify call below, so this removes the session notification.
                notificationManager.cancel(5);
            } else {
                // Any other action value, including 2 from the Kick button, counts one kick.
                kicks++;
                // Elapsed session time; start 1000000 and now 1200000 give 200000 ms.
                long dTime = Calendar.getInstance().getTimeInMillis() - start;

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                String CHANNEL_ID = "channel1";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                    mChannel.setDescription("description");
                    mChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(mChannel);
                }

                Calendar c = Calendar.getInstance();

                // No channel is passed here; on Android O and later it is set further down.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, null);
                mBuilder.setSmallIcon(R.drawable.ic_stat_kick);

                Intent notificationIntent = new Intent(this, KickCounter.class);
                Bundle bundle = new Bundle();
                bundle.putInt("vid", 5);
                notificationIntent.putExtras(bundle);
                notificationIntent.setAction("kick");
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the body tap opens
                // KickCounter with these extras.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(contentIntent);

                mBuilder.setContentText(getString(R.string.kicks) + ": " + kicks);

                mBuilder.setContentTitle(getString(R.string.kick));

                mBuilder.setAutoCancel(false);

                Intent activIntent = new Intent(this, KickActionService.class);
                activIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle2 = new Bundle();
                bundle2.putInt("action", 1);
                activIntent.putExtras(bundle2);
                // Request codes 100 and 200 keep the two service PendingIntents distinct. Intents
                // that differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would
                // give both buttons the same action.
                PendingIntent pendingIntent = PendingIntent.getService(this,
                        100, activIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.addAction(R.drawable.ic_media_stop_dark, getString(R.string.stop), pendingIntent);

                Intent activIntent2 = new Intent(this, KickActionService.class);
                activIntent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Bundle bundle3 = new Bundle();
                bundle3.putInt("action", 2);
                activIntent2.putExtras(bundle3);
                PendingIntent pendingIntent2 = PendingIntent.getService(this,
                        200, activIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.ic_kick_24, getString(R.string.kick2), pendingIntent2);

                mBuilder.setOngoing(true);

                mBuilder.setColor(ContextCompat.getColor(this, R.color.md_deep_orange_500));
                // Moving the base back by dTime makes the chronometer count from the session
                // start; 200000 ms elapsed shows 3:20.
                mBuilder.setUsesChronometer(true).setWhen(c.getTimeInMillis() - dTime)
                        .setAutoCancel(false).setPriority(NotificationCompat.PRIORITY_MAX)
                        .setShowWhen(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setChannelId(CHANNEL_ID);
                    mBuilder.setColorized(true);
                }

                // Reusing id 5 replaces the previous notification, so there is one entry per
                // session.
                notificationManager.notify(5, mBuilder.build());

                ContentValues cv = new ContentValues();
                cv.put("KICKS", kicks);
                cv.put("LAST_KICK", Calendar.getInstance().getTimeInMillis());
                database.update("KICK", cv, "END=0", null);
                // Only exactly 10 opens the screen, so kicks past ten do not reopen it. NEW_TASK
                // is required to start an activity from a service.
                if (kicks == 10) {
                    Intent myIntent = new Intent(this, KickCounter.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);
                }
            }
            // Runs after either branch, so a bound screen reloads after both a stop and a kick.
            if (serviceCallbacks != null) {
                serviceCallbacks.refresh();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Bound clients cast the IBinder to this class and call getService to reach the running
     * instance, for example to call setCallbacks.
     */
    public class LocalBinder extends Binder {
        public KickActionService getService() {
            return KickActionService.this;
        }
    }

    public void setCallbacks(ServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

}
