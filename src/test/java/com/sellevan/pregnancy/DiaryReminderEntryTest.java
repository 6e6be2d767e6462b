/*
 * Exercises the doctor-visit and medical-test screens, which pick a chip, can pick tests from a
 * multi-choice dialog, and can set a reminder in a dialog. The tests open screens through
 * DiaryEntryTest.open. dialog() runs the main looper and returns the dialog a click has just
 * shown. The tests then check the DIARY row, reading its JSON TITLE, NOTIFI and TIME_NOTIFI. A
 * reminder dialog left through Cancel or Back must leave NOTIFI at 0.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sellevan.pregnancy.activity.AddDoctor;
import com.sellevan.pregnancy.activity.AddPill;
import com.sellevan.pregnancy.activity.AddTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Doctor visits (with tests and a reminder) and medical tests, opened as the diary opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DiaryReminderEntryTest {

    SQLiteDatabase db;

    @Before
    public void openDb() {
        db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    @After
    public void closeDb() {
        db.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, because the click that shows the dialog may post the work that shows it.
     */
    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the id as a String so that it can be joined into the ids_spr text. VID 3 is the kind
     * DbTest pairs with R.array.event.
     */
    String sprId(String name) {
        Cursor c = db.rawQuery("SELECT id FROM SPR WHERE VID=3 AND NAME=?", new String[]{name});
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        return id;
    }

    @Test
    public void doctorVisitIsSavedWithItsTestsAndReminderThenEditedAndDeleted() throws Exception {
        AddDoctor a = DiaryEntryTest.open(AddDoctor.class, 0);
        assertFalse(a.findViewById(R.id.save).isEnabled());
        ((ViewGroup) a.findViewById(R.id.chip_cloud)).getChildAt(2).performClick();
        assertTrue(a.findViewById(R.id.save).isEnabled());
        ((EditText) a.findViewById(R.id.note)).setText("Bring the results");

        a.findViewById(R.id.tests).performClick();
        ListView tests = dialog().getListView();
        // Items 0 and 3 of the tests list are "Complete blood count" and "Ultrasound", per the
        // label checked below.
        tests.performItemClick(null, 0, 0);
        tests.performItemClick(null, 3, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Complete blood count, Ultrasound", ((TextView) a.findViewById(R.id.tests)).getText().toString());

        a.findViewById(R.id.time_notifi).performClick();
        // Accepting the dialog unchanged is enough to turn the reminder on.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        a.findViewById(R.id.save).performClick();
        // Saving with a reminder starts MyService.
        assertEquals(MyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        Cursor c = db.rawQuery("SELECT id, TITLE, NOTIFI, TIME_NOTIFI FROM DIARY WHERE VID=2", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        int id = c.getInt(0);
        JSONObject t = new JSONObject(c.getString(1));
        assertEquals(2, t.getInt("vid_doctor"));
        assertEquals("Bring the results", t.getString("note"));
        // ids_spr joins the picked SPR ids with ", ", in list order.
        assertEquals(sprId("Complete blood count") + ", " + sprId("Ultrasound"), t.getString("ids_spr"));
        assertEquals(1, c.getInt(2));
        // TIME_NOTIFI repeats the timestamp stored in the JSON.
        assertEquals(t.getLong("timestamp"), c.getLong(3));
        c.close();

        a = DiaryEntryTest.open(AddDoctor.class, id);
        assertTrue(((ViewGroup) a.findViewById(R.id.chip_cloud)).getChildAt(2).isSelected());
        assertEquals("Complete blood count, Ultrasound", ((TextView) a.findViewById(R.id.tests)).getText().toString());
        // When reopened, the reminder label shows a time rather than the not_notifi text.
        assertNotEquals(a.getString(R.string.not_notifi), ((TextView) a.findViewById(R.id.time_notifi)).getText().toString());
        ((ViewGroup) a.findViewById(R.id.chip_cloud)).getChildAt(0).performClick();
        a.findViewById(R.id.save).performClick();
        c = db.rawQuery("SELECT TITLE FROM DIARY WHERE VID=2 AND id=" + id, null);
        c.moveToFirst();
        assertEquals(0, new JSONObject(c.getString(0)).getInt("vid_doctor"));
        c.close();

        a = DiaryEntryTest.open(AddDoctor.class, id);
        a.findViewById(R.id.delete).performClick();
        // Deleting must leave DIARY empty.
        c = db.rawQuery("SELECT id FROM DIARY", null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void aReminderDialogLeftByCancelSavesNoReminder() {
        // Both screens open as new entries for the same day, and both must save a row.
        android.app.Activity[] screens = {DiaryEntryTest.open(AddDoctor.class, 0), DiaryEntryTest.open(AddPill.class, 0)};
        for (android.app.Activity a : screens) {
            ((ViewGroup) a.findViewById(R.id.chip_cloud)).getChildAt(0).performClick();
            a.findViewById(R.id.time_notifi).performClick();
            // The negative button keeps the not_notifi label.
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(a.getString(R.string.not_notifi), ((TextView) a.findViewById(R.id.time_notifi)).getText().toString());
            a.findViewById(R.id.save).performClick();
        }
        // With both rows saved, a SUM(NOTIFI) of 0 means neither row has a reminder.
        Cursor c = db.rawQuery("SELECT SUM(NOTIFI), COUNT(*) FROM DIARY", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        assertEquals(2, c.getInt(1));
        c.close();
    }

    @Test
    public void medicalTestIsSavedUnderItsOwnKindNotAsBloodPressure() throws Exception {
        AddTest a = DiaryEntryTest.open(AddTest.class, 0);
        assertFalse(a.findViewById(R.id.save).isEnabled());
        ((ViewGroup) a.findViewById(R.id.chip_cloud)).getChildAt(3).performClick();
        // the reminder dialog left by Back keeps "no reminder"
        a.findViewById(R.id.time_notifi).performClick();
        // cancel() acts like Back, which closes the dialog without either button.
        dialog().cancel();
        idle();
        a.findViewById(R.id.save).performClick();

        Cursor c = db.rawQuery("SELECT id, VID, TITLE, NOTIFI FROM DIARY", null);
        c.moveToFirst();
        int id = c.getInt(0);
        // The row is stored under VID 10, not under 9, which DiaryEntryTest uses for pressure.
        assertEquals(10, c.getInt(1));
        // Chip 3 maps to the SPR id of "Ultrasound", stored as id_test.
        assertEquals(Integer.parseInt(sprId("Ultrasound")), new JSONObject(c.getString(2)).getInt("id_test"));
        assertEquals(0, c.getInt(3));
        c.close();

        a = DiaryEntryTest.open(AddTest.class, id);
        assertEquals(3, a.sel);
        assertTrue(((ViewGroup) a.findViewById(R.id.chip_cloud)).getChildAt(3).isSelected());
        a.findViewById(R.id.delete).performClick();
        c = db.rawQuery("SELECT id FROM DIARY", null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
