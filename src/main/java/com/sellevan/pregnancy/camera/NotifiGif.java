/*
 * Posts or removes one progress notification for GIF creation, always under id 5, and does all its
 * work in the constructor. When show is true it builds a notification whose text and bar show
 * percent out of 100; when show is false it cancels id 5.
 */
package com.sellevan.pregnancy.camera;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.sellevan.pregnancy.R;

public class NotifiGif {
    public Context ctx;

    public NotifiGif(Context ctx, Integer percent, boolean show){
        this.ctx = ctx;
        NotificationManager mNotifyManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if( show ) {

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, null);
            mBuilder.setSmallIcon(R.drawable.ic_stat_gif);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            mBuilder.setContentText(ctx.getString(R.string.make_gif2));
            mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
            mBuilder.setContentTitle(ctx.getString(R.string.make_gif));
            mBuilder.setAutoCancel(true);
            // Text and bar use the same value, so percent = 40 shows "40%" and a bar 40/100 full;
            // percent is unboxed here, so it must not be null.
            mBuilder.setContentInfo(percent + "%");
            mBuilder.setProgress(100, percent, false);
            mBuilder.setColor(ContextCompat.getColor(ctx, R.color.colorAccent));

            Notification notification = mBuilder.build();
            // Reusing id 5 replaces the earlier notification instead of stacking a new one.
            mNotifyManager.notify(5, notification);
        }else
            mNotifyManager.cancel(5);
    }
}
