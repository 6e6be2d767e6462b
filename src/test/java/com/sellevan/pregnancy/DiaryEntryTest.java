/*
 * Drives each diary entry screen through Robolectric the way the app opens it. The helpers open a
 * screen with an id extra, click or tap, and then run the main looper so that posted work finishes
 * before the asserts. The same helpers read the resulting DIARY row back through SQL on a writable
 * handle that is opened before each test and closed after it. Each test adds an entry, reopens it
 * by id to check that the screen restores its state, saves an edit, and finally deletes it.
 * row(vid) asserts exactly one DIARY row of a kind, so each test relies on DIARY starting empty.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevan.pregnancy.activity.AddFitness;
import com.sellevan.pregnancy.activity.AddLove;
import com.sellevan.pregnancy.activity.AddMood;
import com.sellevan.pregnancy.activity.AddNote;
import com.sellevan.pregnancy.activity.AddPill;
import com.sellevan.pregnancy.activity.AddPressure;
import com.sellevan.pregnancy.activity.AddSymp;
import com.sellevan.pregnancy.activity.AddWeight;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * Each diary entry screen as the app opens it: new on a day (extras id 0, y, m, d, as the day's
 * bottom sheet passes them), then again with the row's id (as the diary list passes it) to edit
 * and to delete. The row is checked in pregnancy.db: its VID, its TITLE and its day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DiaryEntryTest {

    /**
     * M is a zero-based Calendar month, so 4 means May. That matches the "20 May 2025" label and
     * the "20.05.2025" DAT prefix.
     */
    static final int Y = 2025, M = 4, D = 20;

    static void idle() {
        // Runs every task queued on the main looper, so clicks and dialogs that post work have
        // finished before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Id 0 marks a new entry, and only then are y, m and d sent. setup() takes the activity
     * through create, start and resume, so its views are ready on return.
     */
    static <T extends Activity> T open(Class<T> screen, int id) {
        Bundle b = new Bundle();
        b.putInt("id", id);
        if (id == 0) {
            b.putInt("y", Y);
            b.putInt("m", M);
            b.putInt("d", D);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(b);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void click(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
        idle();
    }

    static void tapCell(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.list);
        // findViewHolderForAdapterPosition returns null for a cell that is not laid out, so the
        // tapped positions must fit on the configured screen size.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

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
     * Returns the number of rows a query yields, unlike DbTest.count, which reads a COUNT value.
     */
    int count(String sql) {
        Cursor c = db.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The only DIARY row of the kind: {id, TITLE}, checking it lies on the day the screen was opened for. */
    String[] row(int vid) {
        // Besides the id and the TITLE, this reads TIMESTAMP (epoch ms) and the DAT text, so that
        // both can be checked against the opening day.
        Cursor c = db.rawQuery("SELECT id, TITLE, TIMESTAMP, DAT FROM DIARY WHERE VID=?", new String[]{"" + vid});
        assertEquals(1, c.getCount());
        c.moveToFirst();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(c.getLong(2));
        // Packs both dates as year*10000 + month*100 + day, e.g. 2025*10000 + 4*100 + 20 =
        // 20250420. The Calendar fields follow the default time zone.
        assertEquals(Y * 10000 + M * 100 + D, day.get(Calendar.YEAR) * 10000 + day.get(Calendar.MONTH) * 100 + day.get(Calendar.DATE));
        // DAT uses a one-based day.month.year prefix followed by a space and further text.
        assertTrue(c.getString(3).startsWith("20.05.2025 "));
        String[] r = {c.getString(0), c.getString(1)};
        c.close();
        return r;
    }

    /**
     * ID_SPR links a diary row to the SPR row that was picked on the screen.
     */
    int idSpr(int diaryId) {
        Cursor c = db.rawQuery("SELECT ID_SPR FROM DIARY WHERE id=" + diaryId, null);
        c.moveToFirst();
        int v = c.getInt(0);
        c.close();
        return v;
    }

    /**
     * Looks an SPR row up by kind and name. In DbTest, VID 4 is seeded from the mood array and VID
     * 5 from the sport array.
     */
    int sprId(int vid, String name) {
        Cursor c = db.rawQuery("SELECT id FROM SPR WHERE VID=? AND NAME=?", new String[]{"" + vid, name});
        c.moveToFirst();
        int v = c.getInt(0);
        c.close();
        return v;
    }

    /**
     * Reopens the saved row by id and clicks delete. The screen must finish and leave no DIARY
     * rows of that VID.
     */
    void deleteAndCheck(Class<? extends Activity> screen, int id, int vid) {
        Activity a = open(screen, id);
        click(a, R.id.delete);
        assertTrue(a.isFinishing());
        assertEquals(0, count("SELECT id FROM DIARY WHERE VID=" + vid));
    }

    static void setText(Activity a, String s) {
        ((EditText) a.findViewById(R.id.text)).setText(s);
    }

    static String text(Activity a, int viewId) {
        return ((TextView) a.findViewById(viewId)).getText().toString();
    }

    static NumberPicker picker(Activity a, int viewId) {
        return a.findViewById(viewId);
    }

    @Test
    public void noteIsAddedEditedAndDeleted() {
        AddNote a = open(AddNote.class, 0);
        assertEquals("20 May 2025", text(a, R.id.date));
        // The surrounding spaces must be trimmed before the text is saved (see the TITLE assert
        // below).
        setText(a, "  First kick felt today  ");
        click(a, R.id.save);
        String[] r = row(1);
        assertEquals("First kick felt today", r[1]);

        // Reopening with the row's id loads its text. Saving then updates the same row, because
        // the id stays unchanged.
        a = open(AddNote.class, Integer.parseInt(r[0]));
        assertEquals("First kick felt today", text(a, R.id.text));
        // An empty note is still saved, as an empty TITLE.
        setText(a, "");
        click(a, R.id.save);
        assertEquals("", row(1)[1]);
        assertEquals(r[0], row(1)[0]);

        deleteAndCheck(AddNote.class, Integer.parseInt(r[0]), 1);
    }

    @Test
    public void loveNoteIsAddedEditedAndDeletedAndTheBackArrowCloses() throws Exception {
        AddLove a = open(AddLove.class, 0);
        setText(a, "Evening walk together");
        click(a, R.id.save);
        String[] r = row(7);
        assertEquals("Evening walk together", r[1]);

        a = open(AddLove.class, Integer.parseInt(r[0]));
        assertEquals("Evening walk together", text(a, R.id.text));
        // The toolbar home item closes the screen.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());

        deleteAndCheck(AddLove.class, Integer.parseInt(r[0]), 7);
    }

    @Test
    public void moodIsPickedFromItsListAndSavedByItsId() throws Exception {
        AddMood a = open(AddMood.class, 0);
        // Save stays disabled until a list cell is picked.
        assertFalse(a.findViewById(R.id.save).isEnabled());
        tapCell(a, 1);
        assertTrue(a.findViewById(R.id.save).isEnabled());
        click(a, R.id.save);
        String[] r = row(8);
        assertEquals("", r[1]);
        int id = Integer.parseInt(r[0]);
        // The mood is stored by SPR id in ID_SPR, and TITLE stays empty. Position 1 maps through
        // spr_ids and spr_name to "Anxious".
        assertEquals(a.spr_ids.get(1).intValue(), idSpr(id));
        assertEquals("Anxious", a.spr_name.get(1));

        a = open(AddMood.class, id);
        // sel restores the list position of the saved mood.
        assertEquals(1, a.sel);
        tapCell(a, 0);
        click(a, R.id.save);
        // Position 0 is the SPR mood named "Angry".
        assertEquals(sprId(4, "Angry"), idSpr(id));

        deleteAndCheck(AddMood.class, id, 8);
    }

    @Test
    public void symptomIsSavedWithItsIntensity() throws Exception {
        AddSymp a = open(AddSymp.class, 0);
        assertFalse(a.findViewById(R.id.save).isEnabled());
        tapCell(a, 2);
        ((CompoundButton) a.findViewById(R.id.r3)).setChecked(true);
        click(a, R.id.save);
        String[] r = row(4);
        // For a symptom, TITLE holds JSON with the SPR id under id_symp and the checked radio
        // button under intens, so r3 gives 3.
        JSONObject t = new JSONObject(r[1]);
        assertEquals(a.spr_ids.get(2).intValue(), t.getInt("id_symp"));
        assertEquals(3, t.getInt("intens"));

        a = open(AddSymp.class, Integer.parseInt(r[0]));
        assertTrue(((CompoundButton) a.findViewById(R.id.r3)).isChecked());
        assertEquals(2, a.sel);
        ((CompoundButton) a.findViewById(R.id.r2)).setChecked(true);
        click(a, R.id.save);
        assertEquals(2, new JSONObject(row(4)[1]).getInt("intens"));

        deleteAndCheck(AddSymp.class, Integer.parseInt(r[0]), 4);
    }

    @Test
    public void fitnessIsSavedWithActivityAndDuration() throws Exception {
        AddFitness a = open(AddFitness.class, 0);
        assertFalse(a.findViewById(R.id.save).isEnabled());
        // The duration picker starts at 15.
        assertEquals(15, picker(a, R.id.numberPicker2).getValue());
        tapCell(a, 3);
        picker(a, R.id.numberPicker1).setValue(1);
        picker(a, R.id.numberPicker2).setValue(30);
        click(a, R.id.save);
        String[] r = row(6);
        int id = Integer.parseInt(r[0]);
        // The exact string fixes the JSON key order: v1 from numberPicker1, then v2 from
        // numberPicker2.
        assertEquals("{\"v1\":1,\"v2\":30}", r[1]);
        // List position 3 is the sport named "Pilates".
        assertEquals(sprId(5, "Pilates"), idSpr(id));

        a = open(AddFitness.class, id);
        assertEquals(3, a.sel);
        assertEquals(30, picker(a, R.id.numberPicker2).getValue());
        picker(a, R.id.numberPicker1).setValue(2);
        click(a, R.id.save);
        assertEquals("{\"v1\":2,\"v2\":30}", row(6)[1]);

        deleteAndCheck(AddFitness.class, id, 6);
    }

    @Test
    public void pressureIsSavedFromTheThreePickers() throws Exception {
        AddPressure a = open(AddPressure.class, 0);
        // The first pressure picker starts at 120.
        assertEquals(120, picker(a, R.id.numberPicker1).getValue());
        picker(a, R.id.numberPicker1).setValue(115);
        picker(a, R.id.numberPicker2).setValue(75);
        picker(a, R.id.numberPicker3).setValue(82);
        click(a, R.id.save);
        String[] r = row(9);
        // v1, v2 and v3 come from pickers 1, 2 and 3.
        assertEquals("{\"v1\":115,\"v2\":75,\"v3\":82}", r[1]);

        a = open(AddPressure.class, Integer.parseInt(r[0]));
        assertEquals(75, picker(a, R.id.numberPicker2).getValue());
        picker(a, R.id.numberPicker3).setValue(90);
        click(a, R.id.save);
        // Only v3 changes on edit; v1 and v2 keep their restored values.
        assertEquals("{\"v1\":115,\"v2\":75,\"v3\":90}", row(9)[1]);

        deleteAndCheck(AddPressure.class, Integer.parseInt(r[0]), 9);
    }

    @Test
    public void weightAndBellyAreSavedInKgAndCmAndBecomeTheNextDefaults() throws Exception {
        AddWeight a = open(AddWeight.class, 0);
        // numberPicker5 starts at 55.
        assertEquals(55, picker(a, R.id.numberPicker5).getValue());
        picker(a, R.id.numberPicker).setValue(92);
        picker(a, R.id.numberPicker9).setValue(5);
        picker(a, R.id.numberPicker5).setValue(64);
        picker(a, R.id.numberPicker6).setValue(3);
        click(a, R.id.save);
        String[] r = row(5);
        JSONObject t = new JSONObject(r[1]);
        // Whole and tenth pickers combine: 64 and 3 give w = 64.3, and 92 and 5 give h = 92.5.
        assertEquals(64.3, t.getDouble("w"), 0.001);
        assertEquals(92.5, t.getDouble("h"), 0.001);
        // The saved weight is also written to the "we" preference, which seeds the next default.
        assertEquals(64.3f, PreferenceManager.getDefaultSharedPreferences(a).getFloat("we", 0), 0.001);

        a = open(AddWeight.class, Integer.parseInt(r[0]));
        assertEquals(92, picker(a, R.id.numberPicker).getValue());
        assertEquals(3, picker(a, R.id.numberPicker6).getValue());
        deleteAndCheck(AddWeight.class, Integer.parseInt(r[0]), 5);
    }

    @Test
    public void inPoundsTheWeightIsStoredInKgAndTheBellyInCm() throws Exception {
        // unit_w = 1 switches the screen to pounds. commit() writes the value synchronously before
        // the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("unit_w", 1).commit();
        AddWeight a = open(AddWeight.class, 0);
        assertEquals(View.GONE, a.findViewById(R.id.metric_weight).getVisibility());
        picker(a, R.id.numberPicker7).setValue(150);
        picker(a, R.id.numberPicker8).setValue(0);
        picker(a, R.id.numberPicker2).setValue(3);
        picker(a, R.id.numberPicker3).setValue(0);
        picker(a, R.id.numberPicker4).setValue(0);
        click(a, R.id.save);
        JSONObject t = new JSONObject(row(5)[1]);
        // 150 lb at 0.45359237 kg each is about 68.04 kg.
        assertEquals(68.04, t.getDouble("w"), 0.01);
        // 91.44 cm is 36 inches at 2.54 cm each; here pickers 2 to 4 read 3, 0 and 0.
        assertEquals(91.44, t.getDouble("h"), 0.01);
    }

    @Test
    public void pillIsSavedWithDoseUnitAndAReminderAfterTheIntake() throws Exception {
        AddPill a = open(AddPill.class, 0);
        assertFalse(a.findViewById(R.id.save).isEnabled());
        ViewGroup chips = a.findViewById(R.id.chip_cloud);
        // There is one chip for each pill name.
        assertEquals(a.spr_name.size(), chips.getChildCount());
        chips.getChildAt(2).performClick();
        assertTrue(a.findViewById(R.id.save).isEnabled());

        click(a, R.id.quant);
        AlertDialog dose = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dose.findViewById(R.id.val)).setValue(5);
        ((NumberPicker) dose.findViewById(R.id.unit_pill)).setValue(3);
        dose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The label reads "2 mg", while the JSON stores the raw picker values 5 and 3 (see doza
        // and unit below).
        assertEquals("2 mg", text(a, R.id.quant));

        click(a, R.id.time_notifi);
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) reminder.findViewById(R.id.chip_cloud)).getChildAt(1).performClick();
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(a, R.id.save);

        Cursor c = db.rawQuery("SELECT id, TITLE, TIMESTAMP, NOTIFI, TIME_NOTIFI FROM DIARY WHERE VID=3", null);
        c.moveToFirst();
        JSONObject t = new JSONObject(c.getString(1));
        assertEquals(a.spr_ids.get(2).intValue(), t.getInt("id_pill"));
        assertEquals(5, t.getInt("doza"));
        assertEquals(3, t.getInt("unit"));
        assertEquals(1, t.getInt("vid_notifi"));
        assertEquals(1, c.getInt(3));
        // The gap is in milliseconds, so dividing by 60000 and rounding gives minutes.
        assertEquals(60, Math.round((c.getLong(4) - c.getLong(2)) / 60000.0));
        int id = c.getInt(0);
        c.close();
        // Calls row(3) only for its checks: a single pill row on the opening day.
        row(3);

        a = open(AddPill.class, id);
        assertEquals(2, a.sel);
        assertTrue(((ViewGroup) a.findViewById(R.id.chip_cloud)).getChildAt(2).isSelected());
        assertEquals("2 mg", text(a, R.id.quant));
        ((ViewGroup) a.findViewById(R.id.chip_cloud)).getChildAt(0).performClick();
        click(a, R.id.save);
        assertEquals(a.spr_ids.get(0).intValue(), new JSONObject(row(3)[1]).getInt("id_pill"));

        deleteAndCheck(AddPill.class, id, 3);
    }
}
