/*
 * Tests the bump photo flow: the ListPhotos grid of weeks, ShowPhoto, ScreenCamera and
 * ScreenCameraDone, the gallery picker, AddPhoto with week stickers, and the GIF made from all
 * photos. Photos are files under IamPregnant on external storage, Bumpie/<week>.jpeg for saved
 * weeks and temp.jpeg for the photo being added, so tests set up state by writing small JPEGs
 * there with jpeg(). Screens that take a week get it as the "week" int extra, built by open() and
 * checked by assertOpened(). Native graphics and a fixed screen qualifier give drawn bitmaps and
 * stable sizes; the GIF's background work is captured with ShadowPausedAsyncTask.overrideExecutor
 * and run by hand.
 */
package com.sellevan.pregnancy.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.esafirm.imagepicker.features.ImagePickerActivity;
import com.sellevan.pregnancy.MainActivity;
import com.sellevan.pregnancy.R;
import com.xiaopo.flying.sticker.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** The bump photos as the app opens them: the week grid, camera, gallery, stickers and the GIF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BumpPhotosTest {

    /**
     * Folder holding Bumpie, temp.jpeg and bumpie.gif.
     */
    private final File root = new File(Environment.getExternalStorageDirectory(), "IamPregnant");

    @Before
    public void startApp() {
        // The launcher sets Fresco up; with no dates yet it sends the user to PDR first.
        shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        // Each test starts with an empty Bumpie folder; one test replaces it with a file.
        new File(root, "Bumpie").mkdirs();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void jpeg(File file, int color) throws Exception {
        // A 60×80 one-colour JPEG at quality 100; the GIF test samples its centre at (30, 40).
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    private static Bitmap decode(File file) throws Exception {
        // Reads the whole file from disk and decodes the bytes into a Bitmap.
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static <T extends Activity> T open(Class<T> screen, int week) {
        Bundle bundle = new Bundle();
        bundle.putInt("week", week);
        // The week travels in the extras bundle under "week".
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(bundle)).setup().get();
    }

    private static void assertOpened(Activity from, Class<?> screen, int week) {
        // Takes the next started activity, so each call uses up one intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(week, next.getExtras().getInt("week"));
    }

    private ListPhotos listPhotos() {
        // Both permissions are granted before setup; a refused request finishes the grid, as the
        // refusal test shows.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ListPhotos list = Robolectric.buildActivity(ListPhotos.class).setup().get();
        idle();
        return list;
    }

    private static View cell(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void gridShowsWeeks4To40AndWhichHaveAPhoto() throws Exception {
        jpeg(new File(root, "Bumpie/6.jpeg"), Color.RED);
        RecyclerView grid = listPhotos().findViewById(R.id.list);
        // 37 cells, weeks 4 to 40 inclusive (40 - 4 + 1); position p is week p + 4.
        assertEquals(37, grid.getAdapter().getItemCount());
        assertEquals("4", ((TextView) cell(grid, 0).findViewById(R.id.week)).getText().toString());
        // Cell 0 (week 4, no photo) shows its number; cell 2 (week 6, which has 6.jpeg) hides it.
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.week).getVisibility());
        assertEquals(View.GONE, cell(grid, 2).findViewById(R.id.week).getVisibility());
        assertEquals("40", ((TextView) cell(grid, 36).findViewById(R.id.week)).getText().toString());
    }

    @Test
    public void tappingAWeekOpensItsPhotoOrTheCamera() throws Exception {
        jpeg(new File(root, "Bumpie/6.jpeg"), Color.RED);
        ListPhotos list = listPhotos();
        RecyclerView grid = list.findViewById(R.id.list);
        // Week 6 has a photo and opens ShowPhoto; week 7 has none and opens ScreenCamera, each
        // with its week.
        cell(grid, 2).performClick();
        assertOpened(list, ShowPhoto.class, 6);
        cell(grid, 3).performClick();
        assertOpened(list, ScreenCamera.class, 7);

        ShowPhoto show = open(ShowPhoto.class, 6);
        assertEquals("Week 6", show.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void refusingAPermissionClosesTheGrid() {
        ListPhotos list = Robolectric.buildActivity(ListPhotos.class).setup().get();
        // The result is delivered directly with storage granted but the camera denied; one refusal
        // is enough to finish.
        list.onRequestPermissionsResult(ListPhotos.REQUEST_PERMISSION_STORAGE_CAMERA,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(list.isFinishing());
    }

    @Test
    public void shutterSavesThePhotoAndTheNextScreenAcceptsOrRetakes() throws Exception {
        // ScreenCamera runs on a device reporting a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ScreenCamera camera = open(ScreenCamera.class, 12);
        camera.findViewById(R.id.capt).performClick();
        idle();
        // The shutter writes temp.jpeg, 480 pixels wide, then opens ScreenCameraDone for the same
        // week and finishes.
        Bitmap photo = decode(new File(root, "temp.jpeg"));
        assertEquals(480, photo.getWidth());
        assertOpened(camera, ScreenCameraDone.class, 12);
        assertTrue(camera.isFinishing());

        ScreenCameraDone done = open(ScreenCameraDone.class, 12);
        // Accept goes to AddPhoto and retake back to ScreenCamera, both keeping week 12.
        done.findViewById(R.id.accept).performClick();
        assertOpened(done, AddPhoto.class, 12);
        assertTrue(done.isFinishing());
        done = open(ScreenCameraDone.class, 12);
        done.findViewById(R.id.retake).performClick();
        assertOpened(done, ScreenCamera.class, 12);
    }

    @Test
    public void galleryPickGoesThroughTheSystemPickerToAddPhoto() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        jpeg(picked, Color.BLUE);
        ScreenCamera camera = open(ScreenCamera.class, 20);
        camera.findViewById(R.id.img).performClick();
        // The img button starts the image picker for a result with RC_CODE_PICKER.
        ShadowActivity.IntentForResult toPicker = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(ScreenCamera.RC_CODE_PICKER, toPicker.requestCode);

        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(picker.isFinishing());

        // The picker's result is passed back to the camera, which copies the picked bytes
        // unchanged into temp.jpeg and opens AddPhoto for week 20.
        shadowOf(camera).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(root, "temp.jpeg").toPath()));
        assertOpened(camera, AddPhoto.class, 20);
    }

    @Test
    public void weekStickerIsSavedIntoThatWeeksPhoto() throws Exception {
        jpeg(new File(root, "temp.jpeg"), Color.GRAY);
        AddPhoto add = open(AddPhoto.class, 12);
        // Polls at most 100 times 50 ms, about 5 seconds.
        for (int i = 0; i < 100 && !add.photo.getHierarchy().hasImage(); i++) {   // Fresco decodes in the background
            Thread.sleep(50);
            idle();
        }
        View screen = add.getWindow().getDecorView();   // shown once, the photo starts fading in
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView stickers = add.findViewById(R.id.list);
        // The sticker list starts at week 4; clicking it adds that sticker.
        assertEquals("Week 4", ((TextView) cell(stickers, 0).findViewById(R.id.week)).getText().toString());
        cell(stickers, 0).performClick();
        StickerView stickerView = add.findViewById(R.id.sticker_view);
        int size = add.width;   // stickers are scaled to this square at the top left
        assertTrue(shadowOf(add).clickMenuItem(R.id.save));

        // Saved under the page's week, 12.jpeg, as wide as the sticker view.
        Bitmap saved = decode(new File(root, "Bumpie/12.jpeg"));
        assertEquals(stickerView.getWidth(), saved.getWidth());
        int inSticker = saved.getPixel(size / 2, size / 2);   // en_4_w is red-ish
        assertTrue(Color.red(inSticker) > 180 && Color.green(inSticker) < 110);
        int inPhoto = saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 3 / 4);   // the grey photo under it
        // The grey photo survives the JPEG round trip within 16 in red.
        assertTrue(Math.abs(Color.red(inPhoto) - Color.red(Color.GRAY)) < 16);
        assertTrue(add.isFinishing());
    }

    @Test
    public void aSaveThatFailsSaysSoAndKeepsTheScreen() throws Exception {
        jpeg(new File(root, "temp.jpeg"), Color.GRAY);
        // delete only removes an empty folder, which startApp left empty.
        new File(root, "Bumpie").delete();
        new FileOutputStream(new File(root, "Bumpie")).close();   // the folder cannot be made
        AddPhoto add = open(AddPhoto.class, 12);
        assertTrue(shadowOf(add).clickMenuItem(R.id.save));
        // A failed save shows photo_not_saved and leaves AddPhoto open.
        assertEquals(add.getString(R.string.photo_not_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void gifOfAllPhotosWithProgressThenOpened() throws Exception {
        jpeg(new File(root, "Bumpie/10.jpeg"), Color.BLUE);
        jpeg(new File(root, "Bumpie/4.jpeg"), Color.RED);
        jpeg(new File(root, "Bumpie/6.jpeg"), Color.GREEN);
        Files.write(new File(root, "Bumpie/notes.txt").toPath(), "no picture".getBytes());   // left out of the GIF
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is queued into background instead of running, so the progress
        // notification can be checked before the work is done.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ListPhotos list = listPhotos();
        NotificationManager manager = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);

        assertTrue(shadowOf(list).clickMenuItem(R.id.gif));
        // Progress shows as notification 5 on channel1, titled with make_gif.
        Notification progress = shadowOf(manager).getNotification(5);
        assertEquals("channel1", progress.getChannelId());
        assertEquals(list.getString(R.string.make_gif), progress.extras.getString(Notification.EXTRA_TITLE));
        // Runs the queued work; idling then runs what it posted back to the main thread.
        background.get(0).run();
        idle();

        // When done, notification 5 is gone, ListPhotos.task is cleared and the GIF opens through
        // a content uri with read permission granted.
        assertEquals(null, shadowOf(manager).getNotification(5));
        assertEquals(null, ListPhotos.task);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.sellevan.pregnancy.com.sellevan.pregnancy.provider/photos/bumpie.gif", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        try (ImageInputStream in = ImageIO.createImageInputStream(new File(root, "bumpie.gif"))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            assertEquals(3, reader.getNumImages(true));
            int[] expected = {0xFF0000, 0x00FF00, 0x0000FF};   // weeks 4, 6, 10 in that order
            for (int i = 0; i < 3; i++) {
                // Each frame is sampled at the photos' centre; JPEG and palette loss must stay
                // below 24 per channel.
                int rgb = reader.read(i).getRGB(30, 40) & 0xFFFFFF;
                for (int shift = 0; shift < 24; shift += 8) {
                    assertTrue(Math.abs(((rgb >> shift) & 0xFF) - ((expected[i] >> shift) & 0xFF)) < 24);
                }
            }
        }
    }

    @Test
    public void aGifWhosePhotosWentMeanwhileEndsItsNotification() throws Exception {
        jpeg(new File(root, "Bumpie/4.jpeg"), Color.RED);
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ListPhotos list = listPhotos();
        assertTrue(shadowOf(list).clickMenuItem(R.id.gif));
        // The only photo is deleted after the work is queued but before it runs.
        new File(root, "Bumpie/4.jpeg").delete();
        background.get(0).run();
        idle();
        NotificationManager manager = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        // Even with its photo gone, the work ends its notification and clears ListPhotos.task.
        assertEquals(null, shadowOf(manager).getNotification(5));
        assertEquals(null, ListPhotos.task);
    }
}
