/*
 * Drives the account screens end to end against the local server that setUp starts, using
 * Robolectric activities, dialogs and the main looper. signIn, profile and list set up the state
 * each test needs: a signed-in user in the default preferences, a UserProfile opened on one bottom
 * tab, and a laid-out list whose rows can be found. Assertions then check both sides: what the
 * server stored through AccountsArea or recorded as the last request (NewsNet.last), and what the
 * views and preferences show. NewsNet.until polls a condition, which lets the tests wait for
 * server round trips.
 */
package com.sellevan.pregnancy;

import static com.sellevan.pregnancy.NewsNet.last;
import static com.sellevan.pregnancy.NewsNet.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.esafirm.imagepicker.features.ImagePickerActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import stubserver.AccountsArea;
import stubserver.ForumArea;
import stubserver.LocalServer;

/** Accounts: sign-in, own and others' profiles, own posts and comments, followed topics. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Host and folder that every checked request URL starts with; last(SITE + script) finds the
     * most recent call to that script.
     */
    private static final String SITE = "downloads.example/files/";
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        // Starts the server before any activity runs, so the calls made at app start already reach
        // it.
        LocalServer.start();
        // The app's start (with no dates yet it sends the user to PDR first).
        shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        // Each test reads the app's default preferences through this field, including user_id,
        // secure, ava and count_notifi.
        sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Signs in through Signin as the app starts it, the Google stand-in answered with the account. */
    private int signIn(String googleId, String email, String name) throws Exception {
        // setup() runs the whole create-start-resume chain, so the dialog that asks to sign in is
        // already showing when press() looks for it.
        Signin signin = Robolectric.buildActivity(Signin.class).setup().get();
        press(DialogInterface.BUTTON_POSITIVE);
        // The Google sign-in screen is only recorded as started. Answering it with receiveResult
        // and an account extra hands control back to Signin, which registers the user on the
        // server.
        Intent started = shadowOf(signin).getNextStartedActivityForResult().intent;
        shadowOf(signin).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount(googleId, email, name, null)));
        // The user id is written only after the server answers, so this waits until it is non-zero
        // rather than reading it at once.
        until(() -> sp.getInt("user_id", 0) != 0);
        assertTrue(signin.isFinishing());
        return sp.getInt("user_id", 0);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper after the click runs whatever the button's handler posts, such as a
     * following dialog or a request, before the test goes on.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * own picks which of the two bottom bars gets the tab: bottom_navigation for one's own
     * profile, bottom_navigation2 for another user's.
     */
    private static UserProfile profile(int id, boolean own, int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("id", id).putExtra("flag", own);
        UserProfile activity = Robolectric.buildActivity(UserProfile.class, intent).setup().get();
        ((BottomNavigationView) activity.findViewById(own ? R.id.bottom_navigation : R.id.bottom_navigation2)).setSelectedItemId(tab);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Waits for the adapter to hold exactly rows items, then measures and lays out the list at
     * 1080x1920 so that view holders exist. Without the layout, findViewHolderForAdapterPosition
     * would find no rows.
     */
    private static RecyclerView list(Activity activity, int id, int rows) throws Exception {
        RecyclerView list = activity.findViewById(id);
        until(() -> list.getAdapter().getItemCount() == rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Only rows that were laid out can be found. A position off the measured area gives a null
     * holder and a NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Registration must send the Google account's email and id, and store the name and the
     * server's secure value both on the server and in preferences.
     */
    @Test
    public void signInRegistersTheUserAndSubscribesTheUserTopic() throws Exception {
        int id = signIn("555000111", "anna.new@mail.example", "Anna");
        LocalServer.Request call = last(SITE + "user.php");
        assertEquals("anna.new@mail.example", call.get("email", ""));
        assertEquals("555000111", call.get("google_id", ""));
        assertEquals("Anna", AccountsArea.user(id).getString("name"));
        assertEquals("Anna", sp.getString("user_name", ""));
        assertEquals(AccountsArea.user(id).getString("secure"), sp.getString("secure", ""));
        // The topic ForumMessage sends answers to: preg_<lang>_user_id_<id>.
        assertTrue(FirebaseMessaging.getInstance().topics.contains("preg_1_user_id_" + id));
    }

    /** Taps the pencil of a profile row, types the value into the editor and presses Ok. */
    private static void edit(RecyclerView list, int position, int field, String value) {
        row(list, position).findViewById(R.id.edit).performClick();
        ((EditText) dialog().findViewById(field)).setText(value);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void ownProfileEditsEachFieldOnTheServer() throws Exception {
        int id = signIn("555000222", "bella.new@mail.example", "Bella");
        // R.id.id1 is the profile tab, with five editable rows: 0 name, 1 city, 2 about, 3 phone,
        // 4 email. A new user has no city yet, so row 1 shows the not-specified text.
        UserProfile activity = profile(id, true, R.id.id1);
        RecyclerView list = list(activity, R.id.recycler, 5);
        assertEquals("Bella", text(activity.findViewById(R.id.profile), R.id.name));
        assertEquals(activity.getString(R.string.city_not_specified), text(row(list, 1), R.id.title));

        edit(list, 0, R.id.name, "Bella M");
        // The name edit must reach display_name before the next dialog opens, otherwise the
        // following edit could replace that dialog.
        until(() -> "Bella M".equals(sp.getString("display_name", "")));
        edit(list, 2, R.id.about, "Twins, week 12");
        edit(list, 3, R.id.phone, "+44 20 0000 0002");
        edit(list, 4, R.id.email, "bella@mail.example");
        // The email row is saved through set_email.php into public_email, which is kept apart from
        // the sign-in email sent at registration.
        until(() -> last(SITE + "set_email.php") != null && "bella@mail.example".equals(AccountsArea.user(id).optString("public_email")));
        assertEquals("Bella M", AccountsArea.user(id).getString("name"));
        assertEquals("Twins, week 12", AccountsArea.user(id).getString("about"));
        assertEquals("+44 20 0000 0002", AccountsArea.user(id).getString("telephone"));
        // The header above the list is refreshed from the edited about text without reopening the
        // screen.
        assertEquals("Twins, week 12", text(activity.findViewById(R.id.profile), R.id.about2));

        // The city: the geonames search lists the cities found, and the one chosen is stored.
        edit(list, 1, R.id.city, "Lviv");
        // The city search answers asynchronously, so this waits until the newest dialog is an
        // AlertDialog with a list.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().getListView() != null);
        assertEquals("Ukraine, Lviv, Lviv", dialog().getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog().getListView()).performItemClick(0);
        until(() -> "Lviv".equals(AccountsArea.user(id).optString("city")));
        assertEquals(702550, AccountsArea.user(id).getInt("geonameid"));
        until(() -> "Ukraine, Lviv".equals(text(activity.findViewById(R.id.profile), R.id.city2)));
        // The forum's "My city" category follows the chosen city.
        assertEquals(702550, PreferenceManager.getDefaultSharedPreferences(activity).getInt("geonameid", 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        int id = signIn("555000333", "cora.new@mail.example", "Cora");
        UserProfile activity = profile(id, true, R.id.id1);
        list(activity, R.id.recycler, 5);
        activity.findViewById(R.id.image).performClick();
        // Tapping the avatar starts AddAvatar; its Intent is taken from the profile activity and
        // used to build AddAvatar by hand.
        AddAvatar add = Robolectric.buildActivity(AddAvatar.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The picker opens at once; the system's picker answers with a 300x200 photo.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).create().get();
        File photo = new File(add.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 300x200 photo is not square, so the crop step has to change its shape before
            // upload.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picker's result code and Intent are passed on to AddAvatar as if the picker had
        // closed.
        shadowOf(add).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Then the cropper, square.
        Intent crop = shadowOf(add).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        // The cropper is only created, never interacted with, and its result goes straight back to
        // AddAvatar, which then holds a cropped image ready for Apply.
        shadowOf(add).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        add.findViewById(R.id.apply).performClick();
        until(add::isFinishing);
        LocalServer.Request call = last(SITE + "uploadAvatar.php");
        // The image parameter is Base64 that may contain line breaks, so the MIME decoder is used.
        // The bytes decode to a 128x128 bitmap, the size the upload is expected to have.
        byte[] jpeg = Base64.getMimeDecoder().decode(call.get("image", ""));
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(128, sent.getWidth());
        assertEquals(128, sent.getHeight());
        // The same link must be in the preferences and in the server's avatar_link.
        assertEquals("http://" + SITE + "avatar/5/5/5/555000333.jpeg", sp.getString("ava", ""));
        assertEquals(sp.getString("ava", ""), AccountsArea.user(id).getString("avatar_link"));
    }

    @Test
    public void anotherUsersProfileIsReadOnly() throws Exception {
        // Profile 1 opened with flag false is another user's profile: the second bottom bar shows,
        // the backg view is hidden and the rows have no edit pencil.
        UserProfile activity = profile(1, false, R.id.id1);
        RecyclerView list = list(activity, R.id.recycler, 5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.backg).getVisibility());
        assertEquals("Ukraine, Kyiv", text(row(list, 1), R.id.title));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.edit).getVisibility());
        // Tapping the phone row dials it.
        row(list, 3).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+380 44 000 0001", dial.getData().toString());
    }

    /** Waits for the topic UserProfile.to_message opens, and gives its post (ForumMessage's json). */
    private static ItemCat opened(UserProfile activity) throws Exception {
        // A one-element array is used because the lambda given to until can only write to an
        // effectively final variable.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ForumMessage.class.getName(), next[0].getComponent().getClassName());
        ItemCat post = new Gson().fromJson(next[0].getStringExtra("json"), ItemCat.class);
        // The title extra is the category name at index post.vid of cat_forum, so vid doubles as
        // an index into that array.
        assertEquals(activity.getResources().getStringArray(R.array.cat_forum)[post.vid], next[0].getStringExtra("title"));
        return post;
    }

    @Test
    public void myPostsListTheUsersTopicsAndOpenThem() throws Exception {
        // Opened while a new topic's reload is pending (AddPost's flag): each topic is listed once.
        sp.edit().putBoolean("update", true).commit();
        // R.id.id3 is the own-posts tab; user 1 has four topics on the server.
        UserProfile activity = profile(1, true, R.id.id3);
        RecyclerView list = list(activity, R.id.list, 4);
        // Runs the looper 25 times, 20 ms apart, so that a second reload triggered by the update
        // flag would have time to finish. The count checked after the loop shows whether rows were
        // added twice.
        for (int i = 0; i < 25; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(4, list.getAdapter().getItemCount());
        View row = row(list, 0);
        row.performClick();
        ItemCat post = opened(activity);
        assertEquals(1, post.id_user);
        assertEquals(post.title, text(row, R.id.title));
        // The row's answer view shows the category name, not a reply count.
        assertEquals(activity.getResources().getStringArray(R.array.cat_forum)[post.vid], text(row, R.id.answer));
    }

    @Test
    public void myCommentsAndTheAnswersToThemOpenTheirTopics() throws Exception {
        // R.id.id2 is the comments tab; user 1 has three comments, loaded through
        // get_my_comments.php.
        UserProfile activity = profile(1, true, R.id.id2);
        RecyclerView list = list(activity, R.id.messages_list, 3);
        assertEquals("/files/get_my_comments.php", last(SITE + "get_my_comments.php").path);
        // The own profile offers the choice of the answers to one's comments.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll).getVisibility());
        activity.findViewById(R.id.ll).performClick();
        // The second item of the choice list switches the tab to the answers to one's comments,
        // loaded by get_my_answer.php for the same user id.
        shadowOf(dialog().getListView()).performItemClick(1);
        until(() -> last(SITE + "get_my_answer.php") != null);
        list = list(activity, R.id.messages_list, 3);
        assertEquals("1", last(SITE + "get_my_answer.php").get("id_user", ""));
        String name = text(row(list, 0), R.id.name);
        // Either author may come first, so both names are accepted.
        assertTrue(name, name.equals("Kate") || name.equals("Jennifer"));
        row(list, 0).performClick();
        int post = opened(activity).id;
        assertTrue(post == 3 || post == 5 || post == 8);
        // Another user's comments come without that choice.
        assertEquals(View.GONE, profile(1, false, R.id.id2).findViewById(R.id.scroll).getVisibility());
    }

    @Test
    public void myCommentsPageOnAfterAFailedPage() throws Exception {
        // The server's times are in seconds, so milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        // The post and comments are added to ForumArea's shared lists while holding its class
        // lock.
        synchronized (ForumArea.class) {
            ForumArea.posts.add(new JSONObject().put("id", 3000).put("vid", 0).put("city", 999).put("lang", 1).put("id_user", 7)
                    .put("title", "Notes").put("descr", "").put("imgs", "").put("poll", 0).put("poll_text", "")
                    .put("date_created", now - 7200).put("last_change", now - 7200));
            // 55 comments make a full first page of 50 and a second page of 5. Each is a minute
            // newer than the one before, so the order is fixed.
            for (int i = 0; i < 55; i++)
                ForumArea.comments.add(new JSONObject().put("id", 3000 + i).put("id_post", 3000).put("id_author", 7)
                        .put("id_recipient", 0).put("comment", "Note " + i).put("link_img", "").put("dat", now - 3600 + i * 60));
        }
        UserProfile activity = profile(7, true, R.id.id2);
        RecyclerView list = list(activity, R.id.messages_list, 50);
        // While get_my_comments.php is down, scrolling to the end fails to load the next page and
        // the conn view shows. The loop then checks that a page can still be loaded after that
        // failure.
        Forums.down("get_my_comments.php", () -> {
            list.scrollBy(0, 100000);
            until(() -> activity.findViewById(R.id.conn).getVisibility() == View.VISIBLE);
        });
        // Scrolling up and back to the end asks for the failed page again; the list has to grow
        // from 50 to 55.
        list.scrollBy(0, -300);
        list.scrollBy(0, 100000);
        until(() -> list.getAdapter().getItemCount() == 55);
    }

    @Test
    public void followedTopicsAreListedAndRemoved() throws Exception {
        // Following topic 5 of the first category as ForumMessage's bookmark does.
        ContentValues cv = new ContentValues();
        // The row matches what ForumMessage's bookmark stores: category 0, post 5, its title and
        // language 1.
        cv.put("VID", 0);
        cv.put("ID_POST", 5);
        cv.put("TITLE", "Feeling the first kicks");
        cv.put("LANG", 1);
        new DB(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("FORUM_NOTIFI", null, cv);
        // The topic name follows the pattern preg_<lang>_post_id_<post>; the delete button must
        // unsubscribe from exactly this topic.
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/preg_1_post_id_5");

        UserProfile activity = profile(1, true, R.id.id4);
        RecyclerView list = list(activity, R.id.messages_list, 1);
        assertEquals("Feeling the first kicks", text(row(list, 0), R.id.title));
        assertEquals(activity.getResources().getStringArray(R.array.cat_forum)[0], text(row(list, 0), R.id.descr));
        // Deleting must do four things at once: unsubscribe from the topic, drop the row from the
        // adapter, show the empty view no, and delete the FORUM_NOTIFI row.
        row(list, 0).findViewById(R.id.del).performClick();
        assertFalse(FirebaseMessaging.getInstance().topics.contains("preg_1_post_id_5"));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no).getVisibility());
        assertEquals(0, DatabaseUtils.queryNumEntries(new DB(activity).getReadableDatabase(), "FORUM_NOTIFI"));
    }

    @Test
    public void aPushIsLoggedCountedAndNotifiedWithThePostToOpen() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("email", "kate.w@mail.example");
        data.put("vid", "1");
        data.put("id_post", "5");
        data.put("title", "Feeling the first kicks");
        data.put("body", "Same here, <b>week 18</b>");
        data.put("name", "Kate");
        data.put("ava", "");
        data.put("letter", "k");
        // time is the current moment in milliseconds, as a string, as every data value is.
        data.put("time", String.valueOf(System.currentTimeMillis()));
        // No "img": a push without an image.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The push is delivered by calling onMessageReceived directly on a service that
        // Robolectric has set up.
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());

        // Each push raises count_notifi by one, so a single push gives 1.
        assertEquals(1, sp.getInt("count_notifi", 0));
        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(787878);
        assertEquals("Feeling the first kicks", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens MainActivity with action post and the post id, as a
        // string, in id_post.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("post", tap.getAction());
        assertEquals("5", tap.getStringExtra("id_post"));

        // The log of pushes shows it and clears the badge.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // LogNotifi is put into the container at once with commitNow so its list exists before it
        // is looked up.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new LogNotifi()).commitNow();
        RecyclerView list = list(main, R.id.recycler_view, 1);
        // The <b> tags in the body are rendered as HTML, so the row's text has no markup. With no
        // img key, the image view stays GONE.
        assertEquals("Same here, week 18", text(row(list, 0), R.id.body));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.img).getVisibility());
        // Opening the log resets count_notifi to 0.
        assertEquals(0, sp.getInt("count_notifi", 0));
    }
}
