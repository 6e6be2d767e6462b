/*
 * A bound and started Android service that streams a playlist through one MediaPlayer and mirrors
 * playback in a foreground notification with play, previous, next and close buttons. The playlist
 * (songsList with the parallel title and subtitle lists) is copied from the bound Music screen
 * when the start-foreground action arrives. The current index lives in default SharedPreferences
 * under "song", beside "title_song" and "subtitle_song", so the notification, the screen and this
 * service all read one position. A track change runs initPlayer() for an idle player, moves the
 * stored index, then showNotification() sets the data source, calls prepareAsync and rebuilds the
 * notification, and playback starts in the prepared listener. Track completion sends the autonext
 * action back to this service, a phone-state listener pauses and resumes around calls, and a
 * partial wake lock is held from onCreate until onDestroy.
 */
package com.sellevan.pregnancy.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.sellevan.pregnancy.Constants;
import com.sellevan.pregnancy.MainActivity;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.more.Music;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NotificationService extends Service {
    public final String LOG_TAG = "NotificationService";
    /**
     * Collapsed and expanded notification layouts, rebuilt by each showNotification call;
     * play_stop only swaps the play icon on these same objects, so it depends on showNotification
     * having built them first.
     */
    public RemoteViews views;
    public RemoteViews bigViews;
    /**
     * Content intent that opens MainActivity, kept in a field so play_stop can reuse it when it
     * rebuilds the notification.
     */
    public PendingIntent pendingIntent;
    public NotificationManager notificationManager;
    public PowerManager.WakeLock wakelock;
    /**
     * Assigned only in onStartCommand when the intent is non-null; action_next, the error listener
     * and onDestroy read it through this field.
     */
    public SharedPreferences sPref;
    public Notification status;

    public MediaPlayer mediaPlayer;
    /**
     * Both flags become true in the prepared listener. isMusicPlaying is cleared only by
     * pauseStream, so it records whether a call caused the pause; a pause from the play button
     * leaves it true.
     */
    public boolean isServiceRunning = false;
    public boolean isMusicPlaying = false;
    /**
     * The bound screen, or null when none is set; each use in this class is null-checked before
     * touching its views.
     */
    public Music serviceCallbacks;

    public final IBinder iBinder = new LocalBinder();

    public boolean play = false;
    public boolean isClick = false;

    /**
     * isShuffle makes prev and next pick a random index; isRepeat makes an automatic advance keep
     * the current index so the same track plays again.
     */
    public boolean isRepeat = false;
    public boolean isShuffle = false;
    public int kat = 0;
    /**
     * Data-source strings, indexed in step with title and subtitle; the stored "song" value
     * indexes all three.
     */
    public ArrayList<String> songsList = new ArrayList<>();
    public List<String> title = new ArrayList<>();
    public List<String> subtitle = new ArrayList<>();

    /**
     * Hands the service instance itself to a client bound in the same process, which can then call
     * setCallbacks and read the public fields directly.
     */
    public class LocalBinder extends Binder {

        public NotificationService getService() {
            return NotificationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * The playlist is copied from these callbacks only when the start-foreground action arrives,
     * so they must be set before that action for the lists to be filled.
     */
    public void setCallbacks(Music callbacks) {
        serviceCallbacks = callbacks;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
        // The channel has low importance and no sound, so the frequent notification rebuilds
        // during playback do not chime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("channel1", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("description");
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        // On API 26+ a service launched with startForegroundService must call startForeground soon
        // after starting, so a minimal notification is posted here before any track is known.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationCompat.Builder nb = new NotificationCompat.Builder(this, null);

            nb.setChannelId("channel1");
            nb.setColorized(true);
            nb.setColor(ContextCompat.getColor(this, R.color.md_deep_orange_400)).setSmallIcon(R.drawable.ic_stat_headphones);
            startForeground(222222, nb.build());
        }

        // A partial wake lock keeps the CPU running with the screen off so streaming goes on; it
        // is released in onDestroy.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NotificationService.class.getCanonicalName());
        wakelock.acquire();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        notificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
        // Repeats the channel setup from onCreate; creating a channel with an id that already
        // exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("channel1", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("description");
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        // A null intent is not dispatched; the service removes its notification and stops.
        if (intent != null) {
            sPref = PreferenceManager.getDefaultSharedPreferences(NotificationService.this);
            // The plain start action only loads the preferences.
            if (intent.getAction().equals("com.com.babyjoy.action.start")) {

            }else if (intent.getAction().equals("com.babyjoy.action.startforeground")) {
                // Copies are taken so that later changes to the screen's lists cannot shift the
                // service's indexes; without bound callbacks the previous lists are kept.
                if (serviceCallbacks != null){
                    songsList = new ArrayList<>(serviceCallbacks.songsList);
                    title = new ArrayList<>(serviceCallbacks.title);
                    subtitle = new ArrayList<>(serviceCallbacks.subtitle);
                    kat = serviceCallbacks.kat;

                }
                // initPlayer() must come first, because showNotification() dereferences
                // mediaPlayer and needs it idle for setDataSource.
                initPlayer();

                showNotification();
            } else if (intent.getAction().equals("com.babyjoy.action.prev") && !songsList.isEmpty()) {
                // With no tracks (a redelivered intent after a restart) nothing changes, as in next.
                initPlayer();
                if (isShuffle) {
                    Random rand = new Random();
                    // Picks a uniform index in 0..size-1.
                    int randomNum = rand.nextInt((songsList.size() - 1 - 0) + 1) + 0;
                    sPref.edit().putInt("song", randomNum).commit();
                    sPref.edit().putString("title_song", title.get(randomNum)).commit();
                    sPref.edit().putString("subtitle_song", subtitle.get(randomNum)).commit();
                } else {
                    // Wraps around: with 5 tracks, a stored 0 (or the -1 written on close) moves
                    // to index 4, while a stored 3 moves to 2.
                    if (sPref.getInt("song", 0) <= 0) {
                        sPref.edit().putString("title_song", title.get(songsList.size() - 1)).commit();
                        sPref.edit().putString("subtitle_song", subtitle.get(songsList.size() - 1)).commit();
                        sPref.edit().putInt("song", songsList.size() - 1).commit();
                    } else {
                        // Each edit is committed synchronously, so the following getInt calls read
                        // the decremented index.
                        sPref.edit().putInt("song", sPref.getInt("song", 0) - 1).commit();
                        sPref.edit().putString("title_song", title.get(sPref.getInt("song", 0))).commit();
                        sPref.edit().putString("subtitle_song", subtitle.get(sPref.getInt("song", 0))).commit();
                    }
                }
                showNotification();
                // Redraws the screen's list and its title texts so they show the newly chosen
                // track.
                if (serviceCallbacks != null)
                    serviceCallbacks.adapter.notifyDataSetChanged();

                if (serviceCallbacks != null)
                    serviceCallbacks.reload_text(sPref.getString("title_song", "title"), sPref.getString("subtitle_song", "subtitle"));

            } else if (intent.getAction().equals("com.babyjoy.action.play")) {
                play_stop();


            } else if (intent.getAction().equals("com.babyjoy.action.autonext")) {
                // The true argument marks an automatic advance after a track ended, which lets
                // repeat mode keep the same index.
                initPlayer();
                action_next(true);


            } else if (intent.getAction().equals("com.babyjoy.action.next")) {
                initPlayer();
                action_next(false);

            } else if (intent.getAction().equals(
                    "com.babyjoy.action.stopforeground")) {
                Log.i(LOG_TAG, "Received Stop Foreground Intent");
                // Closing removes the notification, releases the player and writes -1 to "song",
                // which the next prev wraps to the last track.
                stopForeground(true);
                stopSelf();
                if (mediaPlayer != null) {
                    mediaPlayer.reset();

                    mediaPlayer.stop();
                    mediaPlayer.release();

                    mediaPlayer = null;
                    sPref.edit().putInt("song", -1).commit();
                }
            }
        } else {
            stopForeground(true);
            stopSelf();
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again, at which point the copied lists are empty.
        return START_REDELIVER_INTENT;
    }


    /**
     * Loads the track at the stored "song" index into the player and (re)posts the foreground
     * notification with controls, texts and art. Must follow initPlayer(), which guarantees a
     * non-null, idle player.
     */
    private void showNotification() {

        // using custom content view
        views = new RemoteViews(getPackageName(),
                R.layout.status_bar);
        bigViews = new RemoteViews(getPackageName(),
                R.layout.status_bar_expanded);
        // This local shadows the field but reads the same default preferences, so it also works
        // before the field is set.
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);

        bigViews.setImageViewBitmap(R.id.status_bar_album_art,
                Constants.getDefaultAlbumArt(this));
        views.setImageViewBitmap(R.id.status_bar_album_art,
                Constants.getDefaultAlbumArt(this));

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.babyjoy.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // All PendingIntents use request code 0 and no flags; they stay distinct because their
        // intents differ in action.
        pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent previousIntent = new Intent(this, NotificationService.class);
        previousIntent.setAction("com.babyjoy.action.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, NotificationService.class);
        playIntent.setAction("com.babyjoy.action.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent nextIntent = new Intent(this, NotificationService.class);
        nextIntent.setAction("com.babyjoy.action.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent closeIntent = new Intent(this, NotificationService.class);
        closeIntent.setAction("com.babyjoy.action.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);


        views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

        views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

        views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);

        views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        // A newly loaded track is about to play, so the button starts with the pause icon.
        views.setImageViewResource(R.id.status_bar_play,
                R.drawable.ic_pause_white_24dp);

        if (isOnline()) {
            try {
                // The reset is needed because initPlayer() may hand over a player that has already been
                // used; setDataSource is only valid in the idle state. mediaPlayer is dereferenced
                // here without a null check, so initPlayer() must run before this method.
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(songsList.get(sPref.getInt("song", 0)));
                // Playback starts in the OnPreparedListener set in initPlayer(), not here; prepareAsync
                // returns before the stream is ready.
                mediaPlayer.prepareAsync();
            } catch (Exception e1) {
                e1.printStackTrace();
                // The player is dropped on any setup failure; the next initPlayer() call builds a fresh
                // one with all listeners attached again.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

        } else {
            // Offline, no data source is set and the player stays in the idle state initPlayer
            // left it in.
            Toast.makeText(this, getString(R.string.no_conn),
                    Toast.LENGTH_LONG).show();
        }
        bigViews.setImageViewResource(R.id.status_bar_play,
                R.drawable.ic_pause_white_24dp);
        try {

            // Right after prepareAsync the player is not yet playing, so this normally keeps the
            // pause icon; if the catch above nulled mediaPlayer, the exception is swallowed and
            // the icons set earlier remain.
            if (!(mediaPlayer.isPlaying()))
                views.setImageViewResource(R.id.status_bar_play,
                        R.drawable.ic_pause_white_24dp);
            else
                views.setImageViewResource(R.id.status_bar_play,
                        R.drawable.ic_play_arrow_white_24dp);
            bigViews.setImageViewResource(R.id.status_bar_play,
                    mediaPlayer.isPlaying() ? R.drawable.ic_play_arrow_white_24dp
                            : R.drawable.ic_pause_white_24dp);

        } catch (Exception e) {

        }


        // Each text is set in its own try, so an index outside the lists (such as the -1 written
        // on close) leaves that field unset without skipping the others.
        try {

            views.setTextViewText(R.id.status_bar_track_name,
                    title.get(sPref.getInt("song", 0)));
        } catch (Exception e) {

        }

        try {

            bigViews.setTextViewText(R.id.status_bar_track_name,
                    title.get(sPref.getInt("song", 0)));
        } catch (Exception e) {

        }
        try {

            views.setTextViewText(R.id.status_bar_artist_name,
                    subtitle.get(sPref.getInt("song", 0)));
        } catch (Exception e) {

        }

        try {

            bigViews.setTextViewText(R.id.status_bar_artist_name,
                    subtitle.get(sPref.getInt("song", 0)));
        } catch (Exception e) {

        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, null);


        notificationBuilder.setCustomContentView(views)

                .setCustomBigContentView(bigViews)
                .setSmallIcon(R.drawable.ic_stat_headphones).setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("channel1");
            notificationBuilder.setColorized(true);
        }
        status = notificationBuilder.build();
        // Assigning the flags this way replaces any the builder set and marks the notification
        // ongoing, so the user cannot swipe it away.
        status.flags = Notification.FLAG_ONGOING_EVENT;

        // Each call uses the same id, so later calls update one notification instead of adding
        // more.
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
    }


    /**
     * Leaves mediaPlayer non-null and idle. A new player gets the prepared, error, completion and
     * buffering listeners; an existing one keeps them, is stopped if playing and is reset.
     */
    public void initPlayer() {


        if (mediaPlayer == null) {

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    // Call-state listening starts only once a track is prepared, so pauseStream
                    // and resumeStream always find a player.
                    TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (tmgr != null) {
                        tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }

                    // Set before start so pauseStream, which checks isServiceRunning, can act on
                    // this stream.
                    isMusicPlaying = true;
                    isServiceRunning = true;


                    mp.start();

                    if (serviceCallbacks != null) {
                        serviceCallbacks.play.setImageResource(R.drawable.ic_pause_white_24dp
                        );
                        // The duration is known only after preparation, which is why it is copied
                        // here and not when the source is set.
                        serviceCallbacks.mediaFileLengthInMilliseconds = mp.getDuration();
                    }


                    if (serviceCallbacks != null) {
                        serviceCallbacks.card.setVisibility(View.VISIBLE);
                        serviceCallbacks.primarySeekBarProgressUpdater();

                    }

                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // A dead media server only resets the player to idle; nothing is reloaded.
                    // Returning false at the end makes MediaPlayer call the completion listener as
                    // well.
                    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {

                        mp.reset();
                    } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {

                        mp.reset();
                        mp.release();
                        // The field is cleared before initPlayer() runs so that initPlayer() builds a new
                        // player with the listeners attached.
                        mediaPlayer = null;
                        initPlayer();

                        try {
                            // Reloads the same stored index on the fresh player.
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setDataSource(songsList.get(sPref.getInt("song", 0)));
                            mediaPlayer.prepareAsync();
                        } catch (IOException e) {
                            e.printStackTrace();


                        }
                    }

                    return false;
                }
            });
            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Completion goes through the service's own autonext intent, so an
                            // ended track takes the same path as the next button, with repeat
                            // honoured.
                            Intent nextIntent = new Intent(NotificationService.this, NotificationService.class);
                            nextIntent.setAction("com.babyjoy.action.autonext");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                startForegroundService(nextIntent);
                            } else {
                                startService(nextIntent);
                            }

                            if (serviceCallbacks != null)
                                serviceCallbacks.adapter.notifyDataSetChanged();
                        }
                    });

            mediaPlayer
                    .setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mp,
                                                      int percent) {


                            if (serviceCallbacks != null) {
                                // percent is the buffered share of the stream, 0 to 100, shown as
                                // the seek bar's secondary progress.
                                serviceCallbacks.seekBarProgress.setSecondaryProgress(percent);
                            }

                        }
                    });
        } else {
            // stop() is called only while playing; reset() then returns the player to idle so a
            // new data source can be set.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
    }

    /**
     * Advances the stored index and loads that track. In order mode with 5 tracks, index 2 moves
     * to 3 and index 4 wraps to 0; an automatic advance in repeat mode keeps the index; shuffle
     * may pick the current index again. With an empty playlist an exception is thrown inside the
     * try, so neither the notification nor the screen is updated.
     */
    public void action_next(boolean auto) {


        try {


            if (isShuffle) {
                Random rand = new Random();
                int randomNum = rand.nextInt((songsList.size() - 1 - 0) + 1) + 0;
                sPref.edit().putInt("song", randomNum).commit();
                sPref.edit().putString("title_song", title.get(randomNum)).commit();
                sPref.edit().putString("subtitle_song", subtitle.get(randomNum)).commit();
            } else {
                if (auto && isRepeat) {


                } else {
                    // The limit is the last valid index, size - 1, so the increment never moves
                    // past the end.
                    if (sPref.getInt("song", 0) < (songsList.size() - 1)) {
                        sPref.edit().putInt("song", sPref.getInt("song", 0) + 1).commit();
                        sPref.edit().putString("title_song", title.get(sPref.getInt("song", 0))).commit();
                        sPref.edit().putString("subtitle_song", subtitle.get(sPref.getInt("song", 0))).commit();
                    } else {
                        sPref.edit().putInt("song", 0).commit();
                        sPref.edit().putString("title_song", title.get(0)).commit();
                        sPref.edit().putString("subtitle_song", subtitle.get(0)).commit();
                    }
                }
            }
            showNotification();
            if (serviceCallbacks != null)
                serviceCallbacks.adapter.notifyDataSetChanged();
            if (serviceCallbacks != null) {
                serviceCallbacks.reload_text(sPref.getString("title_song", "title"), sPref.getString("subtitle_song", "subtitle"));
            }
        } catch (Exception e) {
        }

    }

    /**
     * Toggles play and pause on the current player and rebuilds the notification from the existing
     * layouts without loading a new source; start after pause resumes from the same position. If
     * mediaPlayer is null, the exception ends the method with no change.
     */
    public void play_stop() {
        try {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                views.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_white_24dp);
                bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_white_24dp);

                if (serviceCallbacks != null) {
                    serviceCallbacks.primarySeekBarProgressUpdater();
                    serviceCallbacks.play.setImageResource(R.drawable.ic_pause_white_24dp
                    );
                }

            } else {

                mediaPlayer.pause();
                views.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_arrow_white_24dp);
                bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_arrow_white_24dp);


                if (serviceCallbacks != null) {
                    serviceCallbacks.play.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                }
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, null);


            notificationBuilder.setCustomContentView(views)

                    .setCustomBigContentView(bigViews)
                    .setSmallIcon(R.drawable.ic_stat_headphones).setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId("channel1");
                notificationBuilder.setColorized(true);
            }
            status = notificationBuilder.build();
            status.flags = Notification.FLAG_ONGOING_EVENT;

            // Re-posting under the foreground id pushes the swapped icon to the visible
            // notification.
            startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
        } catch (Exception e) {
        }
    }

    /**
     * Registered in the prepared listener and unregistered in onDestroy.
     */
    public PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing or a call in progress pauses playback; the return to idle resumes only what
            // the call paused.
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                pauseStream();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                resumeStream();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Pauses only a stream that is actually playing and clears isMusicPlaying to mark that the
     * call caused the pause; any exception, such as a null player, is swallowed.
     */
    public void pauseStream() {
        try {
            if (isServiceRunning) {
                if (mediaPlayer.isPlaying()) {
                    isMusicPlaying = false;

                    mediaPlayer.pause();

                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Restarts only when the call was the one to pause. Example: a call rings during playback,
     * pauseStream clears the flag, and at idle this starts playback and sets it again; a stream
     * paused from the play button keeps the flag true and stays paused.
     */
    public void resumeStream() {
        try {
            if (isServiceRunning) {
                if (!isMusicPlaying) {
                    isMusicPlaying = true;
                    mediaPlayer.start();
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * A network that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        Log.e("destroy", "destroy");
        // Listening stops before the player is released, so no call-state change reaches a
        // released player.
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr != null) {
            tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mediaPlayer != null) {
            mediaPlayer.reset();

            mediaPlayer.stop();
            mediaPlayer.release();

            mediaPlayer = null;
            // Writes -1 to "song" as the close action does, so the next prev starts from the last
            // track.
            sPref.edit().putInt("song", -1).commit();
        }
        // Balances the single acquire in onCreate.
        wakelock.release();
        super.onDestroy();
    }


}
