/*
 * A LinearLayoutManager that survives the IndexOutOfBoundsException RecyclerView throws from
 * onLayoutChildren when the adapter's data changed underneath it before the adapter was notified;
 * the layout pass is then skipped instead of crashing the app.
 */
package com.sellevan.pregnancy.other;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("WrapContentLLM", "inconsistent data set during layout", e);
        }
    }
}
