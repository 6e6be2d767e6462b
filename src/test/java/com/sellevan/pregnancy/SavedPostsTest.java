/*
 * Tests LikePost, the saved posts read from the LIKE_POST table, and FindPost, the search sent to
 * the server, under Robolectric against LocalServer. start() clears the server's request log and
 * runs MainActivity once, as the app's start. LikePost is fed by rows written straight into the
 * database with save(); FindPost is driven by typing into its toolbar SearchView and then letting
 * the main looper's clock run, since a typed query is only sent after time passes. Requests are
 * read back through NewsNet.calls and NewsNet.last on SEARCH, and volleyThreads counts request
 * threads to show a new query starts none.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;

import com.sellevan.pregnancy.post.RVAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

import stubserver.LocalServer;

/** Saved posts (LikePost) and the search (FindPost), as Rss's menu opens them (no extras). */
@RunWith(RobolectricTestRunner.class)
public class SavedPostsTest {
    /**
     * Key for NewsNet.calls and NewsNet.last, which give the search requests the server received.
     */
    private static final String SEARCH = "www.app-backend.example/search.php";

    @Before
    public void start() throws Exception {
        LocalServer.start().received.clear();
        // The app's start, from where Rss opens these; with no dates yet it sends the user to PDR first.
        shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
    }

    /**
     * Writes a minimal LIKE_POST row; every row gets the same DAT, so any order LikePost shows
     * cannot come from the date.
     */
    private static void save(SQLiteDatabase db, int id, String title) {
        ContentValues cv = new ContentValues();
        cv.put("ID_POST", id);
        cv.put("TITLE", title);
        cv.put("POST", "");
        cv.put("LINK", "");
        cv.put("IMG", "");
        cv.put("KAT", 1);
        cv.put("NAME", "");
        cv.put("DAT", "2024-01-01 00:00:00");
        db.insert("LIKE_POST", null, cv);
    }

    /**
     * Idles first so the toolbar menu exists before its search item's action view is looked up.
     */
    private static SearchView search(FindPost find) {
        shadowOf(Looper.getMainLooper()).idle();
        return (SearchView) find.toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * Counts live threads whose class is in Volley's package, such as its dispatcher threads; a
     * count taken before a second query is compared with one taken after.
     */
    private static int volleyThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().startsWith("com.android.volley.")) n++;
        return n;
    }

    @Test
    public void savedPostsListNewestFirstAndUnlikeRemovesTheRow() {
        // A separate connection to the same database LikePost reads; the rows are written before
        // LikePost is built.
        SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        save(db, 8, "older");
        save(db, 2, "newer");
        LikePost saved = Robolectric.buildActivity(LikePost.class).setup().get();
        // Id 8 was saved before id 2, yet 2 is listed first.
        assertEquals(2, saved.personList.get(0).id);
        assertEquals(8, saved.personList.get(1).id);

        ((RVAdapter.PersonViewHolder) saved.rv.findViewHolderForAdapterPosition(0)).like.performClick();
        // Unliking removes only that post's row; id 8 stays.
        assertEquals(0, db.rawQuery("SELECT * FROM LIKE_POST WHERE ID_POST=2", null).getCount());
        assertEquals(1, db.rawQuery("SELECT * FROM LIKE_POST WHERE ID_POST=8", null).getCount());

        // Up (home) finishes the screen without starting another.
        assertTrue(shadowOf(saved).clickMenuItem(android.R.id.home));
        assertTrue(saved.isFinishing());
        assertNull(shadowOf(saved).getNextStartedActivity());
    }

    @Test
    public void searchFindsPostsByTextAfterThreeCharacters() throws Exception {
        FindPost find = Robolectric.buildActivity(FindPost.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = (SearchView) find.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // "bac" is three characters: even after 2 seconds of clock time no search request is sent.
        search.setQuery("bac", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, NewsNet.calls(SEARCH).size());

        // A longer query is sent after a second; the wait polls until its two results are listed.
        search.setQuery("back pain", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NewsNet.until(() -> find.personList.size() == 2);
        assertEquals("back pain", NewsNet.last(SEARCH).get("q", ""));
        // Results keep the server's order, id 12 then id 2.
        assertEquals(12, find.personList.get(0).id);
        assertEquals(2, find.personList.get(1).id);

        // A post liked here shows as liked in the next search.
        ((RVAdapter.PersonViewHolder) find.rv.findViewHolderForAdapterPosition(0)).like.performClick();
        // The & reaches the server inside q rather than splitting the parameters.
        search.setQuery("back pain & sleep", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NewsNet.until(() -> NewsNet.calls(SEARCH).size() == 2);
        assertEquals("back pain & sleep", NewsNet.last(SEARCH).get("q", ""));
        // Searching "back pain" again makes a third call, and item 0 (id 12, liked above) now
        // comes back with like 1.
        search.setQuery("back pain", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NewsNet.until(() -> NewsNet.calls(SEARCH).size() == 3 && find.personList.size() == 2);
        assertEquals(1, find.personList.get(0).like);

        // Back finishes the search without starting another screen.
        find.onBackPressed();
        assertTrue(find.isFinishing());
        assertNull(shadowOf(find).getNextStartedActivity());
    }

    @Test
    public void aNewQueryDropsTheSearchStillLoadingAndStartsNoThreads() throws Exception {
        FindPost find = Robolectric.buildActivity(FindPost.class).setup().get();
        SearchView search = search(find);
        // "nutrition" is sent after a second; the thread count is taken once its request is out.
        search.setQuery("nutrition", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int threads = volleyThreads();
        // "newborn" is typed while the answer for "nutrition" is still on its way.
        search.setQuery("newborn", false);
        // The clock moves a second for "newborn" while the "nutrition" answer may still be
        // pending.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        NewsNet.until(() -> NewsNet.calls(SEARCH).size() == 2 && !find.mSwipeRefreshLayout.isRefreshing());
        // The sleep and idle give a late "nutrition" answer the chance to land; the list still
        // holds newborn's 7 results, id 35 first and id 9 last.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, find.personList.size());
        assertEquals(35, find.personList.get(0).id);
        assertEquals(9, find.personList.get(6).id);
        // No more Volley threads than before the second query, so it started none.
        assertTrue(volleyThreads() <= threads);
    }

    @Test
    public void aSearchThatFailsStopsTheSpinnerAndSaysSo() throws Exception {
        // Offline: every connection is dropped before an answer.
        ServerSocket dead = new ServerSocket(0);
        // Accepts and at once closes each connection, so every request fails without an answer;
        // closing dead makes accept throw, which ends the loop.
        new Thread(() -> {
            try {
                while (true) dead.accept().close();
            } catch (Exception e) {
                // closed
            }
        }).start();
        // The HTTP proxy port now names the socket that drops every connection.
        System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
        FindPost find = Robolectric.buildActivity(FindPost.class).setup().get();
        search(find).setQuery("back pain", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once the spinner has stopped, the latest toast is the no_conn text.
        NewsNet.until(() -> !find.mSwipeRefreshLayout.isRefreshing());
        assertEquals(find.getString(R.string.no_conn), ShadowToast.getTextOfLatestToast());
        dead.close();
    }
}
