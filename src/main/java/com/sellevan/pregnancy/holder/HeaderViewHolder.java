/*
 * Holds a RecyclerView header row and looks up its title TextView once, so binding can set the
 * text without searching the view again.
 */
package com.sellevan.pregnancy.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellevan.pregnancy.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView headerTitle;
    public HeaderViewHolder(View v) {
        super(v);
        headerTitle = (TextView) v.findViewById(R.id.header_id);
    }
}
