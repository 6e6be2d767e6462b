/*
 * Tests write pregnancy dates into the SETT table of the app's DB, then build MainActivity or run
 * the widget service and compare what they show. home(daysAgo, intent) stores a last-period date
 * daysAgo back and a due date 280 days after it; home(daysAgo) first stores unit_w 0, so no unit
 * choice is pending. Other tests tap the tool list, menu and bottom navigation and check which
 * screen starts, feed Premium a paid and an unpaid answer, and make the widget draw its progress,
 * twice across a daylight-saving change.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevan.pregnancy.camera.ListPhotos;
import com.sellevan.pregnancy.more.BabyNames;
import com.sellevan.pregnancy.more.Budget;
import com.sellevan.pregnancy.more.Contrataction;
import com.sellevan.pregnancy.more.HospitalBag;
import com.sellevan.pregnancy.more.Kegel;
import com.sellevan.pregnancy.more.KickCounter;
import com.sellevan.pregnancy.more.Music;
import com.sellevan.pregnancy.more.Weight;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import stubserver.LocalServer;

/** Premium, the widget, and the home screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Gives the last period daysAgo days back (and the due date 280 days on), then starts the app. */
    private static MainActivity home(int daysAgo, Intent intent) {
        // Dates are counted from today in the default time zone, so the expected texts stay fixed
        // whenever the test runs.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        ContentValues cv = new ContentValues();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        cv.put("DATE_MENSTR", format.format(c.getTime()));
        // From daysAgo 91 this lands 189 days ahead, the "189 days left" the boundary table
        // expects.
        c.add(Calendar.DATE, 280);
        cv.put("DATE_PDR", format.format(c.getTime()));
        // A null where clause updates every SETT row; update adds none, so this relies on the DB
        // already holding its settings row.
        new DB(RuntimeEnvironment.getApplication()).getWritableDatabase().update("SETT", cv, null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work the activity posted during setup, so the texts are final before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static MainActivity home(int daysAgo) {
        // commit rather than apply writes synchronously, so the activity built next already reads
        // unit 0.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("unit_w", 0).commit();
        return home(daysAgo, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void weekTrimesterAndDaysLeftAtTheirBoundaries() {
        // Each row is days since the last period, the week line, the days-left line and the
        // progress bar value. 91 is exactly 13 weeks and still 1st trimester while 92 starts the
        // 2nd; 189 is 27 weeks and 190 starts the 3rd; at 300 days the days left stay at 0 and
        // progress stays at 40.
        Object[][] cases = {
                {0, "0 weeks + 0 days, 1st trimester", "280 days left", 0},
                {91, "13 weeks + 0 days, 1st trimester", "189 days left", 13},
                {92, "13 weeks + 1 day, 2nd trimester", "188 days left", 13},
                {189, "27 weeks + 0 days, 2nd trimester", "91 days left", 27},
                {190, "27 weeks + 1 day, 3rd trimester", "90 days left", 27},
                {280, "40 weeks + 0 days, 3rd trimester", "0 days left", 40},
                {300, "42 weeks + 0 days, 3rd trimester", "0 days left", 40}};
        for (Object[] c : cases) {
            MainActivity main = home((Integer) c[0]);
            assertEquals(c[1], text(main, R.id.textView));
            assertEquals(c[2], text(main, R.id.textView3));
            // Progress is whole weeks as a float with no tolerance: 190 days gives 27, not 27.14.
            assertEquals((float) (Integer) c[3], ((com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar) main.findViewById(R.id.progress)).getProgress(), 0f);
        }
    }

    /** The home screen's week line with these stored start, due and birth dates. */
    private static String week(String menstr, String pdr, String end) {
        ContentValues cv = new ContentValues();
        cv.put("DATE_MENSTR", menstr);
        cv.put("DATE_PDR", pdr);
        cv.put("DATE_END", end);
        new DB(RuntimeEnvironment.getApplication()).getWritableDatabase().update("SETT", cv, null, null);
        // No idle after setup, so the texts read are those set while the activity was built.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return text(main, R.id.textView) + " | " + text(main, R.id.textView2);
    }

    @Test
    public void oddDatesStillShowTheProgress() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("unit_w", 0).commit();
        // An empty due date shows "-" instead of a date.
        assertTrue(week("2026-03-01", "", "").endsWith(" | Due date: -"));
        // A birth date before the start date gives 0 weeks and 0 days, not a negative count, and
        // the second line turns to the date of birth.
        assertEquals("0 weeks + 0 days, 1st trimester | Date of birth : 01 Feb 2026", week("2026-03-01", "", "2026-02-01"));
        TimeZone zone = TimeZone.getDefault();
        // In this zone the span between the two stored dates is an hour short of 14 whole days, so
        // "2 weeks + 0 days" holds only if calendar days are counted.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // the clocks went forward on 8 March 2026
            assertEquals("2 weeks + 0 days, 1st trimester | Date of birth : 15 Mar 2026", week("2026-03-01", "", "2026-03-15"));
        } finally {
            // Restored in finally so a failed assertion leaves no other test in this zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theUnitIsAskedOnce() {
        // Built without home(daysAgo), so unit_w is unset and the unit dialog appears.
        MainActivity main = home(50, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking list item 1 and confirming must store 1 under unit_w.
        shadowOf(dialog.getListView()).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("unit_w", -1));
        // A second launch must show no further dialog, now that unit_w is stored.
        int shown = ShadowDialog.getShownDialogs().size();
        home(50, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void eachToolRowAndMenuItemOpensItsScreen() {
        MainActivity main = home(50);
        RecyclerView list = main.findViewById(R.id.recycler);
        // Measured and laid out 5000 px tall so all twelve rows get view holders; rows not laid
        // out would make findViewHolderForAdapterPosition return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        // Listed in adapter order: row i must start screens[i].
        Class<?>[] screens = {CalDiary.class, Weight.class, ListPhotos.class, Kegel.class, KickCounter.class, Contrataction.class,
                Music.class, HospitalBag.class, BabyNames.class, Budget.class, Rss.class, Premium.class};
        for (int i = 0; i < screens.length; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            // getNextStartedActivity consumes the intent it returns, so each check sees only the
            // start from its own row.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.reminder);
        assertEquals(NotificationList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.sett);
        // Settings here is the app's own activity in this package; android.provider.Settings is
        // not imported in this file.
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNavigationSwitchesSectionsAndThePushAndMusicIntentsLeadOn() throws Exception {
        LocalServer.start();
        MainActivity main = home(50);
        Class<?>[] sections = {Pin.class, Forum.class, More.class};
        int[] items = {R.id.news, R.id.forum, R.id.today};
        String[] titles = {"News", "Forum", android.text.format.DateFormat.format(main.getString(R.string.date_format2), Calendar.getInstance()).toString()};
        for (int i = 0; i < items.length; i++) {
            // Selecting the item runs the navigation listener as a tap would; the idle lets the
            // fragment transaction commit before the container is read.
            main.navigation.setSelectedItemId(items[i]);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(sections[i], shown.getClass());
            assertEquals(titles[i], main.getTitle().toString());
        }

        // A "post" action with an id_post extra must open LogNotifi in the container and leave the
        // forum tab selected.
        MainActivity fromPush = home(50, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("post").putExtra("id_post", "5"));
        assertTrue(fromPush.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LogNotifi);
        assertEquals(R.id.forum, fromPush.navigation.getSelectedItemId());

        // The music action must go straight on to the Music screen.
        MainActivity fromMusic = home(50, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Constants.ACTION.MAIN_ACTION));
        assertEquals(Music.class.getName(), shadowOf(fromMusic).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void premiumAnswersUnpaidAndAdsStay() {
        Premium premium = Robolectric.buildActivity(Premium.class).setup().get();
        assertEquals(View.VISIBLE, premium.buy.getVisibility());
        // With no store answering in the test, buying shows prem_unavailable, RemAds stays 0 and
        // the buy button stays visible.
        premium.buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(premium.getString(R.string.prem_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(premium).getInt("RemAds", 0));
        assertEquals(View.VISIBLE, premium.buy.getVisibility());
    }

    @Test
    public void anOwnedPurchaseRemovesTheAds() throws Exception {
        // onPurchasesUpdated is called directly with OK and one purchase whose token is "t-1"; it
        // must store that token, set RemAds to 1 and hide buy.
        Premium premium = Robolectric.buildActivity(Premium.class).setup().get();
        // Only a test plays the store that answers paid.
        premium.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(
                new Purchase("{\"productId\":\"premium\",\"purchaseToken\":\"t-1\"}", "")));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(premium).getInt("RemAds", 0));
        assertEquals("t-1", premium.getSharedPreferences(Helper.SHARED_PREF, 0).getString(Helper.PURCHASE_TOKEN, ""));
        assertEquals(View.GONE, premium.buy.getVisibility());
    }

    @Test
    public void theWidgetShowsTheProgress() {
        Calendar menstr = Calendar.getInstance();
        menstr.add(Calendar.DATE, -100);
        ContentValues cv = new ContentValues();
        cv.put("DATE_MENSTR", new SimpleDateFormat("yyyy-MM-dd").format(menstr.getTime()));
        // Only the period start is stored, 100 days back.
        new DB(RuntimeEnvironment.getApplication()).getWritableDatabase().update("SETT", cv, null, null);

        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Creating the widget makes its provider start UpdateWidgetService; Robolectric only
        // records that start, so the test runs the service below.
        int id = shadowOf(manager).createWidget(MyWidgetProvider.class, R.layout.widget);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateWidgetService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(UpdateWidgetService.class, started).create().startCommand(0, 1);

        View widget = shadowOf(manager).getViewFor(id);
        // 100 days is 14 × 7 + 2, and 280 - 100 leaves 180 days.
        assertEquals("14 weeks + 2 days", ((TextView) widget.findViewById(R.id.week)).getText().toString());
        assertTrue(((TextView) widget.findViewById(R.id.days_left)).getText().toString().startsWith("180 "));

        // cv still holds DATE_MENSTR, which is overwritten; DATE_END adds a birth date 14 calendar
        // days later, across the zone's clock change.
        cv.put("DATE_MENSTR", "2026-03-01");
        cv.put("DATE_END", "2026-03-15");
        new DB(RuntimeEnvironment.getApplication()).getWritableDatabase().update("SETT", cv, null, null);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // the clocks went forward on 8 March 2026
            Robolectric.buildService(UpdateWidgetService.class, started).create().startCommand(0, 2);
        } finally {
            TimeZone.setDefault(zone);
        }
        // Read after the zone is restored; the view was already drawn while New York was the
        // default.
        assertEquals("2 weeks + 0 days", ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.week)).getText().toString());
    }
}
