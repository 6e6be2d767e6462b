/*
 * Checks the reminder broadcast: each test inserts rows into the NOTIFI table, calls
 * Notifi.onReceive with the row id, title and subtitle as extras, and reads what the shadow
 * NotificationManager recorded. A row with OFF 1 must post one notification whose tap opens the
 * screen its VID selects, AddPill for VID 0 and AddWeight for VID 2; a row with OFF 0 must post
 * nothing.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.sellevan.pregnancy.activity.AddPill;
import com.sellevan.pregnancy.activity.AddWeight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Notifi as the alarm MyService sets delivers it: extras id, title and subtitle. */
@RunWith(RobolectricTestRunner.class)
public class NotifiTest {

    /**
     * Fills every column of a reminder; OFF 1 is on, OFF 0 off, and SOURCE carries the details the
     * opened screen is prefilled from.
     */
    static int reminder(SQLiteDatabase db, int vid, int off, String source) {
        ContentValues v = new ContentValues();
        v.put("TITLE", "Take it");
        v.put("SUBTITLE", "With water");
        v.put("VID", vid);
        v.put("REPEAT", 0);
        v.put("ALERT", 0);
        v.put("H", 9);
        v.put("MIN", 0);
        v.put("OFF", off);
        v.put("DAT", 0);
        v.put("SOURCE", source);
        // The row id from insert is what fire passes as the "id" extra.
        return (int) db.insert("NOTIFI", null, v);
    }

    /**
     * onReceive is called directly on a new receiver instead of through a broadcast; the list
     * holds every notification posted so far, not only this one.
     */
    static List<Notification> fire(Application app, int id) {
        new Notifi().onReceive(app, new Intent(app, Notifi.class)
                .putExtra("id", id).putExtra("title", "Take it").putExtra("subtitle", "With water"));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aReminderThatIsOnPostsANotificationThatOpensItsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DB(app).getWritableDatabase();
        // Uses the seeded Iron row of SPR with VID 1, which must exist once the DB is created.
        Cursor c = db.rawQuery("SELECT id FROM SPR WHERE VID=1 AND NAME='Iron'", null);
        c.moveToFirst();
        int iron = c.getInt(0);
        c.close();
        // SOURCE names the pill by id_pill, so AddPill must open with Iron selected.
        int pill = reminder(db, 0, 1, "{\"id_pill\":" + iron + ",\"doza\":3,\"unit\":0}");
        int weight = reminder(db, 2, 1, "");

        List<Notification> posted = fire(app, pill);
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Take it", shadowOf(n).getContentTitle().toString());
        assertEquals("With water", shadowOf(n).getContentText().toString());
        // The intent wrapped in the PendingIntent; building AddPill from it repeats what a tap on
        // the notification opens.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AddPill.class.getName(), open.getComponent().getClassName());
        AddPill a = Robolectric.buildActivity(AddPill.class, open).setup().get();
        assertEquals("Iron", a.spr_name.get(a.sel));
        assertEquals("1 tablet", ((TextView) a.findViewById(R.id.quant)).getText().toString());
        assertTrue(a.findViewById(R.id.save).isEnabled());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // All notifications were cancelled first, so index 0 is the weight reminder's.
        posted = fire(app, weight);
        assertEquals(AddWeight.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        db.close();
    }

    @Test
    public void aReminderSwitchedOffPostsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DB(app).getWritableDatabase();
        // OFF 0 marks the reminder switched off.
        int off = reminder(db, 2, 0, "");
        db.close();
        // Nothing may be posted, so the list stays empty.
        assertEquals(0, fire(app, off).size());
    }
}
