/*
 * Shows or removes an ongoing kick-counting notification, id 5, built the same way as the one with
 * id 4. Its differences are the running kick total as text and two action buttons. Tapping the
 * body opens KickCounter with vid 5 and action "kick". The Stop and Kick buttons start
 * KickActionService with extra action 1 or 2. A call with isEnabled false cancels id 5 instead.
 */
package com.sellevan.pregnancy.more;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.services.KickActionService;

import java.util.Calendar;

public class NotifiKick {
    public int id;
    public Context ctx;
    /**
     * Each call rebuilds and reposts the whole notification, so a new kickSum such as 12 replaces
     * the text with the kicks label followed by ": 12". past sets the chronometer start as now
     * minus past milliseconds.
     */
    public NotifiKick(final Context ctx, long past, boolean isEnabled, int kickSum){
        this.ctx=ctx;
        final NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel1", ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("description");
            notificationChannel.setSound(null,null);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        if (isEnabled) {
            Calendar now = Calendar.getInstance();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, null);
            mBuilder.setSmallIcon(R.drawable.ic_stat_kick);


            // Request code 0 is shared with the contraction notification, but the different target
            // class and action keep the two PendingIntents apart.
            Intent resultIntent1 = new Intent(ctx, KickCounter.class);
            Bundle bundle1 = new Bundle();
            bundle1.putInt("vid", 5);
            resultIntent1.putExtras(bundle1);
            resultIntent1.setAction("kick");

            PendingIntent resultPendingIntent1 = PendingIntent.getActivity(
                    ctx, 0, resultIntent1, PendingIntent.FLAG_CANCEL_CURRENT);


            mBuilder.setContentIntent(resultPendingIntent1);
            mBuilder.setContentText(ctx.getString(R.string.kicks)+": "+kickSum);
            mBuilder.setContentTitle(ctx.getString(R.string.kick));
            mBuilder.setAutoCancel(false);

            Intent stopIntent = new Intent(ctx, KickActionService.class);
            stopIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Bundle b = new Bundle();
            b.putInt("action", 1);
            stopIntent.putExtras(b);
            // Request codes 100 and 200 keep the two service PendingIntents apart. These intents
            // differ only in extras, which PendingIntent matching ignores, so with a single code
            // FLAG_UPDATE_CURRENT would make both buttons send the same action.
            PendingIntent stopKickCounter = PendingIntent.getService(ctx, 100, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.ic_media_stop_dark, ctx.getString(R.string.stop), stopKickCounter);

            Intent kickIntent = new Intent(ctx, KickActionService.class);
            kickIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Bundle b2 = new Bundle();
            b2.putInt("action", 2);
            kickIntent.putExtras(b2);
            PendingIntent doKickCounter = PendingIntent.getService(ctx, 200, kickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.ic_kick_24, ctx.getString(R.string.kick2), doKickCounter);

            mBuilder.setOngoing(true);
            mBuilder.setColor(ContextCompat.getColor(ctx, R.color.md_deep_orange_500));

            mBuilder
                    .setUsesChronometer(true)
                    .setWhen(now.getTimeInMillis() - past)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setShowWhen(isEnabled);
            // Without a channel on the builder, posting fails on Android 8 and later, so the
            // channel is set here. There the channel's low importance applies, and PRIORITY_MAX
            // affects only older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId("channel1");
                mBuilder.setColorized(true);
            }
            mNotificationManager.notify(5, mBuilder.build());
        }
        else mNotificationManager.cancel(5);
    }
}
