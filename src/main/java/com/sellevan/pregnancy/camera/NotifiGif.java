/*
 * Posts or removes one progress notification for GIF creation, always under id 5, and does all its
 * work in the constructor. When b is true it builds a notification whose text and bar show i out
 * of 100; when b is false it cancels id 5.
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

    public NotifiGif(Context ctx, Integer i, boolean b){
        this.ctx = ctx;
        NotificationManager mNotifyManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if( b ) {

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, null);
            mBuilder.setSmallIcon(R.drawable.ic_stat_gif);
            mBuilder.setPriority(1);
            mBuilder.setContentText(ctx.getString(R.string.make_gif2));
            mBuilder.setDefaults(4);
            mBuilder.setContentTitle(ctx.getString(R.string.make_gif));
            mBuilder.setAutoCancel(true);
            // Text and bar use the same value, so i = 40 shows "40%" and a bar 40/100 full; i is
            // unboxed here, so it must not be null.
            mBuilder.setContentInfo(i + "%");
            mBuilder.setProgress(100, i, false);
            mBuilder.setColor(ContextCompat.getColor(ctx, R.color.colorAccent));

            Notification notification = mBuilder.build();
            // Reusing id 5 replaces the earlier notification instead of stacking a new one.
            mNotifyManager.notify(5, notification);
        }else
            mNotifyManager.cancel(5);
    }
}
