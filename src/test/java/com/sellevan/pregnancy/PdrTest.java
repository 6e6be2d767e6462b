/*
 * Drives the PDR screen in Robolectric through each way of entering a date. It checks that the
 * millisecond fields menstr, consept and pdr and the term text in date3 all move together. The
 * helper pick opens the date dialog behind a row, sets a date, confirms it and drains the main
 * looper, so each assertion sees the updated fields. A zone with a clock change checks that whole
 * days are counted, and the last test checks what apply writes to SETT and which screen it opens.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** PDR as the app opens it (no extras): each way of giving the dates, and apply. */
@RunWith(RobolectricTestRunner.class)
public class PdrTest {

    /**
     * Rounds instead of truncating, so a day 23 or 25 hours long still counts as one: 14 days less
     * one hour is 13.96, which rounds to 14.
     */
    private static long days(long fromMillis, long toMillis) {
        return Math.round((toMillis - fromMillis) / 86400000.0);
    }

    /**
     * Assumes the row's click shows a DatePickerDialog as the latest dialog; the cast fails
     * otherwise.
     */
    private static void pick(PDR pdr, int row, Calendar date) {
        pdr.findViewById(row).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calendar daysFromToday(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, n);
        return c;
    }

    /**
     * Seconds are zeroed but milliseconds are not, so the value can lie up to 999 ms after
     * midnight; days() rounds that away.
     */
    private static long midnight() {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return c.getTimeInMillis();
    }

    private static String term(PDR pdr) {
        return ((TextView) pdr.findViewById(R.id.date3)).getText().toString();
    }

    @Test
    public void eachDateKeepsTheOthersInStep() {
        PDR pdr = Robolectric.buildActivity(PDR.class).setup().get();

        // 70 days back is exactly 10 weeks; the other two dates are expected 14 and 266 days on,
        // 280 in all.
        pick(pdr, R.id.ll1, daysFromToday(-70));
        assertEquals(14, days(pdr.menstr, pdr.consept));
        assertEquals(266, days(pdr.consept, pdr.pdr));
        assertEquals("10 weeks 0 days", term(pdr));

        // The ll4 date is expected to land 14 days after the period: a pick 30 days ago puts
        // menstr 44 days back, which is 6 weeks 2 days.
        pick(pdr, R.id.ll4, daysFromToday(-30));
        assertEquals(-44, days(midnight(), pdr.menstr));
        assertEquals(280, days(pdr.menstr, pdr.pdr));
        assertEquals("6 weeks 2 days", term(pdr));

        // A due date 100 days ahead puts the period 280 - 100 = 180 days back, which is 25 weeks 5
        // days.
        pick(pdr, R.id.ll2, daysFromToday(100));
        assertEquals(180, days(pdr.menstr, midnight()));
        assertEquals(14, days(pdr.menstr, pdr.consept));
        assertEquals("25 weeks 5 days", term(pdr));
    }

    @Test
    public void aSpringChangeSinceTheLastPeriodLosesNoDay() {
        TimeZone zone = TimeZone.getDefault();
        // The zone has no base offset and switches at 02:00 on the exact start day (day-of-week 0)
        // with the default one-hour saving; ending 100 days ahead keeps summer time in force
        // throughout.
        Calendar start = daysFromToday(-10), end = daysFromToday(100);
        // the clocks went forward ten days ago
        TimeZone.setDefault(new SimpleTimeZone(0, "Spring", start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0, 7200000,
                end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 7200000));
        try {
            PDR pdr = Robolectric.buildActivity(PDR.class).setup().get();
            pick(pdr, R.id.ll1, daysFromToday(-100));
            // The time since the picked date is one hour short of 100 days, so a count that
            // truncated would show 14 weeks 1 day.
            assertEquals("14 weeks 2 days", term(pdr));
        } finally {
            // The default zone is shared by every later test in the JVM, so it is restored even
            // when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aWeekAndDayTermSetsTheDates() {
        PDR pdr = Robolectric.buildActivity(PDR.class).setup().get();
        // ll3 opens a dialog with w and d pickers; 20 weeks 3 days is 143 days, which leaves 137
        // days to the due date.
        pdr.findViewById(R.id.ll3).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.w)).setValue(20);
        ((NumberPicker) dialog.findViewById(R.id.d)).setValue(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("20 weeks 3 days", term(pdr));
        assertEquals(280 - 143, days(midnight(), pdr.pdr));
        assertEquals(280, days(pdr.menstr, pdr.pdr));
    }

    @Test
    public void applyStoresTheDatesAndReturnsToTheMainScreen() {
        // The period is picked 50 days back; apply is expected to write it and the date 280 days
        // later to SETT as yyyy-MM-dd text, finish PDR and start MainActivity.
        PDR pdr = Robolectric.buildActivity(PDR.class).setup().get();
        Calendar menstr = daysFromToday(-50);
        pick(pdr, R.id.ll1, menstr);
        pdr.findViewById(R.id.apply).performClick();

        // A fresh DB helper on the application context opens the same database file the activity
        // wrote.
        Cursor c = new DB(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT DATE_MENSTR, DATE_PDR FROM SETT", null);
        assertTrue(c.moveToFirst());
        assertEquals(android.text.format.DateFormat.format("yyyy-MM-dd", menstr).toString(), c.getString(0));
        menstr.add(Calendar.DATE, 280);
        assertEquals(android.text.format.DateFormat.format("yyyy-MM-dd", menstr).toString(), c.getString(1));
        c.close();

        assertTrue(pdr.isFinishing());
        Intent next = shadowOf(pdr).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
