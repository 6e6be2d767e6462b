/*
 * The day cell holder of CalendarRecyclerAdapter; the adapter only sizes its itemView.
 */
package com.sellevan.pregnancy;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CalendarHolder extends RecyclerView.ViewHolder {

    public CalendarHolder(View itemView) {
        super(itemView);
    }
}
