/*
 * Plays the music screen against one NotificationService instance under Robolectric, learning each
 * track's length by reading its stream. start() gives ShadowMediaPlayer a provider that sizes
 * every known track URL and binds the screen to the service. It then clears the binding's start,
 * so deliver() sees only the commands that the screen or the notification send afterwards, and
 * hands each one to onStartCommand(). row() lays out the RecyclerView and returns one item. The
 * tests cover picking, playing, pausing and skipping tracks, the seek bar, favourites in
 * LIKE_MUSIC, shutdown, repeat and shuffle, a redelivered command and phone calls.
 */
package com.sellevan.pregnancy.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.services.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.LocalServer;

/** Music as the home list opens it (no extras), played by NotificationService from the streams of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    Application app = RuntimeEnvironment.getApplication();
    ServiceController<NotificationService> service;
    ActivityController<Music> controller;
    Music music;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void start() throws Exception {
        // Started before anything below opens a track URL.
        LocalServer.start();
        // The phone's player fetches the stream; here its stand-in learns the length from the answer.
        final List<String> streams = new ArrayList<>();
        // The URLs of these four category arrays are the only sources the provider answers for.
        for (int a : new int[]{R.array.music_5_url, R.array.music_6_url, R.array.music_1_url, R.array.music_2_url})
            for (String url : app.getResources().getStringArray(a)) streams.add(url);
        // ShadowMediaPlayer asks this provider about each data source it is given, and any unknown
        // source gets null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (String url : streams) {
                if (!DataSource.toDataSource(url).equals(source)) continue;
                try (InputStream in = new URL(url).openStream()) {
                    int bytes = 0;
                    // Reads with a fresh 4096-byte buffer until read() returns -1, keeping only
                    // the byte count.
                    for (int n; (n = in.read(new byte[4096])) > 0; ) bytes += n;
                    // For example, a 24044-byte answer gives (24044 - 44) / 8 = 3000 ms.
                    return new ShadowMediaPlayer.MediaInfo((bytes - 44) / 8, 0); // 8000 one-byte samples a second
                } catch (Exception e) {
                    // Stream errors are rethrown unchecked, because the provider cannot throw
                    // checked exceptions.
                    throw new RuntimeException(e);
                }
            }
            return null;
        });
        service = Robolectric.buildService(NotificationService.class).create();
        // The screen's bindService() now connects to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NotificationService.class),
                service.get().onBind(null));
        controller = Robolectric.buildActivity(Music.class).setup();
        music = controller.get();
        idle();
        shadowOf(app).clearStartedServices(); // the binding
    }

    /** Hands the service the command the screen or the notification sent it. */
    void deliver(String action) {
        // Fails unless the next service start carries the given action. The service does not run
        // it by itself here, so it is passed to onStartCommand() and the looper is idled.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(action, sent.getAction());
        service.get().onStartCommand(sent, 0, 1);
        idle();
    }

    View row(int position) {
        RecyclerView list = music.findViewById(R.id.List);
        // An unspecified measure followed by a 720 × 3000 layout makes the RecyclerView bind its
        // rows. A position outside them gives no holder and a NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 720, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aTrackOfTheChosenCategoryPlaysPausesAndSkips() {
        assertEquals("Relaxation", text(music.findViewById(R.id.scroll), R.id.t_ll));
        music.findViewById(R.id.ll).performClick();
        // Item 1 of the category chooser swaps the Relaxation tracks for five others; the second
        // of these is Moonlight lullaby, in Lullabies.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals(5, music.title.size());
        assertEquals("Moonlight lullaby", text(row(1), R.id.listitem_name));
        assertEquals("Lullabies", text(row(1), R.id.listitem_subname));

        row(1).performClick();
        // Tapping a row sends the start-foreground command. Once it is delivered, the service
        // plays and the screen shows its card, the track name and the row's current marker.
        deliver("com.babyjoy.action.startforeground");
        NotificationService player = service.get();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, music.card.getVisibility());
        assertEquals("Moonlight lullaby", music.track.getText().toString());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.curr).getVisibility());
        // The notification shows the track and its category.
        Notification shown = shadowOf(player).getLastForegroundNotification();
        // The service runs in the foreground under id 101. Its RemoteViews are inflated into a
        // frame so the track and category can be read.
        assertEquals(101, shadowOf(player).getLastForegroundNotificationId());
        View view = shown.contentView.apply(app, new FrameLayout(app));
        assertEquals("Moonlight lullaby", text(view, R.id.status_bar_track_name));
        assertEquals("Lullabies", text(view, R.id.status_bar_artist_name));

        music.play.performClick();
        deliver("com.babyjoy.action.play");
        assertFalse(player.mediaPlayer.isPlaying());
        // The play button toggles, and while paused it shows the play arrow.
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(music.play.getDrawable()).getCreatedFromResId());

        music.next.performClick();
        deliver("com.babyjoy.action.next");
        // Next goes to the third track and plays it even though playback was paused.
        assertEquals("Hush-a-bye", music.track.getText().toString());
        assertTrue(player.mediaPlayer.isPlaying());
        // The notification's own buttons reach the service too.
        shadowOf(player).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.status_bar_prev).performClick();
        deliver("com.babyjoy.action.prev");
        assertEquals("Moonlight lullaby", music.track.getText().toString());
        // The song preference holds the playing track's index, here 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("song", -1));
    }

    @Test
    public void theSeekBarAndTimesFollowTheTrack() {
        row(0).performClick();
        deliver("com.babyjoy.action.startforeground");
        // Advancing the clock by 2 s lets the screen's updates run: 2000 ms of a 3000 ms track
        // gives progress 67.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("00:00:02", music.time.getText().toString());
        assertEquals("00:00:03", music.total.getText().toString());
        assertEquals(67, music.seekBarProgress.getProgress());

        // Dragging to a third seeks there.
        SeekBar bar = music.seekBarProgress;
        // Reported as a user change to progress 33, which seeks to 33% of 3000 ms, that is 990 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 33, true);
        idle();
        assertEquals(990, service.get().mediaPlayer.getCurrentPosition());
    }

    @Test
    public void favouritesAreKeptAndListedAndTheServiceStopsAfterTheScreen() {
        // A like on the fourth Relaxation track stores its name, category and URL in columns 1 to
        // 3 of LIKE_MUSIC.
        row(3).findViewById(R.id.like).performClick();
        SQLiteDatabase db = new DB(app).getReadableDatabase();
        Cursor c = db.query("LIKE_MUSIC", null, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Evening glow", c.getString(1));
        assertEquals("Relaxation", c.getString(2));
        assertEquals("http://downloads.example/files/music/relax_4.wav", c.getString(3));
        c.close();

        shadowOf(music).clickMenuItem(R.id.bookmark);
        // The bookmark item switches to favourites only and hides the category chooser.
        assertEquals(View.GONE, music.findViewById(R.id.scroll).getVisibility());
        assertEquals(1, music.title.size());
        assertEquals("Evening glow", text(row(0), R.id.listitem_name));
        row(0).findViewById(R.id.like).performClick();
        // Unliking from the favourites view removes the stored row.
        assertEquals(0, DB_count(db));
        shadowOf(music).clickMenuItem(R.id.bookmark);
        // Toggled back, the category's five tracks return.
        assertEquals(5, music.title.size());
        db.close();

        // A paused track: closing the screen stops the service, which lets the phone sleep again.
        row(0).performClick();
        deliver("com.babyjoy.action.startforeground");
        music.play.performClick();
        deliver("com.babyjoy.action.play");
        // The screen leaves its up arrow to the system, which goes to the home screen.
        assertEquals(com.sellevan.pregnancy.MainActivity.class.getName(),
                music.getSupportParentActivityIntent().getComponent().getClassName());
        // Destroying the screen sends the stop-foreground command. After it the service has
        // stopped itself, and once destroyed it holds no wake lock.
        controller.pause().stop().destroy();
        deliver("com.babyjoy.action.stopforeground");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(lock.isHeld());
    }

    @Test
    public void shuffleAfterRepeatTurnsRepeatOffInTheServiceToo() {
        music.repeat.performClick();
        music.shuffle.performClick();
        // Shuffle after repeat turns repeat off on the screen and in the service alike.
        assertFalse(music.isRepeat);
        assertFalse(service.get().isRepeat);
    }

    @Test
    public void favouritesStayShownOnReturnAndPrevKeepsToThePlayingCategory() {
        row(3).findViewById(R.id.like).performClick();
        // Plays the fifth Relaxation track, then switches to favourites and takes the screen
        // through stop and restart.
        row(4).performClick();
        deliver("com.babyjoy.action.startforeground");
        shadowOf(music).clickMenuItem(R.id.bookmark);
        controller.pause().stop().restart().start().resume();
        idle();
        shadowOf(app).clearStartedServices(); // the binding
        // Favourites stay shown after the restart.
        assertEquals(1, music.title.size());
        assertEquals("Evening glow", text(row(0), R.id.listitem_name));
        // The service goes on through the five tracks it was started with.
        music.prev.performClick();
        deliver("com.babyjoy.action.prev");
        assertEquals("Evening glow", music.track.getText().toString());
        // Prev moves from index 4 to index 3 among the service's five tracks, not within the
        // one-item favourites list.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("song", -1));
    }

    @Test
    public void aPrevRedeliveredToARestartedServiceChangesNothing() {
        Intent prev = new Intent(app, NotificationService.class).setAction("com.babyjoy.action.prev");
        // A fresh service receives prev flagged as redelivered, and the song preference stays at
        // its default.
        Robolectric.buildService(NotificationService.class, prev).create().startCommand(Service.START_FLAG_REDELIVERY, 1);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("song", 0));
    }

    @Test
    public void aCallPausesPlaybackAndResumesOnlyWhatItPaused() {
        row(0).performClick();
        deliver("com.babyjoy.action.startforeground");
        NotificationService player = service.get();
        // Going off-hook pauses playback, and going idle resumes it.
        player.phoneStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertFalse(player.mediaPlayer.isPlaying());
        player.phoneStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertTrue(player.mediaPlayer.isPlaying());
        // Paused by the user, the track stays paused after a call.
        music.play.performClick();
        deliver("com.babyjoy.action.play");
        player.phoneStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "");
        player.phoneStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        // A user pause is kept through a ringing call, so the service resumes only playback that
        // the call itself paused.
        assertFalse(player.mediaPlayer.isPlaying());
    }

    static int DB_count(SQLiteDatabase db) {
        // Counts the rows in LIKE_MUSIC.
        Cursor c = db.query("LIKE_MUSIC", null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
