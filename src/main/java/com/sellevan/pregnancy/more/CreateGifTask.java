/*
 * Builds an animated GIF from the photos in IamPregnant/Bumpie on external storage in the
 * background, then opens it in a viewer. onPreExecute posts a progress notification with id 5.
 * doInBackground sorts the files by the number in their names, encodes each into an in-memory GIF
 * and publishes a percentage, which onProgressUpdate shows in that notification; the result is
 * written to IamPregnant/bumpie.gif. onPostExecute removes the notification, starts an ACTION_VIEW
 * intent for the file through FileProvider and clears ListPhotos.task.
 */
package com.sellevan.pregnancy.more;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.camera.AnimatedGifEncoder;
import com.sellevan.pregnancy.camera.ListPhotos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class CreateGifTask extends AsyncTask<Void, Integer, Void> {
    public Context ctx;
    /**
     * Set by doInBackground and read by onPostExecute to decide whether to open the GIF; null when
     * the directory could not be listed.
     */
    public File[] pictures;
    public CreateGifTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public Void doInBackground(Void... params) {
        //Get the photos directory
        File file = new File(Environment.getExternalStorageDirectory(),"/IamPregnant/Bumpie");
        pictures = file.listFiles();
        //directory missing or unreadable
        if (pictures == null) {
            return null;
        }
        Arrays.sort(pictures, new Comparator<File>() {
            // Parses the part before the last dot as an int, so "12.jpg" gives 12. A name with no
            // dot or a non-numeric part throws and counts as 0, so it sorts before positively
            // numbered photos.
            private int extractNumber(String name) {
                int i = 0;
                try {
                    int s = name.lastIndexOf('.');
                    String number = name.substring(0,s);
                    i = Integer.parseInt(number);
                } catch(Exception e) {
                    i = 0; // if filename does not match the format
                    // then default to 0
                }
                return i;
            }

            @Override
            public int compare(File lhs, File rhs) {
                int left = extractNumber(lhs.getName());
                int right = extractNumber(rhs.getName());
                // Numeric rather than string order, so 1.jpg, 2.jpg and 10.jpg stay in that
                // sequence instead of 1, 10, 2.
                return left-right;
            }
        });
        if(pictures.length>0){
            File gifFile = new File(Environment.getExternalStorageDirectory(),"/IamPregnant/bumpie.gif");
            // The whole GIF is built in memory and written to disk only after finish.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            AnimatedGifEncoder gif = new AnimatedGifEncoder();
            gif.setDelay(2000);
            gif.setRepeat(0);
            gif.start(bos);
            for (int i = 0; i < pictures.length; i++) {
                try {
                    Bitmap picture = BitmapFactory.decodeStream(new FileInputStream(pictures[i].getPath()));
                    // A file that is not a picture decodes to null, which addFrame skips.
                    gif.addFrame(picture);
                    // Each decoded bitmap is freed before the next is loaded, so only one
                    // full-size photo is held at a time.
                    if (picture != null) picture.recycle();
                    // Percentage of files processed: with 3 files this publishes 33, 67 and 100. A
                    // file that cannot be opened skips this line, so its step is not published.
                    publishProgress(Math.round((i+1)*1.0f/pictures.length*100));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            gif.finish();
            try {
                FileOutputStream outStream = new FileOutputStream(gifFile);
                outStream.write(bos.toByteArray());
            } catch (FileNotFoundException e) {
                ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(5);
            } catch (IOException e) {
                ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(5);
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The same check as in doInBackground, so the viewer opens only after a GIF was attempted;
        // otherwise only the progress notification goes and ListPhotos.task is reset.
        if(pictures!=null && pictures.length>0) {
            File gifFile = new File(Environment.getExternalStorageDirectory(), "/IamPregnant/bumpie.gif");
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(5);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_VIEW);
            // The authority must match a FileProvider declared for the app; the read-permission
            // flag below lets the viewing app open the content URI.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".com.sellevan.pregnancy.provider", gifFile);

            sendIntent.setDataAndType(uri, "image/*");
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(sendIntent);
            ListPhotos.task = null;
        } else {
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(5);
            ListPhotos.task = null;
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        Integer percent = 0;
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("channel1") == null)
            notificationManager.createNotificationChannel(new NotificationChannel("channel1", ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "channel1");
        mBuilder.setSmallIcon(R.drawable.ic_stat_gif);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setContentText(ctx.getString(R.string.make_gif2));
        mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        mBuilder.setContentTitle(ctx.getString(R.string.make_gif));
        mBuilder.setAutoCancel(true);
        mBuilder.setContentInfo(percent + "%");
        // A determinate bar out of 100, starting at 0; onProgressUpdate rebuilds the same
        // notification with each published value.
        mBuilder.setProgress(100, percent, false);
        mBuilder.setColor(ContextCompat.getColor(ctx, R.color.colorAccent));
        Notification notification = mBuilder.build();
        notificationManager.notify(5, notification);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread for each publishProgress call; posting again with id 5 replaces
        // the previous notification instead of adding a new one.
        Integer percent = values[0];
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "channel1");
        mBuilder.setSmallIcon(R.drawable.ic_stat_gif);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setContentText(ctx.getString(R.string.make_gif2));
        mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        mBuilder.setContentTitle(ctx.getString(R.string.make_gif));
        mBuilder.setAutoCancel(true);
        mBuilder.setContentInfo(percent + "%");
        mBuilder.setProgress(100, percent, false);
        mBuilder.setColor(ContextCompat.getColor(ctx, R.color.colorAccent));
        Notification notification = mBuilder.build();
        notificationManager.notify(5, notification);
    }

}
