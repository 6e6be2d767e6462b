/*
 * Runs the news list (Pin) inside MainActivity against the stub LocalServer. It checks loading,
 * refresh, paging, ad slots, tags, search, likes, bookmarks, the source link and the offline
 * panel. open() builds the activity, switches its navigation to news and keeps the resulting Pin
 * in a field. openLoaded() first starts the server and clears its request log, so NewsNet call
 * counts start from zero in each test, then waits for the first page. NewsNet.last and calls read
 * recorded requests by path.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.List;

import stubserver.LocalServer;

/**
 * The news section (Pin) hosted in MainActivity the way MainActivity's navigation will add it: a
 * replace of R.id.container with new Pin(). Ads are on (RemAds unset).
 */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * Path of the feed request; recorded requests are matched against it.
     */
    private static final String FEED = "downloads.example/files/get_articles2.php";
    private MainActivity activity;
    private Pin pin;

    private void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Consuming that start here leaves the queue holding only activities the news section
        // starts, which theSiteRowOpensTheSourcePage relies on.
        shadowOf(activity).getNextStartedActivity(); // with no dates yet the app sends the user to PDR first
        activity.navigation.setSelectedItemId(R.id.news);
        // Idling commits the fragment transaction, so findFragmentById below finds the new Pin.
        shadowOf(Looper.getMainLooper()).idle();
        pin = (Pin) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void openLoaded() throws Exception {
        LocalServer.start().received.clear();
        open();
        NewsNet.until(() -> pin.posts.size() > 0 && !pin.mSwipeRefreshLayout.isRefreshing());
    }

    /**
     * posts mixes PinPost objects with AdView slots, so while ads are on this cast only works for
     * positions that are not multiples of Pin.ITEMS_PER_AD.
     */
    private PinPost post(int position) {
        return (PinPost) pin.posts.get(position);
    }

    private PinPostViewHolder holder(int position) {
        // Scrolling and idling make the RecyclerView lay out and bind the row;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        pin.mRecycler.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (PinPostViewHolder) pin.mRecycler.findViewHolderForAdapterPosition(position);
    }

    /**
     * Counts live threads whose class is in the Volley package, the test's measure of whether a
     * request queue's workers are still running.
     */
    private static int volleyThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().startsWith("com.android.volley.")) n++;
        return n;
    }

    private int rows(String sql) {
        Cursor c = new DB(activity).getReadableDatabase().rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void feedLoadsRefreshesAndPagesOnScrollWithAdsInStep() throws Exception {
        openLoaded();
        LocalServer.Request first = NewsNet.last(FEED);
        // The first request is sent with lang 1 and f 0; the bookmark view later sends f 1.
        assertEquals("1", first.get("lang", ""));
        assertEquals("0", first.get("f", ""));
        assertEquals(35, pin.posts.size()); // 30 articles and an ad slot every 8th row
        // Row 1, just after the ad at row 0, holds the newest article, id 36; after paging the
        // last row holds id 1.
        assertEquals(36, post(1).id);
        assertEquals(activity.getString(R.string.news), activity.getTitle().toString());

        // A pull to refresh makes a second feed call that replaces the list instead of appending,
        // so the count stays 35.
        NewsNet.pull(pin.mSwipeRefreshLayout);
        NewsNet.until(() -> NewsNet.calls(FEED).size() == 2 && !pin.mSwipeRefreshLayout.isRefreshing());
        assertEquals(35, pin.posts.size());

        long lastOfPage1 = post(34).timestamp;
        // Scrolls up to 20 times by 3000 px, stopping once the list grows; each pass waits out any
        // load the scroll started.
        for (int i = 0; i < 20 && pin.posts.size() == 35; i++) {
            pin.mRecycler.scrollBy(0, 3000);
            NewsNet.until(() -> !pin.mSwipeRefreshLayout.isRefreshing());
        }
        assertEquals(3, NewsNet.calls(FEED).size());
        // The next page is asked for with d set to the timestamp of the last row loaded.
        assertEquals(String.valueOf(lastOfPage1), NewsNet.last(FEED).get("d", ""));
        assertEquals(36 + 6, pin.posts.size()); // all 36 English articles, ads at 0, 8, ... 40
        // Checks each row's type against the ad positions and scrolls to it, so every row, ad or
        // article, is bound once.
        for (int p = 0; p < pin.posts.size(); p++) {
            assertEquals("row " + p, p % Pin.ITEMS_PER_AD == 0, pin.posts.get(p) instanceof AdView);
            pin.mRecycler.scrollToPosition(p);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(1, post(pin.posts.size() - 1).id);
    }

    @Test
    public void leavingTheNewsEndsItsRequestThreads() throws Exception {
        openLoaded();
        // Baseline taken after the first load; leaving the news and coming back must bring the
        // Volley thread count back to it or below, showing the first Pin's queue stopped.
        int threads = volleyThreads();
        activity.navigation.setSelectedItemId(R.id.today);
        activity.navigation.setSelectedItemId(R.id.news);
        shadowOf(Looper.getMainLooper()).idle();
        NewsNet.until(() -> volleyThreads() <= threads);
    }

    @Test
    public void withAdsRemovedEveryRowIsNews() throws Exception {
        // The flag goes into the default preferences before the activity is built, so the first
        // page has 30 plain rows and no AdView.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("RemAds", 1).commit();
        openLoaded();
        assertEquals(30, pin.posts.size());
        for (Object row : pin.posts) assertTrue(row instanceof PinPost);
        assertNotNull(holder(0));
    }

    @Test
    public void swipingAnItemsImagesMovesItsDotsAndCounter() throws Exception {
        openLoaded();
        PinPostViewHolder h = holder(2);
        // Row 2 has three images and one dot per image in ll_pager. Selecting page 1 marks dot 1
        // circle_accent and greys dot 0. The legend on the page tagged View1 counts from one, so
        // it reads 2/3.
        assertEquals(3, post(2).imgs.length);
        assertEquals(3, h.ll_pager.getChildCount());
        h.vp.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(R.drawable.circle_accent, shadowOf(((ImageView) h.ll_pager.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.circle_gray2, shadowOf(((ImageView) h.ll_pager.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("2/3", ((TextView) h.vp.findViewWithTag("View1").findViewById(R.id.dt_legend)).getText().toString());
    }

    @Test
    public void tappingATagOrSearchingTextShowsOnlyMatchingNews() throws Exception {
        openLoaded();
        PinPostViewHolder h = holder(1);
        // The second tag of the newest article is read and clicked; the next feed call is expected
        // to carry its text as q.
        TextView tag = h.ll_tags.getChildAt(1).findViewById(R.id.title);
        assertEquals("second trimester", tag.getText().toString());
        tag.performClick();
        NewsNet.until(() -> "second trimester".equals(NewsNet.last(FEED).get("q", "")) && !pin.mSwipeRefreshLayout.isRefreshing());
        assertEquals(3, pin.posts.size()); // an ad slot and the two articles tagged so
        // Row 2 is the second matching article, id 6.
        assertEquals(6, post(2).id);

        SearchView search = (SearchView) activity.toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // The second argument submits the query, which sends a feed call with q set to the typed
        // text; one match plus its ad slot leaves 2 rows.
        search.setQuery("Iron", true);
        NewsNet.until(() -> "Iron".equals(NewsNet.last(FEED).get("q", "")) && !pin.mSwipeRefreshLayout.isRefreshing());
        assertEquals(2, pin.posts.size());
        assertEquals("Iron-rich foods for two", post(1).title);
    }

    @Test
    public void likeAndUnlikeChangeTheServersCountAndArtLike() throws Exception {
        openLoaded();
        // Read before the click, so the expected counts are relative to whatever the stub server
        // reports.
        int before = post(1).likeCount;
        PinPostViewHolder h = holder(1);
        h.like.performClick();
        NewsNet.until(() -> post(1).like);
        // A like sends set_like.php with the article id, shows the raised count on the row and
        // stores one ART_LIKE row for it.
        assertEquals("36", NewsNet.last("downloads.example/files/set_like.php").get("id_art", ""));
        assertEquals(String.valueOf(before + 1), h.count_like.getText().toString());
        assertEquals(1, rows("SELECT * FROM ART_LIKE WHERE ID_POST=36"));

        // After a refresh reloads the rows, the raised count and the liked state are still
        // present.
        NewsNet.pull(pin.mSwipeRefreshLayout);
        NewsNet.until(() -> NewsNet.calls(FEED).size() == 2 && !pin.mSwipeRefreshLayout.isRefreshing());
        assertEquals(before + 1, post(1).likeCount);
        assertTrue(post(1).like);

        // The holder is fetched again because the refresh rebound the rows; this click undoes the
        // like through unset_like.php and removes the ART_LIKE row.
        holder(1).like.performClick();
        NewsNet.until(() -> !post(1).like);
        assertEquals("36", NewsNet.last("downloads.example/files/unset_like.php").get("id_art", ""));
        assertEquals(before, post(1).likeCount);
        assertEquals(0, rows("SELECT * FROM ART_LIKE WHERE ID_POST=36"));
    }

    @Test
    public void bookmarkedNewsAloneShowInTheBookmarkView() throws Exception {
        openLoaded();
        // Bookmarking rows 1 and 3 is expected to store BOOKMARK rows for articles 36 and 34.
        holder(1).bm.performClick();
        holder(3).bm.performClick();
        assertEquals(2, rows("SELECT * FROM BOOKMARK WHERE ID_POST IN (36, 34)"));

        // The bookmark menu item switches the list to bookmarked articles. The explicit measure
        // and layout at 720 by 1280 force a layout pass right after rows are removed, and
        // WrapContentLLM must log nothing during it.
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(R.id.bookmark, 0));
        pin.mRecycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        pin.mRecycler.layout(0, 0, 720, 1280);
        assertTrue(ShadowLog.getLogsForTag("WrapContentLLM").isEmpty()); // the removed rows were reported
        // The bookmark feed call has f 1 and the saved ids in arr[]; the result is an ad slot and
        // the two articles.
        NewsNet.until(() -> "1".equals(NewsNet.last(FEED).get("f", "")) && !pin.mSwipeRefreshLayout.isRefreshing());
        assertEquals("36,34", NewsNet.last(FEED).get("arr[]", ""));
        assertEquals(3, pin.posts.size());
        assertTrue(post(1).bookmark && post(2).bookmark);

        // Choosing the item again returns to the full feed, with f 0 and 35 rows.
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(R.id.bookmark, 0));
        NewsNet.until(() -> "0".equals(NewsNet.last(FEED).get("f", "")) && !pin.mSwipeRefreshLayout.isRefreshing());
        assertEquals(35, pin.posts.size());
    }

    @Test
    public void theSiteRowOpensTheSourcePage() throws Exception {
        openLoaded();
        // The site row starts an ACTION_VIEW intent whose data is the third entry of the post's
        // source array.
        holder(1).view_site.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(post(1).source[2], next.getDataString());
    }

    @Test
    public void offlineShowsTheRetryPanelAndRetryLoadsIntoTheList() throws Exception {
        LocalServer.start();
        // Offline: every connection is dropped before an answer.
        ServerSocket dead = new ServerSocket(0);
        Thread dropper = new Thread(() -> {
            try {
                while (true) dead.accept().close();
            } catch (Exception e) {
                // closed
            }
        });
        dropper.start();
        // The JVM's HTTP proxy port is set to the dropping socket before the activity opens, and
        // the conn panel is expected to appear with an empty adapter.
        System.setProperty("http.proxyPort", String.valueOf(dead.getLocalPort()));
        open();
        NewsNet.until(() -> pin.conn.getVisibility() == View.VISIBLE);
        assertEquals(0, pin.mAdapter.getItemCount());

        dead.close();
        // Closing the socket ends the dropper thread; with the server started again, the refr
        // button retries, hides the panel and fills the list with the usual 35 rows.
        LocalServer.start(); // back online
        pin.root.findViewById(R.id.refr).performClick();
        NewsNet.until(() -> pin.conn.getVisibility() == View.GONE);
        assertEquals(35, pin.mAdapter.getItemCount());
        assertNotNull(holder(1));
    }
}
