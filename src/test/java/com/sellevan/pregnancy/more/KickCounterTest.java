/*
 * Exercises the kick counter screen, the KickActionService behind its notification, and the
 * history screen under Robolectric, checking each against the KICK table. setUp() creates one
 * service instance and registers its binder, so the screen's binding and the notification actions
 * reach the same object. action() replays those notification actions through onStartCommand().
 * row() reads a column from the newest session, and layout() sizes a ListView so it builds its
 * rows. The tests cover counting from both sides, the one-time prompt at the tenth kick, closing
 * the old database on reload, and deleting from the history.
 */
package com.sellevan.pregnancy.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.services.KickActionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The kick counter as the home list opens it, its notification actions and the full history. */
@RunWith(RobolectricTestRunner.class)
public class KickCounterTest {

    private Application app;
    private SQLiteDatabase db;
    private NotificationManager notifications;
    private KickActionService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DB(app).getWritableDatabase();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The one service instance the system would run: the screen binds to it and the
        // notification's actions start it.
        service = Robolectric.buildService(KickActionService.class).create().get();
        // Any bindService() for KickActionService now connects to this instance's binder, the same
        // instance that action() hands the notification's intents to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KickActionService.class),
                service.onBind(null));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long row(String column) {
        // Reads the newest session by START, so a row must exist, since moveToFirst() is not
        // checked. It also works with COUNT(*), which yields a single row.
        Cursor c = db.rawQuery("SELECT " + column + " FROM KICK ORDER BY START DESC", null);
        c.moveToFirst();
        long v = c.getLong(0);
        c.close();
        return v;
    }

    /** Presses the notification's action (0 Stop, 1 Kick) as the system delivers it. */
    private void action(int index) {
        // Id 5 is the notification the counter posts. Its action's PendingIntent is not fired
        // here, so the saved intent is passed to onStartCommand() by hand.
        Notification n = shadowOf(notifications).getNotification(5);
        Intent sent = shadowOf(n.actions[index].actionIntent).getSavedIntent();
        service.onStartCommand(sent, 0, 1);
        idle();
    }

    private static View layout(ListView list) {
        // An exact 720 × 3000 measure and layout make the ListView create its rows, so that
        // getChildAt() and findViewById() can find them.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 3000);
        return list;
    }

    @Test
    public void aSessionCountsFromTheScreenAndTheNotification() {
        KickCounter screen = Robolectric.buildActivity(KickCounter.class).setup().get();
        // Runs work queued during setup before the first click.
        idle();
        View k = screen.findViewById(android.R.id.content);
        screen.findViewById(R.id.start).performClick();
        // Start inserts a session row whose END stays 0 while the session is open.
        assertEquals(0, row("END"));
        assertEquals("Stop", text(k, R.id.start));
        Notification n = shadowOf(notifications).getNotification(5);
        assertEquals("Kicks: 0", shadowOf(n).getContentText().toString());
        // The notification is ongoing and shows the count, with Stop as action 0 and Kick as
        // action 1.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Stop", n.actions[0].title.toString());
        assertEquals("Kick", n.actions[1].title.toString());

        screen.findViewById(R.id.kick).performClick();
        screen.findViewById(R.id.kick).performClick();
        // Two taps show 2 of the 10-kick target, and the count is stored at once.
        assertEquals("2/10", text(k, R.id.view_kick));
        assertEquals(2, row("KICKS"));

        action(1);
        assertEquals(3, row("KICKS"));
        assertEquals("Kicks: 3", shadowOf(shadowOf(notifications).getNotification(5)).getContentText().toString());
        // A kick from the notification updates the row, the notification text and the open screen
        // alike.
        assertEquals("3/10", text(k, R.id.view_kick));

        action(0);
        assertTrue(row("END") > 0);
        // Stop from the notification sets END, cancels the notification and resets the screen to
        // 0/10 and Start.
        assertNull(shadowOf(notifications).getNotification(5));
        assertEquals("0/10", text(k, R.id.view_kick));
        assertEquals("Start", text(k, R.id.start));
        View first = layout((ListView) screen.findViewById(R.id.listview)).findViewById(R.id.t4);
        // The history list's first row shows the 3 kicks of the session just ended.
        assertEquals("3", ((TextView) first).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.help);
        // Help opens with key 1 for the kick counter.
        assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("key", 0));
    }

    @Test
    public void theTenthKickAsksToFinishOnce() {
        KickCounter screen = Robolectric.buildActivity(KickCounter.class).setup().get();
        idle();
        View k = screen.findViewById(android.R.id.content);
        for (int i = 0; i < 9; i++) screen.findViewById(R.id.kick).performClick();
        // Nine kicks ask nothing, but the tenth shows the finish prompt.
        assertNull(ShadowDialog.getLatestDialog());
        screen.findViewById(R.id.kick).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.finish_kick), text(ask.findViewById(android.R.id.content), android.R.id.message));
        // Declining keeps the count going: the eleventh kick shows as 11, past the target. No
        // second prompt appears, since the latest dialog is still the same one.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.findViewById(R.id.kick).performClick();
        assertEquals("11", text(k, R.id.view_kick));
        assertEquals(ask, ShadowDialog.getLatestDialog());
        screen.findViewById(R.id.start).performClick();
        // Stop stores all 11 kicks.
        assertEquals(11, row("KICKS"));

        // From the notification, the tenth kick brings the counter to the front.
        screen.findViewById(R.id.start).performClick();
        for (int i = 0; i < 9; i++) screen.findViewById(R.id.kick).performClick();
        // Cleared so that the only started activity checked is the one the tenth kick causes.
        shadowOf(app).clearNextStartedActivities();
        action(1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(KickCounter.class.getName(), opened.getComponent().getClassName());
        // A start from the service needs FLAG_ACTIVITY_NEW_TASK, because a service has no activity
        // task of its own.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        action(1);
        // The eleventh kick starts nothing, so the counter is brought forward once per session.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eachReloadClosesTheDatabaseItOpenedBefore() {
        KickCounter screen = Robolectric.buildActivity(KickCounter.class).setup().get();
        // database is the screen's open handle. Pressing Start reloads the screen's data, which
        // must close this handle.
        SQLiteDatabase first = screen.database;
        screen.findViewById(R.id.start).performClick();
        idle();
        assertEquals(false, first.isOpen());
    }

    @Test
    public void moreKicksListsSessionsAndDeletesOne() {
        long start = System.currentTimeMillis() - 3600000L;
        // The first session ran 125 s with 10 kicks. The second began 10 minutes later and is
        // still open, with END 0 and 4 kicks.
        Object[][] rows = {{start, start + 125000L, 10, start + 125000L}, {start + 600000L, 0L, 4, 0L}};
        for (Object[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("START", (Long) r[0]);
            v.put("END", (Long) r[1]);
            v.put("KICKS", (Integer) r[2]);
            v.put("LAST_KICK", (Long) r[3]);
            db.insert("KICK", null, v);
        }
        MoreKicks more = Robolectric.buildActivity(MoreKicks.class).setup().get();
        ListView list = (ListView) layout((ListView) more.findViewById(R.id.listview));
        assertEquals(2, list.getChildCount());
        // Newest first: the open session has no duration and shows " - ", while the finished one
        // shows its 125 s as 2min 5s.
        assertEquals(" - ", text(list.getChildAt(0), R.id.t3));
        assertEquals("4", text(list.getChildAt(0), R.id.t4));
        assertEquals("2min 5s", text(list.getChildAt(1), R.id.t3));

        // Deletes the finished session after confirmation; the open session stays.
        list.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, row("COUNT(*)"));
        // Laid out again so the ListView rebuilds its rows from the changed data.
        layout(list);
        assertEquals(1, list.getChildCount());
        assertEquals("4", text(list.getChildAt(0), R.id.t4));
    }
}
