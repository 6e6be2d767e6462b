/*
 * Handles incoming Firebase messages by reading string values by key from getData().
 * New messages are logged to the LOG_NOTIFI table and counted, then a system notification is
 * posted that opens MainActivity for the referenced post. onMessageReceived decides whether to
 * log, while sendNotification records the body as last_mess, so a message repeating the previous
 * body is notified again but not logged a second time.
 */
package com.sellevan.pregnancy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Messages whose email value equals the stored drive setting are dropped entirely: no
            // log row, no notification.
            if (sp.getString("drive", "").equals(remoteMessage.getData().get("email"))) return;

            if (remoteMessage.getData() != null) {
                // Compares against the body of the last notification; last_mess is written in
                // sendNotification, not here.
                if (!sp.getString("last_mess", "").equals(remoteMessage.getData().get("body"))) {

                    Context ctx = MyFirebaseMessagingService.this;
                    DB db = new DB(ctx);
                    SQLiteDatabase database = db.getWritableDatabase();

                    ContentValues cv = new ContentValues();

                    // Each column takes the value of the matching message key; a missing key
                    // stores null.
                    cv.put("VID", remoteMessage.getData().get("vid"));

                    cv.put("ID_POST", remoteMessage.getData().get("id_post"));
                    cv.put("TITLE", remoteMessage.getData().get("title"));
                    cv.put("BODY", remoteMessage.getData().get("body"));
                    cv.put("NAME", remoteMessage.getData().get("name"));
                    cv.put("AVA", remoteMessage.getData().get("ava"));
                    cv.put("DAT", remoteMessage.getData().get("time"));
                    cv.put("IMG", remoteMessage.getData().get("img"));
                    cv.put("LETTER", remoteMessage.getData().get("letter"));

                    database.insert("LOG_NOTIFI", null, cv);
                    db.close();

                    // Counts logged messages; it rises only when a row is inserted.
                    sp.edit().putInt("count_notifi", sp.getInt("count_notifi", 0) + 1).commit();
                }
                // Runs even when the body matched last_mess.
                sendNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("title"), remoteMessage.getData().get("vid"), remoteMessage.getData().get("id_post"));
            }
        }

    }

    private void sendNotification(String messageBody, String messageTitle, String vid, String idPost) {
        // A null body shows nothing and leaves last_mess unchanged.
        if (messageBody != null) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            // On Android 8.0 and later notifications need a channel; channel1 is low importance
            // and has its sound turned off.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "channel1";
                String channelName = getString(R.string.app_name);

                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        channelName, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("description");
                notificationChannel.setSound(null, null);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            sp.edit().putString("last_mess", messageBody).commit();

            Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
            // NEW_TASK is required to start an activity from outside one; CLEAR_TASK replaces the
            // existing task with a fresh MainActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The post action and the id_post extra identify the post to open.
            intent.setAction("post");
            Bundle b = new Bundle();
            b.putString("id_post", idPost);
            intent.putExtras(b);

            int notificationID = new Random().nextInt(100000);
            // The same fixed id is the PendingIntent request code and the notification id, so each
            // message replaces the previous notification and, with FLAG_UPDATE_CURRENT, its
            // intent's extras.
            notificationID = 787878;

            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, null)
                    .setContentTitle(messageTitle)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentText(Html.fromHtml(messageBody))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(messageBody)))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            builder.setColor(ContextCompat.getColor(this, R.color.md_amber_400)).setSmallIcon(R.drawable.ic_stat_comment);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Must match the channel id created above.
                builder.setChannelId("channel1");
                builder.setOnlyAlertOnce(true);
            }

            notificationManager.notify( notificationID, builder.build());
        }
    }
}
