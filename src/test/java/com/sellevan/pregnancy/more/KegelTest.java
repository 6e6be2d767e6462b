/*
 * Runs the Kegel screen and its history screen under Robolectric and checks both against the KEGEL
 * table. customLevel() walks the level dialog to its last entry and fills the editor, and layout()
 * gives a RecyclerView a size so that it creates its rows. The first test runs a real-time session
 * of 2 × (2 s + 1 s), watching each tick through the time field, then reads the stored row, the
 * history list and the chart. The other tests cover the custom level's editor and deleting from
 * the history.
 */
package com.sellevan.pregnancy.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BarDataSet;
import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.Help;
import com.sellevan.pregnancy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The Kegel trainer and its history, as the home list and the "more" link open them. */
@RunWith(RobolectricTestRunner.class)
public class KegelTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(View v) {
        // A RecyclerView creates children only during layout; 720 wide and up to 9000 high lets
        // every row the adapter has be laid out.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 720, v.getMeasuredHeight());
    }

    /** Picks the custom level in the level dialog and gives it repetitions, squeeze and relax. */
    private static void customLevel(Kegel kegel, int times, int squeeze, int relax) {
        kegel.findViewById(R.id.level).performClick();
        idle();
        AlertDialog levels = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = levels.findViewById(R.id.recycler);
        layout(list);
        // There are sixteen levels, and index 15, the last one, is the custom level that the
        // editor belongs to.
        assertEquals(16, list.getAdapter().getItemCount());
        list.getChildAt(15).performClick();
        idle();
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.autotext)).setText("" + times);
        ((EditText) custom.findViewById(R.id.autotext2)).setText("" + squeeze);
        ((EditText) custom.findViewById(R.id.autotext3)).setText("" + relax);
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aSessionCountsDownItsPhasesAndIsStored() throws Exception {
        Kegel kegel = Robolectric.buildActivity(Kegel.class).setup().get();
        // The phone plays the raw cue sounds; here the media player is told they are 0.2 s long.
        for (int cue : new int[]{R.raw.crystal_lock, R.raw.crystal_unlock})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + kegel.getPackageName() + "/" + cue),
                    new ShadowMediaPlayer.MediaInfo(200, 0));
        final View k = kegel.findViewById(android.R.id.content);
        // A new user starts on level 1: 8 times 3 s squeeze + 3 s relax.
        assertEquals("Level 1", text(k, R.id.name_level2));
        // Shown as squeeze - relax x repetitions; the time left is (3 + 3) × 8 = 48 s.
        assertEquals("3 - 3 x 8", text(k, R.id.name_level));
        assertEquals("Time left 48 s", text(k, R.id.time));

        customLevel(kegel, 2, 2, 1);
        assertEquals("Custom level", text(k, R.id.name_level2));
        // With 2 repetitions of 2 s squeeze and 1 s relax, the time left is (2 + 1) × 2 = 6 s.
        assertEquals("2 - 1 x 2", text(k, R.id.name_level));
        assertEquals("Time left 6 s", text(k, R.id.time));

        // One tick a second; each tick ends by showing the time left, so the phase is read then.
        final List<String> seen = new ArrayList<>();
        ((TextView) k.findViewById(R.id.time)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Records the phase label, its count and the new time text as one entry, so each
                // tick adds exactly one entry to seen.
                seen.add(text(k, R.id.act) + " " + text(k, R.id.count) + ", " + s);
            }
        });
        kegel.findViewById(R.id.start).performClick();
        // While a session runs, the start button reads Stop.
        assertEquals("Stop", text(k, R.id.start));
        // The session's ticks come in real time, so the loop keeps running queued main-looper work
        // and sleeping until session is cleared. The 15 s deadline turns a session that never ends
        // into failed checks instead of a hung test.
        long end = System.currentTimeMillis() + 15000;
        while (kegel.session != null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // Each phase counts down from its length and the cycle starts again; the last tick stores
        // the session and shows the full time again.
        assertEquals("[Squeeze 2, Time left 6 s, Squeeze 1, Time left 5 s, Relax 1, Time left 4 s, "
                + "Squeeze 2, Time left 3 s, Squeeze 1, Time left 2 s, Relax 1, Time left 1 s, Relax 1, Time left 6 s]",
                seen.toString());
        // Six ticks for the six seconds, each phase counting down from its length (Squeeze 2,
        // Squeeze 1, Relax 1, twice over), then a seventh that stores the session, repeats Relax 1
        // and shows the full 6 s; after it the button reads Start again.
        assertEquals("Start", text(k, R.id.start));

        SQLiteDatabase db = new DB(kegel).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT TIME, ID_LEVEL FROM KEGEL", null);
        // One session is stored. It lasts the 6 s it ran, with ID_LEVEL 15, the index of the
        // custom level picked in the dialog.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(6, c.getInt(0));
        assertEquals(15, c.getInt(1));
        c.close();
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        // The end of a session shows a dialog whose message is the next string.
        assertEquals(kegel.getString(R.string.next), text(done.findViewById(android.R.id.content), android.R.id.message));

        // The list shows the session, and today's bar (the last of 30) holds its seconds.
        RecyclerView list = kegel.findViewById(R.id.listview);
        layout(list);
        // A duration under a minute reads as seconds with an s, and the level column shows the
        // custom level's name.
        assertEquals("6s", text(list.getChildAt(0), R.id.t3));
        assertEquals("Custom level", text(list.getChildAt(0), R.id.t4));
        BarDataSet bars = (BarDataSet) kegel.chart2.getData().getDataSets().get(0);
        // The chart's first data set has 30 bars with today's at index 29, and that bar holds the
        // 6 s just stored.
        BarEntry today = bars.getValues().get(29);
        assertEquals(6f, today.getY(), 0f);

        shadowOf(kegel).clickMenuItem(R.id.help);
        Intent help = shadowOf(kegel).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        // Help opens with key 2 for this screen.
        assertEquals(2, help.getIntExtra("key", 0));
    }

    @Test
    public void theCustomLevelKeepsItsTimesWhenItsEditorIsCancelledOrLeftEmpty() {
        Kegel kegel = Robolectric.buildActivity(Kegel.class).setup().get();
        View k = kegel.findViewById(android.R.id.content);
        kegel.findViewById(R.id.level).performClick();
        idle();
        RecyclerView list = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.recycler);
        layout(list);
        // Opens the custom editor, which the next line cancels.
        list.getChildAt(15).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The custom level's stored times: 10 times 3 s squeeze + 3 s relax.
        assertEquals("Custom level", text(k, R.id.name_level2));
        // Cancelling still selects the custom level, shown with its stored times: 10 × (3 + 3) =
        // 60 s.
        assertEquals("Time left 60 s", text(k, R.id.time));

        // An emptied field changes nothing.
        customLevel(kegel, 2, 2, 1);
        kegel.findViewById(R.id.level).performClick();
        idle();
        list = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.recycler);
        layout(list);
        list.getChildAt(15).performClick();
        idle();
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.autotext)).setText("");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After a save of 2, 2, 1, an editor saved with the repetitions field emptied leaves the
        // time at (2 + 1) × 2 = 6 s, so the stored level is not altered.
        assertEquals("Time left 6 s", text(k, R.id.time));
    }

    @Test
    public void moreKegelListsNewestFirstAndDeletesAfterConfirming() {
        // Rows go straight into the table through the application context before the history
        // screen opens.
        SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        long day = 86400000L;
        for (int i = 0; i < 2; i++) {
            ContentValues v = new ContentValues();
            // i = 0 is two days old, with 48 s at level index 0; i = 1 is one day old, with 48 +
            // 77 = 125 s at level index 1.
            v.put("DAT", System.currentTimeMillis() - (2 - i) * day);
            v.put("DAT_STR", "x");
            v.put("TIME", 48 + i * 77);
            v.put("ID_LEVEL", i);
            db.insert("KEGEL", null, v);
        }
        MoreKegel more = Robolectric.buildActivity(MoreKegel.class).setup().get();
        RecyclerView list = more.findViewById(R.id.listview);
        layout(list);
        // Newest first: the one-day-old row comes first, its 125 s shown as 2min 5s and its level
        // index 1 shown as Level 2.
        assertEquals("2min 5s", text(list.getChildAt(0), R.id.t3));
        assertEquals("Level 2", text(list.getChildAt(0), R.id.t4));
        assertEquals("48s", text(list.getChildAt(1), R.id.t3));

        // A tap on a row asks for confirmation, and the positive button deletes the row.
        list.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Cursor c = db.rawQuery("SELECT TIME FROM KEGEL", null);
        assertEquals(1, c.getCount());
        c.close();
        // Laid out again so the list rebuilds its rows after the deletion; only the older 48 s
        // session is left.
        layout(list);
        assertEquals(1, list.getChildCount());
        assertEquals("48s", text(list.getChildAt(0), R.id.t3));

        shadowOf(more).clickMenuItem(R.id.help);
        // The history's help opens with the same key 2 as the Kegel screen.
        assertEquals(2, shadowOf(more).getNextStartedActivity().getIntExtra("key", 0));
    }
}
