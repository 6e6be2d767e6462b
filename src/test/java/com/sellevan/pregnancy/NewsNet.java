package com.sellevan.pregnancy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.LocalServer;

/** Waits for Volley's answers on the main looper, and finds what the news screens sent. */
public final class NewsNet {
    private NewsNet() {
    }

    /** Idles the main looper until the condition holds (at most 30 s). */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Pulls the list down as a user does: the layout's refresh listener runs. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The calls the server received on a host and path, oldest first. */
    static List<LocalServer.Request> calls(String hostAndPath) throws Exception {
        List<LocalServer.Request> out = new ArrayList<>();
        synchronized (LocalServer.start().received) {
            for (LocalServer.Request r : LocalServer.start().received)
                if ((r.host + r.path).equals(hostAndPath)) out.add(r);
        }
        return out;
    }

    static LocalServer.Request last(String hostAndPath) throws Exception {
        List<LocalServer.Request> all = calls(hostAndPath);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
