/*
 * Robolectric tests drive the Weight screen and the ChartWeight and ChartBelly fragments against
 * the app's SQLite tables. Each test seeds SETT (height, weight before pregnancy, due date)
 * through sett and DIARY weight rows through weigh. It then builds the screen and checks its
 * labels, list rows, chart data sets and the intents started by taps. Dates come from day, pinned
 * to noon, and a due date 140 days ahead puts today at week 20. The unit_w preference switches
 * between kilograms (0) and pounds (1), and idle drains the main looper after dialog clicks so
 * saved values can be read back.
 */
package com.sellevan.pregnancy.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.activity.AddWeight;
import com.sellevan.pregnancy.chart.ChartBelly;
import com.sellevan.pregnancy.chart.ChartWeight;
import com.sellevan.pregnancy.dialogs.SetPrePregnacyWeight;
import com.sellevan.pregnancy.other.Converter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** The weight log as the home list opens it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class WeightTest {

    /**
     * Opened before each test and closed after it; tests write their starting rows through it and
     * query it to see what the screen saved.
     */
    SQLiteDatabase db;

    @Before
    public void openDb() {
        db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void closeDb() {
        db.close();
    }

    /**
     * Runs the tasks posted to the main looper, so work started by a dialog button has finished
     * before SETT is queried.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Today plus the given days, at noon. */
    static Calendar day(int plus) {
        // Pinning to noon keeps a one-hour clock change from moving the result onto a neighbouring
        // calendar day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.add(Calendar.DAY_OF_YEAR, plus);
        return c;
    }

    /** Height, weight before pregnancy and the due date 140 days ahead (today is week 20). */
    void sett(float h, float w) {
        // With no where clause every SETT row is overwritten; if the table had no row, nothing
        // would be stored.
        ContentValues cv = new ContentValues();
        cv.put("HEIGHT", h);
        cv.put("WEIGHT", w);
        // Stored as text: 140 days before the due date is 280 − 140 = 140 days into a 280-day
        // term, which is 20w 0d.
        cv.put("DATE_PDR", DateFormat.format("yyyy-MM-dd", day(140)).toString());
        db.update("SETT", cv, null, null);
    }

    /** A weight as AddWeight stores it. */
    long weigh(int plusDays, float kg) {
        // The weight goes into the TITLE JSON through float string concatenation, so 60.5f becomes
        // {"w":60.5,"h":0.0}; the returned row id is what the edit intent is expected to carry.
        ContentValues cv = new ContentValues();
        cv.put("VID", 5);
        cv.put("TITLE", "{\"w\":" + kg + ",\"h\":0.0}");
        cv.put("TIMESTAMP", day(plusDays).getTimeInMillis());
        return db.insert("DIARY", null, cv);
    }

    static List<Entry> line(LineChart chart, int set) {
        // Index 0 is the measured line on the Weight screen; indexes 1 and 2 are the lower and
        // upper curves.
        return ((LineDataSet) chart.getData().getDataSets().get(set)).getValues();
    }

    @Test
    public void aNewUserSetsHeightAndWeightBeforePregnancy() {
        // setup() runs the activity through create, start and resume, so the dialog is already
        // showing.
        Weight weight = Robolectric.buildActivity(Weight.class).setup().get();
        // SETT holds zeros on a fresh install, so the screen asks at once.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(165, weight.np.getValue());
        weight.np.setValue(170);
        weight.np5.setValue(62);
        weight.np6.setValue(4);
        // The pickers give 62 and 4, which are saved as 62.4 kg.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Cursor c = db.query("SETT", null, null, null, null, null, null);
        c.moveToFirst();
        assertEquals(170f, c.getFloat(c.getColumnIndex("HEIGHT")), 0.01f);
        assertEquals(62.4f, c.getFloat(c.getColumnIndex("WEIGHT")), 0.01f);
        c.close();
        // The screen restarts to show the new figures.
        assertEquals(Weight.class.getName(), shadowOf(weight).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachWeightShowsItsWeekAndChangeAndTheChartLiesBetweenTheCurves() {
        sett(165, 55);
        long older = weigh(-7, 59f);
        long newest = weigh(0, 60.5f);
        weigh(160, 70f); // after the birth: outside the log
        Weight weight = Robolectric.buildActivity(Weight.class).setup().get();

        // w3 is the gain so far: 60.5 − 55 = 5.5 kg.
        assertEquals("55.0 kg", text(weight.getWindow().getDecorView(), R.id.w1));
        assertEquals("60.5 kg", text(weight.getWindow().getDecorView(), R.id.w2));
        assertEquals("5.5 kg", text(weight.getWindow().getDecorView(), R.id.w3));
        RecyclerView list = weight.findViewById(R.id.recycler);
        list.measure(0, 0);
        // The list needs a measure and layout pass before findViewHolderForAdapterPosition returns
        // rows.
        list.layout(0, 0, 720, 2000);
        // Two rows only: the entry 160 days ahead falls after the due date, 140 days ahead, so it
        // is left out.
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Newest first: today is 140 days into the term, which is 20w 0d.
        assertEquals("20w 0d", text(row, R.id.t3));
        assertEquals("60.5 kg", text(row, R.id.t4));
        // Each change is measured from the entry before it (60.5 − 59 = 1.5); the oldest entry is
        // measured from the weight before pregnancy (59 − 55 = 4.0).
        assertEquals("+1.5 kg", text(row, R.id.t5));
        assertEquals("+4.0 kg", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.t5));

        // Measured line, then the lower and upper curves of a normal BMI (55 kg at 165 cm).
        assertEquals(2, line(weight.mChart, 0).size());
        assertEquals(60.5f, line(weight.mChart, 0).get(1).getY(), 0.01f);
        assertEquals(55 + 24.8f / Converter.k, line(weight.mChart, 1).get(19).getY(), 0.01f);
        assertEquals(55 + 34.5f / Converter.k, line(weight.mChart, 2).get(19).getY(), 0.01f);

        // A tap edits that very entry.
        row.performClick();
        Intent edit = shadowOf(weight).getNextStartedActivity();
        assertEquals(AddWeight.class.getName(), edit.getComponent().getClassName());
        // The id extra must match the DIARY row id of the tapped row, newest at position 0.
        assertEquals(newest, edit.getIntExtra("id", 0));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(older, shadowOf(weight).getNextStartedActivity().getIntExtra("id", 0));

        weight.findViewById(R.id.fab).performClick();
        // The default of −1 would show if the extra were missing, so 0 proves the add button
        // passes id 0 explicitly.
        assertEquals(0, shadowOf(weight).getNextStartedActivity().getIntExtra("id", -1));
    }

    @Test
    public void poundsFollowUnitWAndTheAxisFollowsTheUnit() {
        sett(170, 62.4f);
        weigh(0, 64f);
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        sp.edit().putInt("unit_w", 1).commit();
        ActivityController<Weight> screen = Robolectric.buildActivity(Weight.class).setup();
        Weight weight = screen.get();
        assertEquals("137.6 lb", text(weight.getWindow().getDecorView(), R.id.w1));
        assertEquals("141.1 lb", text(weight.getWindow().getDecorView(), R.id.w2));
        // The measured point is converted to pounds as well, so the axis uses the chosen unit.
        assertEquals(141.1f, line(weight.mChart, 0).get(0).getY(), 0.01f);

        // Back to kilograms: the axis range is worked out again in kg.
        sp.edit().putInt("unit_w", 0).commit();
        // Pausing and resuming makes the screen read unit_w again without rebuilding the activity.
        screen.pause().resume();
        assertEquals("64.0 kg", text(weight.getWindow().getDecorView(), R.id.w2));
        // The BMI is 62.4 / 1.7² ≈ 21.6, which is normal, so max is 62.4 plus 34.5 over
        // Converter.k.
        assertEquals(62.4f, weight.min, 0.01f);
        assertEquals(62.4f + 34.5f / Converter.k, weight.max, 0.01f);

        // In pounds the pre-pregnancy dialog shows 170 cm as 5 ft 6.9 in and 62.4 kg as 137.6 lb.
        sp.edit().putInt("unit_w", 1).commit();
        shadowOf(weight).clickMenuItem(R.id.sett);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(5, weight.np2.getValue());
        assertEquals(6, weight.np3.getValue());
        assertEquals(9, weight.np4.getValue());
        assertEquals(137, weight.np7.getValue());
        assertEquals(6, weight.np8.getValue());
        weight.np7.setValue(150);
        weight.np8.setValue(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Cursor c = db.query("SETT", null, null, null, null, null, null);
        c.moveToFirst();
        assertEquals(150 / Converter.k, c.getFloat(c.getColumnIndex("WEIGHT")), 0.01f);
        // The height is rebuilt from the picker values rather than kept as 170: 5 ft 6.9 in is
        // 66.9 in × 2.54 = 169.926 cm.
        assertEquals(169.93f, c.getFloat(c.getColumnIndex("HEIGHT")), 0.01f);
        c.close();
    }

    /** The top of the upper curve at week 40, in kg above the weight before pregnancy. */
    static float gain(LineChart chart, float w) {
        // Multiplying by Converter.k undoes the division in the expected values, so the result
        // compares directly with 43.5, 34.5 or 25.5.
        return (line(chart, 2).get(19).getY() - w) * Converter.k;
    }

    static float fragmentGain(Fragment chart, float w) {
        // A bare AppCompatActivity hosts the fragment; commitNow creates its view at once, so
        // chart1 can be found straight away.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chart).commitNow();
        LineChart view = chart.getView().findViewById(R.id.chart1);
        assertNotNull(view);
        // The fragments add the measured line last.
        return (line(view, 1).get(19).getY() - w) * Converter.k;
    }

    @Test
    public void theBmiBandPicksTheCurvesOnEveryChart() {
        // Below 18.5, 18.5 to 24.9, above 24.9: the upper curve ends 43.5, 34.5 and 25.5 lb higher.
        float[][] cases = {{170, 50, 43.5f}, {165, 55, 34.5f}, {160, 80, 25.5f}};
        for (float[] c : cases) {
            // Each pass overwrites the one SETT row, so every new screen and fragment reads only
            // that case.
            sett(c[0], c[1]);
            Weight weight = Robolectric.buildActivity(Weight.class).setup().get();
            assertEquals(c[2], gain(weight.mChart, c[1]), 0.05f);
            assertEquals(c[2], fragmentGain(new ChartWeight(), c[1]), 0.05f);
            assertEquals(c[2], fragmentGain(new ChartBelly(), c[1]), 0.05f);
        }
    }

    @Test
    public void aSpringChangeBeforeTheDueDateLosesNoDay() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The zone is set before any dates are built, so the due-date text and the entry's
        // timestamp are both read in that zone.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
        try {
            sett(165, 55);
            ContentValues cv = new ContentValues();
            cv.put("DATE_PDR", "2026-03-15"); // the clocks went forward on 8 March 2026
            db.update("SETT", cv, null, null);
            cv = new ContentValues();
            cv.put("VID", 5);
            cv.put("TITLE", "{\"w\":59.0,\"h\":0.0}");
            // The entry lies 14 days before the due date, so 280 − 14 = 266 days, which is 38w 0d.
            // The span includes the clock change, so it is one hour short of 14 × 24 hours, and a
            // count of whole elapsed days would come to 13.
            cv.put("TIMESTAMP", new java.util.GregorianCalendar(2026, Calendar.MARCH, 1, 12, 0).getTimeInMillis());
            db.insert("DIARY", null, cv);
            RecyclerView list = Robolectric.buildActivity(Weight.class).setup().get().findViewById(R.id.recycler);
            list.measure(0, 0);
            list.layout(0, 0, 720, 2000);
            assertEquals("38w 0d", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.t3));
        } finally {
            // Restores the default zone, so later tests in the same run still see the original
            // one.
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aChartMadeAgainShowsTheNewestWeight() {
        sett(165, 55);
        weigh(-7, 59f);
        // Each fragment gets its own host activity but the same DIARY rows.
        for (Fragment chart : new Fragment[]{new ChartWeight(), new ChartBelly()}) {
            AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chart).commitNow();
            assertEquals("59.0 kg", text(chart.getView(), R.id.w2));
            long newest = weigh(0, 60.5f);
            // The fragment stays while its view is made again, as after adding a weight.
            host.getSupportFragmentManager().beginTransaction().detach(chart).commitNow();
            // Detaching and attaching makes the view again, and the new view must read DIARY
            // afresh to show the newest weight.
            host.getSupportFragmentManager().beginTransaction().attach(chart).commitNow();
            assertEquals("60.5 kg", text(chart.getView(), R.id.w2));
            assertEquals("5.5 kg", text(chart.getView(), R.id.w3));
            // The added row is removed, so the next fragment starts again from the single 59.0 kg
            // entry.
            db.delete("DIARY", "id=" + newest, null);
        }
    }

    @Test
    public void thePrePregnancyPickersRoundToTenthsBeforeSplitting() {
        // 45.8 kg is 100.97 lb and 165 cm is 64.96 in: the pickers show 101.0 lb and 5 ft 5.0 in.
        sett(165, 45.8f);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("unit_w", 1).commit();
        Weight weight = Robolectric.buildActivity(Weight.class).setup().get();
        shadowOf(weight).clickMenuItem(R.id.sett);
        assertEquals("101.0 5 5.0", weight.np7.getValue() + "." + weight.np8.getValue() + " " + weight.np2.getValue() + " " + weight.np3.getValue() + "." + weight.np4.getValue());
        // The dialog class built directly must split the figures the same way as the screen's own
        // menu action.
        SetPrePregnacyWeight dialog = new SetPrePregnacyWeight(weight, 165, 45.8f);
        assertEquals("101.0 5 5.0", dialog.np7.getValue() + "." + dialog.np8.getValue() + " " + dialog.np2.getValue() + " " + dialog.np3.getValue() + "." + dialog.np4.getValue());
        // 101.4 lb saved is 45.994 kg, shown in kilograms as 46.0.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("unit_w", 0).commit();
        sett(165, 101.4f / Converter.k);
        shadowOf(weight).clickMenuItem(R.id.sett);
        // Rounding 45.994 first gives 46.0; cutting it off at the tenths would show 45.9.
        assertEquals("46.0", weight.np5.getValue() + "." + weight.np6.getValue());
    }
}
