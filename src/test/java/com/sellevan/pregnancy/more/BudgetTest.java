/*
 * Exercises the Budget screen: adding, editing and deleting expenses through its dialogs, and the
 * category and overall totals in its list. A writable handle on the app database is opened before
 * each test and closed after it. Tests use that handle to seed BUDGET and SPR rows and to check
 * what was stored. Dialog steps go through dialog(), choose() and fill(), which act on the latest
 * dialog and then idle the main looper so the screen's posted work runs before the next assertion.
 * rows() lays out the list and renders each row as "title | total".
 */
package com.sellevan.pregnancy.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.activity.EditSpr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The budget as the home list opens it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class BudgetTest {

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

    static AlertDialog dialog() {
        // Only the most recent dialog is reachable, so each helper must act before another dialog
        // opens.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the open single choice dialog. */
    static void choose(int position) {
        shadowOf(dialog().getListView()).performItemClick(position);
        idle();
    }

    /** Each row of the list as "title | total". */
    static List<String> rows(Budget budget) {
        RecyclerView list = budget.findViewById(R.id.recycler_view);
        // A zero measure spec is UNSPECIFIED. The 4000-pixel-tall layout is big enough for every
        // row here to be bound, and findViewHolderForAdapterPosition needs that or it returns
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 720, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            out.add(((TextView) row.findViewById(R.id.title)).getText() + " | " + ((TextView) row.findViewById(R.id.total)).getText());
        }
        return out;
    }

    static RecyclerView.ViewHolder row(Budget budget, int position) {
        // rows() is called only for its layout, so that the holder at position exists.
        rows(budget);
        return ((RecyclerView) budget.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position);
    }

    /** Fills the open expense dialog; category -1 keeps the one shown. */
    static void fill(String title, String cost, String count, int category) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.title)).setText(title);
        ((EditText) d.findViewById(R.id.summ)).setText(cost);
        ((EditText) d.findViewById(R.id.quant)).setText(count);
        // A category of -1 skips the group chooser, which keeps the category that was shown when
        // the dialog opened.
        if (category >= 0) {
            d.findViewById(R.id.group).performClick();
            choose(category);
        }
        // The positive button saves the expense, and the idle lets the list refresh.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void expensesAreAddedEditedAndRemovedWithTheirTotals() {
        Budget budget = Robolectric.buildActivity(Budget.class).setup().get();
        // The first visit asks for the currency; the US dollar is preselected.
        assertEquals(146, dialog().getListView().getCheckedItemPosition());
        choose(146);

        budget.findViewById(R.id.fab).performClick();
        // A new expense starts in the Clothes for mom category with the chosen currency's unit.
        assertEquals("Clothes for mom", ((TextView) dialog().findViewById(R.id.group)).getText().toString());
        assertEquals("$  x", ((TextView) dialog().findViewById(R.id.curr)).getText().toString());
        fill("Stroller", "120.5", "1", 7);
        budget.findViewById(R.id.fab).performClick();
        fill("Vitamins", "12.5", "3", 2);
        // Vitamins costs 12.5 x 3 = 37.5 and Stroller 120.5 x 1, so Total is 158.0. Each category
        // row comes before its expenses. A count above 1 adds the price and count to the title.
        assertEquals(Arrays.asList("Total | 158.0 $", "Medicine | 37.5 $", "Vitamins 12.5 $ x 3 | 37.5 $",
                "Stroller and car seat | 120.5 $", "Stroller | 120.5 $"), rows(budget));

        // A tap opens the expense filled in; the price changes.
        row(budget, 2).itemView.performClick();
        assertEquals("Vitamins", ((EditText) dialog().findViewById(R.id.title)).getText().toString());
        assertEquals("3", ((EditText) dialog().findViewById(R.id.quant)).getText().toString());
        // Only the price changes, to 10, so Vitamins falls to 30 and Total to 120.5 + 30 = 150.5.
        fill("Vitamins", "10", "3", -1);
        assertEquals("Total | 150.5 $", rows(budget).get(0));

        row(budget, 4).itemView.performClick();
        // The expense dialog's neutral button deletes the Stroller, and its now empty category row
        // goes with it.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Arrays.asList("Total | 30.0 $", "Medicine | 30.0 $", "Vitamins 10.0 $ x 3 | 30.0 $"), rows(budget));
        Cursor c = db.query("BUDGET", null, null, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The stored row keeps the unit price of 10, not the line total of 30.
        assertEquals(10f, c.getFloat(c.getColumnIndex("COST")), 0f);
        c.close();
        idle();
    }

    @Test
    public void totalsAddUpEachCategoryInTheChosenCurrency() {
        int[] cat = new int[3];
        // Column 0 of the first three VID 7 categories supplies the ids stored in CAT. Entries
        // stay 0 if fewer rows exist.
        Cursor s = db.query("SPR", null, "VID=7", null, null, null, null);
        for (int i = 0; i < 3 && s.moveToNext(); i++) cat[i] = s.getInt(0);
        s.close();
        // Each entry is a title, a unit cost, a count and a category id.
        Object[][] spent = {{"Dress", 40f, 1, cat[0]}, {"Shoes", 25f, 2, cat[0]}, {"Bodysuits", 4.5f, 4, cat[1]}};
        for (Object[] e : spent) {
            ContentValues cv = new ContentValues();
            cv.put("DAT", "2024-05-01");
            cv.put("TITLE", (String) e[0]);
            cv.put("COST", (Float) e[1]);
            cv.put("C", (Integer) e[2]);
            cv.put("CAT", (Integer) e[3]);
            db.insert("BUDGET", null, cv);
        }
        Budget budget = Robolectric.buildActivity(Budget.class).setup().get();
        List<String> units = Arrays.asList(budget.getResources().getStringArray(R.array.curr_unit));
        // The currency is chosen by its index in curr_unit, so the test does not depend on the
        // position of €.
        choose(units.indexOf("€"));
        // Clothes for mom is 40 + 25 x 2 = 90, Clothes for baby is 4.5 x 4 = 18, and Total is 108.
        // The £ check below keeps 108, so only the unit changes.
        assertEquals(Arrays.asList("Total | 108.0 €", "Clothes for mom | 90.0 €", "Dress | 40.0 €", "Shoes 25.0 € x 2 | 50.0 €",
                "Clothes for baby | 18.0 €", "Bodysuits 4.5 € x 4 | 18.0 €"), rows(budget));

        // The currency menu changes the unit of every sum; the category list opens EditSpr for VID 7.
        shadowOf(budget).clickMenuItem(R.id.budget);
        choose(units.indexOf("£"));
        assertEquals("Total | 108.0 £", rows(budget).get(0));
        budget.findViewById(R.id.fab).performClick();
        dialog().findViewById(R.id.group).performClick();
        // The category dialog opened from the expense dialog is now the latest one, so its neutral
        // button is the one pressed.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        android.content.Intent edit = shadowOf(budget).getNextStartedActivity();
        assertEquals(EditSpr.class.getName(), edit.getComponent().getClassName());
        assertEquals(7, edit.getIntExtra("vid", 0));
        idle();
    }

    @Test
    public void anExpenseWithNoCategoryLeftIsNotStored() {
        // With every VID 7 category removed there is none to save the expense under, and the save
        // stores nothing.
        db.delete("SPR", "VID=7", null);
        Budget budget = Robolectric.buildActivity(Budget.class).setup().get();
        choose(146);
        budget.findViewById(R.id.fab).performClick();
        fill("Stroller", "120", "1", -1);
        Cursor c = db.query("BUDGET", null, null, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
