/*
 * Drives the BabyNames screen under Robolectric against a LocalServer stub. It checks what the
 * screen asks get_names.php for and what it then shows. Each test builds the activity and waits on
 * loaded() for one more names request to be answered. It reads that request's query through
 * filters() and the shown list through names() and row(). These helpers share the screen and
 * server fields, so screen must be set before loaded(), names() or row() is called. Likes and
 * bookmarks are checked in the BABY_NAMES table, and one test swaps the server's names route to
 * delay later pages.
 */
package com.sellevan.pregnancy.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sellevan.pregnancy.NewsNet.until;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevan.pregnancy.DB;
import com.sellevan.pregnancy.R;
import com.sellevan.pregnancy.products.ProductNames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import stubserver.LocalServer;

/** Baby names as the home list opens them (no extras), with the names server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BabyNamesTest {

    LocalServer server;
    BabyNames screen;

    @Before
    public void start() throws Exception {
        // The request log is cleared so the counts taken by asked() start at zero in every test.
        server = LocalServer.start();
        server.received.clear();
    }


    /** The calls to get_names.php so far. */
    List<LocalServer.Request> asked() {
        List<LocalServer.Request> out = new ArrayList<>();
        // The log is locked while it is copied, since the server may append to it while the test
        // reads it.
        synchronized (server.received) {
            for (LocalServer.Request r : server.received) if (r.path.endsWith("get_names.php")) out.add(r);
        }
        return out;
    }

    /** Waits for the answer to one more names request and gives that request. */
    LocalServer.Request loaded(int before) throws Exception {
        // Both conditions are needed: the count shows the request went out, and the hidden
        // progress bar shows its answer was applied. The request returned is the one at index
        // before, so loaded(0) gives the first request and loaded(2) the third.
        until(() -> asked().size() > before && screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return asked().get(before);
    }

    static String filters(LocalServer.Request r) {
        // Parameters come in a fixed order with an empty string for any that is missing, so one
        // assertEquals checks every filter at once. For example, the first load with no filter
        // reads lang=2 sort=0 k=0 g=0 l=- start=0 q=.
        return "lang=" + r.get("lang", "") + " sort=" + r.get("sort", "") + " k=" + r.get("k", "") + " g=" + r.get("g", "")
                + " l=" + r.get("l", "") + " start=" + r.get("start", "") + " q=" + r.get("q", "");
    }

    String names() {
        StringBuilder s = new StringBuilder();
        // Names are joined by commas with no spaces, and a null entry is written as the ellipsis
        // so it still shows up in the string.
        for (ProductNames n : screen.item_names) s.append(s.length() > 0 ? "," : "").append(n == null ? "…" : n.name);
        return s.toString();
    }

    void pick(int viewId, int item) {
        screen.findViewById(viewId).performClick();
        // Acts on the latest AlertDialog, so the click on viewId must have opened a list dialog.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    }

    RecyclerView.ViewHolder row(int position) {
        RecyclerView list = screen.findViewById(R.id.list);
        // The list is measured and laid out by hand at 720 by 1200 so that its view holders exist.
        // A position outside that area gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list.findViewHolderForAdapterPosition(position);
    }

    MenuItem menu(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void namesArePagedAndFilteredByGenderSortAndLetter() throws Exception {
        screen = Robolectric.buildActivity(BabyNames.class).setup().get();
        // In the default locale requests carry lang=2, against lang=1 under the ru qualifier
        // below.
        assertEquals("lang=2 sort=0 k=0 g=0 l=- start=0 q=", filters(loaded(0)));
        assertEquals(20, screen.item_names.size());
        assertTrue(names().startsWith("Ava,Freya,Liam,Matthew,")); // most liked first
        assertEquals(View.GONE, screen.findViewById(R.id.ll2).getVisibility()); // origins only in Russian

        // Scrolling to the end asks for the next page from the names already shown.
        row(0);
        ((RecyclerView) screen.findViewById(R.id.list)).scrollBy(0, 5000);
        // row(0) lays the list out first so the scroll can reach its end. The start=20 offset
        // equals the 20 names already held.
        assertEquals("lang=2 sort=0 k=0 g=0 l=- start=20 q=", filters(loaded(1)));
        // The second page is appended, so the list grows from 20 to 40 names.
        until(() -> screen.item_names.size() == 40);

        // Gender item 2 starts over at start=0 and replaces the 40 names instead of adding to
        // them.
        pick(R.id.ll, 2);
        assertEquals("lang=2 sort=0 k=0 g=2 l=- start=0 q=", filters(loaded(2)));
        until(() -> screen.item_names.size() == 20);
        for (ProductNames n : screen.item_names) assertEquals(2, n.gender);

        // Sort item 1 makes the letter list lv visible and starts from the letter A.
        pick(R.id.ll3, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lv).getVisibility());
        assertEquals("lang=2 sort=1 k=0 g=2 l=A start=0 q=", filters(loaded(3)));
        until(() -> names().equals("Alice,Amelia,Anna,Ava"));
        // A tap on the letter list sends a new first-page request in which only l changes.
        shadowOf((android.widget.ListView) screen.findViewById(R.id.lv)).performItemClick(4);
        assertEquals("lang=2 sort=1 k=0 g=2 l=E start=0 q=", filters(loaded(4)));
        until(() -> names().equals("Ella,Emily,Emma"));
        // row(2) is the third of Ella, Emily, Emma; the subname view shows that name's
        // description.
        assertEquals("Emma", ((TextView) row(2).itemView.findViewById(R.id.listitem_name)).getText().toString());
        assertEquals("Whole, universal", ((TextView) row(2).itemView.findViewById(R.id.listitem_subname)).getText().toString());
    }

    @Test
    public void aLikedNameIsCountedAndKeptAmongTheBookmarks() throws Exception {
        screen = Robolectric.buildActivity(BabyNames.class).setup().get();
        loaded(0);
        // The search action is expanded first so that searchView is usable. Submitting li sends
        // q=li with every other filter at its default.
        menu(R.id.menu_search).expandActionView();
        screen.searchView.setQuery("li", true);
        assertEquals("lang=2 sort=0 k=0 g=0 l=- start=0 q=li", filters(loaded(1)));
        until(() -> names().equals("Liam,Lily,Oliver,Amelia,William,Alice,Felix,Olivia"));
        // While search results are shown, the scroll view that holds the filters is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.scroll).getVisibility());

        // The heart goes to the server first; its yes stores the name here.
        assertEquals("12", ((TextView) row(0).itemView.findViewById(R.id.text_like)).getText().toString());
        row(0).itemView.findViewById(R.id.ll_like).performClick();
        SQLiteDatabase db = new DB(screen).getReadableDatabase();
        // The wait is on the table, because the row is stored only once the like request has been
        // answered.
        until(() -> DatabaseCount(db) == 1);
        // The newest request in the whole log is the like, sent with flag 1 and the name's id.
        LocalServer.Request like = server.received.get(server.received.size() - 1);
        assertEquals("/files/set_like_name.php", like.path);
        assertEquals("1", like.get("flag", ""));
        assertEquals("1", like.get("id", ""));
        assertEquals("13", ((TextView) row(0).itemView.findViewById(R.id.text_like)).getText().toString());

        // Bookmarks are read from the phone alone.
        menu(R.id.menu_search).collapseActionView();
        // Closing the search reloads the unfiltered list as the third names request, and it must
        // be waited for before the bookmarks are opened.
        loaded(2);
        shadowOf(screen).clickMenuItem(R.id.bookmark);
        assertEquals("Liam", names());
        // The count staying at 3 shows that the bookmark list made no get_names.php call.
        assertEquals(3, asked().size());
        row(0).itemView.findViewById(R.id.ll_like).performClick();
        // Unliking from the bookmark list removes the stored row and sends flag 0.
        until(() -> DatabaseCount(db) == 0);
        assertEquals("0", server.received.get(server.received.size() - 1).get("flag", ""));
        db.close();
    }

    /**
     * Counts every stored row of BABY_NAMES, whatever its values, and closes the cursor before
     * returning.
     */
    static int DatabaseCount(SQLiteDatabase db) {
        Cursor c = db.query("BABY_NAMES", null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    @Config(qualifiers = "ru")
    public void inRussianNamesAreFilteredByOriginAndHaveTheirPage() throws Exception {
        screen = Robolectric.buildActivity(BabyNames.class).setup().get();
        loaded(0);
        // Under the ru qualifier the origin filter ll2 is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll2).getVisibility());
        pick(R.id.ll2, 2);
        // Origin item 2 is sent as k=2 with lang=1.
        assertEquals("lang=1 sort=0 k=2 g=0 l=- start=0 q=", filters(loaded(1)));
        until(() -> names().equals("Anastasia,Aleksandr,Dmitry,Polina"));
        // In this list the subtitle joins origin and meaning with a middle dot.
        assertEquals("Greek · Resurrection", ((TextView) row(0).itemView.findViewById(R.id.listitem_subname)).getText().toString());

        // A tap shows the name's page from the names site.
        row(0).itemView.performClick();
        // Robolectric's WebView fetches nothing, so the loaded URL is read from its shadow and
        // opened separately below.
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.web);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("http://names-site.example/name/53.html", url);
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes next() return the whole body in one piece.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Resurrection"));
        }

        // A search looks through every origin again, as its label says.
        ShadowDialog.getLatestDialog().dismiss();
        menu(R.id.menu_search).expandActionView();
        screen.searchView.setQuery("ol", true);
        // The search request goes back to k=0 even though an origin was picked before.
        assertEquals("lang=1 sort=0 k=0 g=0 l=- start=0 q=ol", filters(loaded(2)));
        until(() -> names().equals("Olga,Oleg,Polina"));
        // The origin label t_ll2 still holds text after the search.
        assertFalse(((TextView) screen.findViewById(R.id.t_ll2)).getText().toString().isEmpty());
    }

    @Test
    public void aFilterPickedWhileTheNextPageLoadsShowsOnlyItsOwnNames() throws Exception {
        screen = Robolectric.buildActivity(BabyNames.class).setup().get();
        loaded(0);
        // The next page is answered late, after the filter below has been picked.
        final LocalServer.Handler list = server.routes.get("downloads.example/files/get_names.php");
        // Wraps the stored handler so that only later pages (start above 0) wait 500 ms. This lets
        // the new filter's first page arrive before the stale page.
        server.routes.put("downloads.example/files/get_names.php", r -> {
            if (r.getInt("start", 0) > 0) Thread.sleep(500);
            return list.handle(r);
        });
        try {
            row(0);
            ((RecyclerView) screen.findViewById(R.id.list)).scrollBy(0, 5000);
            // Idling the main looper lets the scroll's page request go out before the filter is
            // picked.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            pick(R.id.ll, 2);
            // The three requests are the first load, the delayed page and the gender filter.
            until(() -> asked().size() == 3);
            // One second is longer than the 500 ms delay, so the stale page has been answered
            // before the progress bar check.
            Thread.sleep(1000);
            until(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        } finally {
            // The handler is restored in finally, so the delay stays in place even if a wait
            // throws but ends with this test.
            server.routes.put("downloads.example/files/get_names.php", list);
        }
        // Twenty names, all of gender 2, show that the late page was not added to the filtered
        // list.
        assertEquals(20, screen.item_names.size());
        for (ProductNames n : screen.item_names) assertEquals(2, n.gender);
    }

    @Test
    public void scrollingThroughTheBookmarksListsEachOnce() throws Exception {
        SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Thirty bookmarks, more than one page of 20, are written straight to the table before the
        // screen opens.
        for (int i = 0; i < 30; i++) {
            ContentValues v = new ContentValues();
            v.put("ID_NAME", 1000 + i);
            v.put("NAME", "Name " + i);
            v.put("KAT", 1);
            v.put("GENDER", 1);
            v.put("DESCR", "");
            v.put("LINK", "");
            db.insert("BABY_NAMES", null, v);
        }
        // The handle is closed before the activity starts, because the activity opens the database
        // itself.
        db.close();
        screen = Robolectric.buildActivity(BabyNames.class).setup().get();
        loaded(0);
        shadowOf(screen).clickMenuItem(R.id.bookmark);
        row(0);
        ((RecyclerView) screen.findViewById(R.id.list)).scrollBy(0, 5000);
        // Scrolling to the end of the bookmarks must not append them again, so the count stays at
        // 30.
        assertEquals(30, screen.item_names.size());
    }
}
