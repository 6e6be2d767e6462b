/*
 * Shows or removes an ongoing notification, id 4, whose chronometer counts up from a start time in
 * the past. The constructor does all the work: on Android 8 and later it first registers the
 * silent, low-importance channel "channel1". When enabled, it posts a notification whose tap opens
 * Contrataction with vid 4 and action "contr"; when disabled, it cancels id 4.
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

import java.util.Calendar;

public class NotifiContra {
    public int id;
    public Context ctx;
    /**
     * past is the time already elapsed in milliseconds. setWhen(now - past) starts the chronometer
     * at that value, so a past of 90000 shows 1:30 and keeps counting. Calling again with
     * isEnabled true replaces the notification under id 4.
     */
    public NotifiContra(final Context ctx, long past, boolean isEnabled){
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
            mBuilder.setSmallIcon(R.drawable.ic_stat_contra);

            Intent resultIntent1 = new Intent(ctx, Contrataction.class);
            Bundle bundle1 = new Bundle();
            bundle1.putInt("vid", 4);
            resultIntent1.putExtras(bundle1);
            resultIntent1.setAction("contr");

            PendingIntent resultPendingIntent1 = PendingIntent.getActivity(
                    ctx, 0, resultIntent1, PendingIntent.FLAG_CANCEL_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent1);
            mBuilder.setContentTitle(ctx.getString(R.string.contr));
            // Ongoing and not auto-cancelled, so a tap or a swipe does not clear it; it stays
            // until cancel(4) runs.
            mBuilder.setAutoCancel(false);
            mBuilder.setOngoing(true);
            mBuilder.setColor(ContextCompat.getColor(ctx, R.color.md_deep_orange_500));

            mBuilder
                    .setUsesChronometer(true)
                    .setWhen(now.getTimeInMillis() - past)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setShowWhen(isEnabled);
            // The builder was made without a channel, so the channel is set here on Android 8 and
            // later; there the channel's low importance applies instead of PRIORITY_HIGH.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId("channel1");
                mBuilder.setColorized(true);
            }
            mNotificationManager.notify(4, mBuilder.build());
        }
        else mNotificationManager.cancel(4);

    }
}
