/*
 * Drives the app's reminder screens and services in Robolectric against its real database:
 * NotificationList, AddNotifi opened from the intents the list starts, MyService's alarm
 * scheduling and ReciverServ. Each test gets a writable DB handle in @Before that @After closes.
 * Tests insert NOTIFI rows directly where a screen is not under test and read columns back through
 * column(). Dialogs are answered through ShadowDialog, and the main looper is drained after each
 * answer. Alarm times are checked against next(), which works out the same upcoming moment.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Reminders: NotificationList lists them and switches them on and off, AddNotifi creates, edits
 * and deletes one (as the list starts it), MyService sets the alarms of the day by repeat mode and
 * lead time, and ReciverServ starts MyService again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReminderTest {

    /**
     * Application context shared by the helpers; services started through it are read back with
     * startedService().
     */
    Application app;
    SQLiteDatabase db;

    @Before
    public void openDb() {
        app = RuntimeEnvironment.getApplication();
        db = new DB(app).getWritableDatabase();
    }

    @After
    public void closeDb() {
        db.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the item at position in the latest AlertDialog's list; type, pill, alert and period
     * choices are answered this way.
     */
    static void choose(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, position, position);
        idle();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * col is spliced into the SQL, so it may be an expression; returns null when no row has that
     * id, which is how deletion is checked.
     */
    String column(String col, int id) {
        Cursor c = db.rawQuery("SELECT " + col + " FROM NOTIFI WHERE id=" + id, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    /**
     * Each call pops the next service start from the application's queue, so a call can also
     * discard a start that a later check should not see.
     */
    Intent startedService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void aPillReminderIsCreatedFromTheListAndSwitchedOff() {
        // With 24-hour format the saved time shows in the row as 13:30 rather than in 12-hour
        // form.
        ShadowSettings.set24HourTimeFormat(true);
        ActivityController<NotificationList> screen = Robolectric.buildActivity(NotificationList.class).setup();
        NotificationList list = screen.get();
        // With no reminders the no view is visible; it is gone once a row exists.
        assertEquals(TextView.VISIBLE, list.findViewById(R.id.no).getVisibility());
        list.findViewById(R.id.fab).performClick();
        AddNotifi a = Robolectric.buildActivity(AddNotifi.class, shadowOf(list).getNextStartedActivity()).setup().get();

        // Save is disabled while the fields are empty and enabled once a title and text are typed.
        assertFalse(a.findViewById(R.id.save).isEnabled());
        ((EditText) a.findViewById(R.id.title)).setText("Iron");
        ((EditText) a.findViewById(R.id.content)).setText("After lunch");
        assertTrue(a.findViewById(R.id.save).isEnabled());
        assertEquals("Pill", text(a, R.id.vid));
        a.findViewById(R.id.pill).performClick();
        // Item 3 of the pill list selects Iron, whose SPR id later appears in SOURCE.
        choose(3);
        assertEquals("Iron", text(a, R.id.pill));
        a.findViewById(R.id.quant).performClick();
        idle();
        // The val picker in the dose dialog is set to 3, which is stored as doza.
        AlertDialog dose = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dose.findViewById(R.id.val)).setValue(3);
        dose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        a.findViewById(R.id.alert).performClick();
        // Alert item 2 is stored as ALERT 2, which the row later shows as 15 minutes before.
        choose(2);
        a.findViewById(R.id.time).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(13, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Saving finishes the screen and starts MyService.
        a.findViewById(R.id.save).performClick();
        assertTrue(a.isFinishing());
        assertEquals(MyService.class.getName(), startedService().getComponent().getClassName());

        Cursor c = db.rawQuery("SELECT id, TITLE, SUBTITLE, VID, REPEAT, ALERT, H, MIN, OFF, SOURCE FROM NOTIFI", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        int id = c.getInt(0);
        // Stored as VID 0, REPEAT 0, ALERT 2, 13:30 and OFF 1; OFF holds 1 while the row's switch
        // is checked.
        assertEquals("Iron|After lunch|0|0|2|13|30|1", c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|"
                + c.getInt(4) + "|" + c.getInt(5) + "|" + c.getInt(6) + "|" + c.getInt(7) + "|" + c.getInt(8));
        Cursor pill = db.rawQuery("SELECT id FROM SPR WHERE VID=1 AND NAME='Iron'", null);
        pill.moveToFirst();
        // SOURCE is JSON with the SPR id of the chosen pill (VID 1, name Iron), the dose 3 and
        // unit 0.
        assertEquals("{\"id_pill\":" + pill.getInt(0) + ",\"doza\":3,\"unit\":0}", c.getString(9));
        pill.close();
        c.close();

        // Pausing and resuming makes the list show the newly saved row.
        screen.pause().resume();
        idle();
        RecyclerView rows = list.findViewById(R.id.recycler);
        android.view.View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(TextView.GONE, list.findViewById(R.id.no).getVisibility());
        assertEquals("13:30", ((TextView) row.findViewById(R.id.time)).getText().toString());
        assertEquals("Iron", ((TextView) row.findViewById(R.id.txt1)).getText().toString());
        // REPEAT 0 with ALERT 2 reads Every day and 15 minutes before, joined by a middle dot.
        assertEquals("Every day \u00B7 15 minutes before", ((TextView) row.findViewById(R.id.txt4)).getText().toString());
        SwitchCompat on = row.findViewById(R.id.sw);
        assertTrue(on.isChecked());
        // Clicking the switch writes OFF 0 at once, without a save.
        on.performClick();
        assertEquals("0", column("OFF", id));
    }

    @Test
    public void aReminderIsEditedAndDeletedFromItsRow() {
        ContentValues v = new ContentValues();
        v.put("TITLE", "Scan");
        v.put("SUBTITLE", "");
        v.put("VID", 7);
        v.put("REPEAT", 3);
        v.put("ALERT", 0);
        v.put("H", 9);
        v.put("MIN", 15);
        v.put("OFF", 0);
        v.put("DAT", System.currentTimeMillis());
        v.put("SOURCE", "");
        // A switched-off reminder with VID 7, shown as Other, and REPEAT 3, shown as Once, at
        // 9:15; the insert's row id is its id.
        int id = (int) db.insert("NOTIFI", null, v);

        NotificationList list = Robolectric.buildActivity(NotificationList.class).setup().get();
        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        AddNotifi a = Robolectric.buildActivity(AddNotifi.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Scan", text(a, R.id.title));
        assertEquals("Other", text(a, R.id.vid));
        assertEquals("Once", text(a, R.id.period));
        assertEquals(TextView.GONE, a.findViewById(R.id.ll1).getVisibility());
        // For this Other row ll1 is hidden, and save is enabled even though SUBTITLE is empty.
        assertTrue(a.findViewById(R.id.save).isEnabled());
        a.findViewById(R.id.period).performClick();
        // Period item 1 sets REPEAT 1; the picker's month is zero-based, so 2030, 0, 7 is 7
        // January 2030.
        choose(1);
        a.findViewById(R.id.date).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2030, 0, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        a.findViewById(R.id.save).performClick();

        // Saving the edit stores the new repeat, switches the reminder on (OFF 1) and puts the
        // row's 9:15 time on the picked day.
        assertEquals("1", column("REPEAT", id));
        assertEquals("1", column("OFF", id));
        Calendar day = Calendar.getInstance();
        // The CAST makes SQLite return DAT as integer text, so Long.parseLong can read it.
        day.setTimeInMillis(Long.parseLong(column("CAST(DAT AS INTEGER)", id)));
        assertEquals("2030-0-7 9:15", day.get(Calendar.YEAR) + "-" + day.get(Calendar.MONTH) + "-" + day.get(Calendar.DATE)
                + " " + day.get(Calendar.HOUR_OF_DAY) + ":" + day.get(Calendar.MINUTE));

        // Reopened by id as the list opens it; startedService() first drops service starts still
        // queued from the save, so the check below sees only the start caused by delete.
        a = Robolectric.buildActivity(AddNotifi.class, new Intent(app, AddNotifi.class).putExtra("id", id)).setup().get();
        startedService();
        a.findViewById(R.id.delete).performClick();
        assertNull(column("id", id));
        assertEquals(MyService.class.getName(), startedService().getComponent().getClassName());
    }

    @Test
    public void scrollingTheListDoesNotSwitchOtherReminders() {
        // Twelve rows at hours 8 to 19 with OFF alternating 0 and 1, so the six odd hours 9 to 19
        // are the ones switched on.
        for (int i = 0; i < 12; i++) {
            ContentValues v = new ContentValues();
            v.put("TITLE", "R" + i);
            v.put("SUBTITLE", "Every reminder has a text");
            v.put("VID", 7);
            v.put("REPEAT", 0);
            v.put("ALERT", 0);
            v.put("H", 8 + i);
            v.put("MIN", 0);
            v.put("OFF", i % 2);
            v.put("DAT", 0);
            v.put("SOURCE", "");
            db.insert("NOTIFI", null, v);
        }
        NotificationList list = Robolectric.buildActivity(NotificationList.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Scrolling far down and back recycles the rows and rebinds their switches; a listener
        // firing during rebind would change OFF, so six odd-hour rows must still be on.
        rows.scrollBy(0, 10000);
        idle();
        rows.scrollBy(0, -10000);
        idle();
        Cursor c = db.rawQuery("SELECT id FROM NOTIFI WHERE OFF=1 AND H % 2 = 1", null);
        assertEquals(6, c.getCount());
        c.close();
    }

    /** The next moment at h:min, minus the lead, that is still ahead. */
    static long next(int h, int min, long lead) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A moment equal to now counts as past. Example: 00:30 with a one-hour lead is 23:30
        // yesterday, so a day is added, giving 23:30 today.
        if (c.getTimeInMillis() - lead <= System.currentTimeMillis()) c.add(Calendar.DATE, 1);
        return c.getTimeInMillis() - lead;
    }

    /**
     * Inserts one NOTIFI row with the given repeat, alert, time, DAT and OFF, and returns its row
     * id.
     */
    int reminder(int repeat, int alert, int h, int min, long dat, int off) {
        ContentValues v = new ContentValues();
        v.put("TITLE", "T");
        v.put("SUBTITLE", "S");
        v.put("VID", 7);
        v.put("REPEAT", repeat);
        v.put("ALERT", alert);
        v.put("H", h);
        v.put("MIN", min);
        v.put("OFF", off);
        v.put("DAT", dat);
        v.put("SOURCE", "");
        return (int) db.insert("NOTIFI", null, v);
    }

    @Test
    public void theServiceSetsEachReminderByItsRepeatAndLeadTime() {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 2);
        // Two hours ahead with ALERT 2 is expected 15 minutes (900000 ms) early; next() moves it
        // to tomorrow if that moment has passed.
        int daily = reminder(0, 2, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), 0, 1);
        // ALERT 4 is expected an hour (3600000 ms) before the coming 00:30.
        int dailyAfterMidnight = reminder(0, 4, 0, 30, 0, 1);
        // Same time as daily but with OFF 0, so no alarm is expected.
        int dailyOff = reminder(0, 0, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), 0, 0);
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DATE, 3);
        // For REPEAT 3 the expected trigger is DAT itself with seconds cleared, an hour earlier
        // for ALERT 4, so its H and MIN of 10:00 do not enter it; a DAT a day in the past gets no
        // alarm.
        int once = reminder(3, 4, 10, 0, inThreeDays.getTimeInMillis(), 1);
        int oncePast = reminder(3, 0, 10, 0, System.currentTimeMillis() - 86400000L, 1);
        Calendar tomorrowsWeekday = Calendar.getInstance();
        tomorrowsWeekday.add(Calendar.DATE, 1 - 14);
        // DAT 13 days back falls on tomorrow's weekday; with ALERT 6 this weekly reminder is
        // expected today at 23:59.
        int weeklyDayBefore = reminder(1, 6, 23, 59, tomorrowsWeekday.getTimeInMillis(), 1);
        Calendar todaysWeekday = Calendar.getInstance();
        todaysWeekday.add(Calendar.DATE, -7);
        // DAT 7 days back falls on today's weekday: with ALERT 0 it is due today at 23:59, while
        // the ALERT 6 row below gets no alarm.
        int weeklyToday = reminder(1, 0, 23, 59, todaysWeekday.getTimeInMillis(), 1);
        int weeklyTodayDayBefore = reminder(1, 6, 23, 59, todaysWeekday.getTimeInMillis(), 1);
        // A monthly reminder, REPEAT 2, dated today is expected today at 23:59.
        int monthly = reminder(2, 0, 23, 59, System.currentTimeMillis(), 1);

        // Runs the service once as the system would start it, with flags 0 and start id 1.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);

        // Seconds: the service keeps the milliseconds of the moment it ran.
        Map<Integer, Long> alarms = new HashMap<>();
        boolean evening = true, restart = false;
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each alarm is identified through the intent saved in its PendingIntent. Notifi alarms
        // are keyed by their id extra, in seconds. A ReciverServ alarm is tested for an evening
        // hour still ahead. A MyService alarm sets restart when it repeats daily.
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            String cls = target.getComponent().getClassName();
            if (cls.equals(Notifi.class.getName())) alarms.put(target.getIntExtra("id", 0), alarm.triggerAtTime / 1000);
            if (cls.equals(ReciverServ.class.getName())) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.triggerAtTime);
                // Set only while its random time (16:00 to about 22:00) is still ahead.
                evening = at.get(Calendar.HOUR_OF_DAY) >= 16 && at.get(Calendar.HOUR_OF_DAY) <= 22
                        && alarm.triggerAtTime > System.currentTimeMillis();
            }
            if (cls.equals(MyService.class.getName())) restart = alarm.interval == AlarmManager.INTERVAL_DAY;
        }
        assertTrue(restart);
        assertTrue(evening);

        assertEquals((next(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), 900000)) / 1000, (long) alarms.get(daily));
        assertEquals((next(0, 30, 3600000)) / 1000, (long) alarms.get(dailyAfterMidnight));
        assertFalse(alarms.containsKey(dailyOff));
        Calendar onceAt = (Calendar) inThreeDays.clone();
        onceAt.set(Calendar.SECOND, 0);
        assertEquals((onceAt.getTimeInMillis() - 3600000) / 1000, (long) alarms.get(once));
        assertFalse(alarms.containsKey(oncePast));
        assertEquals((next(23, 59, 0)) / 1000, (long) alarms.get(weeklyDayBefore));
        assertEquals((next(23, 59, 0)) / 1000, (long) alarms.get(weeklyToday));
        assertFalse(alarms.containsKey(weeklyTodayDayBefore));
        assertEquals((next(23, 59, 0)) / 1000, (long) alarms.get(monthly));
    }

    @Test
    public void theEveningAlarmStartsTheServiceAgain() {
        // onReceive is called directly with an explicit intent and is expected to start MyService.
        new ReciverServ().onReceive(app, new Intent(app, ReciverServ.class));
        assertEquals(MyService.class.getName(), startedService().getComponent().getClassName());
    }
}
