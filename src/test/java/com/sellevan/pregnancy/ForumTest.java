/*
 * Runs the forum screens of MainActivity under Robolectric against a local stub server whose state
 * lives in ForumArea's static lists of posts, comments, pushes and images. Forums opens the main
 * activity and shows fragments or activities over it, and NewsNet waits on conditions and gives
 * back the requests made to each endpoint, so tests can check the parameters the app sent. Each
 * test follows one user job from start to end: categories with their unread dots, the notification
 * log, listing, refreshing and paging topics, creating a post or a poll after one failed send, and
 * search. Two private helpers count the server's topics in a category and rebuild a request's
 * parameters as a query string.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stubserver.ForumArea;
import stubserver.LocalServer;

/** The forum's jobs as a new user runs them, from the forum section of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    @Test
    public void categoriesShowTopicCountsAndUnreadDotsAndOpenTheRules() throws Exception {
        MainActivity main = Forums.main();
        Forum forum = Forums.show(main, new Forum());
        RecyclerView list = forum.getView().findViewById(R.id.recycler_view);
        // Category rows arrive asynchronously, so the checks wait until the adapter has items.
        NewsNet.until(() -> list.getAdapter().getItemCount() > 0);
        String[] titles = main.getResources().getStringArray(R.array.cat_forum);
        // The category list shows 10 rows, and row 1's title is the matching entry of the
        // cat_forum array.
        assertEquals(10, list.getAdapter().getItemCount());
        View first = Forums.row(list, 1);
        assertEquals(titles[1], ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The topic count shown must equal the number of the server's posts with vid 1 and lang 1.
        assertEquals("" + stored(1, 1), ((TextView) first.findViewById(R.id.topics)).getText().toString());
        // Nothing has been read yet, so category 1 shows its unread dot.
        assertEquals(View.VISIBLE, first.findViewById(R.id.dotted).getVisibility());

        first.performClick();
        NewsNet.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SelectedCat);
        assertEquals(titles[1], main.getTitle().toString());
        Cursor read = forum.database.rawQuery("SELECT TOTAL FROM FORUM WHERE VID=1", null);
        assertTrue(read.moveToFirst());
        // Opening the category stores a FORUM row for VID 1 with TOTAL 2.
        assertEquals(2, read.getInt(0));

        main.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView again = forum.getView().findViewById(R.id.recycler_view);
        NewsNet.until(() -> again.getAdapter().getItemCount() > 0);
        // After returning, only the opened category loses its dot; category 2 still shows one.
        assertEquals(View.GONE, Forums.row(again, 1).findViewById(R.id.dotted).getVisibility());
        assertEquals(View.VISIBLE, Forums.row(again, 2).findViewById(R.id.dotted).getVisibility());
        // Row 9 does not open a category: it starts Help with key 5.
        Forums.row(again, 9).performClick();
        Intent rules = shadowOf(main).getNextStartedActivity();
        assertEquals(Help.class.getName(), rules.getComponent().getClassName());
        assertEquals(5, rules.getIntExtra("key", 0));
    }

    @Test
    public void notificationsLogShowsTheLoggedPushesAndClearsTheBadge() throws Exception {
        MainActivity main = Forums.main();
        // Delivers one push straight to the messaging service before the forum is shown, so the
        // bell's badge has something to count.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("preg_1_post_id_3")
                .addData("email", "kate.w@mail.example").addData("vid", "2").addData("id_post", "3").addData("title", "Morning sickness")
                .addData("body", "Try ginger biscuits").addData("name", "Kate").addData("ava", "").addData("letter", "k")
                .addData("img", "").addData("time", "" + System.currentTimeMillis()).build());
        Forum forum = Forums.show(main, new Forum());
        NewsNet.until(() -> main.toolbar.getMenu().findItem(R.id.notifi) != null);
        View bell = main.toolbar.getMenu().findItem(R.id.notifi).getActionView();
        // The single push shows as a badge of "1".
        assertEquals("1", ((TextView) bell.findViewById(R.id.cart_badge)).getText().toString());
        bell.performClick();
        NewsNet.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LogNotifi);
        LogNotifi log = (LogNotifi) main.getSupportFragmentManager().findFragmentById(R.id.container);
        View row = Forums.row(log.getView().findViewById(R.id.recycler_view), 0);
        assertEquals("Kate", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Try ginger biscuits", ((TextView) row.findViewById(R.id.body)).getText().toString());
        // Opening the log resets count_notifi to 0; the -1 default would show that the key is
        // missing.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt("count_notifi", -1));
        // Back to the log from a section opened over it: the push is listed once.
        Forums.show(main, new Forum());
        main.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(1, log.arr.size());
    }

    @Test
    public void categoryListsItsTopicsRefreshesAndOpensOne() throws Exception {
        MainActivity main = Forums.main();
        SelectedCat cat = Forums.show(main, SelectedCat.newInstance(7, 0));
        NewsNet.until(() -> !cat.array.isEmpty());
        // Category 7 with no city asks for its first page with d=0 and l=1; query() keeps the
        // parameters' stored order, so the order is compared too.
        assertEquals("k=7&city=0&d=0&l=1", query(NewsNet.last("downloads.example/files/get_posts.php")));
        RecyclerView list = cat.getView().findViewById(R.id.list);
        // at is the list position of topic 11; topics keeps the size to compare after the refresh.
        int at = Forums.at(cat.array, 11), topics = cat.array.size();
        View row = Forums.row(list, at);
        assertEquals("Names that go with Anna", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.count_votes)).getText().toString());

        // Taken in seconds before the pull so that the refresh's d parameter can be checked to be
        // at or after it.
        long now = System.currentTimeMillis() / 1000;
        NewsNet.pull(cat.getView().findViewById(R.id.refresh));
        NewsNet.until(() -> !cat.array.isEmpty());
        assertTrue(Long.parseLong(NewsNet.last("downloads.example/files/get_posts.php").get("d", "0")) >= now);
        // A refresh replaces the list rather than appending, so the size is unchanged.
        assertEquals(topics, cat.array.size());

        Forums.row(list, at).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The topic opens with its category's title and pos 7 as extras.
        assertEquals(main.getResources().getStringArray(R.array.cat_forum)[7], open.getStringExtra("title"));
        assertEquals(7, open.getIntExtra("pos", -1));
        ForumMessage topic = Robolectric.buildActivity(ForumMessage.class, open).setup().get();
        // Built from the captured intent, the topic screen holds topic 11 with its title.
        assertEquals(11, topic.item_art.id);
        assertEquals("Names that go with Anna", topic.item_art.title);
    }

    @Test
    public void newPostWithImagesAppearsInTheCityForumAndItsImagesOpen() throws Exception {
        MainActivity main = Forums.main();
        // Category 0 with city 703448 is the city forum, titled "My city".
        SelectedCat cat = Forums.show(main, SelectedCat.newInstance(0, 703448));
        assertEquals("My city", main.getTitle().toString());
        cat.getView().findViewById(R.id.fab1).performClick();
        AddPost add = Forums.over(main, AddPost.class);
        assertEquals("New topic in \"My city \"", ((TextView) add.findViewById(R.id.in)).getText().toString());
        add.findViewById(R.id.photo).performClick();
        // The first photo tap comes before sign-in; signIn finishes that step and the loop's taps
        // then pick the images.
        Forums.signIn(add, "dasha.v@mail.example", "Dasha");
        for (int color : new int[]{Color.RED, Color.BLUE, Color.GREEN}) {
            int before = add.path_images.size();
            add.findViewById(R.id.photo).performClick();
            Forums.pickImage(add, AddPost.RC_CODE_PICKER, color);
            // Each picked image is added asynchronously, so each pick waits for one more path
            // before the next.
            NewsNet.until(() -> add.path_images.size() > before);
        }
        // The picture of the last pick is taken out again.
        Forums.row(add.recyclerView, 2).findViewById(R.id.del).performClick();
        // Deleting the third row leaves two image paths.
        NewsNet.until(() -> add.path_images.size() == 2);
        ((EditText) add.findViewById(R.id.title)).setText("Prenatal yoga in Podil");
        ((EditText) add.findViewById(R.id.body)).setText("Classes on Tuesdays, who wants to join?");
        // A send that fails (the site down) gives the screen back.
        Forums.down("add_post.php", () -> {
            // Inside down(), add_post.php fails; flag_send becoming true shows that the screen is
            // free again.
            shadowOf(add).clickMenuItem(R.id.send);
            NewsNet.until(() -> add.flag_send);
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(add).clickMenuItem(R.id.send);
        NewsNet.until(add::isFinishing);
        LocalServer.Request sent = NewsNet.last("downloads.example/files/add_post.php");
        // The post is sent with vid 0, city 703448 and "My city" as the notification title.
        assertEquals("0/703448/My city", sent.get("vid", "") + "/" + sent.get("city", "") + "/" + sent.get("title_notifi", ""));
        // The server sends a push to the city's topic; the last recorded push is the one checked.
        NewsNet.until(() -> !ForumArea.pushes.isEmpty()
                && ForumArea.pushes.get(ForumArea.pushes.size() - 1).topic.equals("/topics/preg_post_city_703448"));
        // The author follows the new topic under its category, on the topic comments are sent to.
        Cursor followed = new DB(add).getReadableDatabase().rawQuery("SELECT VID, ID_POST FROM FORUM_NOTIFI WHERE TITLE=?", new String[]{"Prenatal yoga in Podil"});
        assertTrue(followed.moveToFirst());
        assertEquals(0, followed.getInt(0));
        // The author is subscribed to the new post's topic, named with that id.
        assertTrue(com.google.firebase.messaging.FirebaseMessaging.getInstance().topics.contains("preg_1_post_id_" + followed.getInt(1)));
        followed.close();

        Forums.back(add);
        // After going back, the list reloads with the new post first.
        NewsNet.until(() -> !cat.array.isEmpty() && cat.array.get(0).title.equals("Prenatal yoga in Podil"));
        Forums.row(cat.getView().findViewById(R.id.list), 0).performClick();
        ForumMessage topic = Forums.over(main, ForumMessage.class);
        View header = Forums.row(topic.findViewById(R.id.messages_list), 0);
        // The topic's header row shows its image strip, ll2.
        assertEquals(View.VISIBLE, header.findViewById(R.id.ll2).getVisibility());
        header.findViewById(R.id.img3).performClick();
        ShowImage image = Forums.next(topic, ShowImage.class);
        // Tapping the third image slot opens ShowImage on the second of two images, since one of
        // the three picks was deleted.
        assertEquals("2 of 2", ((Toolbar) image.findViewById(R.id.toolbar)).getTitle().toString());
        // The viewer gets the post's stored imgs string unchanged as its "arr" extra.
        assertEquals(Forums.stored(ForumArea.posts, topic.item_art.id).getString("imgs"), image.getIntent().getStringExtra("arr"));
    }

    @Test
    public void newPollWithOptionsAppearsInTheCategory() throws Exception {
        MainActivity main = Forums.main();
        SelectedCat cat = Forums.show(main, SelectedCat.newInstance(0, 703448));
        cat.getView().findViewById(R.id.fab2).performClick();
        AddPoll add = Forums.over(main, AddPoll.class);
        assertEquals("New poll in \"My city \"", ((TextView) add.findViewById(R.id.in)).getText().toString());
        ((EditText) add.findViewById(R.id.title)).setText("Best park for a walk?");
        add.findViewById(R.id.add).performClick();
        RecyclerView options = add.findViewById(R.id.recycler);
        String[] parks = {"Mariinskyi", "Hydropark", "Holosiivskyi"};
        for (int i = 0; i < 3; i++) ((EditText) Forums.row(options, i).findViewById(R.id.editText)).setText(parks[i]);
        // The first send leads to sign-in, which signIn completes.
        shadowOf(add).clickMenuItem(R.id.send);
        Forums.signIn(add, "dasha.v@mail.example", "Dasha");
        // A send that fails (the site down) gives the screen back.
        Forums.down("add_poll.php", () -> {
            shadowOf(add).clickMenuItem(R.id.send);
            // Waits both for the failed call to be made and for flag_send, so the screen is free
            // before the real send.
            NewsNet.until(() -> NewsNet.calls("downloads.example/files/add_poll.php").size() > 0 && add.flag_send);
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(add).clickMenuItem(R.id.send);
        NewsNet.until(add::isFinishing);
        // Options are sent as a JSON array in the order entered, each with its text in t and 0
        // votes in v.
        assertEquals("[{\"t\":\"Mariinskyi\",\"v\":0},{\"t\":\"Hydropark\",\"v\":0},{\"t\":\"Holosiivskyi\",\"v\":0}]",
                NewsNet.last("downloads.example/files/add_poll.php").get("poll", ""));

        Forums.back(add);
        NewsNet.until(() -> !cat.array.isEmpty() && cat.array.get(0).title.equals("Best park for a walk?"));
        View row = Forums.row(cat.getView().findViewById(R.id.list), 0);
        // Poll topics show the votes block in the category list, starting at 0.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_votes).getVisibility());
        assertEquals("0", ((TextView) row.findViewById(R.id.count_votes)).getText().toString());
    }

    @Test
    public void searchFindsTopicsByTextAndHandsTheOpenedOnesChangesBack() throws Exception {
        MainActivity main = Forums.main();
        Forums.show(main, new Forum());
        // The menu is built after the fragment is shown, so the checks wait for its search item.
        NewsNet.until(() -> main.toolbar.getMenu().findItem(R.id.search) != null);
        shadowOf(main).clickMenuItem(R.id.search);
        SearchableActivity search = Forums.next(main, SearchableActivity.class);
        NewsNet.until(() -> search.toolbar.getMenu().findItem(R.id.menu_search) != null);
        ((SearchView) search.toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("Clothes", true);
        NewsNet.until(() -> search.array.size() == 2);
        // The query "Clothes" reaches the server as q=clothes, lowercased.
        assertEquals("clothes", NewsNet.last("downloads.example/files/get_search_posts.php").get("q", ""));
        RecyclerView list = search.findViewById(R.id.list);
        assertEquals("Hospital bag checklist", ((TextView) Forums.row(list, 0).findViewById(R.id.title)).getText().toString());

        Forums.row(list, 1).performClick();
        // The search screen is paused and later resumed by hand around the opened topic, so its
        // onResume runs after the like.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(search);
        ForumMessage topic = Forums.next(search, ForumMessage.class);
        assertEquals("How many baby clothes in newborn size?", topic.item_art.title);
        // pos is the index of "k" in Constants.letter.
        assertEquals(Arrays.asList(Constants.letter).indexOf("k"), topic.item_art.pos);
        // A null entry in comms is a loading row; the like is tapped only after it is gone.
        NewsNet.until(() -> !topic.comms.contains(null));
        Forums.row(topic.findViewById(R.id.messages_list), 0).findViewById(R.id.like).performClick();
        NewsNet.until(() -> topic.lk);
        topic.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(search);
        // On resume, the like made in the topic shows on that topic's search row, and the other
        // row keeps 0.
        assertEquals(1, search.array.get(1).likes);
        assertEquals(0, search.array.get(0).likes);
    }

    @Test
    public void serverPagesTopicsAndCommentsAsTheAppReadsThem() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Locked on ForumArea.class because the server reads the same lists from its own thread.
        synchronized (ForumArea.class) {
            // Adds 55 topics to category 6, language 1, each 60 seconds older than the one before,
            // starting an hour ago.
            for (int i = 0; i < 55; i++)
                ForumArea.posts.add(new JSONObject().put("id", 1000 + i).put("vid", 6).put("city", 0).put("lang", 1).put("id_user", 2)
                        .put("title", "Bodysuits " + i).put("descr", "").put("imgs", "").put("poll", 0).put("poll_text", "")
                        .put("date_created", now - 3600 - i * 60).put("last_change", now - 3600 - i * 60));
            // Adds 25 comments to post 12, 60 seconds apart and increasing, starting two hours
            // ago.
            for (int i = 0; i < 25; i++)
                ForumArea.comments.add(new JSONObject().put("id", 1000 + i).put("id_post", 12).put("id_author", 3)
                        .put("id_recipient", 0).put("comment", "Rule " + i).put("link_img", "").put("dat", now - 7200 + i * 60));
        }
        MainActivity main = Forums.main();
        SelectedCat cat = Forums.show(main, SelectedCat.newInstance(6, 0));
        // The first page holds 50 topics.
        NewsNet.until(() -> cat.array.size() == 50);
        RecyclerView list = cat.getView().findViewById(R.id.list);
        list.scrollBy(0, 100000);
        NewsNet.until(() -> cat.array.size() > 50);
        // The next page is requested with d equal to the change time of the 50th item, index 49,
        // so paging goes by last change.
        assertEquals("" + cat.array.get(49).change, NewsNet.last("downloads.example/files/get_posts.php").get("d", ""));
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < cat.array.size(); i++) {
            ids.add(cat.array.get(i).id);
            // Change times must strictly decrease across pages, which also rules out an item
            // repeated at a page boundary.
            assertTrue(i == 0 || cat.array.get(i - 1).change > cat.array.get(i).change);
        }
        // Every topic of category 6 in language 1 is loaded, including the oldest added one, 1054,
        // and the stored topic 10.
        assertEquals(stored(6, 1), ids.size());
        assertTrue(ids.contains(1054) && ids.contains(10));
        // Pulled to refresh, and scrolled before the first page is back.
        NewsNet.pull(cat.getView().findViewById(R.id.refresh));
        // Scrolling up before the refreshed first page returns must not add a page: the list ends
        // at exactly 50.
        list.scrollBy(0, -3000);
        NewsNet.until(() -> cat.array.size() == 50);

        ForumMessage topic = Forums.topic(main, 8, 12);
        // The topic's first page has 21 entries, with the oldest added comment at index 1, after
        // the entry at index 0.
        assertEquals(21, topic.comms.size());
        assertEquals("Rule 0", topic.comms.get(1).body);
        RecyclerView comments = topic.findViewById(R.id.messages_list);
        // The next page fails once (the site down): its loading row goes, and the next scroll pages.
        Forums.down("get_forum_comments.php", () -> {
            int calls = NewsNet.calls("downloads.example/files/get_forum_comments.php").size();
            comments.scrollBy(0, 100000);
            // While the endpoint is down, the wait passes once a new call has been made and the
            // loading row (null) is removed.
            NewsNet.until(() -> NewsNet.calls("downloads.example/files/get_forum_comments.php").size() > calls && !topic.comms.contains(null));
        });
        comments.scrollBy(0, -300);
        // Scrolling away and back asks again; this time the page loads and the 26 entries end with
        // the newest added comment.
        comments.scrollBy(0, 100000);
        NewsNet.until(() -> topic.comms.size() == 26 && !topic.comms.contains(null));
        assertEquals("Rule 24", topic.comms.get(25).body);
        Forums.row(comments, 0).findViewById(R.id.sort).performClick();
        Forums.pick(0);
        // Picking the first sort option reloads from the start with order=1 and d=0, so the newest
        // comment comes right after index 0.
        NewsNet.until(() -> topic.comms.size() == 21 && !topic.comms.contains(null));
        assertEquals("id_post=12&order=1&d=0&lang=1", query(NewsNet.last("downloads.example/files/get_forum_comments.php")));
        assertEquals("Rule 24", topic.comms.get(1).body);
    }

    /** The server's topics of a category in a language. */
    private static int stored(int vid, int lang) {
        // Counted under the server's lock, by vid and lang, with optInt giving 0 when a field is
        // missing.
        int n = 0;
        synchronized (ForumArea.class) {
            for (JSONObject p : ForumArea.posts) if (p.optInt("vid") == vid && p.optInt("lang") == lang) n++;
        }
        return n;
    }

    private static String query(LocalServer.Request r) {
        StringBuilder b = new StringBuilder();
        // Joins the parameters in the map's iteration order with no encoding, so expected strings
        // must list them in that order.
        for (java.util.Map.Entry<String, String> e : r.params.entrySet()) b.append(b.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        return b.toString();
    }
}
