/*
 * Tests CalDiary's two fragments: CalendarView, the month grid, and Explore, the diary list. Each
 * test works on the app's DB directly. Rows are added to DIARY with insert() and SETT is set by
 * SQL before open() builds CalDiary, so the fragments read them on their first load. Helpers reach
 * into fragment fields (days, days_m, gridview, items, recyclerView) to find cells and rows. Every
 * UI step is followed by idle() so posted work runs before checks. DIARY.VID selects the entry
 * kind, and TITLE holds plain text or kind-specific JSON such as TypeSymp or TypeTest.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sellevan.pregnancy.activity.AddDoctor;
import com.sellevan.pregnancy.activity.AddFitness;
import com.sellevan.pregnancy.activity.AddLove;
import com.sellevan.pregnancy.activity.AddMood;
import com.sellevan.pregnancy.activity.AddNote;
import com.sellevan.pregnancy.activity.AddPill;
import com.sellevan.pregnancy.activity.AddPressure;
import com.sellevan.pregnancy.activity.AddSymp;
import com.sellevan.pregnancy.activity.AddTest;
import com.sellevan.pregnancy.activity.AddWeight;
import com.sellevan.pregnancy.holder.LogViewHolders;
import com.sellevan.pregnancy.type.LogItems;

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

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Calendar and diary as More's first row opens it (CalDiary, no extras): the month grid and the
 * diary list, each job as a new user does it, then the grid's rules and the week label.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CalDiaryTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opened fresh before each test and closed after it.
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
     * Fills each column a DIARY row needs: TIMESTAMP in milliseconds, DAT as "dd.MM.yyyy kk:mm"
     * text, the kind in VID and no reminder. Returns the new row id, which the edit Intents must
     * carry.
     */
    long insert(int vid, Calendar when, String title, int idSpr) {
        ContentValues cv = new ContentValues();
        cv.put("TIMESTAMP", when.getTimeInMillis());
        cv.put("DAT", DateFormat.format("dd.MM.yyyy kk:mm", when).toString());
        cv.put("VID", vid);
        cv.put("TITLE", title);
        cv.put("NOTIFI", 0);
        cv.put("TIME_NOTIFI", 0);
        cv.put("ID_SPR", idSpr);
        return db.insert("DIARY", null, cv);
    }

    /**
     * clear() zeroes the minutes, seconds and milliseconds, so the same arguments always give the
     * same instant. The month is 0-based: at(2025, 2, 10, 10) is 10 March 2025 at 10:00.
     */
    static Calendar at(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d, h, 0);
        return c;
    }

    /** Opened as More opens it, before MainActivity has ever run (its width still 0). */
    ActivityController<CalDiary> open() {
        // With width 0 the grid has to size its icons itself; the first test checks that they
        // still get a positive width.
        MainActivity.width = 0;
        ActivityController<CalDiary> c = Robolectric.buildActivity(CalDiary.class, new Intent(RuntimeEnvironment.getApplication(), CalDiary.class)).setup();
        idle();
        return c;
    }

    static CalendarView calendar(CalDiary a) {
        return (CalendarView) a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static Explore diary(CalDiary a) {
        ((BottomNavigationView) a.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_diary);
        idle();
        return (Explore) a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The grid cell of day d of the shown month. */
    static View cell(CalendarView f, int d) {
        // The 42 cells are six weeks. Days of the neighbouring months also fill cells, so both the
        // day number and the month must match.
        for (int i = 0; i < 42; i++)
            if (f.days_m[i] == f.calendar.get(Calendar.MONTH) && f.days[i] == d)
                return f.gridview.getChildAt(i);
        throw new AssertionError("no cell " + d);
    }

    static int icons(View cell, int row) {
        return ((ViewGroup) cell.findViewById(row)).getChildCount();
    }

    /**
     * A fast horizontal drag at y 200 within 40 ms: from right to left turns to the next month,
     * from left to right to the previous one.
     */
    static void fling(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
        idle();
    }

    static String month(Calendar c) {
        return DateFormat.format("MMM. yyyy", c).toString();
    }

    @Test
    public void calendarShowsTheMonthWithTodayWeeksAndMarksAndTurnsMonths() {
        Calendar now = Calendar.getInstance();
        Calendar menstr = (Calendar) now.clone();
        menstr.add(Calendar.DATE, -21);
        // A last period 21 days ago puts today in week 3, the number the srok view must show.
        db.execSQL("UPDATE SETT SET DATE_MENSTR=?", new Object[]{DateFormat.format("yyyy-MM-dd", menstr).toString()});
        insert(1, now, "Felt the first kick", 0);
        // A test entry with timestamp 0 has no reminder, yet it is still drawn as an icon next to
        // the note.
        insert(10, now, "{\"id_test\":1,\"timestamp\":0}", 0);

        ActivityController<CalDiary> c = open();
        CalDiary a = c.get();
        CalendarView f = calendar(a);
        assertEquals(month(now), a.toolbar.getTitle().toString());
        View today = cell(f, now.get(Calendar.DATE));
        assertEquals(ContextCompat.getColor(a, R.color.colorPrimary), ((ColorDrawable) today.findViewById(R.id.main).getBackground()).getColor());
        assertEquals("3", ((TextView) today.findViewById(R.id.srok)).getText().toString());
        assertEquals(View.VISIBLE, today.findViewById(R.id.srok).getVisibility());
        // the note and the test, each an icon of a positive size
        assertEquals(2, icons(today, R.id.ll1));
        assertTrue(((ViewGroup) today.findViewById(R.id.ll1)).getChildAt(0).getLayoutParams().width > 0);

        // The expected month after the fling is built from day 1, so adding a month cannot
        // overflow on dates such as the 31st.
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.DATE, 1);
        next.add(Calendar.MONTH, 1);
        fling(f.gridview, 300, 20);
        assertEquals(month(next), a.toolbar.getTitle().toString());
        shadowOf(a).clickMenuItem(R.id.prev);
        idle();
        assertEquals(month(now), a.toolbar.getTitle().toString());
        // After the two flings and the menu steps the grid is back on the current month, and
        // today's two icons are drawn again.
        assertEquals(2, icons(cell(f, now.get(Calendar.DATE)), R.id.ll1));
        fling(f.gridview, 20, 300);
        next.add(Calendar.MONTH, -2);
        assertEquals(month(next), a.toolbar.getTitle().toString());
        shadowOf(a).clickMenuItem(R.id.next);
        idle();
        assertEquals(month(now), a.toolbar.getTitle().toString());

        // the month pager's page before 31 March is February
        new com.sellevan.pregnancy.other.InfinitePagerAdapter(a.getSupportFragmentManager(), new CalendarView[]{f, new CalendarView(), new CalendarView()})
                .setCalendar(at(2025, 2, 31, 12), 0, 0, 0);
        assertEquals(month(at(2025, 1, 1, 0)), f.getCurrMonth());
    }

    @Test
    public void aTappedDayOpensEveryEntryKindForThatDayAndTheNewEntryShowsOnReturn() {
        ActivityController<CalDiary> c = open();
        CalDiary a = c.get();
        CalendarView f = calendar(a);
        Class<?>[] kinds = {AddNote.class, AddDoctor.class, AddSymp.class, AddWeight.class, AddPill.class,
                AddLove.class, AddMood.class, AddFitness.class, AddPressure.class, AddTest.class};
        Intent started = null, test = null;
        // Each of the ten kinds is chosen in turn from the sheet, last first. After the loop,
        // started holds the Intent for AddNote, item 0, and test holds the one for AddTest, item
        // 9.
        for (int k = kinds.length - 1; k >= 0; k--) {
            View day = cell(f, 15);
            f.gridview.performItemClick(day, f.gridview.indexOfChild(day), 0);
            idle();
            CustomBottomSheetDialogFragment sheet = (CustomBottomSheetDialogFragment) a.getSupportFragmentManager().findFragmentByTag("Dialog");
            // The sheet offers exactly as many kinds as the array lists.
            assertEquals(kinds.length, sheet.mRecyclerView.getAdapter().getItemCount());
            sheet.mRecyclerView.findViewHolderForAdapterPosition(k).itemView.performClick();
            idle();
            started = shadowOf(a).getNextStartedActivity();
            assertEquals(kinds[k].getName(), started.getComponent().getClassName());
            // id 0 opens a new entry; y, m and d are the tapped cell's date.
            assertEquals(0, started.getIntExtra("id", -1));
            assertEquals(f.calendar.get(Calendar.YEAR), started.getIntExtra("y", 0));
            assertEquals(f.calendar.get(Calendar.MONTH), started.getIntExtra("m", -1));
            assertEquals(15, started.getIntExtra("d", 0));
            if (k == 9) test = started;
        }
        // Only starting an editor adds nothing to the day.
        assertEquals(0, icons(cell(f, 15), R.id.ll1));

        AddNote note = Robolectric.buildActivity(AddNote.class, started).setup().get();
        ((EditText) note.findViewById(R.id.text)).setText("Scan booked");
        note.findViewById(R.id.save).performClick();
        // The lifecycle is run to stop and back, so the grid reloads its data on return and the
        // saved note appears.
        c.pause().stop().restart().start().resume();
        idle();
        assertEquals(1, icons(cell(f, 15), R.id.ll1));

        AddTest t = Robolectric.buildActivity(AddTest.class, test).setup().get();
        ((ViewGroup) t.findViewById(R.id.chip_cloud)).getChildAt(0).performClick();
        t.findViewById(R.id.save).performClick();
        c.pause().stop().restart().start().resume();
        idle();
        assertEquals(2, icons(cell(f, 15), R.id.ll1));
    }

    static RecyclerView.ViewHolder holder(Explore e, int position) {
        // Scrolls first, so the row is laid out and has a holder.
        e.recyclerView.scrollToPosition(position);
        idle();
        return e.recyclerView.findViewHolderForAdapterPosition(position);
    }

    static LogViewHolders row(Explore e, int position) {
        return (LogViewHolders) holder(e, position);
    }

    /**
     * items also holds month headers; only rows with vid_log 1 are entries.
     */
    static int entries(Explore e) {
        int n = 0;
        for (LogItems i : e.items) if (i.vid_log == 1) n++;
        return n;
    }

    @Test
    public void diaryListsEntriesNewestFirstPagesEditsAndDeletes() throws Exception {
        // The last period is 1 January 2025. An entry on 10 March is then 68 days later, 9 whole
        // weeks, shown as "9 w".
        db.execSQL("UPDATE SETT SET DATE_MENSTR='2025-01-01'");
        db.execSQL("INSERT INTO SPR (VID, NAME, ICON) VALUES (3, 'Glucose test', 0)");
        long note = insert(1, at(2025, 2, 10, 10), "Felt the first kick", 0);
        insert(1, at(2025, 2, 10, 9), "Slept well", 0);
        // a symptom and a sport deleted since from their lists
        insert(4, at(2025, 2, 10, 8), "{\"id_symp\":9999,\"intens\":2}", 0);
        insert(6, at(2025, 2, 10, 7), "{\"v1\":0,\"v2\":30}", 9999);
        long test = insert(10, at(2025, 2, 9, 7), "{\"id_test\":" + lastSprId() + ",\"timestamp\":0}", 0);
        insert(1, at(2024, 2, 5, 12), "A year before", 0);
        // The 50 older rows fill the first page, so the remaining 6 of the 56 entries can only
        // arrive by paging.
        for (int i = 0; i < 50; i++) insert(7, at(2023, 0, 1 + i, 12), "", 0);

        CalDiary a = open().get();
        Explore e = diary(a);
        assertEquals("Diary", a.toolbar.getTitle().toString());
        assertEquals(50, entries(e));
        // Newest first, grouped by month. Position 0 is the March 2025 header, 1 to 5 are that
        // month's entries, 6 is the March 2024 header and 7 is its entry.
        String[] shown = {"March 2025", "Felt the first kick", "Slept well", "Symptom", "Fitness", "Glucose test", "March 2024", "A year before"};
        for (int i = 0; i < shown.length; i++) {
            RecyclerView.ViewHolder h = holder(e, i);
            View t = h.itemView.findViewById(i == 0 || i == 6 ? R.id.header_id : R.id.title);
            assertEquals(shown[i], ((TextView) t).getText().toString());
        }
        assertEquals("10", row(e, 1).digit.getText().toString());
        assertEquals(View.VISIBLE, row(e, 1).digit.getVisibility());
        // Row 2 is on the same day as row 1, so only the first row of a day shows the day digit.
        assertEquals(View.INVISIBLE, row(e, 2).digit.getVisibility());
        assertEquals("9 w", row(e, 1).week.getText().toString());
        assertTrue(row(e, 1).icon.getDrawable() != null);

        // the next page comes when the end is reached, loaded on the main thread
        for (int i = 0; i < 50 && entries(e) < 56; i++) {
            int shownRows = e.items.size();
            e.recyclerView.scrollBy(0, 5000);
            Thread.sleep(100);
            assertEquals(shownRows, e.items.size());
            idle();
        }
        assertEquals(56, entries(e));
        e.recyclerView.scrollToPosition(0);
        idle();

        row(e, 1).itemView.performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(AddNote.class.getName(), edit.getComponent().getClassName());
        // An entry's row opens its editor with the DIARY row id in the id extra.
        assertEquals(note, edit.getIntExtra("id", 0));
        row(e, 5).itemView.performClick();
        edit = shadowOf(a).getNextStartedActivity();
        assertEquals(AddTest.class.getName(), edit.getComponent().getClassName());
        assertEquals(test, edit.getIntExtra("id", 0));

        // the filter's tenth row, Test, keeps the tests alone
        shadowOf(a).clickMenuItem(R.id.filter);
        idle();
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Test", filter.getListView().getAdapter().getItem(9));
        // Item 9 of the filter is Test, which keeps only VID 10. Choosing the same item again,
        // further down, clears that filter.
        filter.getListView().performItemClick(null, 9, 9);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Glucose test", row(e, 1).title.getText().toString());
        for (LogItems i : e.items) assertTrue(i.vid_log != 1 || i.vid == 10);
        shadowOf(a).clickMenuItem(R.id.filter);
        idle();
        filter = (AlertDialog) ShadowDialog.getLatestDialog();
        filter.getListView().performItemClick(null, 9, 9);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        row(e, 1).share.performClick();
        idle();
        // The share button opens a popup menu; menu1 is the delete entry, and its confirm dialog
        // must be accepted.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.menu1)
                menu.performItemClick(null, i, 0);
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, db.rawQuery("SELECT id FROM DIARY WHERE id=" + note, null).getCount());
        // After the delete, Slept well becomes the first row of 10 March and so shows the day
        // digit.
        assertEquals("Slept well", row(e, 1).title.getText().toString());
        assertEquals("10", row(e, 1).digit.getText().toString());
        assertEquals(View.VISIBLE, row(e, 1).digit.getVisibility());
    }

    /**
     * Looks up the id of the SPR row inserted last, so the test entry's JSON points to the Glucose
     * test row.
     */
    int lastSprId() {
        android.database.Cursor c = db.rawQuery("SELECT MAX(id) FROM SPR", null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    @Test
    public void theGridStartsOnTheChosenWeekdayForMonthsStartingOnEachDayAndHoldsTheirDays() {
        CalDiary a = open().get();
        CalendarView f = calendar(a);
        // 2025: Jun starts on a Sunday, Sep Monday, Apr Tuesday, Jan Wednesday, May Thursday,
        // Aug Friday, Feb Saturday
        int[] months = {5, 8, 3, 0, 4, 7, 1};
        for (int firstDay = 0; firstDay <= 1; firstDay++) {
            PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("first_day", firstDay).commit();
            // ui() rereads first_day: 0 starts the week on Sunday, 1 on Monday, and the first
            // header w1 must follow.
            f.ui();
            assertEquals(a.getString(firstDay == 1 ? R.string.mon : R.string.sun), ((TextView) f.calendarLayout.findViewById(R.id.w1)).getText().toString());
            for (int m : months) {
                f.calendar.set(2025, m, 1);
                f.calculate();
                Calendar first = at(f.days_y[0], f.days_m[0], f.days[0], 0);
                assertEquals(firstDay == 1 ? Calendar.MONDAY : Calendar.SUNDAY, first.get(Calendar.DAY_OF_WEEK));
                // Days from the first cell back to the 1st of the month; these lead days must stay
                // within 0 to 6.
                long before = (at(2025, m, 1, 0).getTimeInMillis() - first.getTimeInMillis()) / 86400000L;
                assertTrue(before >= 0 && before <= 6);
                int n = 0;
                for (int i = 0; i < 42; i++) if (f.days_m[i] == m) n++;
                assertEquals(at(2025, m, 1, 0).getActualMaximum(Calendar.DATE), n);
                assertEquals(month(at(2025, m, 1, 0)), f.getCurrMonth());
            }
        }
        // entries at the first cell's midnight and at the midnight after the last cell
        f.calendar.set(2025, 5, 1, 15, 30);
        f.calendar.set(Calendar.MILLISECOND, 500);
        f.calculate();
        // An entry at the first cell's midnight belongs to cell 0. The one at midnight after the
        // last cell lies outside the grid. Cell 0 must count exactly one note.
        insert(1, at(f.days_y[0], f.days_m[0], f.days[0], 0), "First cell", 0);
        Calendar after = at(f.days_y[41], f.days_m[41], f.days[41], 0);
        after.add(Calendar.DATE, 1);
        insert(1, after, "After the grid", 0);
        f.calendar.set(Calendar.MILLISECOND, 500);
        f.calculate();
        assertEquals(1, f.arr_cal.get(0).note);
    }

    @Test
    public void theWeekLabelCountsWholeWeeksFromTheLastPeriodAcrossDaylightSaving() {
        // Berlin has a spring clock change, which falls inside the 35 days from 1 March to 5
        // April. The zone is restored in finally so other tests keep their own zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // Entries after DATE_END or before DATE_MENSTR get no week label.
            db.execSQL("UPDATE SETT SET DATE_MENSTR='2025-03-01', DATE_END='2025-12-01'");
            insert(1, at(2025, 11, 2, 12), "After the end", 0);
            insert(1, at(2025, 3, 5, 12), "Week five", 0);
            insert(1, at(2025, 3, 4, 12), "Day before", 0);
            insert(1, at(2025, 2, 1, 12), "First day", 0);
            insert(1, at(2025, 1, 28, 12), "Before", 0);

            CalDiary a = open().get();
            assertEquals("2025-3-5", calendar(a).date_str.get(5));
            Explore e = diary(a);
            assertEquals(View.GONE, row(e, 1).week.getVisibility());
            // Rows: 0 December header, 1 After the end, 2 April header, 3 Week five, 4 Day before,
            // 5 March header, 6 First day, 7 February header, 8 Before. 5 April is 35 days after 1
            // March, so 5 w; 4 April is 34 days, so 4 w, whole weeks only.
            assertEquals("5 w", row(e, 3).week.getText().toString());
            assertEquals("4 w", row(e, 4).week.getText().toString());
            assertEquals("0 w", row(e, 6).week.getText().toString());
            assertEquals(View.GONE, row(e, 8).week.getVisibility());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
