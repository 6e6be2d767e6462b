/*
 * Checks the Contrataction screen: one button that starts and stops a contraction, the ongoing
 * notification, the list of finished contractions and clearing them all. Each CONTRA row holds
 * START and END times, with END at 0 while a contraction runs, and count() queries those rows
 * directly. list() measures and lays out the ListView so its children can be counted and read.
 */
package com.sellevan.pregnancy.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The contraction timer as the home list opens it. */
@RunWith(RobolectricTestRunner.class)
public class ContractionTimerTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ListView list(Contrataction screen) {
        ListView list = screen.findViewById(R.id.listview);
        // The list is laid out at 720 by 3000 by hand so its rows exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 3000);
        return list;
    }

    private static int count(SQLiteDatabase db, String where) {
        // The where text is pasted into the SQL, so callers pass fixed conditions such as END=0.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM CONTRA WHERE " + where, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void startStopListAndClear() {
        Contrataction screen = Robolectric.buildActivity(Contrataction.class).setup().get();
        SQLiteDatabase db = new DB(screen).getWritableDatabase();
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        View start = screen.findViewById(R.id.start);

        // The first tap stores a row with END 0, relabels the button and posts ongoing
        // notification 4. The running contraction is not listed.
        start.performClick();
        assertEquals(1, count(db, "END=0"));
        assertEquals("Contraction ended", ((TextView) start).getText().toString());
        Notification n = shadowOf(nm).getNotification(4);
        assertEquals("Contractions", shadowOf(n).getContentTitle().toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(0, list(screen).getChildCount());

        // The second tap fills in END, and the finished contraction appears as the only row.
        start.performClick();
        assertEquals(1, count(db, "END>0"));
        assertEquals("Contraction started", ((TextView) start).getText().toString());
        assertEquals(1, list(screen).getChildCount());
        assertEquals(View.GONE, screen.findViewById(R.id.nodata).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete removes every row and cancels notification 4.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(db, "1"));
        assertNull(shadowOf(nm).getNotification(4));
        assertEquals(0, list(screen).getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nodata).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.help);
        // Help opens an activity with the extra key set to 3.
        assertEquals(3, shadowOf(screen).getNextStartedActivity().getIntExtra("key", 0));
    }

    @Test
    public void rowsShowDurationAndIntervalNewestFirst() {
        SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The times start an hour back so every one of them is in the past.
        long t0 = System.currentTimeMillis() - 3600000L;
        // Two closed contractions 3 min 5 s apart, lasting 45 s and 1 min 5 s, and a running one.
        long[][] rows = {{t0, t0 + 45000}, {t0 + 185000, t0 + 250000}, {t0 + 600000, 0}};
        for (long[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("START", r[0]);
            v.put("END", r[1]);
            db.insert("CONTRA", null, v);
        }
        ListView list = list(Robolectric.buildActivity(Contrataction.class).setup().get());
        // Only the two closed rows are listed, the newest first.
        assertEquals(2, list.getChildCount());
        assertEquals("1m 5s", text(list.getChildAt(0), R.id.t3));
        // The interval runs from start to start: (t0 + 185000) - t0 = 185 s = 3m 5s. The duration
        // is 250000 - 185000 = 65 s.
        assertEquals("3m 5s", text(list.getChildAt(0), R.id.t4));
        assertEquals("45s", text(list.getChildAt(1), R.id.t3));
        // The oldest row has no earlier contraction, so its interval shows as " - ".
        assertEquals(" - ", text(list.getChildAt(1), R.id.t4));
    }
}
