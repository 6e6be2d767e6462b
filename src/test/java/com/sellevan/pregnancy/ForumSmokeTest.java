package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalServer;

/** The forum section in MainActivity's container: its categories come from the server's forum.php. */
@RunWith(RobolectricTestRunner.class)
public class ForumSmokeTest {

    @Test
    public void forumShowsTheCategoriesWithTheirTopicCounts() throws Exception {
        LocalServer server = LocalServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new Forum()).commit();
        RecyclerView list = null;
        for (int i = 0; i < 200 && (list == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            list = activity.findViewById(R.id.recycler_view);
        }
        assertEquals("/files/forum.php", server.received.get(server.received.size() - 1).path);
        // The server's nine categories (vid 0..8) and the rules row the app adds.
        assertEquals(10, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        assertEquals(activity.getResources().getStringArray(R.array.cat_forum)[1], ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        // Category 1 holds two English topics in the server's seed data.
        assertEquals("2", ((TextView) row.itemView.findViewById(R.id.topics)).getText().toString());
    }
}
