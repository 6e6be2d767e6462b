/*
 * Drives the Rss articles screen under Robolectric against LocalServer, checking the feed
 * parameters it sends (lang, category k, date cursor d), how the list pages and refreshes, and
 * what each card's like, share and tap do. Every test starts from open(): it clears the server's
 * record of received requests, runs MainActivity once as the app's start, then sets up Rss and
 * waits for the first page to be shown. Assertions read Rss's fields (personList, rv, db, likes,
 * loading, spinner_nav) directly, which works because the test sits in the same package.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;

import com.sellevan.pregnancy.post.Items;
import com.sellevan.pregnancy.post.RVAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

import stubserver.LocalServer;

/** Articles (Rss) as More's row 10 opens it: no extras, after the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {
    /**
     * Key for NewsNet.calls and NewsNet.last, which give the requests the server received on this
     * feed.
     */
    private static final String FEED = "www.feed-server.example/index.php";
    private ActivityController<Rss> controller;
    private Rss rss;

    @Before
    public void open() throws Exception {
        // Clearing the received log makes request counts start from zero in each test; the reload
        // test below expects exactly 2 feed calls, the first page and the pull.
        LocalServer.start().received.clear();
        // The app's start, from where More opens Rss; with no dates yet it sends the user to PDR first.
        shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        // setup() creates, starts and resumes Rss; controller is kept so a test can later pause,
        // stop and destroy it, and rss is kept to read its state.
        controller = Robolectric.buildActivity(Rss.class).setup();
        rss = controller.get();
        // Both conditions are needed so a test begins with the first page applied rather than with
        // items present while a refresh is still running.
        NewsNet.until(() -> rss.personList.size() > 0 && !rss.mSwipeRefreshLayout.isRefreshing());
    }

    /**
     * Scrolls to the card and idles the main looper so the RecyclerView lays it out;
     * findViewHolderForAdapterPosition gives null for positions that are not laid out.
     */
    private RVAdapter.PersonViewHolder card(int position) {
        rss.rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (RVAdapter.PersonViewHolder) rss.rv.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void theCategorySpinnerPicksTheFeed() throws Exception {
        // The first page request carries lang 2 and category k 0, the spinner's initial position.
        assertEquals("2", NewsNet.last(FEED).get("lang", ""));
        assertEquals("0", NewsNet.last(FEED).get("k", ""));
        // The server's first page has 10 items with id 36 first; the paging and refresh tests rely
        // on these numbers too.
        assertEquals(10, rss.personList.size());
        assertEquals(36, rss.personList.get(0).id);

        // Spinner position 3 becomes k=3; the wait also needs the spinner stopped, because
        // last(FEED) changes as soon as the request is sent, before its answer replaces the list.
        rss.spinner_nav.setSelection(3);
        NewsNet.until(() -> "3".equals(NewsNet.last(FEED).get("k", "")) && !rss.mSwipeRefreshLayout.isRefreshing());
        assertEquals(7, rss.personList.size());
        // Every item of the filtered page has kat 3, the same number as the selected spinner
        // position.
        for (Items item : rss.personList) assertEquals(3, item.kat);
    }

    @Test
    public void scrollingPagesBelowTheLastDateAndPullingRefreshes() throws Exception {
        // Page 1's last (oldest) date is the cursor expected in the next page's d parameter.
        String lastOfPage1 = rss.personList.get(9).dat;
        // Scrolls in 3000 px steps until the list is no longer 10 long, at most 10 times; each
        // step waits until rss.loading is set.
        for (int i = 0; i < 10 && rss.personList.size() == 10; i++) {
            rss.rv.scrollBy(0, 3000);
            NewsNet.until(() -> rss.loading);
        }
        // The next page is asked for by date, not by offset: d equals page 1's last date.
        assertEquals(lastOfPage1, NewsNet.last(FEED).get("d", ""));
        assertEquals(20, rss.personList.size());
        Set<Integer> ids = new HashSet<>();
        for (Items item : rss.personList) ids.add(item.id);
        // 20 distinct ids out of 20 items show page 2 repeats nothing from page 1.
        assertEquals(20, ids.size());
        // The string comparison shows page 2 starts strictly older than page 1's last item.
        assertTrue(rss.personList.get(10).dat.compareTo(lastOfPage1) < 0);

        // A pull resets the cursor: the request carries d=0 and the list returns to page 1's 10
        // items, id 36 first.
        NewsNet.pull(rss.mSwipeRefreshLayout);
        NewsNet.until(() -> "0".equals(NewsNet.last(FEED).get("d", "")) && !rss.mSwipeRefreshLayout.isRefreshing());
        assertEquals(10, rss.personList.size());
        assertEquals(36, rss.personList.get(0).id);
    }

    @Test
    public void leavingWhileTheFeedReloadsDropsItsAnswer() throws Exception {
        // The pull starts a reload and the activity is destroyed before its answer arrives.
        NewsNet.pull(rss.mSwipeRefreshLayout);
        controller.pause().stop().destroy();
        // Two calls: the first page from open() and the pull's reload, so the reload has reached
        // the server.
        NewsNet.until(() -> NewsNet.calls(FEED).size() == 2);
        // The sleep gives the answer time to come back; idling then runs anything posted to the
        // main thread, so a late answer would have refilled the list by now.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The list is empty, not 10 long: the pull had cleared it and the reload's answer was not
        // applied after destroy.
        assertEquals(0, rss.personList.size());
    }

    @Test
    public void likeSavesThePostInLikePostAndUnlikeRemovesIt() {
        Items item = rss.personList.get(0);
        // Liking a card stores the whole item as a row of LIKE_POST.
        card(0).like.performClick();
        // The SELECT's column order fixes the indexes read below: 0 is ID_POST through 7 NAME.
        Cursor c = rss.db.rawQuery("SELECT ID_POST, TITLE, POST, LINK, IMG, KAT, DAT, NAME FROM LIKE_POST", null);
        assertTrue(c.moveToFirst());
        assertEquals(item.id, c.getInt(0));
        assertEquals(item.title, c.getString(1));
        assertEquals(item.text, c.getString(2));
        assertEquals(item.link, c.getString(3));
        assertEquals(item.img, c.getString(4));
        assertEquals(item.kat, c.getInt(5));
        assertEquals(item.dat, c.getString(6));
        assertEquals(item.name_site, c.getString(7));
        // Exactly one row, so a single like writes no duplicate.
        assertEquals(1, c.getCount());
        c.close();
        // The liked id is also kept in rss.likes.
        assertTrue(rss.likes.contains(item.id));

        // A second click on the same card toggles off: the row is deleted and the item's like flag
        // is back to 0.
        card(0).like.performClick();
        assertEquals(0, rss.db.rawQuery("SELECT * FROM LIKE_POST", null).getCount());
        assertEquals(0, item.like);
    }

    @Test
    public void shareSendsTheTitleTextAndLink() {
        Items item = rss.personList.get(0);
        card(0).share.performClick();
        // Share starts a chooser; the ACTION_SEND intent travels as its EXTRA_INTENT.
        Intent chooser = shadowOf(rss).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(item.title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text joins title, text and link with blank lines and ends with a space and two
        // newlines after the link.
        assertEquals(item.title + "\n\n" + item.text + "\n\n" + item.link + " \n\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPostOpensInOpenSiteAndAVideoOutside() {
        Items item = rss.personList.get(0);
        // Tapping an ordinary post opens OpenSite with the post id as the "id" extra.
        card(0).itemView.performClick();
        Intent page = shadowOf(rss).getNextStartedActivity();
        assertEquals(OpenSite.class.getName(), page.getComponent().getClassName());
        assertEquals(item.id, page.getIntExtra("id", 0));
        // OpenSite built from that intent titles itself with the post's title and loads its link
        // into the WebView with id web.
        OpenSite site = Robolectric.buildActivity(OpenSite.class, page).setup().get();
        assertEquals(item.title, site.getTitle().toString());
        assertEquals(item.link, shadowOf((WebView) site.findViewById(R.id.web)).getLastLoadedUrl());

        // Item 1 of the first page is from youtube.com; tapping it starts ACTION_VIEW on the link
        // instead of OpenSite.
        Items video = rss.personList.get(1);
        assertEquals("youtube.com", video.name_site);
        card(1).itemView.performClick();
        Intent outside = shadowOf(rss).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(video.link, outside.getDataString());
    }

    @Test
    public void theMenuOpensSearchAndSavedPosts() {
        // clickMenuItem returns true only when the activity handled the item; each handled item
        // starts its screen.
        assertTrue(shadowOf(rss).clickMenuItem(R.id.search_post));
        assertEquals(FindPost.class.getName(), shadowOf(rss).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(rss).clickMenuItem(R.id.like_post));
        assertEquals(LikePost.class.getName(), shadowOf(rss).getNextStartedActivity().getComponent().getClassName());
    }
}
