/*
 * Runs the first start once on a fixed 360x640 dp xhdpi screen. MainActivity finds no dates and
 * forwards to PDR, a date picker there sets the last period, and the Intent PDR starts is used to
 * build the home MainActivity. The pregnancy progress texts on the home screen are then checked,
 * and the drawn window is saved.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import stubserver.LocalServer;

/**
 * The start, as a new user meets it, with the local server running: no dates yet, so the
 * launcher opens PDR; the last period given there brings back the home screen, whose screenshot
 * goes to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void firstStartAsksForTheDatesThenShowsTheProgress() throws Exception {
        LocalServer.start();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toPdr = shadowOf(first).getNextStartedActivity();
        assertEquals(PDR.class.getName(), toPdr.getComponent().getClassName());
        assertEquals(true, first.isFinishing());

        PDR pdr = Robolectric.buildActivity(PDR.class, toPdr).setup().get();
        // ll1 opens the date picker for the last period; the picker's Ok and a looper idle store
        // the chosen date before Apply.
        pdr.findViewById(R.id.ll1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar menstr = Calendar.getInstance();
        // 100 days back gives the expected texts: 100 = 14×7 + 2, so 14 weeks + 2 days, and 280 −
        // 100 = 180 days left.
        menstr.add(Calendar.DATE, -100);
        picker.updateDate(menstr.get(Calendar.YEAR), menstr.get(Calendar.MONTH), menstr.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pdr.findViewById(R.id.apply).performClick();

        // The home screen is built from the very Intent PDR started, so whatever PDR passed on is
        // kept.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(pdr).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ((Toolbar) home.findViewById(R.id.toolbar)).getVisibility());
        assertEquals("14 weeks + 2 days, 2nd trimester", ((TextView) home.findViewById(R.id.textView)).getText().toString());
        assertEquals("180 days left", ((TextView) home.findViewById(R.id.textView3)).getText().toString());

        View root = home.getWindow().getDecorView();
        // The bitmap is the size of the laid-out decor view; native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
