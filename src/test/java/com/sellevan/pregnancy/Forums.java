package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.esafirm.imagepicker.features.ImagePickerActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubserver.ForumArea;
import stubserver.LocalServer;

/** The forum as a user runs it: MainActivity up, the screens the app starts, sign-in through Signin. */
final class Forums {
    private Forums() {
    }

    /** The launcher of the test now. */
    static ActivityController<MainActivity> app;

    /** The launcher (it sets Fresco up) with the local server running; the phone has its ANDROID_ID. */
    static MainActivity main() throws Exception {
        LocalServer.start();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        shadowOf(main).getNextStartedActivity(); // with no dates yet the app sends the user to PDR first
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0d1e3a4b67");
        return main;
    }

    /** A section in MainActivity's container, as the forum's screens replace it. */
    static <T extends Fragment> T show(MainActivity main, T section) throws Exception {
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, section).addToBackStack(null).commit();
        NewsNet.until(() -> section.getView() != null);
        return section;
    }

    /** Row pos of a list, scrolled into view. */
    static View row(RecyclerView list, int pos) throws Exception {
        list.scrollToPosition(pos);
        NewsNet.until(() -> list.findViewHolderForAdapterPosition(pos) != null);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The activity from started last, set up with the intent it was started with. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen the launcher started, now over it (the launcher pauses). */
    static <T extends Activity> T over(MainActivity main, Class<T> type) {
        T top = next(main, type);
        app.pause();
        return top;
    }

    /** Taps a button of the dialog shown last. */
    static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the Signin screen that from started: its dialog, Google's answer, the site's user.php. */
    static void signIn(Activity from, String email, String name) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        Signin signin = next(from, Signin.class);
        tap(DialogInterface.BUTTON_POSITIVE);
        Intent google = started(signin, 9001);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, google.getAction());
        shadowOf(signin).receiveResult(google, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount("g-" + email, email, name, null)));
        NewsNet.until(signin::isFinishing);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(from);
    }

    /** Opens topic id from its category's list, as the user taps it there. */
    static ForumMessage topic(MainActivity main, int vid, int id) throws Exception {
        SelectedCat cat = show(main, SelectedCat.newInstance(vid, 0));
        NewsNet.until(() -> !cat.array.isEmpty());
        row(cat.getView().findViewById(R.id.list), at(cat.array, id)).performClick();
        ForumMessage topic = over(main, ForumMessage.class);
        NewsNet.until(() -> !topic.comms.contains(null));
        return topic;
    }

    /** The row of a topic list that shows topic id. */
    static int at(List<ItemCat> topics, int id) {
        for (int i = 0; i < topics.size(); i++) if (topics.get(i).id == id) return i;
        throw new AssertionError("topic " + id + " not listed");
    }

    /** Back from top to the launcher: top finishes, the launcher resumes. */
    static void back(Activity top) {
        top.finish();
        app.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs step while the site's call (a path under Constants.site) answers with a server error. */
    static void down(String call, Step step) throws Exception {
        java.util.Map<String, LocalServer.Handler> routes = LocalServer.start().routes;
        LocalServer.Handler up = routes.put("downloads.example/files/" + call, r -> {
            throw new IllegalStateException(call + " is down");
        });
        try {
            step.run();
        } finally {
            routes.put("downloads.example/files/" + call, up);
        }
    }

    interface Step {
        void run() throws Exception;
    }

    /** The stored row of the server with that id. */
    static JSONObject stored(List<JSONObject> rows, int id) {
        synchronized (ForumArea.class) {
            for (JSONObject o : rows) if (o.optInt("id") == id) return o;
        }
        return null;
    }

    /** Picks item pos of the popup menu shown last. */
    static void pick(int pos) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        items.performItemClick(items.getAdapter().getView(pos, null, items), pos, items.getAdapter().getItemId(pos));
    }

    /** The intent from started for requestCode (the record of earlier starts is skipped). */
    static Intent started(Activity from, int requestCode) {
        ShadowActivity.IntentForResult next;
        do next = shadowOf(from).getNextStartedActivityForResult(); while (next.requestCode != requestCode);
        return next.intent;
    }

    /** Answers the image picker that from started for requestCode with a picked JPEG of that colour. */
    static void pickImage(Activity from, int requestCode, int color) throws Exception {
        File file = new File(from.getCacheDir(), "gallery" + color + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent toPicker = started(from, requestCode);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker).setup().get();
        shadowOf(picker).receiveResult(started(picker, 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(from).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
