/*
 * Exercises each row of the Settings preference list as a user taps it, checking what ends up in
 * the SETT table, the default SharedPreferences, the summaries shown and the activities started.
 * Helpers do the plumbing: open builds and idles the activity, tap finds a row by preference key
 * and clicks it, dialog, press, choose and picker work on the latest AlertDialog, and sett,
 * setSett and count read and write the database through a new DB connection that each call closes.
 * Values that a summary must show are set with setSett before open().
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

/** Settings as the app opens it (no extras): each row of the preference list, as a user taps it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs the main looper's queued tasks so clicks and dialogs have taken effect before
     * assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Settings open() {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        return s;
    }

    /** Taps the row of the preference with this key in the settings list. */
    private static void tap(Settings s, String key) {
        // Walks the adapter rather than using a fixed position, so rows keep working if the list's
        // order changes.
        ListView list = s.findViewById(android.R.id.list);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Items that are not Preferences are skipped; only a row whose key matches is clicked.
            if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
                // performItemClick goes through the list's item click listener, which fires the
                // preference's click; the null view is not needed for that.
                list.performItemClick(null, i, a.getItemId(i));
                idle();
                return;
            }
        }
        // A key with no row fails the test instead of tapping nothing.
        throw new AssertionError("no row " + key);
    }

    private static String summary(Settings s, String key) {
        // Reads the summary from the Preference in the fragment at R.id.container; a null summary
        // becomes "" so it compares equal to an empty one.
        SettingsFragment f = (SettingsFragment) s.getFragmentManager().findFragmentById(R.id.container);
        CharSequence c = f.findPreference(key).getSummary();
        return c == null ? "" : c.toString();
    }

    private static AlertDialog dialog() {
        // Each tap opens a new dialog, so tests call this again after every tap.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private static void choose(int item) {
        // Clicks a row of the latest dialog's list, passing the position as the id too.
        dialog().getListView().performItemClick(null, item, item);
        idle();
    }

    private static NumberPicker picker(AlertDialog d, int id) {
        return (NumberPicker) d.findViewById(id);
    }

    private static SQLiteDatabase db() {
        // A new DB helper on the application context, reaching the same database the activity
        // uses.
        return new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns column 0 of the first row as text; callers only use it on SETT or a COUNT(*), which
     * give one row.
     */
    private static String read(String sql) {
        SQLiteDatabase db = db();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        String v = c.getString(0);
        c.close();
        db.close();
        return v;
    }

    private static String sett(String column) {
        // setSett updates every row and sett reads the first, so both treat SETT as a single
        // settings row.
        return read("SELECT " + column + " FROM SETT");
    }

    private static int count(String table) {
        // COUNT(*) comes back through getString and is parsed, e.g. "0" for an emptied table.
        return Integer.parseInt(read("SELECT COUNT(*) FROM " + table));
    }

    private static void setSett(String column, Object value) {
        ContentValues cv = new ContentValues();
        // Values are stored as their string form, e.g. 50.8 becomes "50.8".
        cv.put(column, String.valueOf(value));
        SQLiteDatabase db = db();
        db.update("SETT", cv, null, null);
        db.close();
    }

    @Test
    public void pregnancyDatesShowTheDueDateAndOpenTheCalculator() {
        // DATE_PDR 2030-03-15 must show as "Due date: 15 Mar 2030".
        setSett("DATE_PDR", "2030-03-15");
        Settings s = open();
        assertEquals("Due date: 15 Mar 2030", summary(s, "sett_preg"));
        tap(s, "sett_preg");
        assertEquals(PDR.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pregnancyEndedIsSavedThenRemoved() {
        Settings s = open();
        tap(s, "end_preg");
        AlertDialog d = dialog();
        // With no end date saved, the neutral (remove) button is hidden.
        assertFalse(d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
        ((EditText) d.findViewById(R.id.text)).setText("a girl, 3.2 kg");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Confirming saves today's date, in yyyy-MM-dd form.
        String today = DateFormat.format("yyyy-MM-dd", Calendar.getInstance()).toString();
        // VID_END 1 marks the end; COMM holds the typed text, and the summary shows the date as dd
        // MMM yyyy with the text on the next line.
        assertEquals("1", sett("VID_END"));
        assertEquals(today, sett("DATE_END"));
        assertEquals("a girl, 3.2 kg", sett("COMM"));
        assertEquals("Date of birth : " + DateFormat.format("dd MMM yyyy", Calendar.getInstance()) + "\na girl, 3.2 kg",
                summary(s, "end_preg"));

        tap(s, "end_preg");
        // Neutral removes the end: VID_END back to 0, DATE_END and the summary empty.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("0", sett("VID_END"));
        assertEquals("", sett("DATE_END"));
        assertEquals("", summary(s, "end_preg"));

        // once removed, there is no date left to remove
        tap(s, "end_preg");
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
    }

    @Test
    public void prePregnancyHeightAndWeightInMetric() {
        Settings s = open();
        tap(s, "pre_preg");
        AlertDialog d = dialog();
        // With nothing saved the metric pickers start at 165 cm and 55 kg.
        assertEquals(165, picker(d, R.id.numberPicker).getValue());
        assertEquals(55, picker(d, R.id.numberPicker5).getValue());
        // numberPicker holds cm, numberPicker5 whole kg and numberPicker6 tenths, so 60 and 5 save
        // as 60.5 kg.
        picker(d, R.id.numberPicker).setValue(170);
        picker(d, R.id.numberPicker5).setValue(60);
        picker(d, R.id.numberPicker6).setValue(5);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(170f, Float.parseFloat(sett("HEIGHT")), 0.001f);
        assertEquals(60.5f, Float.parseFloat(sett("WEIGHT")), 0.001f);
        assertEquals("Weight: 60.5 kg; Height: 170 cm", summary(s, "pre_preg"));
    }

    @Test
    public void weightUnitAndFirstDayOfTheWeek() {
        Settings s = open();
        // unit_w 0 is metric; choose(1) stores 1 and the summary switches to imperial.
        assertEquals("Metric (kg, cm)", summary(s, "unit_w"));
        tap(s, "unit_w");
        choose(1);
        assertEquals(1, prefs().getInt("unit_w", 0));
        assertEquals("Imperial (lb, ft)", summary(s, "unit_w"));

        // first_day 0 is Sunday; choosing Monday stores 1 and also sets the refresh flag.
        assertEquals("Sunday", summary(s, "first_day"));
        tap(s, "first_day");
        choose(1);
        assertEquals(1, prefs().getInt("first_day", 0));
        assertTrue(prefs().getBoolean("refresh", false));
        assertEquals("Monday", summary(s, "first_day"));
    }

    @Test
    public void prePregnancyValuesConvertBetweenMetricAndImperial() {
        // HEIGHT and WEIGHT stay in cm and kg even when unit_w 1 (imperial) is set before open().
        setSett("HEIGHT", 165);
        setSett("WEIGHT", 50.8);
        prefs().edit().putInt("unit_w", 1).commit();
        Settings s = open();
        assertEquals("Weight: 112.0 lb Height: 5 ft 5.0 in", summary(s, "pre_preg"));
        tap(s, "pre_preg");
        AlertDialog d = dialog();
        // 165 cm = 64.96 in, shown as 5 ft 5.0 in; 50.8 kg = 111.99 lb, shown as 112.0 lb
        assertEquals(5, picker(d, R.id.numberPicker2).getValue());
        assertEquals(5, picker(d, R.id.numberPicker3).getValue());
        assertEquals(0, picker(d, R.id.numberPicker4).getValue());
        assertEquals(112, picker(d, R.id.numberPicker7).getValue());
        assertEquals(0, picker(d, R.id.numberPicker8).getValue());
        // 112.4 lb saves as 112.4 / 2.20462 = 50.98 kg, and 5 ft 5.0 in = 65 in saves as 165.1 cm,
        // so the stored height drifts from 165.
        picker(d, R.id.numberPicker8).setValue(4);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(165.1f, Float.parseFloat(sett("HEIGHT")), 0.01f);
        assertEquals(112.4f / 2.20462f, Float.parseFloat(sett("WEIGHT")), 0.001f);

        tap(s, "unit_w");
        choose(0);
        // Back in metric, 50.98 kg shows as 51.0 kg and 165.1 cm as 165, and the pickers read 165,
        // 51 and 0.
        assertEquals("Weight: 51.0 kg; Height: 165 cm", summary(s, "pre_preg"));
        tap(s, "pre_preg");
        d = dialog();
        assertEquals(165, picker(d, R.id.numberPicker).getValue());
        assertEquals(51, picker(d, R.id.numberPicker5).getValue());
        assertEquals(0, picker(d, R.id.numberPicker6).getValue());
    }

    @Test
    public void stopThePregnancyClearsTheDatesAndTheLogs() {
        // Dates and weight are set and one row is put into each log table and into NOTIFI, so both
        // what is cleared and what is kept can be seen.
        setSett("DATE_MENSTR", "2024-01-01");
        setSett("DATE_PDR", "2024-10-07");
        setSett("WEIGHT", 60);
        SQLiteDatabase db = db();
        for (String sql : new String[]{"INSERT INTO DIARY (DAT, VID, TITLE) VALUES ('2024-02-01', 1, 'note')",
                "INSERT INTO KICK (START, END, KICKS) VALUES (1, 2, 10)", "INSERT INTO KEGEL (DAT, TIME) VALUES (1, 60)",
                "INSERT INTO CONTRA (START, END) VALUES (1, 2)", "INSERT INTO NOTIFI (TITLE) VALUES ('pill')"}) {
            db.execSQL(sql);
        }
        db.close();
        Settings s = open();
        tap(s, "stop_preg");
        // Confirming the stop dialog empties both dates, zeroes WEIGHT and empties DIARY, KICK,
        // KEGEL and CONTRA.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", sett("DATE_MENSTR"));
        assertEquals("", sett("DATE_PDR"));
        assertEquals(0f, Float.parseFloat(sett("WEIGHT")), 0f);
        for (String table : new String[]{"DIARY", "KICK", "KEGEL", "CONTRA"}) {
            assertEquals(table, 0, count(table));
        }
        // NOTIFI keeps its row; the refresh flag is set and the due date summary is empty.
        assertEquals(1, count("NOTIFI"));
        assertTrue(prefs().getBoolean("refresh", false));
        assertEquals("", summary(s, "sett_preg"));
    }

    @Test
    public void localBackupRestoreAndDelete() {
        Settings s = open();
        // Local backups are written into IamPregnant/Backups on external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "IamPregnant/Backups");
        // without the storage permission the tap asks for it and writes nothing
        tap(s, "backup_local");
        // Without the permission the tap asks for it with request code 1003 and the folder is
        // never created.
        assertEquals(1003, shadowOf(s).getLastRequestedPermission().requestCode);
        assertFalse(dir.exists());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The date the backup must hold; it is changed after the backup so a restore visibly
        // brings it back.
        setSett("DATE_PDR", "2030-03-15");
        tap(s, "backup_local");
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        assertEquals(1, dir.list().length);
        // One file, named with the backup_ prefix.
        assertTrue(dir.list()[0].startsWith("backup_"));

        setSett("DATE_PDR", "2031-01-01");
        tap(s, "recover_local");
        RecyclerView list = (RecyclerView) dialog().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getItemCount());
        // Tapping the backup's row then confirming restores DATE_PDR to 2030-03-15 and restarts
        // MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("2030-03-15", sett("DATE_PDR"));
        Intent restart = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        tap(s, "recover_local");
        list = (RecyclerView) dialog().findViewById(R.id.list);
        // The row's del button, once confirmed, removes the backup from both the dialog's list and
        // the folder.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.del).performClick();
        idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, dir.list().length);
    }

    @Test
    public void feedbackWritesAnEmail() {
        Settings s = open();
        tap(s, "feedback");
        Intent chooser = shadowOf(s).getNextStartedActivity();
        // Feedback is a chooser around an ACTION_SENDTO mailto intent with "Pregnancy" as subject.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("Pregnancy", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void rateOpensTheStoreOrIsPutOff() {
        Settings s = open();
        tap(s, "rate");
        // Negative puts rating off: rate_long becomes positive and rate stays false.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getLong("rate_long", 0) > 0);
        assertFalse(prefs().getBoolean("rate", false));

        tap(s, "rate");
        // Positive sets rate true and opens the app's Google Play details page.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("rate", false));
        Intent store = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void shareSendsTheStoreLink() {
        Settings s = open();
        // Share sends plain text that starts with the Google Play details link.
        tap(s, "share");
        Intent share = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void policyOpensThePolicyPage() {
        Settings s = open();
        tap(s, "policy");
        Intent help = shadowOf(s).getNextStartedActivity();
        // The policy row opens Help with key 6.
        assertEquals("com.sellevan.pregnancy.Help", help.getComponent().getClassName());
        assertEquals(6, help.getIntExtra("key", 0));
    }
}
