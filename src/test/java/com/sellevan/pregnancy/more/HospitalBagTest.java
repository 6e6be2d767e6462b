/*
 * Drives the hospital bag screen under Robolectric and checks what it shows against the LIST
 * table. shown() reads the rows as text after forcing the ListView to build its children, and
 * box() finds a row's checkbox by its displayed position. The single test ticks and unticks an
 * item, switches category through the chooser dialog, and adds an item whose own category choice
 * moves the list there. Each dialog click is followed by idle(), so posted work has run before the
 * checks.
 */
package com.sellevan.pregnancy.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The hospital bag as the home list opens it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class HospitalBagTest {

    static void idle() {
        // Runs every task queued on the paused main looper, so work posted by a click has taken
        // effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Returns whichever dialog was shown last, so call it right after the click that opens the
        // wanted one; the cast fails for anything but an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The rows shown, each as its name with "+" when ticked. */
    static List<String> shown(HospitalBag bag) {
        ListView list = bag.findViewById(R.id.lvApp4);
        // Builds the adapter's row views without a layout pass; without it getChildCount() is 0
        // and the list reads as empty.
        shadowOf(list).populateItems();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.box);
            out.add(box.getText() + (box.isChecked() ? "+" : ""));
        }
        return out;
    }

    static CheckBox box(HospitalBag bag, int position) {
        // Calls shown() first so the rows exist; position is the displayed order, which changes
        // once an item is ticked.
        shown(bag);
        return ((ListView) bag.findViewById(R.id.lvApp4)).getChildAt(position).findViewById(R.id.box);
    }

    @Test
    public void itemsAreTickedAndAddedByCategory() {
        HospitalBag bag = Robolectric.buildActivity(HospitalBag.class).setup().get();
        assertEquals("Documents", ((TextView) bag.findViewById(R.id.t_ll)).getText().toString());
        // Open items come in name order and none starts ticked.
        assertEquals("[Birth plan, Exchange card, Insurance policy, Medical card, Passport, Phone and charger]", shown(bag).toString());

        // A ticked item is stored and moves below the open ones; unticking brings it back.
        box(bag, 4).performClick();
        // Position 4 was Passport: once ticked it leaves the name order and goes last, with its +.
        assertEquals("[Birth plan, Exchange card, Insurance policy, Medical card, Phone and charger, Passport+]", shown(bag).toString());
        SQLiteDatabase db = new DB(bag).getReadableDatabase();
        Cursor c = db.query("LIST", null, "NAME=?", new String[]{"Passport"}, null, null, null);
        c.moveToFirst();
        // SEL is 1 for a ticked row.
        assertEquals(1, c.getInt(c.getColumnIndex("SEL")));
        c.close();
        // Position 5 is now the ticked Passport, so this click unticks it and it returns to
        // position 4.
        box(bag, 5).performClick();
        assertEquals("Passport", shown(bag).get(4));

        // Another category.
        bag.findViewById(R.id.ll).performClick();
        // The fourth entry of the category chooser is Other.
        shadowOf(dialog().getListView()).performItemClick(3);
        idle();
        assertEquals("Other", ((TextView) bag.findViewById(R.id.t_ll)).getText().toString());
        assertEquals("[Camera, Car seat, Hair ties, Pillow, Snacks]", shown(bag).toString());

        // A new item for the baby: the list turns to that category.
        bag.findViewById(R.id.fab).performClick();
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.name)).setText("Mittens");
        // The add dialog is held in add before this click, because the chooser it opens becomes
        // the latest dialog.
        add.findViewById(R.id.ll_sel).performClick();
        shadowOf(dialog().getListView()).performItemClick(2);
        idle();
        assertEquals("For baby", ((TextView) add.findViewById(R.id.title)).getText().toString());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("For baby", ((TextView) bag.findViewById(R.id.t_ll)).getText().toString());
        assertTrue(shown(bag).contains("Mittens"));
        c = db.query("LIST", null, "NAME=?", new String[]{"Mittens"}, null, null, null);
        c.moveToFirst();
        // Picked at index 2 of the chooser, For baby is stored as category 3, and the new item
        // starts unticked.
        assertEquals(3, c.getInt(c.getColumnIndex("KAT")));
        assertEquals(0, c.getInt(c.getColumnIndex("SEL")));
        c.close();
        db.close();
    }
}
