/*
 * Exercises ForumMessage, the topic screen, against the stub forum server: replying to, editing
 * and deleting one's own comment, sending a comment with an image and a link, likes, poll votes,
 * bookmarks, spam reports and opening the author's profile. Each test opens a topic through
 * Forums.topic and checks up to three places: the server's stored JSON in ForumArea, the app's
 * local tables read through topic.database, and the rows the list shows. Sends go through say(),
 * which waits both for the send call and for the reload after it, and push() waits until the
 * server has recorded a push to a given topic.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ForumArea;
import stubserver.LocalServer;

/** A topic's jobs (ForumMessage) as a new user runs them, opened from its category's list. */
@RunWith(RobolectricTestRunner.class)
public class ForumTopicTest {

    private static JSONObject comment(int id) {
        // Gives null when no stored comment has this id, which the delete check relies on.
        return Forums.stored(ForumArea.comments, id);
    }

    private static void say(ForumMessage topic, String text) throws Exception {
        // Call counts are taken before the click so that the wait passes only on new calls; with
        // null text, whatever is already typed is sent.
        int before = NewsNet.calls("downloads.example/files/add_forum_new_comment.php").size();
        int loads = NewsNet.calls("downloads.example/files/get_forum_comments.php").size();
        if (text != null) ((EditText) topic.findViewById(R.id.mess)).setText(text);
        topic.findViewById(R.id.send_text).performClick();
        // Sent, then the list reloaded: the reload's call is made and its answer shown.
        NewsNet.until(() -> NewsNet.calls("downloads.example/files/add_forum_new_comment.php").size() > before
                && NewsNet.calls("downloads.example/files/get_forum_comments.php").size() > loads
                && topic.comms.size() > 1 && !topic.comms.contains(null));
    }

    /** The pushes are sent after the comment list reloads: waits for the one on the topic. */
    private static ForumArea.Push push(String on) throws Exception {
        // A one-element array lets the lambda hand back the match; the last matching push wins.
        ForumArea.Push[] found = new ForumArea.Push[1];
        NewsNet.until(() -> {
            synchronized (ForumArea.class) {
                for (ForumArea.Push p : ForumArea.pushes) if (p.topic.equals(on)) found[0] = p;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void replyThenEditAndDeleteOnesOwnComment() throws Exception {
        MainActivity main = Forums.main();
        ForumMessage topic = Forums.topic(main, 3, 7);
        RecyclerView list = topic.findViewById(R.id.messages_list);
        ((EditText) topic.findViewById(R.id.mess)).setText("Hello");
        topic.findViewById(R.id.send_text).performClick();
        // The first send comes before sign-in; signIn finishes it, and the text typed stays in the
        // field.
        Forums.signIn(topic, "lena.r@mail.example", "Lena");
        // A send that fails (the site down) leaves the next one free to go.
        Forums.down("add_forum_new_comment.php", () -> {
            topic.findViewById(R.id.send_text).performClick();
            // After the failed send, the message field must be enabled again.
            NewsNet.until(() -> NewsNet.calls("downloads.example/files/add_forum_new_comment.php").size() > 0 && topic.mess.isEnabled());
        });

        Forums.row(list, 1).findViewById(R.id.reply).performClick();
        // Reply prefixes the field label with the author's name and a comma.
        assertEquals("Olga, ", ((TextView) topic.findViewById(R.id.reply_name)).getText().toString());
        say(topic, "A water bottle with a straw");
        LocalServer.Request sent = NewsNet.last("downloads.example/files/add_forum_new_comment.php");
        // A reply is sent with the author's id as recipient (1) and edit 0, meaning a new comment.
        assertEquals("1", sent.get("id_recipient", ""));
        assertEquals("0", sent.get("edit", ""));
        // The new comment is expected right after the header entry, at index 1.
        int mine = topic.comms.get(1).id;
        assertEquals("A water bottle with a straw", comment(mine).getString("comment2"));
        // The reply pushes to the recipient's user topic.
        assertNotNull(push("/topics/preg_1_user_id_1"));

        Forums.row(list, 1).findViewById(R.id.more).performClick();
        // The first item of the comment's menu is edit: it loads the text into the message field.
        Forums.pick(0);
        assertEquals("A water bottle with a straw", ((EditText) topic.findViewById(R.id.mess)).getText().toString());
        say(topic, "A water bottle with a bendy straw");
        // An edit is sent with edit set to the comment's id, and the stored text is replaced.
        assertEquals("" + mine, NewsNet.last("downloads.example/files/add_forum_new_comment.php").get("edit", ""));
        assertEquals("A water bottle with a bendy straw", comment(mine).getString("comment2"));

        Forums.row(list, 1).findViewById(R.id.more).performClick();
        // The second item of one's own comment menu deletes after the confirm dialog.
        Forums.pick(1);
        Forums.tap(DialogInterface.BUTTON_POSITIVE);
        // Once deleted, the server holds no such comment and the list is back to two entries.
        NewsNet.until(() -> comment(mine) == null && !topic.comms.contains(null) && topic.comms.size() == 2);
        assertEquals("Lip balm and a long phone cable.", topic.comms.get(1).body);
    }

    @Test
    public void commentWithAnImageAndALinkIsSentListedAndItsImageOpens() throws Exception {
        MainActivity main = Forums.main();
        ForumMessage topic = Forums.topic(main, 2, 5);
        topic.findViewById(R.id.add_photo).performClick();
        Forums.signIn(topic, "anna.k@mail.example", "Anna");
        topic.findViewById(R.id.add_photo).performClick();
        // The first add_photo tap leads to sign-in; the second picks one image and shows the photo
        // preview.
        Forums.pickImage(topic, topic.RC_CODE_PICKER, Color.GREEN);
        assertEquals(View.VISIBLE, topic.findViewById(R.id.rl_photo).getVisibility());
        ((EditText) topic.findViewById(R.id.mess)).setText("Mine started at 17 weeks.");
        topic.findViewById(R.id.add_link).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.link)).setText("https://kicks.example/count");
        Forums.tap(DialogInterface.BUTTON_POSITIVE);
        say(topic, null);

        String link = "<a href='https://kicks.example/count'>https://kicks.example/count</a>";
        LocalServer.Request sent = NewsNet.last("downloads.example/files/add_forum_new_comment.php");
        // The link is appended after the text and a space as an anchor tag in comm2.
        assertEquals("Mine started at 17 weeks. " + link, sent.get("comm2", ""));
        String img = sent.get("link_img", "");
        // link_img names an image the server has stored, and the topic's push carries the same
        // name in img.
        assertTrue(ForumArea.images.get(img).length > 0);
        ForumArea.Push push = push("/topics/preg_1_post_id_5");
        assertEquals(img, push.data.get("img"));

        View row = Forums.row(topic.findViewById(R.id.messages_list), 1);
        // The listed body shows the link as plain text, without the tag.
        assertEquals("Mine started at 17 weeks. https://kicks.example/count", ((TextView) row.findViewById(R.id.body)).getText().toString());
        row.findViewById(R.id.image).performClick();
        ShowImage image = Forums.next(topic, ShowImage.class);
        // A comment's single image opens as "1 of 1", with its name as the arr extra.
        assertEquals("1 of 1", ((Toolbar) image.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(img, image.getIntent().getStringExtra("arr"));
    }

    @Test
    public void likesOfTheTopicAndOfAComment() throws Exception {
        MainActivity main = Forums.main();
        ForumMessage topic = Forums.topic(main, 1, 3);
        RecyclerView list = topic.findViewById(R.id.messages_list);
        Forums.row(list, 0).findViewById(R.id.like).performClick();
        NewsNet.until(() -> topic.lk);
        // Liking the topic appends liker id 0 to its stored likers, and the count shown becomes 3.
        assertEquals("[1,4,0]", Forums.stored(ForumArea.posts, 3).get("likers").toString());
        assertEquals("3", ((TextView) Forums.row(list, 0).findViewById(R.id.text_like)).getText().toString());
        assertEquals(1, rows(topic, "SELECT * FROM LIKE_FORUM WHERE VID=1 AND ID_P_C=3"));

        Forums.row(list, 1).findViewById(R.id.like).performClick();
        NewsNet.until(() -> topic.comms.get(1).like);
        assertEquals("[2,0]", comment(2).get("likers").toString());
        assertEquals("2", ((TextView) Forums.row(list, 1).findViewById(R.id.text_like)).getText().toString());
        Forums.row(list, 1).findViewById(R.id.like).performClick();
        // A second tap on the same comment unlikes it: 0 is removed from the likers and the local
        // row is deleted.
        NewsNet.until(() -> !topic.comms.get(1).like);
        assertEquals("[2]", comment(2).get("likers").toString());
        assertEquals(0, rows(topic, "SELECT * FROM LIKE_FORUM WHERE VID=2 AND ID_P_C=2"));
    }

    private static int rows(ForumMessage topic, String sql) {
        // try-with-resources closes the cursor once the count is read.
        try (Cursor c = topic.database.rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    @Test
    public void voteInAPollIsCountedAndShownInTheTopicAndItsList() throws Exception {
        MainActivity main = Forums.main();
        ForumMessage topic = Forums.topic(main, 2, 6);
        RecyclerView list = topic.findViewById(R.id.messages_list);
        ((ViewGroup) Forums.row(list, 0).findViewById(R.id.poll)).getChildAt(2).findViewById(R.id.progress).performClick();
        NewsNet.until(() -> topic.vote);
        assertEquals("2", NewsNet.last("downloads.example/files/add_vote.php").get("poss", ""));
        assertEquals(1, rows(topic, "SELECT * FROM POLL WHERE ID_POST=6 AND POS=2"));
        View header = Forums.row(list, 0);
        // Seven votes with 43, 14 and 43 percent fit 3, 1 and 3 votes: 3/7 is about 42.9 and 1/7
        // about 14.3, rounded.
        assertEquals("7", ((TextView) header.findViewById(R.id.count_votes)).getText().toString());
        ViewGroup poll = header.findViewById(R.id.poll);
        String[] percents = {"43 %", "14 %", "43 %"};
        for (int i = 0; i < 3; i++) {
            TextView percent = poll.getChildAt(i).findViewById(R.id.percent);
            assertEquals(percents[i], percent.getText().toString());
            // Only the option voted for is coloured with colorAccent.
            assertEquals(i == 2, percent.getCurrentTextColor() == ContextCompat.getColor(topic, R.color.colorAccent));
        }

        Forums.back(topic);
        SelectedCat cat = (SelectedCat) main.getSupportFragmentManager().findFragmentById(R.id.container);
        View row = Forums.row(cat.getView().findViewById(R.id.list), Forums.at(cat.array, 6));
        // Back in the category list, the topic's row shows the same 7 votes.
        assertEquals("7", ((TextView) row.findViewById(R.id.count_votes)).getText().toString());
    }

    @Test
    public void bookmarkFollowsAndUnfollowsTheTopic() throws Exception {
        MainActivity main = Forums.main();
        ForumMessage topic = Forums.topic(main, 5, 9);
        View bookmark = Forums.row(topic.findViewById(R.id.messages_list), 0).findViewById(R.id.bookmark);
        bookmark.performClick();
        // Bookmarking stores a FORUM_NOTIFI row and subscribes to the post's topic; a second tap
        // removes both.
        assertEquals(1, rows(topic, "SELECT * FROM FORUM_NOTIFI WHERE VID=5 AND ID_POST=9"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("preg_1_post_id_9"));
        bookmark.performClick();
        assertEquals(0, rows(topic, "SELECT * FROM FORUM_NOTIFI WHERE ID_POST=9"));
        assertFalse(FirebaseMessaging.getInstance().topics.contains("preg_1_post_id_9"));
    }

    @Test
    public void reportsOfTheTopicAndOfACommentAndTheAuthorsProfile() throws Exception {
        MainActivity main = Forums.main();
        ForumMessage topic = Forums.topic(main, 4, 8);
        RecyclerView list = topic.findViewById(R.id.messages_list);
        Forums.row(list, 0).findViewById(R.id.spam).performClick();
        Forums.tap(DialogInterface.BUTTON_POSITIVE);
        NewsNet.until(() -> ShadowToast.getTextOfLatestToast() != null);
        LocalServer.Request report = NewsNet.last("downloads.example/files/set_spam.php");
        // A report on the topic sends its id with id_comm 100000000.
        assertEquals("8/100000000", report.get("id_post", "") + "/" + report.get("id_comm", ""));
        assertEquals(topic.getString(R.string.send_request_spam), ShadowToast.getTextOfLatestToast());

        int reports = NewsNet.calls("downloads.example/files/set_spam.php").size();
        Forums.row(list, 1).findViewById(R.id.more).performClick();
        Forums.pick(1);
        Forums.tap(DialogInterface.BUTTON_POSITIVE);
        NewsNet.until(() -> NewsNet.calls("downloads.example/files/set_spam.php").size() > reports);
        report = NewsNet.last("downloads.example/files/set_spam.php");
        // A comment report, the second item of that comment's menu, sends the comment's id and its
        // author's id in user_spam.
        assertEquals("9/4", report.get("id_comm", "") + "/" + report.get("user_spam", ""));

        Forums.row(list, 0).findViewById(R.id.ava).performClick();
        Intent profile = shadowOf(topic).getNextStartedActivity();
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(1, profile.getIntExtra("id", 0));
        // Tapping the avatar opens UserProfile with the author's id 1 and flag false.
        assertFalse(profile.getBooleanExtra("flag", true));
    }
}
