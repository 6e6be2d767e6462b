/*
 * Drives EditSpr under Robolectric the way entry screens reach it. Each test builds an entry
 * screen (AddMood, AddPill or AddSymp), clicks its edit label and starts EditSpr with the intent
 * that click recorded. A writable DB connection, opened before each test and closed after it, lets
 * spr() read SPR rows by VID and NAME to check what each dialog wrote. The helpers are used in one
 * order: open a dialog, let idle() run the queued looper work, then fillDialog types a name, picks
 * an icon and confirms. The symptom test keeps the entry screen stopped during the edit and then
 * checks that its chosen item survives the list change.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevan.pregnancy.activity.AddMood;
import com.sellevan.pregnancy.activity.AddPill;
import com.sellevan.pregnancy.activity.AddSymp;
import com.sellevan.pregnancy.activity.EditSpr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A reference list (SPR) edited in EditSpr as an entry screen opens it, with its "vid" extra. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditSprTest {

    /**
     * Opened afresh in openDb and closed in closeDb, so it is valid only inside a test; spr()
     * reads through it.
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

    static void idle() {
        // The main looper is paused, so clicks that post work (showing a dialog, updating a list)
        // take effect only after this drains the queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The EditSpr that the screen's "edit list" label starts, as it starts it. */
    static ActivityController<EditSpr> editListOf(android.app.Activity screen) {
        screen.findViewById(R.id.edit).performClick();
        // The click only records the intent; it is fetched here and handed to buildActivity, and
        // setup() runs EditSpr through create, start and resume.
        Intent started = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(EditSpr.class, started).setup();
    }

    static void tap(RecyclerView list, int position) {
        // Returns null for a row that is not bound, so the position must already be laid out on
        // the list.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Types the name and picks the icon (-1: none) in the open edit dialog, then OK. */
    static void fillDialog(String name, int icon) {
        // Must run right after the edit dialog opens, because it takes the latest dialog; with
        // none showing, the cast yields null and the next line throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(name);
        // With -1 no icon is tapped and the dialog keeps its default, which the pill test expects
        // to be stored as ICON "0".
        if (icon >= 0) tap((RecyclerView) dialog.findViewById(R.id.list), icon);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    String[] spr(int vid, String name) {
        // Gives {id, ICON} as strings for the first matching row, or null when none matches, which
        // the rename and delete checks rely on.
        Cursor c = db.rawQuery("SELECT id, ICON FROM SPR WHERE VID=? AND NAME=?", new String[]{"" + vid, name});
        String[] r = c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        c.close();
        return r;
    }

    @Test
    public void moodsAreAddedRenamedAndDeletedWithTheirIcons() {
        AddMood mood = Robolectric.buildActivity(AddMood.class).setup().get();
        EditSpr e = editListOf(mood).get();
        // Opened from AddMood, the list is the mood list: vid 4, titled Moods, starting with 14
        // entries.
        assertEquals(4, e.vid);
        assertEquals("Moods", ((Toolbar) e.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = e.findViewById(R.id.recycler);
        assertEquals(14, list.getAdapter().getItemCount());

        e.findViewById(R.id.fab).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // For moods, the add dialog offers one icon row per entry of Constants.icons2.
        assertEquals(Constants.icons2.length, ((RecyclerView) dialog.findViewById(R.id.list)).getAdapter().getItemCount());
        fillDialog("Hopeful", 5);
        // "Hopeful" saved with icon position 5 is stored as ICON "5", and the list grows from 14
        // to 15.
        assertEquals("5", spr(4, "Hopeful")[1]);
        assertEquals(15, list.getAdapter().getItemCount());
        idle();

        // The new entry's place is looked up in spr_name rather than assumed to be last.
        int at = e.spr_name.indexOf("Hopeful");
        tap(list, at);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hopeful", ((EditText) dialog.findViewById(R.id.edit)).getText().toString());
        // Opening an existing entry loads its name into the field and sets sel_icon to its stored
        // icon, 5.
        assertEquals(5, e.sel_icon);
        fillDialog("Hopeful and calm", 6);
        // Renaming updates the same row, so the old name no longer matches anything and the new
        // one carries icon 6.
        assertEquals(null, spr(4, "Hopeful"));
        assertEquals("6", spr(4, "Hopeful and calm")[1]);

        at = e.spr_name.indexOf("Hopeful and calm");
        // The row's del button opens a confirmation; the row is removed only on its positive
        // button.
        list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.del).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(null, spr(4, "Hopeful and calm"));
        assertEquals(14, list.getAdapter().getItemCount());
    }

    @Test
    public void aListWithoutIconsTakesNamesOnly() {
        AddPill pill = Robolectric.buildActivity(AddPill.class).setup().get();
        EditSpr e = editListOf(pill).get();
        assertEquals("Pills", ((Toolbar) e.findViewById(R.id.toolbar)).getTitle().toString());
        e.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(0, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter().getItemCount());
        // The padded name is stored trimmed as "Vitamin B6" under pill vid 1, and with an empty
        // icon list the icon is stored as "0".
        fillDialog("  Vitamin B6 ", -1);
        assertEquals("0", spr(1, "Vitamin B6")[1]);
        assertTrue(e.spr_name.contains("Vitamin B6"));
        // Once the list has an entry, the empty-state view is hidden.
        assertEquals(TextView.GONE, e.findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void theChosenSymptomStaysChosenWhenTheListChangesBeforeIt() throws Exception {
        ActivityController<AddSymp> screen = Robolectric.buildActivity(AddSymp.class).setup();
        AddSymp a = screen.get();
        RecyclerView grid = a.findViewById(R.id.list);
        tap(grid, 0);
        // Records the id behind grid position 0 so that it can be followed after the list changes.
        int chosen = a.spr_ids.get(0);

        // Pause and stop stand for leaving the symptom screen while EditSpr is open.
        screen.pause().stop();
        EditSpr e = editListOf(a).get();
        e.findViewById(R.id.fab).performClick();
        idle();
        fillDialog("Acne", 0);
        e.finish();
        // Restarting and resuming the symptom screen reloads its list from SPR.
        screen.restart().start().resume();
        idle();

        assertEquals("Acne", a.spr_name.get(0));
        // The selection must follow the chosen id to its new position; staying at index 0 would
        // point at Acne.
        assertEquals(chosen, a.spr_ids.get(a.sel).intValue());
        a.findViewById(R.id.save).performClick();
        // The saved diary row for VID 4 holds JSON in TITLE whose id_symp must be the id chosen
        // before the edit.
        Cursor c = db.rawQuery("SELECT TITLE FROM DIARY WHERE VID=4", null);
        c.moveToFirst();
        assertEquals(chosen, new JSONObject(c.getString(0)).getInt("id_symp"));
        c.close();
    }
}
